/*
 * Loads the HOSPICE validation spec collections once; the flag is set only after the load returns,
 * so a failed load can be retried.
 */
package com.eldano.hospice.importexport.util;

import HOSPICE.basHOSPICEValidation;

public class HospiceSpecCollections {

	private static boolean specsLoaded = false;
	
	public static void loadHospiceSpecCollections(){
		if (!specsLoaded){
			basHOSPICEValidation.LoadHOSPICESpecCollections("\\vut\\");
			specsLoaded = true;
		}
	}
}

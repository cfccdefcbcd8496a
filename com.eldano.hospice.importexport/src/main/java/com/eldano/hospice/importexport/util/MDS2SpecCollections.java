/*
 * Loads the MDS2 validation spec collections once; the public flag is set only after the load
 * returns, so other code can read or reset it.
 */
package com.eldano.hospice.importexport.util;

import MDS2.basMDS2Validation;

public class MDS2SpecCollections {

	public static boolean specsLoaded = false;
	
	public static void loadMDS2SpecCollections(){
		if (specsLoaded == false){
			basMDS2Validation.LoadMDS2SpecCollections("\\vut\\");
			specsLoaded = true;
		}
	}
}

/*
 * Maps field names to start positions read from the hospiceDataSet100 resource, which is loaded
 * once on the first lookup. A name missing from the resource yields 0.
 */
package com.eldano.hospice.importexport.code;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Properties;

class FlatFilePositions {
	
	private static Properties loc = null;
	private static String name = "";
	private static int start=0;
	private static int end=0;
	
	public static int getStart(String name) {
		lookUp(name);
		return start;
	}
	
	private static void lookUp(String getName) {
		if (loc == null) {
			loadLocations();
		}
		// The last looked-up name, start and end are cached in shared static fields, so a repeat
		// lookup of the same name skips parsing.
		if (!getName.equals(name)) {
			String locs = loc.getProperty(getName, "0#0");
			String[] l = locs.split("#");
			name = getName;
			start = Integer.valueOf(l[0]);
			end = Integer.valueOf(l[1]);
		}
	}
	
	private static void loadLocations() {
		String defFile = "/hospiceDataSet100";
		BufferedReader isTxt = new BufferedReader(new InputStreamReader(
				HospiceConvert.class.getResourceAsStream(defFile)));
		String line;
		loc = new Properties();
		try {
			while ((line = isTxt.readLine()) != null) {
				String[] l = line.split("#");
				// Each line must have at least three '#'-separated parts (name, start, end), or an
				// ArrayIndexOutOfBoundsException stops loading.
				loc.setProperty(l[0], l[1] + "#" + l[2]);
			}
			isTxt.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}

package com.eldano.hospice.dao.util;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * String helpers for matching bean and column names.
 */
public class DAOStringUtil {

	/**
	 * Splits a camel case name into its words, e.g. "facilityStateCode" gives facility, State,
	 * Code. A run of capitals stays one word ("NPI", "HTMLName" gives HTML, Name) and digits stay
	 * with the word before them ("Address1"). Null gives an empty list.
	 */
	public static LinkedList<String> splitCamelCaseString(String s) {
		LinkedList<String> words = new LinkedList<String>();
		if (s == null || s.length() == 0) {
			return words;
		}
		words.addAll(Arrays.asList(s.split("(?<=[a-z0-9])(?=[A-Z])|(?<=[A-Z])(?=[A-Z][a-z])")));
		return words;
	}
}

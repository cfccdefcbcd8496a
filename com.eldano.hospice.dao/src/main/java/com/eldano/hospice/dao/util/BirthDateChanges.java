package com.eldano.hospice.dao.util;

/**
 * Holds a global flag telling whether a birthdate needs to be removed.
 *
 */
public class BirthDateChanges {
	private static boolean removeBirthDate = false;

	/**
	 * Return if there is a need to remove the birthdate
	 * 
	 * @return true if the birthdate needs to be removed
	 */
	public static boolean needToRemoveBirthDate() {
		// Starts false and stays set until changed, because the value is static and shared by
		// every caller.
		return removeBirthDate;
	}

	/**
	 * Set/unset whether it is necessary to remove the birthdate
	 * 
	 * @param removeBD the new value of the flag
	 */
	public static void setRemoveBirthDate(boolean removeBD) {
		removeBirthDate = removeBD;
	}
}

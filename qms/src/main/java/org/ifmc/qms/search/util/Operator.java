package org.ifmc.qms.search.util;

/**
 * How a search criterion compares a field with its value; the name is what toString gives.
 */
public enum Operator {
	EQ, NE, LIKE, NOT_LIKE, GT, GTE, LT, LTE;

	/** The operators of numbers and dates. */
	public static Operator[] numValues() {
		return new Operator[] { EQ, NE, GT, GTE, LT, LTE };
	}

	/** The operators of text. */
	public static Operator[] alphaValues() {
		return new Operator[] { EQ, NE, LIKE, NOT_LIKE };
	}
}

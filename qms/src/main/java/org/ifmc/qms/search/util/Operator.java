package org.ifmc.qms.search.util;

/**
 * How a search criterion compares a field with its value; the name is what toString gives.
 */
public enum Operator {
	EQ, NE, LIKE, NOT_LIKE, GT, GTE, LT, LTE
}

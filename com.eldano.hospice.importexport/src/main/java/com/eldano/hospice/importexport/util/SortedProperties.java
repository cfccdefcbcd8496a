package com.eldano.hospice.importexport.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Properties whose keys are enumerated in ascending order, the order in which the record XML writes its items.
 * The enumeration is a copy, so properties may be removed while it runs.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	@Override
	public synchronized Enumeration<Object> keys() {
		List<Object> keys = new ArrayList<Object>(keySet());
		Collections.sort(keys, (a, b) -> a.toString().compareTo(b.toString()));
		return Collections.enumeration(keys);
	}

	@Override
	public Enumeration<?> propertyNames() {
		return keys();
	}
}

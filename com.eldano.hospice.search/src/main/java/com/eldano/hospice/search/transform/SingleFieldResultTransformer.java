/*
 * Hibernate ResultTransformer that reduces each row to its first projected value and returns the
 * list unchanged.
 */
package com.eldano.hospice.search.transform;

import java.util.List;

import org.hibernate.transform.ResultTransformer;

/**
 * Returns a single field instead of the full object
 */

public class SingleFieldResultTransformer implements ResultTransformer
{

    private static final long serialVersionUID = -8764739138533880540L;

    @SuppressWarnings("unchecked")
	public List transformList(List list) {

        return list;
    }

    public Object transformTuple(Object[] returnedFieldValues, String[] aliases) {

    	// Aliases are ignored; an empty tuple array throws ArrayIndexOutOfBoundsException.
    	if (returnedFieldValues[0] != null)
    		return returnedFieldValues[0];
    	else
    		return null;
    }
}

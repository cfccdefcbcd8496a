/*
 * Turns a viewer input into its elements. An array is returned as is, not copied; a collection is
 * returned as a new array. Null or any other input gives an empty array.
 */
package org.ifmc.qms.ui.model.attribute.adapter;

import java.util.Collection;

import org.eclipse.jface.viewers.Viewer;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;

/**
 * Choices given as an array or a collection; subclasses give their own.
 */
public class DefaultAttributeListContentProvider implements IListContentProvider {

	public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Object[]) {
			return (Object[]) inputElement;
		} else if (inputElement instanceof Collection<?>) {
			return ((Collection<?>) inputElement).toArray();
		}
		return new Object[0];
	}

	public void dispose() {
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	}
}

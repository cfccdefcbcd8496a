package org.ifmc.qms.ui.model.attribute.adapter;

/**
 * Elements that are worked out once, the first time they are asked for, by getElementsRaw.
 */
public class LazyStructuredContentAdapter extends DefaultAttributeListContentProvider {

	private Object[] elements;

	@Override
	public Object[] getElements(Object inputElement) {
		if (elements == null) {
			elements = getElementsRaw(inputElement);
		}
		return elements;
	}

	protected Object[] getElementsRaw(Object inputElement) {
		return super.getElements(inputElement);
	}
}

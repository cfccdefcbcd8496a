package org.ifmc.qms.ui.model.attribute.adapter;

/**
 * The elements of an array or collection input.
 */
public class StructuredContentAdapter extends DefaultAttributeListContentProvider {
}

package org.ifmc.qms.ui.model.attribute;

import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * The choices of a list or combo box attribute.
 */
public interface IListContentProvider extends IStructuredContentProvider {
}

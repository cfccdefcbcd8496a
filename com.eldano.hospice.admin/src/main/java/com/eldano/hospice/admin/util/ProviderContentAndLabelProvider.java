/*
 * Supplies provider rows to a JFace viewer and labels each row as "name - id". Rows are fetched
 * from the ProviderManager on the first getElements call and cached until dispose clears them.
 * Later calls therefore ignore both inputElement and any new input. The listener hooks and
 * inputChanged do nothing.
 */
package com.eldano.hospice.admin.util;

import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.graphics.Image;

/**
 * This class is a combined IStructuredContentProvider and ILabelProvider.
 * It works in conjunction with the AdminPlugin to retrieve the correct
 * providers from the data store
 */
public class ProviderContentAndLabelProvider implements IStructuredContentProvider, ILabelProvider {

    /**
     * Rows cached from the provider manager; null means not yet loaded or already disposed.
     */
    private List<Object[]> elements;

    public Object[] getElements(Object inputElement) {
        if (this.elements == null) {
            elements = getElementsRaw(inputElement);
        }
        return this.elements.toArray();
    }

    /**
     * Subclasses can override this to supply rows from elsewhere; the default ignores
     * inputElement.
     */
    protected List<Object[]> getElementsRaw(Object inputElement) {
        return AdminUtil.getProviderManager().retrieveProviderMedicareIDandNameandId();
    }

    public void addListener(ILabelProviderListener listener) {
    }

    public void dispose() {
        if (this.elements != null) {
            this.elements.clear();
        }
        this.elements = null;
    }

    public Image getImage(Object element) {
        return null;
    }

    public String getText(Object element) {
        Object[] fields = (Object[]) element;
        // Index 0 is shown as the name and index 1 as the id, using AdminUtil's two-argument
        // formatter.
        return AdminUtil.getDisplayProviderName(String.valueOf(fields[0]), String.valueOf(fields[1]));
    }

    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
    }

    public boolean isLabelProperty(Object element, String property) {
        // Returning true reports every property change as affecting the label.
        return true;
    }

    public void removeListener(ILabelProviderListener listener) {
    }
}

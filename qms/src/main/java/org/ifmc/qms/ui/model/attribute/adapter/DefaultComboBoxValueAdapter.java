package org.ifmc.qms.ui.model.attribute.adapter;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;

/**
 * The value of a combo box: the text of the chosen item. The items come from the content
 * provider (by default the answers of the question that is the model object) and are shown by
 * the label provider.
 */
public class DefaultComboBoxValueAdapter extends DefaultValueAdapter {

	protected ILabelProvider labelProvider;

	/** The question the combo box answers, when the model object is one. */
	public Question getQuestion() {
		return getModelObject() instanceof Question ? (Question) getModelObject() : null;
	}

	public ILabelProvider getLabelProvider() {
		if (labelProvider == null) {
			labelProvider = createLabelProvider();
		}
		return labelProvider;
	}

	/** The texts of the items, asked anew each time. */
	public String[] getItems() {
		Object[] elements = createListContentProvider(getModelObject()).getElements(getModelObject());
		if (elements == null) {
			return new String[0];
		}
		String[] items = new String[elements.length];
		for (int i = 0; i < elements.length; i++) {
			items[i] = getLabelProvider().getText(elements[i]);
		}
		return items;
	}

	protected ILabelProvider createLabelProvider() {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Answer) {
					return ((Answer) element).getDescription();
				}
				return super.getText(element);
			}
		};
	}

	protected IListContentProvider createListContentProvider(Object object) {
		return new DefaultAttributeListContentProvider() {
			@Override
			public Object[] getElements(Object inputElement) {
				if (inputElement instanceof Question) {
					return ((Question) inputElement).getAnswer().toArray();
				}
				return super.getElements(inputElement);
			}
		};
	}
}

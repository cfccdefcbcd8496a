package org.ifmc.qms.search.util;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;

/**
 * One criterion of a search: a field, the operator and the value it is compared with. A criterion of the search
 * form also has the label shown, the operators offered, the values offered (content and label providers), the
 * display type of its editor and the name of its question in the form.
 */
public class SearchCriteria {

	private String fieldName;

	private Object value;

	private Operator op;

	private String label;

	private Operator[] ops;

	private IStructuredContentProvider contentProvider;

	private ILabelProvider labelProvider;

	private int displayType;

	private String formName;

	public SearchCriteria() {
	}

	public SearchCriteria(String fieldName, String label, Operator[] ops, IStructuredContentProvider contentProvider,
			ILabelProvider labelProvider, int displayType) {
		this(fieldName, label, ops, contentProvider, labelProvider, displayType, null);
	}

	public SearchCriteria(String fieldName, String label, Operator[] ops, IStructuredContentProvider contentProvider,
			ILabelProvider labelProvider, int displayType, String formName) {
		this.fieldName = fieldName;
		this.label = label;
		this.ops = ops;
		this.contentProvider = contentProvider;
		this.labelProvider = labelProvider;
		this.displayType = displayType;
		this.formName = formName;
	}

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Operator getOp() {
		return op;
	}

	public void setOp(Operator op) {
		this.op = op;
	}

	public String getLabel() {
		return label;
	}

	public Operator[] getOps() {
		return ops;
	}

	public IStructuredContentProvider getContentProvider() {
		return contentProvider;
	}

	public ILabelProvider getLabelProvider() {
		return labelProvider;
	}

	public int getDisplayType() {
		return displayType;
	}

	public String getFormName() {
		return formName;
	}
}

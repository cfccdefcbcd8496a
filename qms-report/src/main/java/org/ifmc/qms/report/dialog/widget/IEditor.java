package org.ifmc.qms.report.dialog.widget;

import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.dialog.WidgetGridData;

/**
 * A field of a report dialog: a label and the control that takes one report parameter.
 */
public interface IEditor {

	/**
	 * Creates the label and the control in the parent.
	 * 
	 * @param parent         the composite that holds the field
	 * @param label          the label text; a required field's label ends with "*"
	 * @param isRequired     whether the field must be filled in
	 * @param labelGridData  the layout of the label, or null
	 * @param editorGridData the layout of the control, or null
	 * @return this editor
	 */
	IEditor create(Composite parent, String label, Boolean isRequired, WidgetGridData labelGridData,
			WidgetGridData editorGridData);

	/**
	 * @param reportParamName the name of the report parameter that the value is for
	 * @return the value entered for that parameter
	 */
	Object getEditorValue(String reportParamName);
}

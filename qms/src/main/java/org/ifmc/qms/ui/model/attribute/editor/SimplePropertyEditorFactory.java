package org.ifmc.qms.ui.model.attribute.editor;

import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Makes the editor of a question by its display type: several answers (1, 15) a list of check
 * boxes, one answer of several (2) a combo box, a date (3, 19) a date field, a birth date (13) a birth
 * date field, anything else a text field.
 */
public class SimplePropertyEditorFactory {

	public PropertyEditor createEditor(IWidgetSettings widgetSettings, int displayType, String label,
			IModelPropertyEditorAdapter input, boolean readOnly, Question question) {
		PropertyEditor editor;
		switch (displayType) {
		case 1:
		case 15:
			editor = new ListEditor(widgetSettings);
			break;
		case 2:
			editor = new ComboBoxEditor(widgetSettings);
			break;
		case 3:
		case 19:
			editor = new DateEditor(widgetSettings);
			break;
		case 13:
			editor = new BirthDateEditor(widgetSettings);
			break;
		default:
			editor = new StringEditor(widgetSettings);
		}
		editor.setQuestion(question);
		editor.setLabelText(label);
		if (input != null) {
			editor.setInput(input);
			editor.setValue(input.getValue());
		}
		editor.setReadOnly(readOnly);
		return editor;
	}
}

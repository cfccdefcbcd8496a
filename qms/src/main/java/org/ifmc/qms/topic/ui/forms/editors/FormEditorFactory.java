package org.ifmc.qms.topic.ui.forms.editors;

import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SimplePropertyEditorFactory;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Makes the property editor of each question of a record, over an adapter of the question, and its
 * field editor.
 */
public class FormEditorFactory {

	protected final FormEditorValueAdapterFactory adapterFactory;

	private final SimplePropertyEditorFactory editorFactory = new SimplePropertyEditorFactory();

	public FormEditorFactory(FormEditorValueAdapterFactory adapterFactory) {
		this.adapterFactory = adapterFactory;
	}

	/** The editor of the question, showing its answers; a read-only one takes no input. */
	public PropertyEditor createPropertyEditor(IWidgetSettings settings, Question question, boolean readOnly) {
		FormEditorValueAdapter adapter = adapterFactory.createAdapter(question);
		IPropertyEditor editor = editorFactory.createEditor(settings, question.getDisplayType().getValue(),
				question.getDescription(), null, readOnly, question);
		PropertyEditor pe = (PropertyEditor) editor;
		pe.setInput(adapter);
		return pe;
	}

	/** The field editor of the property editor, its controls made in the parent. */
	protected QMSFieldEditor createFieldEditor(PropertyEditor propertyEditor, Composite parent, boolean enable508) {
		QMSFieldEditor fieldEditor = propertyEditor.getFieldEditor(parent);
		fieldEditor.getControls(parent);
		return fieldEditor;
	}

	protected QMSFieldEditor createFieldEditor(PropertyEditor propertyEditor, Composite parent) {
		return createFieldEditor(propertyEditor, parent, false);
	}

	/** Makes the field editor in the parent. */
	public QMSFieldEditor createEditor(PropertyEditor propertyEditor, Composite parent, boolean enable508) {
		return createFieldEditor(propertyEditor, parent, enable508);
	}
}

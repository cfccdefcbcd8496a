/*
 * A wrapping, scrolling text field of several lines, made with its own fixed style rather than the
 * settings' text style. Each edit sends the whole text to the property editor.
 */
package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A text field of several lines, for notes.
 */
public class NoteFieldEditor extends StringFieldEditor {

	public NoteFieldEditor(PropertyEditor propertyEditor, IWidgetSettings widgetSettings) {
		super(propertyEditor, widgetSettings);
	}

	@Override
	protected Control createControl(Composite parent) {
		final Text text = new Text(parent, SWT.BORDER | SWT.MULTI | SWT.WRAP | SWT.V_SCROLL);
		text.addModifyListener(e -> valueEdited(text.getText()));
		return text;
	}
}

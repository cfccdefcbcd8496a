/*
 * Builds a two-column client area and fills it with the current category's questions each time
 * showCategory runs, first disposing the earlier property editors and controls. A category set
 * before the client area exists is stored and shown once createClientArea runs. refresh reloads
 * each editor's value from its input and sets its enabled state again, so changes made to the
 * questions elsewhere appear.
 */
package org.ifmc.qms.topic.ui.forms;

import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.topic.ui.forms.editors.FormEditorFactory;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.DefaultFormContainer;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * The questions of one category of a record, a label and a field editor each; a question its skip
 * rule turned off, or any question of a read-only form, is shown disabled. The property editors of the
 * questions shown are kept by question name.
 */
public class TopicFormContainer extends DefaultFormContainer {

	private final FormEditorFactory editorFactory;

	private final boolean readOnly;

	/**
	 * Keyed by question name, in the order the questions were added.
	 */
	private final Map<String, PropertyEditor> editors = new LinkedHashMap<String, PropertyEditor>();

	private Composite client;

	private IWidgetSettings settings;

	private Category category;

	public TopicFormContainer(FormEditorFactory editorFactory, boolean readOnly) {
		this.editorFactory = editorFactory;
		this.readOnly = readOnly;
	}

	@Override
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		// Kept because showCategory needs the settings on later calls.
		settings = widgetSettings;
		client = new Composite(parent, widgetSettings.getStyle("Composite.Style"));
		widgetSettings.setupControl(client);
		client.setLayout(new GridLayout(2, false));
		// Shows a category that was set before the client existed, when showCategory could only
		// store it.
		showCategory(category);
		return client;
	}

	public Category getCategory() {
		return category;
	}

	/** Shows the questions of the category. */
	public void showCategory(Category category) {
		this.category = category;
		// Before createClientArea, or after the client is disposed, only the category is kept.
		if (client == null || client.isDisposed()) {
			return;
		}
		// Editors are disposed and the map cleared before the controls go, so the map never holds
		// editors of a category no longer shown.
		disposeEditors();
		for (Control c : client.getChildren()) {
			c.dispose();
		}
		if (category != null) {
			Label title = new Label(client, SWT.WRAP);
			settings.setupControl(title);
			// String.valueOf turns a null description into the text "null" instead of throwing.
			title.setText(String.valueOf(category.getDescription()));
			// The title spans both columns.
			title.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
			for (Question q : DataModelUtil.hideQuestions(category)) {
				// Grid and display-text questions get only a full-width label and no editor, so
				// they are not in the map and refresh never touches them.
				if (q.getDisplayType() == Display.GRID || q.getDisplayType() == Display.DISPLAYTEXT) {
					Label l = new Label(client, SWT.WRAP);
					settings.setupControl(l);
					l.setText(q.getName() + ". " + q.getDescription());
					l.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false, 2, 1));
					continue;
				}
				PropertyEditor pe = editorFactory.createPropertyEditor(settings, q, readOnly);
				pe.setLabelText(q.getName() + ". " + q.getDescription());
				pe.setRequired(q.getRequired() == Decision.TRUE);
				QMSFieldEditor fe = editorFactory.createEditor(pe, client, false);
				// Disabled when the form is read-only or the question's enable is FALSE; any other
				// enable value leaves it enabled. For example, with readOnly false and enable
				// FALSE, setEnabled gets false.
				fe.setEnabled(!readOnly && q.getEnable() != Decision.FALSE);
				editors.put(q.getName(), pe);
			}
		}
		// Lays the client out again because its children were replaced.
		client.layout(true, true);
	}

	/** Shows each question's answers and whether it is enabled. */
	public void refresh() {
		for (PropertyEditor pe : editors.values()) {
			Question q = pe.getQuestion();
			// load reads the question's selected answers into the input first, so answers cleared
			// elsewhere show here.
			pe.getInput().load();
			pe.setValue(pe.getInput().getValue());
			QMSFieldEditor fe = pe.getFieldEditor(null);
			if (fe != null) {
				// Uses the same rule as showCategory, so a question turned off since then is
				// disabled.
				fe.setEnabled(!readOnly && q.getEnable() != Decision.FALSE);
			}
		}
	}

	/** The property editors of the questions shown, by question name. */
	public Map<String, PropertyEditor> getAllPropertyEditorsMap() {
		return editors;
	}

	private void disposeEditors() {
		for (PropertyEditor pe : editors.values()) {
			pe.dispose();
		}
		editors.clear();
	}

	@Override
	public void dispose() {
		disposeEditors();
		super.dispose();
	}
}

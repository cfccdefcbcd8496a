package org.ifmc.qms.topic.ui.forms.editors;

import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.topic.ui.command.TopicEditingDomain;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultValueAdapter;

/**
 * Makes the value adapters of a record's questions.
 */
public class FormEditorValueAdapterFactory {

	private TopicEditingDomain editingDomain;

	public void setEditingDomain(TopicEditingDomain editingDomain) {
		this.editingDomain = editingDomain;
	}

	public TopicEditingDomain getEditingDomain() {
		return editingDomain;
	}

	/** An adapter of the question that writes its values into the question when storing is on. */
	public DefaultValueAdapter createEditorAdapterWizard(Question question, Display display, boolean storing) {
		return new FormEditorValueAdapter(question, display, storing);
	}

	/** The adapter of an open record's question: it shows the question's answers and writes back each value. */
	public FormEditorValueAdapter createAdapter(Question question) {
		FormEditorValueAdapter adapter = new FormEditorValueAdapter(question, question.getDisplayType(), true);
		adapter.load();
		return adapter;
	}
}

package org.ifmc.qms.topic.ui.forms;

import org.ifmc.qms.ui.forms.DefaultFormPage;

/**
 * The page of a record's questions: a title over its form container.
 */
public class TopicFormPage extends DefaultFormPage {

	public TopicFormPage(TopicFormContainer container) {
		super(container);
	}
}

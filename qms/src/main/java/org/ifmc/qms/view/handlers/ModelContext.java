package org.ifmc.qms.view.handlers;

import java.util.LinkedHashMap;
import java.util.Map;

import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.module.util.TopicModelUtil;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.state.result.EditError;
import org.ifmc.qms.topic.state.result.SkipState;

/**
 * The state of a module's rules: its questions by name (nested ones included), the skip state of the last skip
 * run and the edit errors of the last validation.
 */
public class ModelContext {

	private final Map<String, Question> questions = new LinkedHashMap<String, Question>();

	private SkipState initState;

	private EditError editError;

	/** Takes the questions of the model, by name. */
	public void enumerateQuestions(Topic model) {
		questions.clear();
		for (Question q : TopicModelUtil.getQuestions(model, true)) {
			questions.put(q.getName(), q);
		}
	}

	public Map<String, Question> getQuestions() {
		return questions;
	}

	public SkipState getInitState() {
		return initState;
	}

	public void setInitState(SkipState initState) {
		this.initState = initState;
	}

	public EditError getEditError() {
		return editError;
	}

	public void setEditError(EditError editError) {
		this.editError = editError;
	}
}

package org.ifmc.qms.topic.ui.model.handlers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.EditResult;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.ExpressionEngine;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.data.DataTypes.Type;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.measures.engine.data.MeasureResult;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.request.ITopicMapper;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.state.exception.ModuleException;
import org.ifmc.qms.topic.state.result.EditError;
import org.ifmc.qms.topic.state.result.SkipState;
import org.ifmc.qms.view.handlers.IQMSViewHandler;
import org.ifmc.qms.view.handlers.ModelContext;
import org.ifmc.qms.view.handlers.formvalidation.FormValidationAdapter;

/**
 * Runs the rules of an open record's topic through the expression engine, over its answers (each question by
 * its name: a choice by the name of the answer chosen, a text or date by what was written) and the data of the
 * open form adapters: the skip rules (mode {@link #SKIP}), the edits ({@link #EDIT}) and both together
 * ({@link #ALL}), and its measures.
 */
public class TopicViewHandler implements IQMSViewHandler {

	public static final int SKIP = 0;

	public static final int EDIT = 1;

	/** The skip rules, then the edits, whose result the model context keeps. */
	public static final int ALL = 3;

	private final TopicManager manager;

	public TopicViewHandler(TopicManager manager) {
		this.manager = manager;
	}

	public Object getModuleManager() {
		return manager;
	}

	/** Whether the expression service (a form adapter) runs. */
	public boolean isExpSvcStarted() {
		return FormValidationAdapter.isServiceStarted();
	}

	/** Puts the stored record into the model. */
	public void load() throws ModuleException {
		manager.load();
	}

	public void saveCurrentTopicToDatabase() throws ModuleException {
		manager.save();
	}

	/** What reads and writes the stored record. */
	public ITopicMapper getDbHandler() {
		return manager.getModuleRequest().getTopicMapper();
	}

	public Object executeAll(int mode) throws ModuleException {
		return executeAll(mode, true, false);
	}

	/**
	 * Runs the rules of the mode: SKIP gives the SkipState (and enables or disables each question), EDIT the
	 * EditError of the enabled questions. With validate false, a skip rule that cannot be evaluated leaves its
	 * question enabled; otherwise the failure ends the run. allowFuture is for rules on dates; these rules
	 * have none that differ.
	 */
	public Object executeAll(int mode, boolean validate, boolean allowFuture) throws ModuleException {
		ModelContext mc = manager.getModelContext();
		if (mc.getQuestions().isEmpty()) {
			mc.enumerateQuestions(manager.getModel());
		}
		if (mode == SKIP) {
			return skip(mc, validate);
		}
		if (mode == EDIT) {
			return edit(mc);
		}
		if (mode == ALL) {
			skip(mc, validate);
			EditError error = edit(mc);
			mc.setEditError(error);
			return error;
		}
		throw new ModuleException("No rules of mode " + mode, null);
	}

	private SkipState skip(ModelContext mc, boolean validate) throws ModuleException {
		Map<String, Data> values = values(mc);
		SkipState state = new SkipState();
		for (Question q : mc.getQuestions().values()) {
			boolean skipped = false;
			if (q.getSkip() != null) {
				try {
					skipped = ExpressionEngine.isTrue(q.getSkip(), values);
				} catch (ExpressionEngineException e) {
					if (validate) {
						throw new ModuleException("The skip rule of " + q.getName() + " cannot be evaluated", e);
					}
				}
			}
			q.setEnable(skipped ? Decision.FALSE : Decision.TRUE);
			if (skipped) {
				state.getDisabledQuestions().add(q.getName());
			}
		}
		return state;
	}

	/** An error for each enabled question whose edit (the condition its answer meets) fails. */
	private EditError edit(ModelContext mc) throws ModuleException {
		Map<String, Data> values = values(mc);
		EditError error = new EditError();
		for (Question q : mc.getQuestions().values()) {
			if (q.getEnable() != Decision.TRUE) {
				continue;
			}
			try {
				ValidationError e = edit(q, values);
				if (e != null) {
					List<ValidationError> errors = new ArrayList<ValidationError>();
					errors.add(e);
					error.add(q.getName(), new EditResult(errors));
				}
			} catch (ExpressionEngineException e) {
				throw new ModuleException("The edit of " + q.getName() + " cannot be evaluated", e);
			}
		}
		return error;
	}

	/**
	 * The error of the question's edit when it fails on the values; none without an edit, or when a rule method
	 * cannot judge its input (an exception of severity INFO).
	 */
	private static ValidationError edit(Question q, Map<String, Data> values) throws ExpressionEngineException {
		try {
			if (q.getEdit() == null || ExpressionEngine.isTrue(q.getEdit(), values)) {
				return null;
			}
		} catch (ExpressionEngineException e) {
			if (e.getSeverity() != ExpressionEngineException.Severity.INFO) {
				throw e;
			}
			return null;
		}
		return new ValidationError(q.getName(), q.getName(), q.getEditMessage(), q.getEditSeverity());
	}

	/**
	 * The result of each rule that has an expression: "Y" when the record meets the measure, "N" when not;
	 * a value that is not a condition is given as the measure's value.
	 */
	public List<MeasureResult> executeMeasures(List<Rule> rules) throws ModuleException {
		ModelContext mc = manager.getModelContext();
		if (mc.getQuestions().isEmpty()) {
			mc.enumerateQuestions(manager.getModel());
		}
		Context context = new Context(values(mc));
		List<MeasureResult> results = new ArrayList<MeasureResult>();
		for (Rule rule : rules) {
			if (rule.getExpression() == null) {
				continue;
			}
			try {
				Object value = ExpressionEngine.evaluate(rule.getExpression(), context);
				String indicator = Boolean.TRUE.equals(value) ? "Y" : "N";
				results.add(new MeasureResult(rule.getName(), indicator, value instanceof Boolean ? null : String.valueOf(value)));
			} catch (ExpressionEngineException e) {
				throw new ModuleException("The measure " + rule.getName() + " cannot be evaluated", e);
			}
		}
		return results;
	}

	/** The data of the open forms, and each question's answer by its name. */
	private static Map<String, Data> values(ModelContext mc) {
		Map<String, Data> values = FormValidationAdapter.getServiceData();
		for (Question q : mc.getQuestions().values()) {
			values.put(q.getName(), value(q));
		}
		return values;
	}

	private static Data value(Question q) {
		List<Answer> selected = q.getSelected();
		if (q.getDisplayType() == Display.CHECKBOX || q.getDisplayType() == Display.CHECKBOX_2STATE) {
			List<String> names = new ArrayList<String>();
			for (Answer a : selected) {
				names.add(a.getName());
			}
			return new SingleData(names, Type.List);
		}
		Answer a = selected.isEmpty() ? null : selected.get(0);
		if (q.getDisplayType() == Display.DATE) {
			return new SingleData(a == null ? null : a.getDescription(), Type.Date);
		}
		if (q.getDisplayType() == Display.TEXT) {
			return new SingleData(a == null ? null : a.getDescription(), Type.String);
		}
		return new SingleData(a == null ? null : a.getName(), Type.String);
	}
}

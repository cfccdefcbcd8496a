/*
 * Works out a topic's abstraction status and runs edits, skip patterns and measures through a
 * TopicViewHandler and its TopicManager. Edit checks come from the view handler's EDIT run plus
 * form validators. Those validators read a map of patient, provider and assessment determination
 * values kept in the current perspective's session, and the combined EditError is stored on the
 * model context. executeStatus turns answers and that stored error into a status, forces
 * EDIT_ERRORS on form-field errors, runs the skip pattern unless skipsRun is set, then runs
 * measures only for export-ready or exported topics.
 */
package com.eldano.hospice.topic.ui.state;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.commons.util.Constants;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.EditResult;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.expression.engine.data.DataTypes.Type;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.measures.engine.data.MeasureResult;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.util.TopicModelUtil;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.state.exception.ModuleException;
import org.ifmc.qms.topic.state.result.EditError;
import org.ifmc.qms.topic.state.result.SkipState;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.topic.util.DemographicModelUtil;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.view.handlers.ModelContext;
import org.ifmc.qms.view.handlers.formvalidation.FormValidationAdapter;

public class CARTTopicViewHandler {

	/**
	 * Keys checked by executeStatus: an error of severity 1 or more on any of them forces
	 * EDIT_ERRORS, whatever status the question scan gave.
	 */
	private static String[] formFields = new String[] { "A0900",
			Constants.DEMO_ADMIT_DATE, Constants.DEMO_DISCHG_DATE,
			"ABSTRACT_DATE"} ;

	private TopicManager topicManager = null;

	private TopicViewHandler viewHandler = null;

	/**
	 * Set by skipAll after a successful skip run. While true, executeStatus does not rerun the
	 * skip pattern; only setSkipRunFlagOff clears it.
	 */
	private boolean skipsRun = false;

	public CARTTopicViewHandler(TopicViewHandler topicViewHandler) {

		this.viewHandler = topicViewHandler;
		// The module manager is cast, so a manager of another type fails here with
		// ClassCastException.
		this.topicManager = (TopicManager) viewHandler.getModuleManager();
	}

	public boolean isExpSvcStarted(){
		return viewHandler.isExpSvcStarted();
	}

	/**
	 * Runs the EDIT engine over the whole model and adds form validation to its result, or to a
	 * new empty EditError when the engine returns null. The merged error then replaces whatever
	 * was stored on the model context. A ModuleException is wrapped, and nothing is stored.
	 */
	public EditError validateAll() throws
			StateEngineException {

		EditError error = null;
		try {
			error = (EditError) viewHandler.executeAll(IStateEngine.EDIT);
			if(null == error) {
				error = new EditError();
			}
			validateFormData(error);
		} catch (ModuleException e) {
			throw new StateEngineException(e);
		}
		topicManager.getModelContext().setEditError(error);
		return error;
	}


	/**
	 * Validates form data (demographic/topic fields) and adds the results
	 * to the given error.
	 * 
	 * @param error
	 * 
	 */
	public void validateFormData(EditError error) {

		// Without a session for the current perspective, no form validation runs and error is left
		// unchanged.
		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		if(session == null){
			return;
		}

		Demographic demographic = topicManager.getModel().getDemographic();
		String topicName = topicManager.getModel().getName();
		DemographicModelUtil demoUtil = new DemographicModelUtil();
		Patient patient = ((CARTTopicRequest) topicManager.getModuleRequest())
				.getPatient();
		String ssn = patient.getSocialSecurityNumber();
		String medicareNo = patient.getMedicareNumber();
		String birthDate = "";

		// If formatting throws ParseException, birthDate keeps its initial value and is validated
		// as such under A0900.
		try {
			birthDate = BirthdateUtil.getDisplayFormattedDateString(
					patient.getBirthDate(), patient.getBirthDateSubmitCode());
		} catch (ParseException e) {
		}

		String admitDate = DateUtils.getDate(
				(Date) demoUtil.getDemographicProperty(demographic,
						Constants.DEMO_ADMIT_DATE), "MM-dd-yyyy");
		Date dischargeDate = (Date) demoUtil.getDemographicProperty(
				demographic, Constants.DEMO_DISCHG_DATE);
		// The discharge date is formatted only when present, so date may be null.
		String date = null;
		if (dischargeDate != null) {
			date = DateUtils.getDate(dischargeDate, "MM-dd-yyyy");
		}

		Topic topic = (Topic) ((CARTTopicRequest) topicManager.getModuleRequest())
				.getTopicDAO();

		Set<AssessmentDetermination> assDeter = null;
		String correctionNum = null;
		if (topic != null) {
			assDeter = topic.getAssessmentDetermination();
			correctionNum = topic.getCorrectionNum();
		}

		// With no topic or no correction number on it, validation uses correction number 00.
		if(correctionNum == null) {
			correctionNum = "00";
		}

		Map<String, List<ValidationError>> errors = validateTopicFields(
				assDeter, birthDate, admitDate, date, topicName, ssn,
				medicareNo, correctionNum, true);

		// Null means validation ended with an ExpressionEngineException; error is then left
		// unchanged.
		if (errors == null) {
			return;
		}

		// Each item's list of validation errors becomes one EditResult, added under that item's
		// key.
		for (String key : errors.keySet()) {
			EditResult result = new EditResult(errors.get(key));
			error.add(key, result);
		}

	}

	/**
	 * Builds a map of form values keyed by item code, stores it in the session, and runs
	 * validators on it. An existing session map is reused, so values from earlier calls stay
	 * unless overwritten here. Returns errors grouped by item, or null when an
	 * ExpressionEngineException occurs.
	 */
	public Map<String, List<ValidationError>> validateTopicFields(
			Set<AssessmentDetermination> assDeter, String birthDate,
			String admitDate, String dischargeDate, String topicName,
			String ssn, String medicareNo, String correctionNum,
			boolean validateEditAbsFields) {
		FormValidationAdapter fva = null;

		try {
			Patient patient = ((CARTTopicRequest) topicManager
					.getModuleRequest()).getPatient();

			ISession session = SessionManager.newInstance().getSession(
					PerspectiveUtils.getCurrentPerspectiveId());

			Map<String, FormData> valueMap = null;

			if (session.getAttribute("AssessmentDetermination") != null) {
				valueMap = ((Map) session
						.getAttribute("AssessmentDetermination"));
			} else {
				valueMap = new HashMap<String, FormData>();
			}

			// Patient and provider values overwrite any previous entries under these codes on
			// every call.
			valueMap.put("CORRECTION_NUM", new FormData(new SingleData(
					correctionNum, Type.String)));

			valueMap.put("A0100A", new FormData(new SingleData(patient
					.getProvider().getFacilityCmsCertificationNumber(),
					Type.String)));

			valueMap.put("FAC_ID", new FormData(new SingleData(patient
					.getProvider().getFacilityId(), Type.String)));

			valueMap.put("A0600B", new FormData(new SingleData(patient
					.getMedicareNumber(), Type.String)));
			valueMap.put("A0700", new FormData(new SingleData(patient
					.getMedicaidNumber(), Type.String)));
			valueMap.put("A0500A", new FormData(new SingleData(patient
					.getFirstName(), Type.String)));
			valueMap.put("A0500C", new FormData(new SingleData(patient
					.getLastName(), Type.String)));
			// A0900 is typed as a date, while the other patient values here are strings.
			valueMap.put("A0900", new FormData(new SingleData(birthDate,
					Type.Date)));
			valueMap.put("A0600A", new FormData(new SingleData(patient
					.getSocialSecurityNumber(), Type.String)));
			valueMap.put("A0800", new FormData(new SingleData(patient
					.getGenderCode(), Type.String)));

			// Each determination puts its name under its question code; when two share a code, the
			// one iterated last wins.
			if (assDeter != null) {

				Iterator<AssessmentDetermination> iterator = assDeter
						.iterator();
				while (iterator.hasNext()) {

					AssessmentDetermination ad = iterator.next();
					String qc = ad.getQuestionCode();
					String value = ad.getName();

					valueMap.put(qc, new FormData(new SingleData(value,
							Type.String)));

				}

			}

			session.setAttribute("AssessmentDetermination", valueMap);

			List<Question> questions = getQuestions();

			validateQuestionsForFormData(questions, valueMap);

			Map<String, List<ValidationError>> errors = new HashMap<String, List<ValidationError>>();

			// Abstraction and demographic validation run only when validateEditAbsFields is true;
			// topic validation below runs in both cases.
			if (validateEditAbsFields) {

				String assessment = DataModelUtil
						.getAssessmentDeterminationXMLName(topicManager
								.getModel().getVersion());
				fva = new FormValidationAdapter(assessment);
				List<ValidationError> abstractopnErrors = fva
						.doValidate(valueMap);
				Map<String, List<ValidationError>> abstractopnErrorsMap = new HashMap<String, List<ValidationError>>();
				// Groups the flat error list by item; for example, two errors on A0250 and one on
				// A0270 give two keys, holding lists of two and one.
				for (ValidationError error : abstractopnErrors) {
					if (abstractopnErrorsMap.containsKey(error.getItem())) {
						abstractopnErrorsMap.get(error.getItem()).add(error);
					} else {
						List<ValidationError> tempErrors = new ArrayList<ValidationError>();
						tempErrors.add(error);
						abstractopnErrorsMap.put(error.getItem(), tempErrors);
					}
				}
				// errors is still empty here, so putAll cannot overwrite anything.
				errors.putAll(abstractopnErrorsMap);

				FormValidator demoValidator = FormValidatorFactory
						.createValidator("demographic");
				// Results are merged per key, so an item keeps its abstraction errors alongside
				// demographic and topic errors.
				mergeErrors(errors, demoValidator.doValidate(valueMap));
			}

			FormValidator validator = FormValidatorFactory
					.createValidator("topic");

			mergeErrors(errors, validator.doValidate(valueMap));
			return errors;

		} catch

		(ExpressionEngineException e) {
			// INFO-severity exceptions are not reported, but every ExpressionEngineException still
			// ends in a null result.
			if (!e.getSeverity()
					.equals(ExpressionEngineException.Severity.INFO)) {
				ExceptionHandler.handleException(e, false);
			}
		}

		return null;
	}

	/**
	 * Appends each list from more to the list already under the same key, or copies it under a new
	 * key. The copy keeps later appends from changing the validator's own list.
	 */
	private void mergeErrors(Map<String, List<ValidationError>> errors,
			Map<String, List<ValidationError>> more) {
		for (Map.Entry<String, List<ValidationError>> entry : more.entrySet()) {
			List<ValidationError> list = errors.get(entry.getKey());
			if (list == null) {
				errors.put(entry.getKey(), new ArrayList<ValidationError>(entry.getValue()));
			} else {
				list.addAll(entry.getValue());
			}
		}
	}

	public String executeStatus(boolean validateFormData)
	throws StateEngineException{
		// Same as the two-argument form with allowFuture false.
		return executeStatus(validateFormData,false);
	}

	public String executeStatus(boolean validateFormData, boolean allowFuture)
	throws StateEngineException {
		topicManager.getModel().getStatus();

		// Scans questions against the edit error already on the model context, before any new form
		// validation below.
		String s = executeStatus();

		EditError error = topicManager.getModelContext().getEditError();

		// The refreshed error is stored back, so the form-field check below sees the new results.
		if (validateFormData) {
			if(null == error) {
				error = new EditError();
			}
			validateFormData(error);
			topicManager.getModelContext().setEditError(error);

		}
		// Errors on the form fields override the computed status.
		boolean errorFlag = false;
		for (String formField: formFields){
			if (error != null
					&& error.getQuestions().contains(formField)
					&& error.getSeverityFor(formField) >= 1) {
				errorFlag = true;
				break;
			}
		}

		// For example, a severity-1 error on AdmitDate gives EDIT_ERRORS even when the scan gave
		// IN_USE.
		s = errorFlag ? AbstractionStatus.EDIT_ERRORS : s;

		// The skip pattern runs before measures, so measures see answers already cleared for
		// disabled questions.
		if(!isSkipsRun()) {
			skipAll(true, allowFuture);
		}
		executeMeasures(s);

		return s;
	}

	/**
	 * Clears the measure and value on every rule first, so any status other than EXPORT_READY or
	 * EXPORTED leaves all rules cleared. For those two statuses, each measure result goes to the
	 * rule whose name equals its measure id.
	 */
	public void executeMeasures(String s)
	throws StateEngineException{

		org.ifmc.qms.topic.Topic topic = topicManager.getModel();
		List<Rule> rules = topic.getRule();
		Map<String, Rule> ruleIndex = new HashMap<String, Rule>();
		for (Rule rule : rules) {
			rule.setMeasure("");
			rule.setMeasureValue(null);
			ruleIndex.put(rule.getName(), rule);
		}


		if (s.equals(AbstractionStatus.EXPORT_READY)
				|| s.equals(AbstractionStatus.EXPORTED)) {
			try {
				List<MeasureResult> measureResults = (List<MeasureResult>) viewHandler
				.executeMeasures(rules);
				if (null != measureResults) {
					for (MeasureResult result : measureResults) {
						Rule rule = (Rule) ruleIndex
						.get(result.getMeasureId());
						setMeasureResult(rule, result);
					}
				}
			} catch (ModuleException e) {
				throw new StateEngineException(e);
			}
		}

		if (s.equals(AbstractionStatus.EXPORT_READY)
				|| s.equals(AbstractionStatus.EXPORTED)) {

			try {
				// A ModuleException here is only printed, unlike the measure step above, so the
				// caller still gets its status.
				viewHandler.executeAll(3);
			} catch (ModuleException e) {
				e.printStackTrace();
			}

		}
	}

	public void setMeasureResult(Rule rule, MeasureResult result) {
		rule.setMeasure(result.getIndicator());
		rule.setMeasureValue(result.getMeasureValue());
	}

	/**
	 * For each enabled date question that has an answer, puts the first answer's description as a
	 * Date value under the question name, overwriting any map entry with that name.
	 */
	private void validateQuestionsForFormData(List<Question> questions,
			Map<String, FormData> valueMap) {

		for (Question question : questions) {

			if (question.getDisplayType().equals(Display.DATE)
					&& question.getEnable().equals(Decision.TRUE)) {

				if (!question.getSelected().isEmpty()) {
					String answer = ((Answer) question.getSelected().get(0))
					.getDescription();
					valueMap.put(question.getName(), new FormData(
							new SingleData(answer, Type.Date), false));
				}
			}

		}
	}

	/**
	 * Returns an empty list when there is no session or topic manager, so the status scan and date
	 * checks then see no questions.
	 */
	private List<Question> getQuestions() {

		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		if ((null == topicManager) || (null == session)) {
			return Collections.emptyList();
		} else {
			return DataModelUtil.getQuestions(topicManager.getModel());
		}
	}

	/**
	 * Executes the status engine rules and calculates the topic status.
	 * 
	 * @return the calculated status
	 */
	private String executeStatus() {

		boolean noneAnswered = true;
		boolean errorFlag = false;
		boolean pendingFlag = false;
		EditError error = topicManager.getModelContext().getEditError();

		List<Question> questions = getQuestions();
		for (Question question : questions) {

			// Check if question is disabled then ignore it.
			if (!question.getEnable().equals(Decision.TRUE)) {
				continue;
			}

			String qName = question.getName();

			// Procedures (or Codes/Medications) could be a nested question
			List<Question> qs = getAllGridQuestions(question);
			if (qs != null) {
				// Grid questions count errors of severity 1 or more. The break ends only the grid
				// loop, so grid questions after the first one with an error do not count toward
				// answered.
				for (Question gridQuestion : qs) {
					if (error != null
							&& error.getQuestions().contains(
									gridQuestion.getName())
									&& error.getSeverityFor(gridQuestion.getName()) >= 1) {
						errorFlag = true;
						break;
					}
					if (gridQuestion.getSelected().size() > 0) {
						noneAnswered = false;
					}
				}
			}

			if (question.getSelected().size() > 0) {
				noneAnswered = false;
			}

			// Top-level questions need severity above 1. For example, a severity-1 error on a
			// top-level question does not set errorFlag, while the same error on a grid question
			// does.
			if (error != null
					&& error.getQuestions().contains(question.getName())
					&& error.getSeverityFor(qName) > 1) {
				// The scan goes on so answers on later questions still clear noneAnswered.
				errorFlag = true;
				continue;
			}

			if (pendingFlag == false) {
				// it is required and not answer, set in use
				if (question.getRequired().equals(Decision.TRUE)
						&& question.getSelected().isEmpty()) {
					pendingFlag = true;
				}
			}

		}

		// NEW is checked first, so a topic with no answers is NEW even when errors are present.
		if (noneAnswered == true) {
			return AbstractionStatus.NEW;
		}

		if (errorFlag == true) {
			return AbstractionStatus.EDIT_ERRORS;
		}

		if (pendingFlag == true) {
			return AbstractionStatus.IN_USE;
		}

		return AbstractionStatus.IN_USE;
	}

	/**
	 * Check if the question is a parent of a grid.
	 * 
	 * This is determined by look at the first data element, as all rows
	 * contains either all nested questions or all simple answers.
	 * 
	 * @param q
	 * @return
	 */
	public boolean isGridParent(Question q) {

		List<Answer> answers = q.getSelected();
		if (answers.isEmpty()) {
			return false;
		}

		return !answers.get(0).getQuestion().isEmpty();
	}

	/**
	 * Returns the nested questions of the first selected answer only, or null for a question that
	 * is not a grid parent.
	 */
	private List<Question> getAllGridQuestions(Question q) {
		if (isGridParent(q)) {
			return ((Answer) q.getSelected().get(0)).getQuestion();
		}
		return null;
	}

	public Object skipAll(boolean validate) throws StateEngineException{
		return skipAll(validate,false);
	}

	/**
	 * Lists the model's questions on the context, runs the SKIP engine and stores its state as the
	 * initial skip state. It then clears the selected answers of each disabled question, first
	 * clearing the rows of any grid questions under those answers. The flag is set only on
	 * success; a ModuleException is wrapped and leaves the flag unchanged. Returns null.
	 */
	public Object skipAll(boolean validate,boolean allowFuture)
			throws StateEngineException {
		ModelContext mc = topicManager.getModelContext();
		try {
			mc.enumerateQuestions(topicManager.getModel());
			SkipState ss = (SkipState) viewHandler.executeAll(
					IStateEngine.SKIP, validate, allowFuture);

			// Just to provide initial skip state
			mc.setInitState(ss);

			// Clear the answers of questions disabled by the skip pattern
			List<String> disbaledQ = ss.getDisabledQuestions();
			List<Question> questions = TopicModelUtil.getQuestions(
					topicManager.getModel(), true);
			for (Question q : questions) {
				if (disbaledQ.contains(q.getName())) {
					List<Answer> selected = q.getSelected();
					for (Answer answer : selected) {
						List<Question> gqs = answer.getQuestion();
						for (Question gq : gqs) {
							gq.getRow().clear();
						}
					}
					selected.clear();
				}
			}
		} catch (ModuleException e) {
			throw new StateEngineException(e);
		}
		setSkipRunFlag();
		return null;
	}

	public Object skipAll() throws StateEngineException {
		// Runs the skip pattern with validation on and allowFuture off.
		return skipAll(true);
	}

	private void setSkipRunFlag(){
		this.skipsRun = true;
	}

	public void setSkipRunFlagOff(){
		this.skipsRun = false;
	}

	private boolean isSkipsRun(){
		return this.skipsRun;
	}

	public void clearErrorsFromContext() {
		// With no stored error, a later executeStatus without form validation finds no errors in
		// its scan or its form-field check.
		topicManager.getModelContext().setEditError(null);
	}



}

/*
 * Backs one abstraction page of a master-detail editor with save, save-and-validate and status
 * logic for a topic record. doSave copies timer and user data into the topic model and marks
 * checkbox answers. It then rebuilds the stored assessment determination rows from the current
 * answers, persists the topic and writes an audit row. doSaveAndValidate runs that save first,
 * then has VUTUtil write Assessment_results.xml, which it parses into ValidationError lists keyed
 * by item in errorMap. From those it refreshes the edit table, derives DATA_ENTRY, EXPORT_READY or
 * OUTDATED, and saves the status. The page needs the handler constructor, and setModel must run
 * before createPageControl so the timer and status are set up.
 */
package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.app.PluginResourceManager;
import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.AssessmentDeterminationDAO;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.topic.impl.AbstractionManager;
import com.eldano.hospice.topic.ui.state.CARTTopicViewHandler;
import com.eldano.hospice.topic.ui.state.StateEngineException;
import com.eldano.hospice.topic.ui.util.VUTUtil;

import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.EditResult;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.measures.engine.data.MeasureResult;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.state.exception.ModuleException;
import org.ifmc.qms.topic.state.result.EditError;
import org.ifmc.qms.topic.state.result.SkipState;
import org.ifmc.qms.topic.ui.TopicUIPlugin;
import org.ifmc.qms.topic.ui.editors.AbstractionPage;
import org.ifmc.qms.topic.ui.editors.AbstractionViewer;
import org.ifmc.qms.topic.ui.editors.TopicEditor;
import org.ifmc.qms.topic.ui.forms.TopicFormContainer;
import org.ifmc.qms.topic.ui.forms.TopicFormPage;
import org.ifmc.qms.topic.ui.forms.editors.FormEditorValueAdapter;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.topic.ui.parts.GraphicalTopicViewer;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.topic.util.DemographicModelUtil;
import org.ifmc.qms.ui.forms.IFormContainer;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.ifmc.qms.util.PropertiesUtil;
import org.ifmc.qms.view.handlers.IQMSViewHandler;
import org.ifmc.qms.view.handlers.ModelContext;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Editor page whose save paths share parentPart's timer, status and edit table, and use cartTVH
 * for validation and status rules.
 */
public class QuestionPage extends AbstractionPage {
	/**
	 * Owning editor that holds the abstraction timer, the status display and the edit-error table;
	 * it is null after dispose and unset by the single-argument constructor.
	 */
	private AbstractionMasterDetailEditor parentPart;
	/**
	 * Wrapper over the page's view handler, used for validateAll, executeStatus, skip flags and
	 * measure results.
	 */
	private CARTTopicViewHandler cartTVH = null;
	private Model model;
	/**
	 * Module manager taken from the handler at construction and used by both save paths;
	 * getTopicManager instead looks it up from the session each time.
	 */
	private TopicManager topicManager = null;

	// Set while a save runs from Save and Validate, which suppresses the plain
	// save message
	private boolean saveAndValidate = false;

	/**
	 * Maps an item name to the validation messages shown for it; both save paths clear and refill
	 * it, and populateWarningsToScreen rebuilds the edit table from it.
	 */
	private Map<String, List<ValidationError>> errorMap = new HashMap<>();

	private AssessmentDeterminationViewer assDeterViewer;

	private FacilityViewer facilityViewer;

	/**
	 * Read from the NoFuture property in createPageControl. When true, messages about dates after
	 * today are dropped during validation, and the flag is passed to executeStatus.
	 */
	private boolean allowFuture = false;

	/**
	 * Leaves parentPart, topicManager and cartTVH unassigned, so the save and status methods need
	 * the handler constructor.
	 */
	public QuestionPage(TopicEditor parent) {
		super(parent, false);
	}

	/**
	 * parentPart must be an AbstractionMasterDetailEditor and handler a TopicViewHandler, or the
	 * casts throw ClassCastException; registerViewer runs last, once the viewer has its handler.
	 */
	public QuestionPage(IEditorPart parentPart, IQMSViewHandler handler) {
		this.parentPart = (AbstractionMasterDetailEditor) parentPart;
		viewer = new QuestionViewer(parentPart);
		viewer.setHandler(handler);
		topicManager = (TopicManager) ((TopicViewHandler) handler).getModuleManager();
		cartTVH = new CARTTopicViewHandler((TopicViewHandler) handler);
		registerViewer();
	}

	/**
	 * @return the facilityViewer
	 */
	public FacilityViewer getFacilityViewer() {
		return facilityViewer;
	}

	/**
	 * @param facilityViewer the facilityViewer to set
	 */
	public void setFacilityViewer(FacilityViewer facilityViewer) {
		this.facilityViewer = facilityViewer;
	}

	/**
	 * Builds the page, then, if setModel has given it a Topic, seeds the parent's timer with the
	 * stored TotalAbstractionTime and shows the topic status; any failure is reported and the page
	 * is still returned.
	 */
	public Composite createPageControl(Composite parent) {
		Composite main = super.createPageControl(parent);
		// parseBoolean yields true only for "true" in any case, so a missing or other value leaves
		// allowFuture false.
		String noFutureDate = PropertiesUtil.getProperty("NoFuture", "false");
		allowFuture = Boolean.parseBoolean(noFutureDate);

		try {
			Object model = getModel();
			if (model instanceof Topic) {
				Topic topic = (Topic) getModel();
				DemographicModelUtil demoUtil = new DemographicModelUtil();
				BigInteger totalTime = (BigInteger) demoUtil.getDemographicProperty(topic, "TotalAbstractionTime");
				// A topic never timed before has no stored time, so the timer starts from zero.
				if (totalTime == null) {
					totalTime = new BigInteger("0");
				}
				parentPart.setTotalTime(totalTime);
				parentPart.startTimer();
				updateStatus(topic.getStatus());

				((AbstractionViewer) getViewer()).fireInitPropertyChange();
			}
		} catch (Exception see) {
			ExceptionHandler.handleException(see, true);
		}
		return main;
	}

	/**
	 * Saves, runs the external check, merges its messages with the current edit-table errors,
	 * picks the status, then saves again with that status; the shell shows a wait cursor for the
	 * whole run.
	 */
	public void doSaveAndValidate() {
		Shell shell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		Cursor currentCursor = shell.getCursor();
		shell.setFocus();
		Cursor waitCursor = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);
		shell.setCursor(waitCursor);
		try {
			TopicViewHandler tvh = new TopicViewHandler(topicManager);
			Model m = topicManager.getModel();
			com.eldano.hospice.dao.dt.Topic t = (com.eldano.hospice.dao.dt.Topic) tvh.getDbHandler().getTopicDAOFromModel(m);
			String status = "";
			String isc = t.getTopicMeasure();

			// Captured before saving because the save can lock the record through the adjudication
			// prompt; a record locked during this call still goes on to validation.
			boolean locked = !this.savable();
			doSaveFromSaveAndValidate();
			// A record locked for adjudication is not validated or saved again
			if (locked) {
				return;
			}
			// The results file parsed below is read from the working directory; if it is absent,
			// the parse throws an IOException that is handled at the end of this method.
			VUTUtil.callTheVUT(t.getId(), t.getVersion(), shell, isc);
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities in the results file
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			Document doc1 = docBuilder.parse(new File("Assessment_results.xml"));
			// normalize merges adjacent text nodes, so each field read below is a single first
			// child.
			doc1.getDocumentElement().normalize();
			System.out.println("Root element of the doc is " + doc1.getDocumentElement().getNodeName());

			// Each results element carries one message with error_id, severity, text, item_value
			// and item children.
			NodeList listOfErrors = doc1.getElementsByTagName("results");

			boolean isFatal = false;

			boolean hasMsgs = false;

			// Collects one EditResult per item for the edit table: first from the errors already
			// shown, then from the parsed file.
			EditError error = new EditError();
			java.util.List<ValidationError> current = parentPart.getBlock().getEditViewer().getEditErrors();
			Iterator<ValidationError> editErrorIterator = current.iterator();
			while (editErrorIterator.hasNext()) {
				ValidationError ve = editErrorIterator.next();

				// Errors already in the edit table are carried over only when allowFuture is true
				// and their text is not about today's date; a carried severity of 2 makes the
				// result fatal, and any carried error sets hasMsgs.
				if (allowFuture && !ve.getMessage().contains("today's current date") && !ve.getMessage().contains("today's date")) {

					if (ve.getSeverity() == 2) {
						isFatal = true;
					}
					java.util.List<ValidationError> errList = new ArrayList<>();
					errList.add(ve);
					error.add(ve.getItem(), new org.ifmc.qms.edit.engine.data.EditResult(errList));

					hasMsgs = true;
				}
			}

			// Cleared so messages from an earlier validation run do not reappear.
			errorMap.clear();
			for (int s = 0; s < listOfErrors.getLength(); s++) {
				Node firstResultsNode = listOfErrors.item(s);

				if (firstResultsNode.getNodeType() == Node.ELEMENT_NODE) {
					Element firstResultsElement = (Element) firstResultsNode;

					NodeList errorIdList = firstResultsElement.getElementsByTagName("error_id");
					// Each results element must hold non-empty error_id, severity, text and item
					// children; only item_value may be empty.
					Element errorIdElement = (Element) errorIdList.item(0);
					NodeList textErrorIdList = errorIdElement.getChildNodes();
					String errorId = ((Node) textErrorIdList.item(0)).getNodeValue().trim();

					NodeList severityList = firstResultsElement.getElementsByTagName("severity");
					Element lastNameElement = (Element) severityList.item(0);
					NodeList textSeverityList = lastNameElement.getChildNodes();
					String severity = ((Node) textSeverityList.item(0)).getNodeValue().trim();

					NodeList textList = firstResultsElement.getElementsByTagName("text");
					Element textElement = (Element) textList.item(0);
					NodeList textTextList = textElement.getChildNodes();
					String text = ((Node) textTextList.item(0)).getNodeValue().trim();

					NodeList valueList = firstResultsElement.getElementsByTagName("item_value");
					Element valueElement = (Element) valueList.item(0);
					NodeList textValueList = valueElement.getChildNodes();
					Node node = (Node) textValueList.item(0);
					// value stays null when item_value is empty, so an invalid-value message then
					// ends in " [null]"; with value 5 it reads "Invalid value for this item [5]".
					String value = null;
					if (node != null) {
						value = node.getNodeValue();
					}

					NodeList itemList = firstResultsElement.getElementsByTagName("item");
					Element itemElement = (Element) itemList.item(0);
					NodeList textItemList = itemElement.getChildNodes();
					String item = ((Node) textItemList.item(0)).getNodeValue().trim();

					// Reusing the stored list lets several messages for the same item pile up
					// under one key.
					List<ValidationError> errs = null;
					if (errorMap.containsKey(item)) {
						errs = (List<ValidationError>) errorMap.get(item);
					} else {
						errs = new ArrayList<>();
					}
					ValidationError ve = new ValidationError(errorId);

					// Append the invalid value to the message
					if (text.startsWith("Invalid value for this item")) {
						text += " [" + value + "]";
					}

					// Skip the "No errors were found" message when other messages exist
					if (
							!text.startsWith("No errors were found for this HIS Record.") || 
							(text.startsWith("No errors were found for this HIS Record.") && hasMsgs == false)) {
						// With NoFuture set, skip messages about dates after today
						if (text.contains(" TODAY") && allowFuture) {
							// Skipped
						} else {
						
							ve.setMessage(text);
							ve.setItem(item);

							// FATAL and ERROR map to severity 2 and make the result fatal; INFO
							// maps to 0; WARNING and any unknown label map to 1.
							if (severity.equals("FATAL") || severity.equals("ERROR")) {
								isFatal = true;
								ve.setSeverity(2);
							} else if (severity.equals("INFO")) {
								ve.setSeverity(0);
							} else if (severity.equals("WARNING")) {
								ve.setSeverity(1);
							} else {
								ve.setSeverity(1);
							}

							// Error -1013 is not shown
							if (!errorId.equals("-1013"))
								{
								// isFatal is already set above, so an ERROR or FATAL message with
								// id -1013 still forces DATA_ENTRY though it is not listed.
								errs.add(ve);

								// An item gets a map entry only once a message is kept for it, so
								// an item whose only message is -1013 has no entry.
								if (!errorMap.containsKey(item)) {
									errorMap.put(item, errs);
									}
								}
							}
					}
				}
			}
			// Adds the parsed messages to the carried-over ones so the table shows both.
			Set keys = errorMap.keySet();
			for (Iterator i = keys.iterator(); i.hasNext();) {
				String key = (String) i.next();
				List<ValidationError> errs = (List<ValidationError>) errorMap.get(key);
				error.add(key, new EditResult(errs));
			}
			doc1 = null;
			// The edit viewer takes an array; a single combined EditError replaces what it showed.
			EditError[] ee = { error };
			parentPart.getBlock().getEditViewer().refresh(ee);

			// Any fatal message keeps the record in DATA_ENTRY; otherwise the discharge date may
			// downgrade EXPORT_READY to OUTDATED.
			if (isFatal) {
				status = "DATA_ENTRY";
			} else {
				status = "EXPORT_READY";
				// The discharge date comes from A0220 when A0250 is 01 and from A0270
				// when A0250 is 09. If it is 731 or more days in the past the status is
				// set to "OUTDATED".
				String a0250 = getAssDeterValue(t, "A0250");
				String targetDate = "";
				if (a0250.equals("01"))
					{
					targetDate = this.getAssDeterValue(t, "A0220");
					}
				else if (a0250.equals("09"))
					{
					targetDate = this.getAssDeterValue(t, "A0270");
					}

				if (targetDate == null || targetDate.equals("")) {
				} else {
					// The stored value must match MM-dd-yyyy, for example 03-15-2020; a value that
					// fails to parse keeps EXPORT_READY.
					SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
					try {
						Date dateDischarged = sdf.parse(targetDate);

						// and set it to the topic
						t.setDischargeDate(dateDischarged);

						// Get today's date
						Date date = new Date();

						// Get msec from each, and subtract.
						long diff = date.getTime() - dateDischarged.getTime();
						// The conversion truncates, so a discharge 730 days and 23 hours ago
						// counts as 730 and stays EXPORT_READY, while exactly 731 days gives
						// OUTDATED.
						long converteddiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
						// 2 calendar years * 365 + 1 for leap year
						if (converteddiff >= 731) {
							status = "OUTDATED";
						}
					} catch (ParseException e) {
						// On a bad date the trace is printed and the status and discharge date
						// stay as they were.
						e.printStackTrace();
					}
				}
			}
			// Removed so a later run that fails to write the file cannot read these stale results.
			new File("Assessment_results.xml").delete();

			updateStatus(status);
			t.setStatus(status);
			// A second persist that stores the derived status and discharge date; the first came
			// from doSaveFromSaveAndValidate.
			super.doSave(t);

			// Notify listeners of the saved topic
			AbstractionManager.getInstance().firePropertyChange(t);

			// Should only display a message dialog if 508 accessibility is on....

			ISession session = SessionManager.newInstance().getSession(
					PerspectiveUtils.getCurrentPerspectiveId());
			String enable508 = (String) session.getAttribute("enable508features");
			// StringUtils.equals is null-safe, so the dialog shows only when the session attribute
			// is exactly "true".
			if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {

				// Let the user know how many messages are on the screen, and the status of the
				// assessment: count the warnings/errors in the edit table
				TableItem[] items = parentPart.getBlock().getEditViewer().getTableViewer().getTable().getItems();
				int count = 0;
				for (TableItem item : items) {
					char type = item.getText().charAt(0);
					if (type == '!' || type == '#') {
						count++;
					}
				}
				String buttons[] = { "&OK" };
				String message = "";
				if (count > 0) {
					message = "HIS Record data saved.  There were " + count + " warnings and/or errors.  HIS Record status is " + status;
				} else {
					message = "HIS Record data saved.  There were no errors or warnings found.  HIS Record status is " + status;
				}
				MessageDialog d = new MessageDialog(parentPart.getEditorSite().getShell(), "Save and Validate HIS Record", null, message, MessageDialog.INFORMATION, buttons, 0);
				d.open();
			}
		} catch (ParserConfigurationException e) {
			// These handlers report parse and file errors; the finally block restores the cursor
			// again and disposes the wait cursor, and other exceptions propagate after it runs.
			shell.setCursor(currentCursor);
			ExceptionHandler.handleException(e, true);
		} catch (SAXException e) {
			shell.setCursor(currentCursor);
			ExceptionHandler.handleException(e, true);
		} catch (IOException e) {
			shell.setCursor(currentCursor);
			ExceptionHandler.handleException(e, true);
		} finally {
			shell.setCursor(currentCursor);
			waitCursor.dispose();
		}
	}

	/**
	 * The flag is raised only for the duration of doSave, so its plain "data saved" dialog is not
	 * shown before the validation dialog.
	 */
	public void doSaveFromSaveAndValidate() {
		setSaveAndValidate(true);
		doSave();
		setSaveAndValidate(false);
	}

	/**
	 * Default save: runs the status update and shows the accessibility dialog.
	 */
	public void doSave() {
		doSave(true, true);
	}

	/**
	 * updateStatus controls validation, status calculation and the audit row; assessibleMessage
	 * controls only the plain save dialog. A locked record is rejected before anything changes.
	 */
	public void doSave(boolean updateStatus, boolean assessibleMessage) {
		try {
			if (this.savable()) {
				// Validation and status recalculation run only when cartTVH reports its service
				// started and the caller asked for a status update.
				if (cartTVH.isExpSvcStarted() && updateStatus) {
					checkEditErrors();
					cartTVH.setSkipRunFlagOff();
					setAbstractionStatus();
				}

				// Clear the values of questions disabled by the initial skip state
				ModelContext mc = topicManager.getModelContext();
				SkipState ss = mc.getInitState();
				// Without an initial skip state, or when the form is not a TopicFormContainer, the
				// editor map stays empty and no values are cleared.
				if (ss != null) {
					GraphicalTopicViewer viewer = (GraphicalTopicViewer) getViewer();
					IFormContainer container = (IFormContainer) ((TopicFormPage) viewer.getContainer()).getForm();
					Map<String, PropertyEditor> allPropertyEditorsMap = new HashMap<>();

					if (container instanceof TopicFormContainer) {
						allPropertyEditorsMap = ((TopicFormContainer) container).getAllPropertyEditorsMap();
					}								

					Iterator<String> it5 = ss.getDisabledQuestions().iterator();
					while (it5.hasNext()) {
						String questionName = it5.next();
						if (allPropertyEditorsMap.containsKey(questionName)) {
							IPropertyEditor ipe = (IPropertyEditor) allPropertyEditorsMap.get(questionName);
							if (ipe != null) {
								QMSFieldEditor fieldEditor = ipe.getFieldEditor(null);
								// Only editors still enabled are reset to their adapter's empty
								// value; combo boxes also drop their selection so the widget
								// matches the model.
								if (fieldEditor.isEnabled()) {
									FormEditorValueAdapter adapter = (FormEditorValueAdapter) ipe.getInput();
									adapter.setValue(adapter.defaultEmptyValue());
									if (fieldEditor instanceof ComboBoxFieldEditor) {
										((ComboBoxFieldEditor) fieldEditor).getComboField().clearSelection();								
										((ComboBoxFieldEditor) fieldEditor).getComboField().deselectAll();
									}
								}
							}
						}
					}

				}

				// Record the logged in user as abstractor and the time spent
				Topic topic = topicManager.getModel();
				DemographicModelUtil demoUtil = new DemographicModelUtil();
				// Each save records the current user as abstractor and copies the running total
				// time from the parent timer.
				demoUtil.setDemographicProperty(topic, "Abstractor", AdminUtil.getLoggedInUser().getId());
				demoUtil.setDemographicProperty(topic, "TotalAbstractionTime", parentPart.getTotalTime());

				TopicViewHandler tvh = new TopicViewHandler(topicManager);
				Model m = topicManager.getModel();
				com.eldano.hospice.dao.dt.Topic t = (com.eldano.hospice.dao.dt.Topic) tvh.getDbHandler().getTopicDAOFromModel(m);

				int errCtr = 0;
				errorMap.clear();

				// errorMap is rebuilt from the errors now in the edit table.
				java.util.List<ValidationError> current = parentPart.getBlock().getEditViewer().getEditErrors();
				ArrayList<ValidationError> errs = new ArrayList<>();
				for (Iterator iter = current.iterator(); iter.hasNext();) {
					ValidationError ve = (ValidationError) iter.next();
					errs.add(ve);
					errorMap.put(ve.getItem(), errs);
				}

				ArrayList<String> allQuestions = new ArrayList<>();
				String dischargeDate = "";				
				// allQuestions gathers the name of each question returned by
				// DataModelUtil.hideQuestions; the reconciliation below uses it to decide which
				// stored determinations follow the answers.
				for (Category cat : DataModelUtil.hideCategories(topic)) {
					for (Question question : DataModelUtil.hideQuestions(cat)) {
						if (updateStatus && errCtr > 0) {
							populateWarningsToScreen();
						}
						allQuestions.add(question.getName());
						// Checking for the suffix first means repeated saves add it only once: "X"
						// not assessed becomes "X|NA" and stays so; an answer that is also
						// unselected ends as "X|NA|0".
						for (Answer answer : question.getSelected()) {
							if (question.getDisplayType() == Display.CHECKBOX) {

								// Mark not assessed answers with "|NA" once
								if (answer.isNotAssessed() && !answer.getName().contains("|NA")) {
									String answerValue = answer.getName();
									answerValue = answerValue + "|NA";
									answer.setName(answerValue);
								}

								// Mark unselected answers with "|0" once
								if (!answer.isSelected() && !answer.getName().contains("|0")) {
									String answerValue = answer.getName();
									answerValue = answerValue + "|0";
									answer.setName(answerValue);
								}
							}
						}
					}
				}
				errCtr = 0;
				// If not previously locked - allow CDAC to set it
				if (AdminUtil.isTheUserCDAC() && isComplete(topic) && !isTopicLocked(topic)) {
					if (promptForLock(parentPart.getEditorSite().getShell())) {
						lockTopic(topic);
					}
				}
				if (t != null) {
					// Keyed by question code; if two stored rows share a code, the later one wins.
					Map<String, AssessmentDetermination> assDeterMap = new HashMap<>();
					Map<String, com.eldano.hospice.dao.dt.Answer> answerMap = new HashMap<>();
					for (AssessmentDetermination b : t.getAssessmentDetermination()) {
						assDeterMap.put(b.getQuestionCode(), b);
					}
					ArrayList<String> assDeterQuestions = getAssessmentDeterQuestions(t);

					// A stored determination whose code matches an answer takes that answer's name
					// and description in place.
					for (com.eldano.hospice.dao.dt.Answer a : t.getAnswers()) {

						answerMap.put(a.getQuestionCode(), a);

						// prepare to merge the answers
						if (assDeterMap.containsKey(a.getQuestionCode())) {
							AssessmentDetermination b = (AssessmentDetermination) assDeterMap.get(a.getQuestionCode());
							if (b.getName().equals(a.getName()) && b.getDescription().equals(a.getDescription())) {
								// the same, so ignore
							} else {
								// different
								b.setName(a.getName());
								b.setDescription(a.getDescription());
							}
						} else {
							// assessment is not in the map
						}
					}

					// ads is rebuilt from new objects without ids: answered page questions take
					// the answer; stored page questions without an answer are dropped and listed
					// for clearing; stored codes not on the page are copied as they were; unstored
					// codes with an answer are added.
					Set<AssessmentDetermination> ads = new HashSet<>();
					ArrayList<String> clearOutAssessmentDetermination = new ArrayList<>();
					// Reconcile the Assessment Determination questions and answers
					for (String questionCode : assDeterQuestions) {
						if (assDeterMap.containsKey(questionCode)) {
							AssessmentDetermination ad = (AssessmentDetermination) assDeterMap.get(questionCode);
							if (allQuestions.contains(ad.getQuestionCode()) && assDeterQuestions.contains(ad.getQuestionCode())) {
								if (!answerMap.containsKey(ad.getQuestionCode())) {
									clearOutAssessmentDetermination.add(ad.getQuestionCode());
								} else {
									com.eldano.hospice.dao.dt.Answer a = (com.eldano.hospice.dao.dt.Answer) answerMap.get(ad.getQuestionCode());
									AssessmentDetermination newAD = new AssessmentDetermination();
									newAD.setDescription(a.getDescription());
									newAD.setName(a.getName());
									newAD.setQuestionCode(ad.getQuestionCode());
									ads.add(newAD);
								}
							} else {

								AssessmentDetermination newAD = new AssessmentDetermination();
								newAD.setDescription(ad.getDescription());
								newAD.setName(ad.getName());
								newAD.setQuestionCode(ad.getQuestionCode());
								ads.add(newAD);
							}
						} else {
							// Not stored yet; take it from the abstraction answers if present
							if (answerMap.containsKey(questionCode)) {
								com.eldano.hospice.dao.dt.Answer a = (com.eldano.hospice.dao.dt.Answer) answerMap.get(questionCode);
								AssessmentDetermination newAD = new AssessmentDetermination();
								newAD.setDescription(a.getDescription());
								newAD.setName(a.getName());
								newAD.setQuestionCode(a.getQuestionCode());
								ads.add(newAD);
							}
						}
					}

					// Every stored row that has an id is deleted before the set is replaced; a
					// failed delete is printed and the loop goes on.
					AssessmentDeterminationDAO adDAO = new AssessmentDeterminationDAO();
					for (AssessmentDetermination b : t.getAssessmentDetermination()) {
						String deleteId = b.getId();
						if (deleteId != null) {
							try {
								adDAO.delete(new String[] { deleteId });
							} catch (PersistenceException e) {
								e.printStackTrace();
							}
						}
					}
					// An empty date mask is stored as a blank value
					for (AssessmentDetermination b : ads) {
						// An untouched date field holds only its mask, so both name and
						// description are blanked to match.
						if (b.getDescription().equals("  -  -    ")) {
							b.setDescription("");
						}
						if (b.getName().equals("  -  -    ")) {
							b.setName("");
						}
						// The A0270 description becomes the discharge date; with no A0270 row it
						// stays "" and the topic's discharge date is cleared below.
						if (b.getQuestionCode().equals("A0270")) {
							dischargeDate = b.getDescription();
						}
					}

					// The screen refresh gets the new set plus the codes whose answers were
					// removed.
					t.setAssessmentDetermination(ads);

					// refresh the screen as well
					getAssDeterViewer().refreshAssessmentDetermination(ads, clearOutAssessmentDetermination);

					// On the first save origId takes the record's own id; later saves leave it
					// unchanged.
					if (t.getOrigId() == null) {
						t.setOrigId(t.getId());
					}

					// Copy the discharge date onto the topic itself
					if (dischargeDate == null || dischargeDate.equals("")) {
						t.setDischargeDate(null);
					} else {
						SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
						try {
							Date dateDischarged = sdf.parse(dischargeDate);
							t.setDischargeDate(dateDischarged);
						} catch (ParseException e) {
							e.printStackTrace();
						}
					}

					// Persists the topic with its replaced determinations and discharge date
					// before the audit entry is written.
					super.doSave(t);

					// Failures while writing the audit entry are ignored
					if (updateStatus) 
					{
						// Only status-updating saves write an audit row: event "U" on table
						// "assessment", keyed by topic id, with the current user and time.
						try
						{
							Date now = new Date();
							AuditTable auditAssessment = new AuditTable();
							auditAssessment.setAtEvent("U");
							auditAssessment.setAtTable("assessment");
							auditAssessment.setAtTableKey(t.getId());
							auditAssessment.setAtUpdatedDate(now);
							auditAssessment.setAtUpdatedUser(AdminUtil.getLoggedInUser().getId());

							AuditTableDAO atd = new AuditTableDAO();
							atd.save(auditAssessment);
						}
						catch (Exception e)
						{
						}
					}
				}

				// Notify listeners of the saved topic
				AbstractionManager.getInstance().firePropertyChange(t);

				// Should only display a message dialog if 508 accessibility is on....
				ISession session = SessionManager.newInstance().getSession(
						PerspectiveUtils.getCurrentPerspectiveId());
				String enable508 = (String) session.getAttribute("enable508features");
				if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {

					// Shown only with accessibility on, outside save-and-validate, and when the
					// caller asked for it; the status text comes from the parent editor.
					if (!isSaveAndValidate() && assessibleMessage) {
						String buttons[] = { "&OK" };
						String message = "HIS Record data saved.  HIS Record status is "
								+ parentPart.getStatus();
						MessageDialog d = new MessageDialog(parentPart.getEditorSite().getShell(),
								"Save HIS Record information", null, message, MessageDialog.INFORMATION, buttons, 0);
						d.open();
					}
				}
			} else {
				// Reached when savable finds a ReabCompleteDate; nothing is saved.
				MessageDialog.openError(parentPart.getEditorSite().getShell(), "Save Abstraction", "This record is locked for Adjudication. Unable to save!");
			}
		} catch (StateEngineException see) {
			// Only StateEngineException from validation or status is handled here; other
			// exceptions propagate to the caller.
			ExceptionHandler.handleException(see, true);
		}
	}

	/**
	 * Checks the topic of the session's current module rather than topicManager; any stored
	 * ReabCompleteDate makes the record read-only.
	 */
	private boolean savable() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		IModuleRequest mr = (IModuleRequest) session.getAttribute("CURRENT_MODULE");
		ModuleManagerFactory mmf = ModuleManagerFactory.getInstance();
		TopicManager moduleTopicManager = (TopicManager) mmf.getCurrentModuleManagerFor(mr);
		Topic topic = moduleTopicManager.getModel();
		DemographicModelUtil demoUtil = new DemographicModelUtil();
		Date reabCompleteDt = (Date) demoUtil.getDemographicProperty(topic, "ReabCompleteDate");
		if (reabCompleteDt != null) {
			return false;
		}
		return true;
	}

	/**
	 * Runs full validation, passes the result to the viewer as an EDIT_EVENT new value, then
	 * notifies the state synchronizer with an empty array.
	 */
	private void checkEditErrors() throws StateEngineException {
		EditError error = cartTVH.validateAll();
		getViewer().propertyChange(new PropertyChangeEvent(getViewer(), "EDIT_EVENT", null, error));
		(TopicUIPlugin.getDefault().getStateSynchronizer()).propertyChange(new PropertyChangeEvent(getViewer(), null, null, new Object[0]));
	}

	// Opens the help resource for the given URL when the mouse is released
	class HelpListener implements MouseListener {
		/**
		 * Help resource passed to the workbench help system.
		 */
		private String helpUrl;

		public HelpListener(String url) {
			this.helpUrl = url;
		}

		public void mouseDoubleClick(MouseEvent e) {
		}

		public void mouseDown(MouseEvent e) {
		}

		/**
		 * Only mouse release acts; the help display runs synchronously on the current display's
		 * thread.
		 */
		public void mouseUp(MouseEvent e) {
			org.eclipse.swt.widgets.Display.getCurrent().syncExec(new Runnable() {
				public void run() {
					PlatformUI.getWorkbench().getHelpSystem().displayHelpResource(helpUrl);
				}
			});
		}
	}

	/**
	 * Protected methods for derived classes. Allows for tweaking if needed.
	 */
	protected String munge(String urlFragment) {
		// Removes every '#', for example "page#part" becomes "pagepart".
		return urlFragment.replaceAll("#", "");
	}

	/**
	 * Stores the status computed by cartTVH on the session's topic and the parent display; measure
	 * results are computed only for EXPORT_READY or EXPORTED, and their ModuleException is
	 * rethrown as a StateEngineException.
	 */
	protected void setAbstractionStatus() throws StateEngineException {
		String s = cartTVH.executeStatus(false, allowFuture);
		getTopicManager().getModel().setStatus(s);
		updateStatus(s);
		if (s.equals("EXPORT_READY") || s.equals("EXPORTED")) {
			try {
				setMeasureResults();
			} catch (ModuleException me) {
				throw new StateEngineException(me);
			}
		}
	}

	/**
	 * Get current Topic model context.
	 * 
	 * @return TopicManager
	 */
	public TopicManager getTopicManager() {
		// Looks up the manager of the session's CURRENT_MODULE on each call, so it follows
		// whichever module is current.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		IModuleRequest mr = (IModuleRequest) session.getAttribute("CURRENT_MODULE");
		ModuleManagerFactory mmf = ModuleManagerFactory.getInstance();
		TopicManager manager = (TopicManager) mmf.getCurrentModuleManagerFor(mr);
		return manager;
	}

	protected void updateStatus(String status) {
		parentPart.updateStatus(status);
	}

	protected void setMeasureResult(Rule rule, MeasureResult result) {
		cartTVH.setMeasureResult(rule, result);
	}

	/**
	 * Clears the references, so no save or status method may run after dispose.
	 */
	public void dispose() {
		// Prevent memory leaks
		parentPart = null;
		cartTVH = null;
		model = null;
		topicManager = null;
		super.dispose();
	}

	private boolean promptForLock(Shell parentShell) {
		return MessageDialog.openQuestion(parentShell, "Abstraction COMPLETE", "This abstraction is now COMPLETE. Do you wish to lock this record and mark it for adjudication?");
	}

	/**
	 * EXPORT_READY and EXPORTED count as complete; any other status, including null, does not.
	 */
	private boolean isComplete(Topic topicModel) {
		String status = topicModel.getStatus();
		if ("EXPORT_READY".equals(status) || "EXPORTED".equals(status)) {
			return true;
		}
		return false;
	}

	private boolean isTopicLocked(Topic topicModel) {
		DemographicModelUtil demoUtil = new DemographicModelUtil();
		// Same test as savable, but applied to the model passed in.
		boolean isLocked = (demoUtil.getDemographicProperty(topicModel, "ReabCompleteDate") != null);
		return isLocked;
	}

	private void lockTopic(Topic topicModel) {
		DemographicModelUtil demoUtil = new DemographicModelUtil();
		// The lock stamp is the current time; its presence alone marks the record locked.
		demoUtil.setDemographicProperty(topicModel, "ReabCompleteDate", new Date());
	}

	/**
	 * @return the model
	 */
	private Model getModel() {
		return model;
	}

	/**
	 * @param model the model to set
	 */
	public void setModel(Model model) {
		// The viewer receives the model too; call before createPageControl so the timer and status
		// are set up.
		this.model = model;
		viewer.setModel(getModel());
	}

	/**
	 * Strips "|NA" and everything after it from an answer value.
	 */
	public String removeNAFromAnswerValue(String text) {
		// Cuts at the first "|NA", dropping any later suffix, for example "Yes|NA|0" becomes
		// "Yes"; text without it is returned unchanged.
		if (text.contains("|NA")) {
			int index = text.indexOf("|NA");
			return text.substring(0, index).trim();
		}
		return text;
	}

	public boolean isSaveAndValidate() {
		return saveAndValidate;
	}

	public void setSaveAndValidate(boolean saveAndValidate) {
		this.saveAndValidate = saveAndValidate;
	}

	/**
	 * This method will return the topic type of the selected topic. This will only
	 * work for the topic names that include the "-"
	 */
	public String getTopicType(String name) {
		// Text between the first space and the first dash wins when the space comes first: "ab
		// cd-ef" gives "cd" and "cd-ef" gives "cd". With no dash, or a dash at index 0, the name
		// is returned whole, and null gives "".
		if (name == null) {
			return "";
		} else {
			if (name.indexOf(' ') < name.indexOf('-')) {
				return name.substring(name.indexOf(' ') + 1, name.indexOf('-')).trim();
			} else {
				if (name.indexOf('-') > 0) {
					return name.substring(0, name.indexOf('-')).trim();
				} else {
					return name;
				}
			}
		}
	}

	/**
	 * Returns the name of the first row with the given code, or "" when none matches.
	 */
	private String getAssDeterValue(com.eldano.hospice.dao.dt.Topic topic, String question) {
		String value = "";
		for (Iterator iterator = topic.getAssessmentDetermination().iterator(); iterator.hasNext();) {
			AssessmentDetermination answer = (AssessmentDetermination) iterator.next();
			if (answer.getQuestionCode().equals(question)) {
				value = answer.getName();
				break;
			}
		}
		return value;
	}

	/**
	 * @return the assessmentDeterminationViewer
	 */
	public AssessmentDeterminationViewer getAssDeterViewer() {
		return assDeterViewer;
	}

	/**
	 * @param assDeterViewer the assessmentDeterminationViewer to set
	 */
	public void setAssDeterViewer(AssessmentDeterminationViewer assDeterViewer) {
		this.assDeterViewer = assDeterViewer;
	}

	/**
	 * Finds the project model named by DataModelUtil for the topic's version and lists every
	 * question name in category order; a null topic gives null, no matching model gives an empty
	 * list, and a failure while reading returns the names gathered so far.
	 */
	protected ArrayList<String> getAssessmentDeterQuestions(com.eldano.hospice.dao.dt.Topic t) {
		if (t != null) {

			Project p = (Project) (ProjectUtils.getProject());
			Model model = null;
			EList<org.ifmc.qms.project.Model> m = p.getModel();
			Iterator<org.ifmc.qms.project.Model> iter = m.iterator();
			org.ifmc.qms.project.Model mod = null;
			String assessmentXML = "";
			assessmentXML = DataModelUtil.getAssessmentDeterminationXMLName(t.getVersion());
			while (iter.hasNext()) {
				org.ifmc.qms.project.Model candidate = iter.next();
				if (candidate.getName().equals(assessmentXML)) {
					mod = candidate;
					break;
				}
			}
			PluginResourceManager prm = new PluginResourceManager();
			// A name with no matching project model leaves model null and the list empty.
			model = (mod != null) ? prm.loadModel(mod) : null;
			ArrayList<String> assessmentDeterList = new ArrayList<>();
			try {
				if (model != null) {
					EList<Category> el = model.getCategory();
					Iterator<Category> it = el.iterator();
					while (it.hasNext()) {
						Category cat = (Category) it.next();
						EList<Question> q = cat.getQuestion();
						Iterator<Question> ques = q.iterator();
						while (ques.hasNext()) {
							Question question = (Question) ques.next();
							assessmentDeterList.add(question.getName());
						}
					}
				} else {
					// model was null, so there is no model
					return assessmentDeterList;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return assessmentDeterList;
		} else {
			return null;
		}
	}

	/**
	 * Rebuilds one EditError from errorMap and replaces the edit table's contents with it.
	 */
	private void populateWarningsToScreen() {
		Set keys = errorMap.keySet();
		EditError error = new EditError();
		for (Iterator i = keys.iterator(); i.hasNext();) {
			String key = (String) i.next();
			List<ValidationError> errs = (List<ValidationError>) errorMap.get(key);
			error.add(key, new EditResult(errs));
		}
		EditError[] ee = { error };
		parentPart.getBlock().getEditViewer().refresh(ee);
	}
}

/*
 * Each test works on a provider, a patient and an HA admission record saved to the database before
 * it and deleted after it, and drives the record screens through their menu actions as the
 * workbench would. search() opens the search screen for the patient, and edit() presses that
 * screen's Edit button to open the record editor. Actions are run against an editor, and their
 * results are read from the editor's edit errors, from the stored record, or from the selected tab
 * of the shared report window. Tests share session attributes, the static report dialog and the
 * UserEditorTest.answering flag, which delete() resets so the next test starts clean.
 */
package com.eldano.hospice.tests.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.report.ui.dialog.MultipleReportDialog;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.tests.admin.UserEditorTest;
import com.eldano.hospice.topic.ui.actions.AbstractionSearchEditorAction;
import com.eldano.hospice.topic.ui.actions.ReportAssessmentAction;
import com.eldano.hospice.topic.ui.actions.ReportAssessmentErrorsAction;
import com.eldano.hospice.topic.ui.actions.ReportAssessmentSearchWindowAction;
import com.eldano.hospice.topic.ui.actions.SaveAndValidateAssessmentAction;
import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditor;

/**
 * A record opened from the HIS Record Search screen: Save and Validate through the validation tool's stand-in,
 * the record report and the errors report from the record editor, and the record report of the search screen's
 * selection, each from its menu action.
 */
public class RecordValidationTest {

	/**
	 * The same pattern both writes date values into the record and rebuilds the expected date
	 * strings, so the comparisons cannot drift apart.
	 */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("MM-dd-yyyy");

	/**
	 * JUnit creates a new instance for each test, so the page is looked up again per test, and an
	 * active workbench window must already exist at that time.
	 */
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	private Provider provider;

	private Patient patient;

	private Topic record;

	@Before
	public void create() throws Exception {
		// The session's USER is set to the user with business id "admin" before anything is saved
		// or any screen is opened.
		session().setAttribute("USER", CommonManager.newInstance().findUserByBusinessId("admin"));
		provider = new Provider();
		provider.setFacilityName("Ash Hospice");
		// The nanoTime remainder adds 0 to 99999 to the id, for example "ASH42517", so rows left
		// by an earlier run are unlikely to clash.
		provider.setFacilityId("ASH" + System.nanoTime() % 100000);
		provider.setFacilityStateCode("IA");
		provider.setFacilityNationalProviderId("1234567890");
		provider.setFacilityCmsCertificationNumber("123456");
		new ProviderDAO().save(provider);
		patient = new Patient();
		patient.setFirstName("IRIS");
		patient.setLastName("MOSS");
		patient.setGenderCode("2");
		patient.setBirthDate(DATE.parse("03-02-1940"));
		patient.setProvider(provider);
		new PatientDAO().save(patient);
		record = new Topic();
		record.setName("HA-HART Admission");
		record.setVersion("3.0");
		record.setStatus("DATA_ENTRY");
		record.setTopicMeasure("HA");
		record.setCorrectionNum("00");
		record.setTargetDate(new Date());
		record.setAdmitDate(new Date());
		record.setAbstractionDate(new Date());
		record.setPatient(patient);
		// These two determination rows are the record's only content. With no answers the record
		// is incomplete, which the first test relies on.
		determination("A0250", "01");
		determination("A0220", DATE.format(new Date()));
		new TopicDAO().save(record);
	}

	@After
	public void delete() throws Exception {
		// This is reset here as well, in case a test failed inside edit() before it turned
		// answering off.
		UserEditorTest.answering = false;
		// Passing false closes the editors without asking to save them.
		page.closeAllEditors(false);
		// The report window is one shared static dialog, so it is closed between tests.
		MultipleReportDialog.getReportDialog().close();
		// Module managers and CURRENT_MODULE are cleared so the next test does not start inside
		// this record's module.
		ModuleManagerFactory.getInstance().clearManagers();
		session().setAttribute("CURRENT_MODULE", null);
		// The record is read back by id before deleting, since the editor may have saved a changed
		// copy. Deletion runs in the reverse order of creation: record, patient, provider.
		new TopicDAO().delete(new TopicDAO().find(record.getId()));
		new PatientDAO().delete(patient);
		new ProviderDAO().delete(provider);
		// This removes Assessment.xml from the working directory. File.delete simply returns false
		// when the file is not there.
		new File("Assessment.xml").delete();
	}

	private static ISession session() {
		return SessionManager.newInstance().getCurrentSession();
	}

	private void determination(String code, String value) {
		AssessmentDetermination row = new AssessmentDetermination();
		row.setQuestionCode(code);
		row.setName(value);
		row.setDescription(value);
		record.getAssessmentDetermination().add(row);
	}

	/**
	 * Walks the tree depth first and adds each control before its children, so the root itself is
	 * included.
	 */
	private static void collect(Control control, List<Control> found) {
		found.add(control);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, found);
			}
		}
	}

	/** Opens the HIS Record Search screen for the patient; the patient's record is its selected row. */
	private IEditorPart search() {
		// The patient is placed in the session under this key before the search action runs.
		session().setAttribute("patientAssessmentLookup", patient);
		AbstractionSearchEditorAction action = new AbstractionSearchEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		return page.getActiveEditor();
	}

	/** Opens the record in the record editor with the search screen's Edit button. */
	private AbstractionMasterDetailEditor edit() {
		IEditorPart search = search();
		List<Control> controls = new ArrayList<Control>();
		// Controls are collected from the whole shell, not just the editor, before any dialog
		// answering starts.
		collect(search.getSite().getShell(), controls);
		UserEditorTest.answerDialogs();
		for (Control c : controls) {
			// The "&" mnemonic markers are removed first, so a label like "&Edit HIS Record" still
			// matches.
			if (c instanceof Button && "Edit HIS Record".equals(((Button) c).getText().replace("&", ""))) {
				c.notifyListeners(SWT.Selection, new Event());
			}
		}
		UserEditorTest.answering = false;
		// The cast assumes Edit left the record editor active. Anything else fails with a
		// ClassCastException.
		AbstractionMasterDetailEditor editor = (AbstractionMasterDetailEditor) page.getActiveEditor();
		// Brings the editor's shell to the front before actions are run against it.
		editor.getSite().getShell().forceActive();
		return editor;
	}

	private static void run(IEditorActionDelegate action, IEditorPart editor) {
		// No IAction is passed, either here or to run, so the delegate works only from the editor
		// it is given.
		action.setActiveEditor(null, editor);
		action.run(null);
	}

	/** Runs the action, answering the number of signature lines asked by a dialog with its default (OK). */
	private static void runAnsweringSignatureLines(IEditorActionDelegate action, IEditorPart editor) {
		Display display = Display.getCurrent();
		// The timer fires once, 500 ms later on the UI thread. It can only run while the action's
		// modal dialog keeps the event loop turning, and it presses the default button of any
		// shell titled "HIS Record Report". If no such shell is open at that moment, nothing is
		// pressed.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				if ("HIS Record Report".equals(shell.getText()) && shell.getDefaultButton() != null) {
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		// The timer is set before running because run blocks until its dialog closes.
		run(action, editor);
	}

	/** The title of the report window's shown report, which must have drawn pages. */
	private static String shownReport() {
		// Assumes the report window's first child is its tab folder, with one tab per report.
		CTabFolder tabs = (CTabFolder) MultipleReportDialog.getReportDialog().getShell().getChildren()[0];
		CTabItem shown = tabs.getSelection();
		// The selected tab must hold a ScrolledComposite whose content has at least one child.
		assertTrue(((Composite) ((ScrolledComposite) shown.getControl()).getContent()).getChildren().length > 0);
		return shown.getText();
	}

	private static List<String> items(AbstractionMasterDetailEditor editor) {
		List<String> items = new ArrayList<String>();
		for (ValidationError error : editor.getBlock().getEditViewer().getEditErrors()) {
			// Each entry reads as item, a space, then severity, for example "A0205 2".
			items.add(error.getItem() + " " + error.getSeverity());
		}
		return items;
	}

	@Test
	public void saveAndValidateListsTheToolsFindingsAndKeepsAnIncompleteRecordInDataEntry() throws Exception {
		AbstractionMasterDetailEditor editor = edit();
		run(new SaveAndValidateAssessmentAction(), editor);
		List<String> items = items(editor);
		// The list's text is the failure message, so a failing run shows every finding.
		assertTrue(items.toString(), items.contains("A0205 2") && items.contains("Z0500B 2"));
		// The status is read back from the database rather than from the in-memory record.
		assertEquals("DATA_ENTRY", new TopicDAO().find(record.getId()).getStatus());
	}

	@Test
	public void aCompleteRecordDischargedOverTwoYearsAgoIsOutdated() throws Exception {
		// 800 days is more than two years. The 800L keeps the arithmetic in long: 800*24*3600*1000
		// = 69,120,000,000, which is beyond int's range.
		String old = DATE.format(new Date(System.currentTimeMillis() - 800L * 24 * 3600 * 1000));
		for (AssessmentDetermination row : record.getAssessmentDetermination()) {
			if (row.getQuestionCode().equals("A0220")) {
				row.setName(old);
			}
		}
		// Pairs of question code and value. The dates use the old day, so the discharge falls more
		// than two years back.
		String[][] answers = { { "A0205", "01" }, { "A0245", old }, { "F2000", "1" }, { "J0900", "1" },
				{ "Z0400", "A. Nurse" }, { "Z0500B", old } };
		for (String[] a : answers) {
			Answer answer = new Answer();
			answer.setQuestionCode(a[0]);
			answer.setName(a[1]);
			answer.setDescription(a[1]);
			record.getAnswers().add(answer);
		}
		// Saved before edit() so the editor loads these answers.
		new TopicDAO().save(record);
		AbstractionMasterDetailEditor editor = edit();
		run(new SaveAndValidateAssessmentAction(), editor);
		assertEquals(new ArrayList<String>(), items(editor));
		Topic saved = new TopicDAO().find(record.getId());
		assertEquals("OUTDATED", saved.getStatus());
		// The stored discharge date matches the old day given in the answers.
		assertEquals(old, DATE.format(saved.getDischargeDate()));
	}

	@Test
	public void theRecordEditorPrintsTheRecordReport() throws Exception {
		runAnsweringSignatureLines(new ReportAssessmentAction(), edit());
		assertEquals("MOSS, IRIS", shownReport());
	}

	@Test
	public void theRecordEditorPrintsTheErrorsListed() throws Exception {
		AbstractionMasterDetailEditor editor = edit();
		run(new SaveAndValidateAssessmentAction(), editor);
		run(new ReportAssessmentErrorsAction(), editor);
		// The title combines the measure, the patient's name and today's date, for example "HA -
		// MOSS, IRIS 01-04-2021".
		assertEquals("HA - MOSS, IRIS " + DATE.format(new Date()), shownReport());
	}

	@Test
	public void theSearchScreenPrintsTheReportOfEachSelectedRecord() throws Exception {
		// The second record has no admit date and no correction number. It is removed in the
		// finally block even if an assertion fails.
		Topic second = new Topic();
		second.setName("HA-HART Admission");
		second.setVersion("3.0");
		second.setStatus("DATA_ENTRY");
		second.setTopicMeasure("HA");
		second.setTargetDate(new Date());
		second.setAbstractionDate(new Date());
		second.setPatient(patient);
		new TopicDAO().save(second);
		try {
			IEditorPart search = search();
			List<Control> controls = new ArrayList<Control>();
			collect(search.getSite().getShell(), controls);
			for (Control c : controls) {
				// The table showing both of the patient's records is the one with exactly two
				// rows.
				if (c instanceof Table && ((Table) c).getItemCount() == 2) {
					((Table) c).selectAll();
				}
			}
			runAnsweringSignatureLines(new ReportAssessmentSearchWindowAction(), search);
			assertEquals("MOSS, IRIS", shownReport());
			// The window holds two tabs, one per selected record.
			assertEquals(2, ((CTabFolder) MultipleReportDialog.getReportDialog().getShell().getChildren()[0]).getItemCount());
		} finally {
			new TopicDAO().delete(new TopicDAO().find(second.getId()));
		}
	}
}

/*
 * Tests of the HIS Record Search screen: listing, opening, correcting, inactivating, copying,
 * deleting, re-statusing and unlocking a patient's record. create signs in as admin and stores a
 * provider with a time-derived facility id, a patient and a DATA_ENTRY record. delete closes every
 * editor, clears the managers and session attributes, then deletes every stored record of the
 * patient, including those the tests create, before the patient and provider. The helpers walk the
 * control tree to find widgets, press buttons by firing selection events, and answer dialogs
 * through display timers. Those timers run on the UI thread while a modal dialog's event loop
 * spins. RecordScreenTest reuses create, delete, patient, record and collect.
 */
package com.eldano.hospice.tests.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.forms.TopicFormContainer;
import org.ifmc.qms.topic.ui.forms.TopicFormPage;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.commons.lock.util.LockTableUtil;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.importexport.code.Export;
import com.eldano.hospice.tests.admin.UserEditorTest;
import com.eldano.hospice.tests.homescreen.HomeScreenTest;
import com.eldano.hospice.topic.admin.ui.internal.AdminManagerFactory;
import com.eldano.hospice.topic.ui.actions.AbstractionSearchEditorAction;
import com.eldano.hospice.topic.ui.actions.AccessibleAction;
import com.eldano.hospice.topic.ui.dialog.ModifyStatusDialog;
import com.eldano.hospice.topic.ui.edit.editors.AbstractionEditor;
import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditor;

/**
 * The HIS Record Search screen, opened from its menu action for a patient as the Patient screen leaves one, lists
 * the patient's record and opens it in the record editor.
 */
public class RecordSearchTest {

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	private Provider provider;

	Patient patient;

	Topic record;

	@Before
	public void create() throws Exception {
		// the System Administrator searches all records
		session().setAttribute("USER", CommonManager.newInstance().findUserByBusinessId("admin"));
		provider = new Provider();
		provider.setFacilityName("Oak Hospice");
		// The nanosecond clock gives each run its own facility id; for example, 123456789 % 100000
		// is 56789, which gives OAK56789.
		provider.setFacilityId("OAK" + System.nanoTime() % 100000);
		provider.setFacilityStateCode("IA");
		new ProviderDAO().save(provider);
		patient = new Patient();
		patient.setFirstName("ROSE");
		patient.setLastName("QUILL");
		patient.setGenderCode("2");
		patient.setBirthDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("1940-03-02"));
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
		new TopicDAO().save(record);
	}

	@After
	public void delete() throws Exception {
		UserEditorTest.answering = false;
		page.closeAllEditors(false);
		ModuleManagerFactory.getInstance().clearManagers();
		session().setAttribute("CURRENT_MODULE", null);
		session().setAttribute("tempViewOnly", null);
		// Deleting through records() also removes the corrections, inactivations and copies that
		// tests create, which create never knew about.
		for (Topic t : records()) {
			new TopicDAO().delete(t);
		}
		new PatientDAO().delete(patient);
		new ProviderDAO().delete(provider);
	}

	private static ISession session() {
		return SessionManager.newInstance().getCurrentSession();
	}

	/** The patient's records as stored. */
	private List<Topic> records() throws Exception {
		List<Topic> found = new ArrayList<Topic>();
		for (Topic t : new TopicDAO().find()) {
			// Records without a patient are skipped before the patient ids are compared.
			if (t.getPatient() != null && t.getPatient().getId().equals(patient.getId())) {
				found.add(t);
			}
		}
		return found;
	}

	/** Opens the search screen for the patient, as the Patient screen does; the patient's records are listed. */
	private IEditorPart search() {
		session().setAttribute("patientAssessmentLookup", patient);
		AbstractionSearchEditorAction action = new AbstractionSearchEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		IEditorPart editor = page.getActiveEditor();
		editor.setFocus();
		return editor;
	}

	/** Selects the record's row as a click does and returns the table. */
	private Table select(IEditorPart editor, String id) {
		List<Control> tables = new ArrayList<Control>();
		collect(editor.getSite().getShell(), Table.class, tables);
		for (Control table : tables) {
			for (TableItem item : ((Table) table).getItems()) {
				// Rows are matched by the TopicLT in their data. setSelection sends no event in
				// SWT, so a Selection event carrying the item follows, as a click does. The first
				// table holding the row is returned, or null if there is none.
				if (item.getData() instanceof TopicLT && ((TopicLT) item.getData()).getId().equals(id)) {
					((Table) table).setSelection(item);
					Event e = new Event();
					e.item = item;
					table.notifyListeners(SWT.Selection, e);
					return (Table) table;
				}
			}
		}
		return null;
	}

	/** The button of that label (without its mnemonic) under the control. */
	private static Button button(Control parent, String label) {
		List<Control> buttons = new ArrayList<Control>();
		collect(parent, Button.class, buttons);
		for (Control b : buttons) {
			if (label.equals(((Button) b).getText().replace("&", ""))) {
				return (Button) b;
			}
		}
		return null;
	}

	private static void press(Button b) {
		// A check box has its state flipped first, because firing the event alone does not change
		// the selection.
		if ((b.getStyle() & SWT.CHECK) != 0) {
			b.setSelection(!b.getSelection());
		}
		b.notifyListeners(SWT.Selection, new Event());
	}

	/** Answers the exported record's dialog with the choice of that label, once it opens. */
	private static void choose(final String choice) {
		final Display display = Display.getCurrent();
		// Polls every 300 ms until the "Exported HIS Record" dialog exists, then selects the
		// choice, presses OK and stops rescheduling.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Exported HIS Record".equals(shell.getText())) {
						button(shell, choice).setSelection(true);
						press(button(shell, "OK"));
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	/** Opens the exported record from the search screen with that choice in its dialog (other dialogs answered). */
	private void open(String id, String choice) {
		IEditorPart editor = search();
		select(editor, id);
		UserEditorTest.answerDialogs();
		choose(choice);
		press(button(editor.getSite().getShell(), "Edit HIS Record"));
	}

	/** Presses Return in the native message box that opens next (an SWT MessageBox is no shell). */
	public static void pressReturnSoon() {
		final Display display = Display.getCurrent();
		// After one second a Return key press and release are posted to the OS event queue, so
		// they reach whichever native dialog has focus.
		display.timerExec(1000, new Runnable() {
			public void run() {
				Event key = new Event();
				key.type = SWT.KeyDown;
				key.character = SWT.CR;
				key.keyCode = SWT.CR;
				display.post(key);
				key.type = SWT.KeyUp;
				display.post(key);
			}
		});
	}

	/**
	 * Depth-first: the control itself is checked before its children, so parents come before their
	 * descendants in found.
	 */
	static void collect(Control control, Class<?> type, List<Control> found) {
		if (type.isInstance(control)) {
			found.add(control);
		}
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				collect(child, type, found);
			}
		}
	}

	@Test
	public void thePatientsRecordIsListedAndOpensInTheRecordEditor() {
		IEditorPart editor = search();
		assertTrue(String.valueOf(editor), editor instanceof AbstractionEditor);
		Table table = select(editor, record.getId());
		// Only this patient's single record is listed.
		assertEquals(1, table.getItemCount());
		StringBuilder texts = new StringBuilder();
		// The first row's cell texts are joined with "|" to check the patient's names appear.
		for (int i = 0; i < table.getColumnCount(); i++) {
			texts.append(table.getItem(0).getText(i)).append('|');
		}
		assertTrue(texts.toString(), texts.toString().contains("QUILL") && texts.toString().contains("ROSE"));
		// the count found is shown
		List<Control> labels = new ArrayList<Control>();
		collect(editor.getSite().getShell(), Label.class, labels);
		boolean counted = false;
		for (Control label : labels) {
			// The count label must read exactly "Records 1 - 1 of 1".
			counted |= ((Label) label).getText().equals("Records 1 - 1 of 1");
		}
		assertTrue(counted);

		UserEditorTest.answerDialogs();
		press(button(editor.getSite().getShell(), "Edit HIS Record"));
		assertEquals(AbstractionMasterDetailEditor.class, page.getActiveEditor().getClass());
	}

	@Test
	public void viewOnlyOpensTheRecordReadOnly() throws Exception {
		IEditorPart editor = search();
		select(editor, record.getId());
		// View Only is a check box that press() flips on, which sets tempViewOnly; delete clears
		// it.
		press(button(editor.getSite().getShell(), "View Only"));
		assertEquals("true", session().getAttribute("tempViewOnly"));
		press(button(editor.getSite().getShell(), "View HIS Record"));
		assertEquals(AbstractionMasterDetailEditor.class, page.getActiveEditor().getClass());
		// a record opened read-only is not saved on opening
		assertEquals("DATA_ENTRY", new TopicDAO().find(record.getId()).getStatus());
		// nor can its answers be changed: every field is disabled and the editor has nothing to save
		AbstractionMasterDetailEditor opened = (AbstractionMasterDetailEditor) page.getActiveEditor();
		TopicFormPage form = (TopicFormPage) opened.getBlock().getDetailPage().getQuestionPage().getViewer().getContainer();
		Map<String, PropertyEditor> fields = ((TopicFormContainer) form.getForm()).getAllPropertyEditorsMap();
		assertFalse(fields.isEmpty());
		for (PropertyEditor field : fields.values()) {
			assertFalse(field.getLabelText(), field.getFieldEditor(null).getControl().getEnabled());
		}
		assertFalse(opened.isDirty());
	}

	@Test
	public void anExportedRecordIsCorrectedByANewRecordThatOpens() throws Exception {
		// the wizard's assessment form left the original's type of record
		AssessmentDetermination added = new AssessmentDetermination();
		// The type-of-record answer 1 stored on the original; the export below shows the
		// correction's value as 2.
		added.setQuestionCode("A0050");
		added.setName("1");
		added.setDescription("Add new record");
		record.getAssessmentDetermination().add(added);
		record.setStatus("EXPORTED");
		new TopicDAO().save(record);
		open(record.getId(), "Create a correction record");
		Topic correction = null;
		for (Topic t : records()) {
			// Any stored record other than the original is taken as the correction, since only one
			// is expected.
			if (!t.getId().equals(record.getId())) {
				correction = t;
			}
		}
		assertTrue(correction != null);
		assertEquals("01", correction.getCorrectionNum());
		assertEquals(record.getId(), correction.getOrigId());
		assertEquals("HA-HART Admission", correction.getName());
		assertEquals(AbstractionMasterDetailEditor.class, page.getActiveEditor().getClass());
		// saved on opening, it exports as a modification with its correction number
		Properties exported = Export.processFile(correction.getId(), "T");
		// The two exported values are joined with a space: A0050 of 2 and correction number 01
		// give "2 01".
		assertEquals("2 01", exported.getProperty("A0050") + " " + exported.getProperty("CRCTN_NUM"));
	}

	@Test
	public void anExportedRecordIsInactivatedByANewRecordThatOpens() throws Exception {
		record.setStatus("EXPORTED");
		new TopicDAO().save(record);
		open(record.getId(), "Create an inactivation record");
		List<Topic> stored = records();
		assertEquals(2, stored.size());
		// Of the two stored records, the one that is not the original is the inactivation.
		Topic inactivation = stored.get(0).getId().equals(record.getId()) ? stored.get(1) : stored.get(0);
		assertEquals("XX-HART Inactivation", inactivation.getName());
		assertEquals("01", inactivation.getCorrectionNum());
		assertEquals("XX", inactivation.getTopicMeasure());
		assertEquals(AbstractionMasterDetailEditor.class, page.getActiveEditor().getClass());
	}

	@Test
	public void anExportedInactivationIsCopiedFromTheLatestRecordOfItsChain() throws Exception {
		record.setStatus("EXPORTED");
		new TopicDAO().save(record);
		Topic inactivation = new Topic();
		inactivation.setName("XX-HART Inactivation");
		inactivation.setVersion("3.0");
		inactivation.setStatus("EXPORTED");
		inactivation.setTopicMeasure("XX");
		inactivation.setCorrectionNum("01");
		// The inactivation points back at the original through origId, forming the chain that the
		// copy is taken from.
		inactivation.setOrigId(record.getId());
		inactivation.setTargetDate(record.getTargetDate());
		inactivation.setAdmitDate(record.getAdmitDate());
		inactivation.setAbstractionDate(new Date());
		inactivation.setPatient(patient);
		new TopicDAO().save(inactivation);
		open(inactivation.getId(), "Create a copy record");
		List<Topic> stored = records();
		// Original, inactivation and the new copy; the copy is recognised by being neither of the
		// first two and carries the original's name and correction number 00.
		assertEquals(3, stored.size());
		for (Topic t : stored) {
			if (!t.getId().equals(record.getId()) && !t.getId().equals(inactivation.getId())) {
				assertEquals("HA-HART Admission", t.getName());
				assertEquals("00", t.getCorrectionNum());
			}
		}
		assertEquals(AbstractionMasterDetailEditor.class, page.getActiveEditor().getClass());
	}

	@Test
	public void theDeleteKeyDeletesTheSelectedRecordWithAnAuditRow() throws Exception {
		IEditorPart editor = search();
		Table table = select(editor, record.getId());
		UserEditorTest.answerDialogs();
		Event key = new Event();
		// Key code 127 is the Delete key, sent as a key release, as the table is expected to act
		// on.
		key.keyCode = 127;
		table.notifyListeners(SWT.KeyUp, key);
		assertTrue(records().isEmpty());
		assertEquals(0, table.getItemCount());
		boolean audited = false;
		for (AuditTable row : new AuditTableDAO().find()) {
			// The deletion must leave a D audit row keyed by the record's id on the assessment
			// table.
			audited |= record.getId().equals(row.getAtTableKey()) && "D".equals(row.getAtEvent())
					&& "assessment".equals(row.getAtTable());
		}
		assertTrue(audited);
	}

	@Test
	public void theStatusIsChangedInTheModifyStatusDialog() throws Exception {
		final Display display = Display.getCurrent();
		// The timer is set up before open() because open() blocks until the dialog closes.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if ("Change Status".equals(shell.getText())) {
						List<Control> combos = new ArrayList<Control>();
						collect(shell, Combo.class, combos);
						Combo combo = (Combo) combos.get(0);
						// Combo.select fires no event, so a Selection event follows to let the
						// dialog see the new status.
						combo.select(combo.indexOf("EXPORT_READY"));
						combo.notifyListeners(SWT.Selection, new Event());
						press(button(shell, "OK"));
						return;
					}
				}
				display.timerExec(300, this);
			}
		});
		ModifyStatusDialog dialog = new ModifyStatusDialog();
		dialog.setModel(new TopicDAO().find(record.getId()));
		dialog.open(display.getActiveShell());
		assertEquals("EXPORT_READY", new TopicDAO().find(record.getId()).getStatus());
	}

	@Test
	public void theSystemAdministratorUnlocksALockedRow() throws Exception {
		// The lock belongs to another user, so the admin's Unlock Row button is enabled for the
		// row.
		new LockTableUtil().createLock("topic", record.getId(), "someone");
		IEditorPart editor = search();
		select(editor, record.getId());
		Button unlock = button(editor.getSite().getShell(), "Unlock Row");
		assertTrue(unlock.isEnabled());
		// Return is scheduled before the press because the press opens a native message box that
		// blocks until answered.
		pressReturnSoon();
		press(unlock);
		assertTrue(new LockTableUtil().getRowLocks(record.getId(), "topic").isEmpty());
	}

	@Test
	public void the508DescriptionIsShownOnlyWith508Features() {
		IEditorPart editor = search();
		AccessibleAction action = new AccessibleAction();
		action.setActiveEditor(null, editor);
		session().setAttribute("enable508features", "true");
		pressReturnSoon();
		// With 508 on, run() blocks until the Return posted after 1000 ms, so at least 900 ms
		// pass. With it off, run() returns in less time.
		long start = System.currentTimeMillis();
		action.run(null);
		session().setAttribute("enable508features", "false");
		// the description waited for its OK
		assertTrue(System.currentTimeMillis() - start >= 900);
		start = System.currentTimeMillis();
		action.run(null);
		assertTrue(System.currentTimeMillis() - start < 900);
	}

	@Test
	public void with508OnTheWelcomeItemIsBackOnceTheRecordAndTheSearchScreenHaveClosed() {
		session().setAttribute("enable508features", "true");
		// the Home screens of earlier tests, still listening, greet a screen opened with 508 on
		UserEditorTest.answerDialogs();
		// The finally block turns 508 off even when an assertion fails, so later tests do not
		// start with it on.
		try {
			IEditorPart editor = search();
			select(editor, record.getId());
			press(button(editor.getSite().getShell(), "Edit HIS Record"));
			IEditorPart opened = page.getActiveEditor();
			// Closing only the search screen leaves the record editor open, and the welcome item
			// stays hidden.
			page.closeEditor(editor, false);
			assertFalse(HomeScreenTest.welcomeShown());
			page.closeEditor(opened, false);
			assertTrue(HomeScreenTest.welcomeShown());
			editor = search();
			assertFalse(HomeScreenTest.welcomeShown());
			page.closeEditor(editor, false);
			assertTrue(HomeScreenTest.welcomeShown());
		} finally {
			session().setAttribute("enable508features", "false");
		}
	}

	@Test
	public void changedPatientDataIsConfirmedAndTheHistoryUpdatedOnOpening() throws Exception {
		// The history is stored with the patient's original gender, 2, before the patient is
		// changed to 1.
		AdminManagerFactory.createAndSaveAssessmentHistoryCollection(record);
		patient.setGenderCode("1");
		new PatientDAO().save(patient);
		IEditorPart editor = search();
		select(editor, record.getId());
		// the dialog of the changed data is answered Yes
		UserEditorTest.answerDialogs();
		press(button(editor.getSite().getShell(), "Edit HIS Record"));
		String gender = null;
		for (AssessmentHistory h : new TopicDAO().find(record.getId()).getAssessmentHistory()) {
			// The gender code is matched case-insensitively; if several entries match, the last
			// one wins.
			if (h.getQuestionCode().equalsIgnoreCase("GENDER_CD")) {
				gender = h.getName();
			}
		}
		assertEquals("1", gender);
	}
}

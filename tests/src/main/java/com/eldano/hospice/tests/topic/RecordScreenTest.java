/*
 * UI tests that drive the record editor through the running workbench. RecordSearchTest stores the
 * provider, patient and DATA_ENTRY record. open() then starts the search screen for that patient
 * and presses Edit HIS Record while UserEditorTest answers any dialogs. answer() polls the display
 * every 200 ms for JFace message dialogs, records each title and its labels in dialogs, and
 * presses the named button until answering is cleared in delete. show() selects a question so its
 * section's property editors exist. status() and the audit and lock checks read the tables
 * directly rather than through the DAO objects.
 */
package com.eldano.hospice.tests.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.module.util.TopicModelUtil;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.editors.AbstractionViewer;
import org.ifmc.qms.topic.ui.forms.TopicFormContainer;
import org.ifmc.qms.topic.ui.forms.TopicFormPage;
import org.ifmc.qms.topic.util.DemographicModelUtil;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.tests.admin.UserEditorTest;
import com.eldano.hospice.tests.dao.Store;
import com.eldano.hospice.topic.ui.actions.AbstractionSearchEditorAction;
import com.eldano.hospice.topic.ui.actions.AssessmentAccessibleAction;
import com.eldano.hospice.topic.ui.actions.CloseTopicEditorAction;
import com.eldano.hospice.topic.ui.actions.SaveAndValidateAssessmentAction;
import com.eldano.hospice.topic.ui.edit.editors.AbstractionEditorInput;
import com.eldano.hospice.topic.ui.editors.TimerContribution;
import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditor;

/**
 * The record editor opened with Edit on the HIS Record Search screen: its tabs, answers saved with the workbench's
 * Save (the status the engine computes, the audit row, an edit listed in the Edits section), the timer's Pause, a
 * record locked for adjudication that is not saved, the screen description, and Close, which releases the row lock.
 */
public class RecordScreenTest {

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	/** The record of a patient, from the search screen's test. */
	private final RecordSearchTest search = new RecordSearchTest();

	/** Titles and texts of the message dialogs answered. */
	private final List<String> dialogs = new ArrayList<String>();

	/**
	 * Stops the repeating poll scheduled by answer(); delete sets it back to false so the poll
	 * stops after the test.
	 */
	private boolean answering;

	@Before
	public void create() throws Exception {
		search.create();
	}

	@After
	public void delete() throws Exception {
		answering = false;
		// The accessibility switch is cleared before the shared fixture is deleted.
		session().setAttribute("enable508features", null);
		search.delete();
	}

	private static ISession session() {
		return SessionManager.newInstance().getCurrentSession();
	}

	/** The record opened with Edit on the search screen that the Patient screen's View HIS Records opens. */
	private AbstractionMasterDetailEditor open() {
		// With patientAssessmentLookup set, the search action opens the screen for this patient,
		// as the Patient screen's button does.
		session().setAttribute("patientAssessmentLookup", search.patient);
		AbstractionSearchEditorAction action = new AbstractionSearchEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		IEditorPart screen = page.getActiveEditor();
		screen.setFocus();
		List<Control> buttons = new ArrayList<Control>();
		RecordSearchTest.collect(screen.getSite().getShell(), Button.class, buttons);
		// Dialog answering is started before the press because the press can open modal dialogs
		// that would otherwise block the test; it is stopped right after.
		UserEditorTest.answerDialogs();
		for (Control button : buttons) {
			// Mnemonic ampersands are removed before comparing. Every button with this label is
			// pressed, not only the first.
			if ("Edit HIS Record".equals(((Button) button).getText().replace("&", ""))) {
				button.notifyListeners(SWT.Selection, new Event());
			}
		}
		UserEditorTest.answering = false;
		return (AbstractionMasterDetailEditor) page.getActiveEditor();
	}

	/** Answers the message dialogs that open with the button of this text, after keeping their texts. */
	private void answer(final String button) {
		// Display.getCurrent only returns a display on the UI thread. The timer runs on that
		// thread while a modal dialog's event loop is spinning, which is how a blocked save or
		// pause gets answered.
		final Display display = Display.getCurrent();
		answering = true;
		display.timerExec(200, new Runnable() {
			public void run() {
				if (!answering) {
					return;
				}
				for (Shell shell : display.getShells()) {
					// JFace windows put themselves in their shell's data, so this test picks out
					// only message dialogs and leaves other shells alone.
					if (shell.getData() instanceof MessageDialog) {
						List<Control> controls = new ArrayList<Control>();
						RecordSearchTest.collect(shell, Label.class, controls);
						StringBuilder text = new StringBuilder(shell.getText());
						for (Control label : controls) {
							text.append(": ").append(((Label) label).getText());
						}
						// The text is the title followed by ": " and each label. A dialog titled
						// Paused whose first label is empty gives "Paused: : Timer is currently
						// paused".
						dialogs.add(text.toString());
						controls.clear();
						RecordSearchTest.collect(shell, Button.class, controls);
						for (Control b : controls) {
							if (button.equals(((Button) b).getText().replace("&", ""))) {
								b.notifyListeners(SWT.Selection, new Event());
							}
						}
					}
				}
				// The poll reschedules itself every 200 ms, so dialogs that open later are
				// answered too, until answering turns false.
				display.timerExec(200, this);
			}
		});
	}

	/** The answer fields of the question's section, shown in the HIS Record tab. */
	private static Map<String, PropertyEditor> show(AbstractionMasterDetailEditor editor, String question) {
		AbstractionViewer viewer = (AbstractionViewer) editor.getBlock().getDetailPage().getQuestionPage().getViewer();
		for (Question q : TopicModelUtil.getQuestions(editor.getModuleTopicManager().getModel(), true)) {
			if (q.getName().equals(question)) {
				// Selecting the question in the viewer shows its section, so that section's
				// property editors are in the returned map.
				viewer.setSelection(new StructuredSelection(q));
			}
		}
		return ((TopicFormContainer) ((TopicFormPage) viewer.getContainer()).getForm()).getAllPropertyEditorsMap();
	}

	/** Ctrl+S: the workbench's Save command on the active editor. */
	private static void save() throws Exception {
		// Runs the workbench's save command, the same command Ctrl+S triggers, on the active
		// editor.
		PlatformUI.getWorkbench().getService(IHandlerService.class).executeCommand("org.eclipse.ui.file.save", null);
	}

	private String status() throws Exception {
		// Reads the stored status straight from the topic table after a save.
		return Store.value("SELECT STATUS FROM topic WHERE ID = ?", search.record.getId());
	}

	@Test
	public void answersSavedWithCtrlSGetTheComputedStatusAndAnAuditRowAndAnUnmetEditIsListed() throws Exception {
		AbstractionMasterDetailEditor editor = open();
		List<Control> folders = new ArrayList<Control>();
		// Collects every tab folder under the editor's shell, and the tab labels are joined with
		// "|" in their order.
		RecordSearchTest.collect(editor.getSite().getShell(), CTabFolder.class, folders);
		StringBuilder tabs = new StringBuilder();
		for (Control folder : folders) {
			for (CTabItem item : ((CTabFolder) folder).getItems()) {
				tabs.append(item.getText().replace("&", "")).append('|');
			}
		}
		assertTrue(tabs.toString(), tabs.toString().contains("HIS Record|Patient Details|Facility Details|HIS Record Determination|"));

		// signed but not dated: the completion date's edit is listed
		// typed a key at a time: the space stays where it was typed
		Text signature = (Text) show(editor, "Z0400").get("Z0400").getFieldEditor(null).getControl();
		for (char c : "A. Nurse".toCharArray()) {
			// Inserting one character at a time checks that the caret position is kept, so the
			// space stays where it was typed.
			signature.insert(String.valueOf(c));
		}
		assertEquals("A. Nurse", signature.getText());
		assertTrue(editor.isDirty());
		save();
		assertFalse(editor.isDirty());
		// The save writes an audit row for the record with event U.
		assertEquals("U", Store.value("SELECT AT_EVENT FROM audit_table WHERE AT_TABLE_KEY = ?", search.record.getId()));
		String edits = "";
		// The Edits section's errors are joined as item, space and message.
		for (ValidationError e : editor.getBlock().getEditViewer().getEditErrors()) {
			edits += e.getItem() + " " + e.getMessage();
		}
		assertEquals("Z0500B The date the record was completed is required", edits);
		assertEquals("DATA_ENTRY", status());

		show(editor, "Z0500B").get("Z0500B").setValue("12-01-2026");
		save();
		assertTrue(editor.getBlock().getEditViewer().getEditErrors().isEmpty());
		assertEquals("IN_USE", status());
	}

	@Test
	public void pauseStopsTheTimerUntilItsMessageIsAnswered() throws Exception {
		AbstractionMasterDetailEditor editor = open();
		TimerContribution timer = null;
		ActionContributionItem pause = null;
		for (IContributionItem item : editor.getEditorSite().getActionBars().getToolBarManager().getItems()) {
			if (item instanceof TimerContribution) {
				timer = (TimerContribution) item;
			} else if (item instanceof ActionContributionItem && "Pause".equals(((ActionContributionItem) item).getAction().getText())) {
				pause = (ActionContributionItem) item;
			}
		}
		final TimerContribution t = timer;
		final int[] times = new int[2];
		final Display display = Display.getCurrent();
		// All three timers are queued before run() opens the modal Paused message, so the reads at
		// 100 and 2300 ms happen while paused. From 2500 ms answer() presses OK within one 200 ms
		// poll.
		display.timerExec(100, () -> times[0] = t.getTime());
		display.timerExec(2300, () -> times[1] = t.getTime());
		display.timerExec(2500, () -> answer("OK"));
		pause.getAction().run();
		assertTrue(dialogs.toString(), dialogs.get(0).startsWith("Paused: : Timer is currently paused"));
		assertEquals(times[0], times[1]);
		// After another 2.2 s the timer's reading has moved past the paused value, so it is
		// running again.
		Thread.sleep(2200);
		assertTrue(timer.getTime() > times[1]);
	}

	@Test
	public void aRecordLockedForAdjudicationIsNotSaved() throws Exception {
		AbstractionMasterDetailEditor editor = open();
		String status = status();
		// Setting ReabCompleteDate on the model's demographic is what makes the editor treat the
		// record as locked for adjudication.
		new DemographicModelUtil().setDemographicProperty(editor.getModuleTopicManager().getModel(), "ReabCompleteDate", new Date());
		show(editor, "Z0400").get("Z0400").setValue("A. Nurse");
		// The poll is started before save() because the refusal comes as a modal message.
		answer("OK");
		save();
		// Exactly one dialog, the refusal, is expected.
		assertTrue(dialogs.toString(), dialogs.size() == 1 && dialogs.get(0).startsWith("Save Abstraction: : This record is locked for Adjudication. Unable to save!"));
		// nor by Save and Validate
		editor.getSite().getShell().forceActive();
		while (Display.getCurrent().readAndDispatch()) {
			// the activation
		}
		SaveAndValidateAssessmentAction validate = new SaveAndValidateAssessmentAction();
		validate.setActiveEditor(null, editor);
		validate.run(null);
		// Neither save changed the stored status or wrote an audit row.
		assertEquals(status, status());
		assertNull(Store.value("SELECT AT_EVENT FROM audit_table WHERE AT_TABLE_KEY = ?", search.record.getId()));
	}

	/** With accessibility on, the description is a native message box that a test cannot answer; off, nothing opens. */
	@Test
	public void theScreenDescriptionIsShownOnlyWithAccessibilityOn() throws Exception {
		AbstractionMasterDetailEditor editor = open();
		AssessmentAccessibleAction action = new AssessmentAccessibleAction();
		action.setActiveEditor(null, editor);
		// enable508features is left unset in this test, so running the action is expected to leave
		// the number of shells unchanged.
		Shell[] before = Display.getCurrent().getShells();
		action.run(null);
		assertEquals(before.length, Display.getCurrent().getShells().length);
	}

	@Test
	public void closeReleasesTheRowLockAndWarnsOfNothing() throws Exception {
		AbstractionMasterDetailEditor editor = open();
		// closing another screen keeps the record's lock
		page.closeEditor(page.findEditor(new AbstractionEditorInput()), false);
		// The record editor still holds its row lock, under admin, the user that RecordSearchTest
		// signs in as.
		assertEquals("admin", Store.value("SELECT USER_ID FROM lock_table WHERE TABLE_KEY = ?", search.record.getId()));
		CloseTopicEditorAction action = new CloseTopicEditorAction();
		action.setActiveEditor(null, editor);
		// The poll is started so that any warning would be answered and recorded; the empty dialog
		// list below shows none appeared.
		answer("OK");
		action.run(null);
		while (Display.getCurrent().readAndDispatch()) {
			// the workbench's deferred work after the close
		}
		assertNull(page.findEditor(editor.getEditorInput()));
		assertNull(Store.value("SELECT USER_ID FROM lock_table WHERE TABLE_KEY = ?", search.record.getId()));
		assertEquals("[]", dialogs.toString());
		// the menus that the editor hid are back
		assertTrue(menus(), menus().contains("Admin|") && menus().contains("Reports|") && menus().contains("HIS Records|"));
	}

	private String menus() {
		String menus = "";
		// The menu bar's labels are joined without their mnemonics, each followed by "|".
		for (org.eclipse.swt.widgets.MenuItem item : page.getWorkbenchWindow().getShell().getMenuBar().getItems()) {
			menus += item.getText().replace("&", "") + "|";
		}
		return menus;
	}
}

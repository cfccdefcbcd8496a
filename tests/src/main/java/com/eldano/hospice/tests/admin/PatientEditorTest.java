/*
 * Drives the Patient screen through its own widgets and save path against the database, checking
 * required-field refusals, the match that stops the same patient being saved twice, search with
 * its paging label, and deletes with and without linked records. Each test opens the screen
 * through its action, enters a patient with enter(), saves with doSave and reads the database back
 * with patients(), which counts only the facility made for that test. A refused save shows as a
 * canceled progress monitor. Dialogs are answered through UserEditorTest, whose answering flag
 * close() clears after every test.
 */
package com.eldano.hospice.tests.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.admin.ui.actions.PatientEditorAction;
import com.eldano.hospice.admin.ui.editors.PatientEditor;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.tests.database.BackupTest;
import com.eldano.hospice.tests.topic.RecordSearchTest;

public class PatientEditorTest {

	/**
	 * JUnit builds a new instance for each test in the UI thread, so the active window and page
	 * exist when this field is set.
	 */
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	private Provider facility;

	@Before
	public void facility() throws Exception {
		facility = new Provider();
		facility.setFacilityName("Birch Hospice");
		// The remainder of nanoTime is 0 to 99999, so a nanoTime ending in 1234567 gives
		// "BH34567", a new facility id on each test.
		facility.setFacilityId("BH" + System.nanoTime() % 100000);
		facility.setFacilityStateCode("IA");
		new ProviderDAO().save(facility);
	}

	@After
	public void close() {
		// The flag is cleared before the editors close so that no pending answerer acts on the
		// next test's dialogs; closeAllEditors(false) drops unsaved edits without a save prompt.
		UserEditorTest.answering = false;
		page.closeAllEditors(false);
	}

	private static PatientEditor open() {
		PatientEditorAction action = new PatientEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		// Dialogs that opening the screen raises are answered here, before the active editor is
		// read.
		UserEditorTest.answerDialogs();
		return (PatientEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}

	private void enter(PatientEditor editor, String first, String last, String birthDate) {
		// createNew starts a new row first, so each call enters a new patient rather than editing
		// the row left selected by a save or search.
		editor.createNew();
		editor.getEditor("A0500A").setValue(first);
		editor.getEditor("A0500C").setValue(last);
		editor.getEditor("A0800").setValue("Female");
		// Birth dates are entered as MM-dd-yyyy text; the slash form is refused, as a later test
		// shows.
		editor.getEditor("A0900").setValue(birthDate);
		editor.getEditor("A1000").setValue(new ChoiceLight[] { new ChoiceLight("White") });
		// The facility is chosen by the combo's text, built as name, " - ", facility id and the
		// state in brackets, from the facility saved in facility().
		editor.getEditor("FAC_ID").setValue("Birch Hospice - " + facility.getFacilityId() + " (IA)");
	}

	private List<Patient> patients() throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		// Patients are counted only at this test's facility, so rows from other tests or runs
		// never change the counts.
		q.add(Restrictions.eq("provider.id", facility.getId()));
		return new PatientDAO().find(q);
	}

	/** Searches as the search form does: field, operator and value chosen, then Search. */
	private static List<Patient> search(PatientEditor editor, String field, String op, String value) {
		List<Combo> combos = new ArrayList<Combo>();
		Button[] searchButton = new Button[1];
		// The search form is found from the table's shell; its first three combos, in depth-first
		// order, are field, operator and value.
		collect(editor.getTableViewer().getTable().getShell(), combos, searchButton);
		combos.get(0).setText(field);
		// The Selection event makes the form react to the field choice as on a user's pick before
		// the operator and value are set.
		combos.get(0).notifyListeners(SWT.Selection, null);
		combos.get(1).setText(op);
		combos.get(2).setText(value);
		searchButton[0].notifyListeners(SWT.Selection, null);
		List<Patient> found = new ArrayList<Patient>();
		// The result is read back from the table rows the search filled, in their shown order.
		for (int i = 0; i < editor.getTableViewer().getTable().getItemCount(); i++) {
			found.add((Patient) editor.getTableViewer().getElementAt(i));
		}
		return found;
	}

	private static void collect(Composite parent, List<Combo> combos, Button[] search) {
		for (Control c : parent.getChildren()) {
			// Combos are taken only until the Search button is found and only up to three, so any
			// combo after the button or beyond the third is skipped.
			if (c instanceof Combo && search[0] == null && combos.size() < 3) {
				combos.add((Combo) c);
			} else if (c instanceof Button && "Search".equals(((Button) c).getText())) {
				search[0] = (Button) c;
			} else if (c instanceof Composite) {
				collect((Composite) c, combos, search);
			}
		}
	}

	private static Button button(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			// Depth-first: a matching button is returned at once, otherwise its children are
			// searched; null means no button of that text.
			Button b = c instanceof Button && text.equals(((Button) c).getText()) ? (Button) c
					: c instanceof Composite ? button((Composite) c, text) : null;
			if (b != null) {
				return b;
			}
		}
		return null;
	}

	/** The text beside the paging buttons under the search. */
	private static String pagingText(PatientEditor editor) {
		Button previous = button(editor.getTableViewer().getTable().getShell(), "< Previous");
		// The label is taken as the first child of the Previous button's parent.
		return ((Label) previous.getParent().getChildren()[0]).getText();
	}

	@Test
	public void aPatientIsSavedWhenValidOnceAndFoundByLastNameAndBirthDate() throws Exception {
		PatientEditor editor = open();
		enter(editor, "Rose", "", "03-15-1940");
		NullProgressMonitor monitor = new NullProgressMonitor();
		// With an empty last name the save is refused: the monitor is canceled and nothing is
		// stored.
		editor.doSave(monitor);
		assertTrue(monitor.isCanceled());
		assertTrue(patients().isEmpty());

		editor.getEditor("A0500C").setValue("Quill");
		editor.doSave(new NullProgressMonitor());
		assertEquals(1, patients().size());
		assertEquals("Quill", patients().get(0).getLastName());

		// the same patient again: the resident match finds it
		enter(editor, "Rose", "Quill", "03-15-1940");
		// A new monitor is needed because the earlier one stays canceled and would prove nothing.
		monitor = new NullProgressMonitor();
		editor.doSave(monitor);
		assertTrue(monitor.isCanceled());
		assertEquals(1, patients().size());

		enter(editor, "Ivy", "Quillon", "07-01-1935");
		editor.doSave(new NullProgressMonitor());
		// LIKE "quill" matches both Quill and Quillon despite the case, so two rows show and the
		// label reads "Records 1 - 2 of 2".
		assertEquals(2, search(editor, "Last Name", "LIKE", "quill").size());
		assertEquals("Records 1 - 2 of 2", pagingText(editor));
		// a search that finds nobody shows no count, not the previous search's
		assertEquals(0, search(editor, "Last Name", "EQ", "Zelda").size());
		assertEquals("", pagingText(editor));
		List<Patient> born = search(editor, "Birth Date", "EQ", "07-01-1935");
		assertEquals(1, born.size());
		assertEquals("Ivy", born.get(0).getFirstName());
		assertEquals("Records 1 - 1 of 1", pagingText(editor));
		// the found row is selected as by a click: the wizard's button is offered for it
		assertTrue(button(editor.getTableViewer().getTable().getShell(), "Add HIS Record").isEnabled());
		// Selecting the row with reveal loads it into the form, so the sex combo shows the stored
		// value.
		editor.getTableViewer().setSelection(new StructuredSelection(born.get(0)), true);
		assertEquals("Female", ((ComboBoxFieldEditor) editor.getEditor("A0800").getFieldEditor(null)).getComboField().getText());
	}

	@Test
	public void aBirthDateInAnotherFormIsRefusedAsRequiredNotSavedEmpty() throws Exception {
		PatientEditor editor = open();
		// Answering is switched off so that BackupTest.closeDialog alone handles the Validation
		// Error box and gathers its text in shown.
		UserEditorTest.answering = false;
		enter(editor, "Edith", "Walker", "03/02/1940");
		List<String> shown = new ArrayList<String>();
		BackupTest.closeDialog("Validation Error", shown);
		NullProgressMonitor monitor = new NullProgressMonitor();
		editor.doSave(monitor);
		assertTrue(monitor.isCanceled());
		// The slash date is refused with the required-field message, so it is treated as absent.
		assertTrue(shown.toString(), shown.contains("Birth Date is required."));
		assertTrue(patients().isEmpty());
	}

	/** The framework clears the form when its row leaves, as on the Facility and User screens. */
	@Test
	public void aDeletedPatientLeavesTheFormAsNewSoASaveDoesNotTouchIt() throws Exception {
		PatientEditor editor = open();
		enter(editor, "Iris", "Yarrow", "04-05-1936");
		editor.doSave(new NullProgressMonitor());
		Patient gone = search(editor, "Last Name", "EQ", "Yarrow").get(0);
		// After the search the form holds the saved patient, which is the row the delete acts on.
		assertEquals("Iris", editor.getEditor("A0500A").getValue());
		// with the 508 features on, no OK/Cancel box: the 508 question is answered Delete (the screen stays
		// open), then the OK of "The record has been deleted."
		ISession session = SessionManager.newInstance().getCurrentSession();
		session.setAttribute("enable508features", "true");
		UserEditorTest.answering = false;
		// The timer is set before delete because delete blocks in its modal boxes; 300 ms later it
		// presses Delete in any message box, then queues the Return for the following one.
		Display.getCurrent().timerExec(300, () -> {
			for (Shell shell : Display.getCurrent().getShells()) {
				if (shell.getData() instanceof MessageDialog) {
					PatientRowTest.press(shell, "Delete");
				}
			}
			RecordSearchTest.pressReturnSoon();
		});
		try {
			editor.delete();
		} finally {
			// The 508 setting goes back to false even if delete throws, so later tests see the
			// usual confirmation.
			session.setAttribute("enable508features", "false");
		}
		assertNull(new PatientDAO().find(gone.getId()));
		assertEquals("", editor.getEditor("A0500A").getValue());
		// the empty form is refused for its required fields
		UserEditorTest.answerDialogs();
		NullProgressMonitor monitor = new NullProgressMonitor();
		editor.doSave(monitor);
		assertTrue(monitor.isCanceled());
		assertTrue(patients().isEmpty());
	}

	@Test
	public void aPatientWithRecordsIsNotDeletedOneWithoutIs() throws Exception {
		PatientEditor editor = open();
		enter(editor, "Fern", "Alder", "01-02-1930");
		editor.doSave(new NullProgressMonitor());
		enter(editor, "Moss", "Alder", "05-06-1931");
		editor.doSave(new NullProgressMonitor());
		List<Patient> both = search(editor, "Last Name", "EQ", "Alder");
		assertEquals(2, both.size());
		// A record linked to the first patient is what blocks its delete; the second patient has
		// none.
		Topic record = new Topic();
		record.setName("HA-HART Admission");
		record.setStatus("NEW");
		record.setPatient(both.get(0));
		new TopicDAO().save(record);

		// the Section 508 confirmation is a dialog that the test can answer
		ISession session = SessionManager.newInstance().getCurrentSession();
		session.setAttribute("enable508features", "true");
		try {
			// Each delete acts on the selected row, so the row is selected before each call.
			editor.getTableViewer().setSelection(new StructuredSelection(both.get(0)), true);
			editor.delete();
			assertNotNull(new PatientDAO().find(both.get(0).getId()));
			editor.getTableViewer().setSelection(new StructuredSelection(both.get(1)), true);
			editor.delete();
			assertNull(new PatientDAO().find(both.get(1).getId()));
		} finally {
			session.setAttribute("enable508features", "false");
		}
	}
}

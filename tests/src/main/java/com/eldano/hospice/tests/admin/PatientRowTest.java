/*
 * Checks the Patient screen's row locks, its View HIS Records button, and moving a patient with
 * records to another facility. Before each test the session user is set, two fresh facilities are
 * saved and one patient is saved at the first, which leaves its row selected for saved(). After
 * each test the answerer is stopped, the editors close and the patients of both facilities are
 * deleted. answer() keeps a 300 ms timer that closes message boxes, recording their titles in
 * told, and finishes wizards until answering is false.
 */
package com.eldano.hospice.tests.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.admin.ui.actions.PatientEditorAction;
import com.eldano.hospice.admin.ui.editors.PatientEditor;
import com.eldano.hospice.commons.lock.util.LockTableUtil;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.topic.ui.edit.editors.AbstractionEditor;

/**
 * The Patient screen's row locks in a client install, its View HIS Records, and a facility change of a patient
 * with records, allowed only when all of them are exported and then confirmed.
 */
public class PatientRowTest {

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	/**
	 * Index 0 is the patient's first facility and index 1 is the one it moves to.
	 */
	private final Provider[] facilities = new Provider[2];

	private PatientEditor editor;

	/**
	 * Read by the repeating timer in answer(); clearing it stops the timer at its next run.
	 */
	private boolean answering;

	/** The titles of the message boxes closed. */
	private final List<String> told = new ArrayList<String>();

	@Before
	public void open() throws Exception {
		// The session's USER is the admin user, whose id the lock test looks up as "admin".
		SessionManager.newInstance().getCurrentSession().setAttribute("USER",
				CommonManager.newInstance().findUserByBusinessId("admin"));
		for (int i = 0; i < 2; i++) {
			facilities[i] = new Provider();
			facilities[i].setFacilityName("Yew Hospice");
			// The index keeps the two ids apart within one test: i 1 with remainder 42 gives
			// "YH142".
			facilities[i].setFacilityId("YH" + i + System.nanoTime() % 10000);
			facilities[i].setFacilityStateCode("IA");
			new ProviderDAO().save(facilities[i]);
		}
		PatientEditorAction action = new PatientEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		editor = (PatientEditor) page.getActiveEditor();
		editor.createNew();
		editor.getEditor("A0500A").setValue("Lily");
		editor.getEditor("A0500C").setValue("Thorn");
		editor.getEditor("A0800").setValue("Female");
		editor.getEditor("A0900").setValue("02-03-1933");
		editor.getEditor("A1000").setValue(new ChoiceLight[] { new ChoiceLight("White") });
		facility(0);
		// This save leaves the new patient's row selected, which saved() reads.
		editor.doSave(new NullProgressMonitor());
	}

	@After
	public void close() throws Exception {
		answering = false;
		page.closeAllEditors(false);
		for (int i = 0; i < 2; i++) {
			for (Patient p : patients(i)) {
				new PatientDAO().delete(p);
			}
		}
	}

	/** A record of the patient being entered. */
	private static Topic record(Patient patient) throws Exception {
		Topic record = new Topic();
		record.setName("HA-HART Admission");
		record.setVersion("3.0");
		// DATA_ENTRY is not exported, so this record blocks a facility change until a test sets it
		// EXPORTED.
		record.setStatus("DATA_ENTRY");
		record.setCorrectionNum("00");
		record.setTargetDate(new Date());
		record.setAdmitDate(new Date());
		record.setAbstractionDate(new Date());
		record.setPatient(patient);
		new TopicDAO().save(record);
		return record;
	}

	/** The row the save left selected. */
	private Patient saved() {
		return (Patient) ((IStructuredSelection) editor.getTableViewer().getSelection()).getFirstElement();
	}

	private void facility(int i) {
		editor.getEditor("FAC_ID").setValue("Yew Hospice - " + facilities[i].getFacilityId() + " (IA)");
	}

	private List<Patient> patients(int facility) throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("provider.id", facilities[facility].getId()));
		return new PatientDAO().find(q);
	}

	/** Closes message boxes and finishes wizards while the test runs. */
	private void answer() {
		final Display display = Display.getCurrent();
		answering = true;
		// timerExec runs in the UI thread, including while a modal dialog's loop dispatches
		// events, so boxes raised inside doSave are closed while it waits.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog) {
						told.add(shell.getText());
						((MessageDialog) shell.getData()).close();
					} else if (shell.getData() instanceof WizardDialog) {
						press(shell, "Finish");
					}
				}
				if (answering) {
					// The runnable schedules itself again, so it keeps watching every 300 ms until
					// answering is false.
					display.timerExec(300, this);
				}
			}
		});
	}

	/** Presses the buttons of that text under the parent. */
	public static void press(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			// Once a press has closed the dialog its other controls are disposed, so the walk
			// stops.
			if (c.isDisposed()) {
				return; // the press closed the dialog
			} else if (c instanceof Button && text.equals(((Button) c).getText().replace("&", ""))) {
				c.notifyListeners(SWT.Selection, new Event());
			} else if (c instanceof Composite) {
				press((Composite) c, text);
			}
		}
	}

	@Test
	public void aSelectedRowIsLockedUnlockFreesItAndClosingReleasesTheUsersLocks() throws Exception {
		Patient patient = saved();
		LockTableUtil locks = new LockTableUtil();
		editor.getTableViewer().setSelection(new StructuredSelection(patient), true);
		// Selecting the row takes exactly one lock on that patient, and Unlock removes it.
		assertEquals(1, locks.getRowLocks(patient.getId(), "patient").size());
		press(editor.getTableViewer().getTable().getShell(), "Unlock");
		assertTrue(locks.getRowLocks(patient.getId(), "patient").isEmpty());

		// the user's locks elsewhere go too when the screen closes
		locks.createLock("topic", "T" + System.nanoTime(), "admin");
		locks.createLock("patient", patient.getId(), "admin");
		// Closing the screen removes all of admin's locks, including the topic lock made directly
		// here.
		page.closeAllEditors(false);
		CriteriaQuery mine = new CriteriaQuery();
		mine.add(Restrictions.eq("userId", "admin"));
		assertTrue(new com.eldano.hospice.dao.LockTableDAO().find(mine).isEmpty());
	}

	@Test
	public void aPatientWithRecordsMovesToAnotherFacilityOnlyWhenAllAreExportedAndConfirmed() throws Exception {
		Patient patient = saved();
		Topic record = record(patient);
		answer();

		editor.getTableViewer().setSelection(new StructuredSelection(patient), true);
		facility(1);
		NullProgressMonitor monitor = new NullProgressMonitor();
		// While the record is not exported the facility change is refused and no row appears at
		// the second facility.
		editor.doSave(monitor);
		assertTrue(monitor.isCanceled());
		assertTrue(patients(1).isEmpty());

		record.setStatus("EXPORTED");
		new TopicDAO().save(record);
		editor.getTableViewer().setSelection(new StructuredSelection(patient), true);
		facility(1);
		// With the record exported the move is allowed; the answerer confirms it.
		editor.doSave(new NullProgressMonitor());
		// the patient moved: a new row at the new facility links back to the old row, which keeps
		// its records; the screen says so after the refusal
		assertEquals(patient.getId(), patients(1).get(0).getUniqueId());
		assertEquals(patient.getId(), patients(0).get(0).getId());
		// Two boxes were closed: the first from the refusal, then "Patient Moved".
		assertEquals(told.toString(), 2, told.size());
		assertEquals("Patient Moved", told.get(1));
	}

	@Test
	public void viewHisRecordsOpensTheRecordSearchOnThePatientsRecords() throws Exception {
		Patient patient = saved();
		Topic record = record(patient);
		press(editor.getTableViewer().getTable().getShell(), "View HIS Records");
		assertTrue(page.getActiveEditor() instanceof AbstractionEditor);
		List<String> listed = new ArrayList<String>();
		// The record search lists only this patient's records, so exactly the one record's id is
		// gathered.
		rows(page.getActiveEditor().getSite().getShell(), listed);
		assertEquals("[" + record.getId() + "]", listed.toString());
	}

	private static void rows(Composite parent, List<String> ids) {
		// Depth-first over every table in the shell; only rows holding a TopicLT give an id.
		for (Control c : parent.getChildren()) {
			if (c instanceof Table) {
				for (TableItem item : ((Table) c).getItems()) {
					if (item.getData() instanceof TopicLT) {
						ids.add(((TopicLT) item.getData()).getId());
					}
				}
			} else if (c instanceof Composite) {
				rows((Composite) c, ids);
			}
		}
	}
}

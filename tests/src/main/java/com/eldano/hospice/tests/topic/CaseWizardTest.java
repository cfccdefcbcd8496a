/*
 * Drives the case wizard from the Patient screen for a patient saved fresh in each test, then
 * checks the records stored and the editor left open. addRecord arms a 300 ms UI timer and then
 * presses "Add HIS Record". The timer closes any message dialog, captures the wizard dialog and
 * runs the queued steps on the open wizard, one per tick. After each test all editors are closed
 * without saving and the module managers are cleared.
 */
package com.eldano.hospice.tests.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.session.SessionManager;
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
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.tests.admin.PatientRowTest;
import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditor;
import com.eldano.hospice.topic.ui.wizard.CaseInfoPage;
import com.eldano.hospice.topic.ui.wizard.CaseWizardDialog;

/**
 * The case wizard started from the Patient screen's "Add HIS Record" for the selected patient: a new record is
 * saved and opens in the record editor; the same admit date again leads to the existing record.
 */
public class CaseWizardTest {

	/**
	 * Read when the test instance is made, so a workbench window must already be active then.
	 */
	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	private Patient patient;

	@Before
	public void patient() throws Exception {
		SessionManager.newInstance().getCurrentSession().setAttribute("USER",
				CommonManager.newInstance().findUserByBusinessId("admin"));
		Provider facility = new Provider();
		facility.setFacilityName("Ash Hospice");
		// nanoTime modulo 100000 gives "AH" plus up to five digits, which differs from run to run;
		// a remainder of 4217 gives "AH4217".
		facility.setFacilityId("AH" + System.nanoTime() % 100000);
		facility.setFacilityStateCode("IA");
		new ProviderDAO().save(facility);
		patient = new Patient();
		patient.setFirstName("IRIS");
		patient.setLastName("WREN");
		patient.setGenderCode("2");
		patient.setBirthDate(new java.text.SimpleDateFormat("yyyy-MM-dd").parse("1938-05-04"));
		patient.setProvider(facility);
		new PatientDAO().save(patient);
	}

	@After
	public void close() {
		page.closeAllEditors(false);
		ModuleManagerFactory.getInstance().clearManagers();
	}

	private List<Topic> records() throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		// Only this test's patient's records are counted, so records of other patients do not
		// change the sizes.
		q.add(Restrictions.eq("patient.id", patient.getId()));
		return new TopicDAO().find(q);
	}

	/** Selects the patient on the Patient screen and presses "Add HIS Record"; each step runs on the open wizard. */
	private void addRecord(final List<Runnable> steps, final CaseWizardDialog[] dialog) {
		PatientEditorAction action = new PatientEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		// Opens the Patient screen, which becomes the active editor read on the next line.
		action.run(null);
		PatientEditor editor = (PatientEditor) page.getActiveEditor();
		// The patient is added to the viewer directly and selected, so the action works on it.
		editor.getTableViewer().add(patient);
		editor.getTableViewer().setSelection(new StructuredSelection(patient), true);
		final Display display = Display.getCurrent();
		// Ticks every 300 ms while steps remain. A step runs only once a wizard has been seen, and
		// the captured dialog stays in dialog[0] across ticks.
		display.timerExec(300, new Runnable() {
			public void run() {
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof MessageDialog) {
						((MessageDialog) shell.getData()).close();
					} else if (shell.getData() instanceof CaseWizardDialog) {
						dialog[0] = (CaseWizardDialog) shell.getData();
					}
				}
				if (dialog[0] != null && !steps.isEmpty()) {
					// Steps are taken from the front, so the list sets their order, and an empty
					// list stops the timer.
					steps.remove(0).run();
				}
				if (!steps.isEmpty()) {
					display.timerExec(300, this);
				}
			}
		});
		// the wizard dialog is made over the active shell
		editor.getSite().getShell().forceActive();
		// The timer is armed before this press because the wizard it opens runs its own event loop
		// until it closes.
		PatientRowTest.press(editor.getTableViewer().getTable().getShell(), "Add HIS Record");
		// Drains pending events until none are left.
		while (display.readAndDispatch()) {
			// the wizard's finish opens the editor later on the UI thread
		}
	}

	private static void enter(CaseWizardDialog dialog, String admitDate, String reason) {
		CaseInfoPage info = (CaseInfoPage) dialog.getCurrentPage();
		// Fields are set through the page's control map, keyed by question code.
		info.getCntrls().get("A0050").setValue("Add new record");
		info.getCntrls().get("A0220").setValue(admitDate);
		info.getCntrls().get("A0250").setValue(reason);
	}

	@Test
	public void theWizardSavesANewRecordRefusingABadDateAndOpensItInTheRecordEditor() throws Exception {
		final CaseWizardDialog[] dialog = new CaseWizardDialog[1];
		final String[] refusal = new String[1];
		List<Runnable> steps = new LinkedList<Runnable>();
		steps.add(() -> {
			// The 2099 date is entered first so that validatePage returns its refusal text. The
			// valid date then replaces it before Finish.
			enter(dialog[0], "12-01-2099", "Admission");
			refusal[0] = ((CaseInfoPage) dialog[0].getCurrentPage()).validatePage();
			enter(dialog[0], "12-01-2025", "Admission");
			PatientRowTest.press(dialog[0].getShell(), "Finish");
		});
		addRecord(steps, dialog);

		// The refusal text doubles as the failure message.
		assertTrue(refusal[0], refusal[0].contains("03970004"));
		List<Topic> saved = records();
		// Exactly one record is stored, even though a date was refused first.
		assertEquals(1, saved.size());
		Topic record = saved.get(0);
		assertEquals("HA-HART Admission", record.getName());
		assertEquals("HA", record.getTopicMeasure());
		// The new record holds one measure and three assessment-determination entries.
		assertEquals(1, record.getMeasures().size());
		assertEquals(3, record.getAssessmentDetermination().size());
		AbstractionMasterDetailEditor opened = (AbstractionMasterDetailEditor) page.getActiveEditor();
		assertEquals(record.getId(), opened.getTopic().getId());
	}

	@Test
	public void theSameAdmitDateLeadsToTheExistingRecordWhichOpens() throws Exception {
		final CaseWizardDialog[] dialog = new CaseWizardDialog[1];
		List<Runnable> steps = new LinkedList<Runnable>();
		steps.add(() -> {
			enter(dialog[0], "11-03-2025", "Admission");
			PatientRowTest.press(dialog[0].getShell(), "Finish");
		});
		addRecord(steps, dialog);
		// Closes the first pass's editor, so the later active-editor check sees only what the
		// second pass opens.
		page.closeAllEditors(false);
		Topic first = records().get(0);

		// Cleared so the timer waits for the new wizard instead of driving the closed one.
		dialog[0] = null;
		final List<String> found = new ArrayList<String>();
		// Enters the same admit date and presses Next, which leads to a page with a table of
		// existing records.
		steps.add(() -> {
			enter(dialog[0], "11-03-2025", "Admission");
			PatientRowTest.press(dialog[0].getShell(), "Next >");
		});
		steps.add(() -> {
			Table table = (Table) find(dialog[0].getShell(), Table.class);
			// Column 1 of the first row holds the record's name.
			found.add(table.getItem(0).getText(1));
			table.setSelection(0);
			Event select = new Event();
			select.item = table.getItem(0);
			// setSelection alone sends no event, so Selection is fired with the item for the
			// page's listener.
			table.notifyListeners(SWT.Selection, select);
			PatientRowTest.press(dialog[0].getShell(), "Finish");
		});
		addRecord(steps, dialog);

		assertEquals("[HA-HART Admission]", found.toString());
		// Still one record: the second pass reused the existing one.
		assertEquals(1, records().size());
		AbstractionMasterDetailEditor opened = (AbstractionMasterDetailEditor) page.getActiveEditor();
		assertEquals(first.getId(), opened.getTopic().getId());
	}

	/**
	 * Depth-first search that returns the first visible control of the given type. A hidden match
	 * is passed over and the search goes on with the next sibling.
	 */
	private static Control find(Composite parent, Class<?> type) {
		for (Control c : parent.getChildren()) {
			Control found = type.isInstance(c) ? c : c instanceof Composite ? find((Composite) c, type) : null;
			if (found != null && found.isVisible()) {
				return found;
			}
		}
		return null;
	}
}

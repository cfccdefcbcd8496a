package com.eldano.hospice.tests.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.tests.admin.UserEditorTest;
import com.eldano.hospice.topic.ui.actions.AbstractionSearchEditorAction;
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
		new TopicDAO().delete(new TopicDAO().find(record.getId()));
		new PatientDAO().delete(patient);
		new ProviderDAO().delete(provider);
	}

	private static ISession session() {
		return SessionManager.newInstance().getCurrentSession();
	}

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
		session().setAttribute("patientAssessmentLookup", patient);
		AbstractionSearchEditorAction action = new AbstractionSearchEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		IEditorPart editor = page.getActiveEditor();
		assertTrue(String.valueOf(editor), editor instanceof AbstractionEditor);
		editor.setFocus();

		List<Control> controls = new ArrayList<Control>();
		collect(editor.getSite().getShell(), Table.class, controls);
		TableItem row = null;
		for (Control table : controls) {
			for (TableItem item : ((Table) table).getItems()) {
				if (item.getData() != null && item.getData().getClass().getSimpleName().equals("TopicLT")) {
					assertTrue(row == null);
					row = item;
				}
			}
		}
		assertTrue(row != null);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < row.getParent().getColumnCount(); i++) {
			texts.append(row.getText(i)).append('|');
		}
		assertTrue(texts.toString(), texts.toString().contains("QUILL") && texts.toString().contains("ROSE"));

		// the row is selected; Edit opens it
		controls.clear();
		collect(editor.getSite().getShell(), Button.class, controls);
		UserEditorTest.answerDialogs();
		for (Control button : controls) {
			if ("Edit".equals(((Button) button).getText().replace("&", ""))) {
				button.notifyListeners(org.eclipse.swt.SWT.Selection, new Event());
			}
		}
		assertEquals(AbstractionMasterDetailEditor.class, page.getActiveEditor().getClass());
	}
}

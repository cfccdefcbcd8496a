/*
 * Works on one admission record, saved for each test with its patient and provider, at version 3.0
 * and measure HA. One test loads the record into a TopicManager, builds the question viewer on a
 * plain shell and answers through its property editors to check the skip pattern. Another builds
 * the assessment history and checks that a later patient change shows up in it. The third writes
 * the record for the validation tool and reads the files that call leaves in the working
 * directory. The @After disposes the shell, clears the module managers and the session keys used,
 * deletes the rows with the record first, and removes both XML files.
 */
package com.eldano.hospice.tests.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.SortedMap;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.util.TopicModelUtil;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.ui.editors.AbstractionViewer;
import org.ifmc.qms.topic.ui.forms.TopicFormContainer;
import org.ifmc.qms.topic.ui.forms.TopicFormPage;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.admin.ui.internal.AdminManagerFactory;
import com.eldano.hospice.topic.admin.ui.internal.PatientManager;
import com.eldano.hospice.topic.ui.util.CARTTopicUtil;
import com.eldano.hospice.topic.ui.util.VUTUtil;

/**
 * A stored admission record opened in the record editor's question viewer and answered there, and written for the
 * validation tool as Save and Validate does.
 */
public class RecordEditorTest {

	private Provider provider;

	private Patient patient;

	private com.eldano.hospice.dao.dt.Topic record;

	private Shell shell;

	@Before
	public void create() throws Exception {
		User user = new User();
		user.setId("nurse");
		// An unsaved user with only an id serves as the session user.
		session().setAttribute("USER", user);
		provider = new Provider();
		provider.setFacilityStateCode("IA");
		new ProviderDAO().save(provider);
		patient = new Patient();
		patient.setFirstName("JANE");
		patient.setLastName("DOE");
		patient.setProvider(provider);
		new PatientDAO().save(patient);
		record = new com.eldano.hospice.dao.dt.Topic();
		record.setName("HA-HART Admission");
		record.setVersion("3.0");
		record.setStatus("NEW");
		record.setTopicMeasure("HA");
		record.setTargetDate(new SimpleDateFormat("yyyy-MM-dd").parse("2021-01-01"));
		record.setPatient(patient);
		new TopicDAO().save(record);
	}

	@After
	public void delete() throws Exception {
		if (shell != null) {
			shell.dispose();
		}
		ModuleManagerFactory.getInstance().clearManagers();
		session().setAttribute("CURRENT_MODULE", null);
		session().setAttribute("VUT_CALL", null);
		// The record is read again by id before deleting, because a test may have changed the
		// stored row.
		new TopicDAO().delete(new TopicDAO().find(record.getId()));
		new PatientDAO().delete(patient);
		new ProviderDAO().delete(provider);
		// Both files are written in the working directory. Deleting them keeps one run's output
		// from being read by the next, and File.delete just returns false when a file is absent.
		new File("Assessment.xml").delete();
		new File("Assessment_results.xml").delete();
	}

	private static ISession session() {
		return SessionManager.newInstance().getCurrentSession();
	}

	/**
	 * Linear search of the model's questions by name; returns null when none matches.
	 */
	private static Question question(Topic topic, String name) {
		for (Question q : TopicModelUtil.getQuestions(topic, true)) {
			if (q.getName().equals(name)) {
				return q;
			}
		}
		return null;
	}

	@Test
	public void anAnswerEnteredRunsTheSkipPatternWhichClearsAndDisablesTheSkippedQuestion() throws Exception {
		CARTTopicRequest request = CARTTopicUtil.createCARTTopicRequest(record);
		// The request is put in the session as CURRENT_MODULE before the manager is looked up and
		// the view launched.
		session().setAttribute("CURRENT_MODULE", request);
		TopicManager manager = (TopicManager) ModuleManagerFactory.getInstance().getModuleManager(request);
		TopicViewHandler handler = CARTTopicUtil.launchAbstractionWithCorrectState(request, manager, true, true, true, true, "3.0");
		Topic topic = manager.getModel();

		shell = new Shell(Display.getDefault());
		// The viewer is built on a standalone shell rather than in the workbench; the @After
		// disposes that shell.
		AbstractionViewer viewer = new AbstractionViewer(null, false);
		viewer.setHandler(handler);
		viewer.setModel(topic);
		viewer.createControl(shell);
		viewer.setSelection(new StructuredSelection(question(topic, "Z0400")));
		// The property editors are read after Z0400 is selected, keyed by question name.
		Map<String, PropertyEditor> editors = ((TopicFormContainer) ((TopicFormPage) viewer.getContainer()).getForm()).getAllPropertyEditorsMap();

		editors.get("Z0400").setValue("A. Nurse");
		editors.get("Z0500B").setValue("01-05-2021");
		// A value typed into an editor reaches the model as the question's selected answer.
		assertEquals("01-05-2021", question(topic, "Z0500B").getSelected().get(0).getDescription());
		assertTrue(editors.get("Z0500B").getFieldEditor(null).getControl().getEnabled());
		assertTrue(viewer.isDirty());

		// without signatures the completion date is skipped: its answer goes and its field is disabled
		editors.get("Z0400").setValue("");
		assertTrue(question(topic, "Z0500B").getSelected().isEmpty());
		// In the model the question is marked Decision.FALSE, and its field control is disabled as
		// well.
		assertEquals(Decision.FALSE, question(topic, "Z0500B").getEnable());
		assertEquals("", editors.get("Z0500B").getValue());
		assertFalse(editors.get("Z0500B").getFieldEditor(null).getControl().getEnabled());
	}

	@Test
	public void aPatientChangedSinceTheRecordWasMadeIsFoundInItsHistory() throws Exception {
		// The history captures the patient as stored now, before the change below.
		AdminManagerFactory.createAndSaveAssessmentHistoryCollection(record);
		PatientManager manager = AdminManagerFactory.getPatientManager();
		// Right after the history is made, nothing counts as changed.
		assertTrue(manager.getChangedData(patient, record.getAssessmentHistory()).isEmpty());
		patient.setLastName("SMITH");
		new PatientDAO().save(patient);
		SortedMap<String, String[]> changed = manager.getChangedData(patient, record.getAssessmentHistory());
		assertEquals(1, changed.size());
		// In the changed row, index 0 holds the old last name and index 3 the new one.
		String[] values = changed.values().iterator().next();
		assertEquals("DOE SMITH", values[0] + " " + values[3]);
	}

	@Test
	public void saveAndValidateWritesTheRecordAndRunsTheValidationTool() throws Exception {
		// Passes null as the third argument and uses the record's own id, version and measure.
		VUTUtil.callTheVUT(record.getId(), record.getVersion(), null, record.getTopicMeasure());
		String xml = new String(Files.readAllBytes(new File("Assessment.xml").toPath()), "UTF-8");
		assertTrue(xml, xml.contains("<ASSESSMENT>") && xml.contains("<ITM_SBST_CD>HA</ITM_SBST_CD>"));
		// The call leaves this marker in the session's VUT_CALL, which the @After clears.
		assertEquals("BEENTHEREDONETHAT", session().getAttribute("VUT_CALL"));
		// the findings, where Save and Validate reads them
		String results = new String(Files.readAllBytes(new File("Assessment_results.xml").toPath()), "UTF-8");
		assertTrue(results, results.contains("<results><error_id>"));
	}
}

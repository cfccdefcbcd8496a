package com.eldano.hospice.tests.topic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.DatamodelFactory;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.datamodel.Row;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.topic.util.DataModelUtil;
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
import com.eldano.hospice.topic.ui.state.CARTTopicViewHandler;
import com.eldano.hospice.topic.ui.util.CARTTopicUtil;

/**
 * A record of the admission topic opened, answered, saved and opened again as the record screens do: its status
 * from its answers and edits, its skip pattern and measure, and its answers stored and read back.
 */
public class RecordEngineTest {

	private Provider provider;

	private Patient patient;

	private com.eldano.hospice.dao.dt.Topic record;

	private TopicViewHandler handler;

	@Before
	public void create() throws Exception {
		User user = new User();
		user.setId("nurse");
		session().setAttribute("USER", user);
		provider = new Provider();
		provider.setFacilityStateCode("IA");
		new ProviderDAO().save(provider);
		patient = new Patient();
		patient.setProvider(provider);
		new PatientDAO().save(patient);
		record = new com.eldano.hospice.dao.dt.Topic();
		record.setName("HA-HART Admission");
		record.setVersion("3.0");
		record.setStatus("NEW");
		record.setTopicMeasure("HA");
		record.setTargetDate(new SimpleDateFormat("yyyy-MM-dd").parse("2021-01-01"));
		record.setPatient(patient);
	}

	@After
	public void delete() throws Exception {
		ModuleManagerFactory.getInstance().clearManagers();
		new TopicDAO().delete(record);
		new PatientDAO().delete(patient);
		new ProviderDAO().delete(provider);
	}

	private static ISession session() {
		return SessionManager.newInstance().getCurrentSession();
	}

	/** Opens the stored record as the record list does: a request, its manager, the launch that saves. */
	private Topic open() throws Exception {
		com.eldano.hospice.dao.dt.Topic stored = new TopicDAO().find(record.getId());
		if (stored != null) {
			record = stored;
		}
		CARTTopicRequest request = CARTTopicUtil.createCARTTopicRequest(record);
		session().setAttribute("CURRENT_MODULE", request);
		TopicManager manager = (TopicManager) ModuleManagerFactory.getInstance().getModuleManager(request);
		handler = CARTTopicUtil.launchAbstractionWithCorrectState(request, manager, true, true, true, true, "3.0");
		return manager.getModel();
	}

	private static Question question(Topic topic, String name) {
		for (Question q : org.ifmc.qms.module.util.TopicModelUtil.getQuestions(topic, true)) {
			if (q.getName().equals(name)) {
				return q;
			}
		}
		return null;
	}

	private static void choose(Topic topic, String question, String answer) {
		Question q = question(topic, question);
		q.getSelected().add(DataModelUtil.getAnswer(q.getAnswer(), answer));
	}

	private static Answer written(String text) {
		Answer a = DatamodelFactory.eINSTANCE.createAnswer();
		a.setName(text);
		a.setDescription(text);
		return a;
	}

	private static String answers(Topic topic) {
		TreeSet<String> answers = new TreeSet<String>();
		for (Question q : org.ifmc.qms.module.util.TopicModelUtil.getQuestions(topic, true)) {
			for (Answer a : q.getSelected()) {
				answers.add(q.getName() + "=" + a.getDescription());
			}
			for (Row r : q.getRow()) {
				for (Answer a : r.getSelected()) {
					answers.add(q.getName() + "[" + q.getRow().indexOf(r) + "]=" + a.getDescription());
				}
			}
		}
		return answers.toString();
	}

	@Test
	public void aRecordIsNewThenHasAnEditErrorThenIsInUseAndGetsItsMeasureWhenExportReady() throws Exception {
		Topic topic = open();
		assertEquals("NEW", topic.getStatus());
		assertEquals("NEW", record.getStatus());

		choose(topic, "A0205", "01");
		choose(topic, "J0900", "1");
		question(topic, "Z0400").getSelected().add(written("A. Nurse"));
		handler.saveCurrentTopicToDatabase();
		// a NEW record is not validated when it is opened: its answers make it IN_USE
		assertEquals("IN_USE", open().getStatus());
		// opened again, its edits run: the date completed is missing
		topic = open();
		assertEquals("DATA_ENTRY", topic.getStatus());
		assertEquals(2, ((TopicManager) handler.getModuleManager()).getModelContext().getEditError().getSeverityFor("Z0500B"));

		question(topic, "Z0500B").getSelected().add(written("01-05-2021"));
		handler.saveCurrentTopicToDatabase();
		assertEquals("IN_USE", open().getStatus());

		record.setStatus("EXPORT_READY");
		new TopicDAO().save(record);
		topic = open();
		assertEquals("EXPORT_READY", topic.getStatus());
		Rule measure = topic.getRule().get(0);
		assertEquals("HA", measure.getName());
		assertEquals("", measure.getMeasure());
		new CARTTopicViewHandler(handler).executeMeasures(topic.getStatus());
		assertEquals("Y", measure.getMeasure());
		assertEquals("HA", record.getMeasures().iterator().next().getName());
	}

	@Test
	public void anAnswerThatSkipsAQuestionClearsItsAnswer() throws Exception {
		Topic topic = open();
		question(topic, "Z0500B").getSelected().add(written("01-05-2021"));
		CARTTopicViewHandler cart = new CARTTopicViewHandler(handler);
		cart.skipAll();
		// not signed: the date completed is skipped and its answer cleared
		assertEquals(Decision.FALSE, question(topic, "Z0500B").getEnable());
		assertTrue(question(topic, "Z0500B").getSelected().isEmpty());
		question(topic, "Z0400").getSelected().add(written("A. Nurse"));
		question(topic, "Z0500B").getSelected().add(written("01-05-2021"));
		cart.skipAll();
		assertEquals(Decision.TRUE, question(topic, "Z0500B").getEnable());
		assertEquals("[Z0400=A. Nurse, Z0500B=01-05-2021]", answers(topic));
	}

	@Test
	public void theAnswersAreStoredAndReadBackWithTheRowsOfAGrid() throws Exception {
		Topic topic = open();
		choose(topic, "A0205", "02");
		choose(topic, "F2000", "1");
		Question name = question(topic, "MedicationName");
		Question date = question(topic, "MedicationDate");
		for (String[] row : new String[][] { { "Morphine", "01-02-2021" }, { "Oxycodone", "01-03-2021" } }) {
			Row r = DatamodelFactory.eINSTANCE.createRow();
			r.getSelected().add(written(row[0]));
			name.getRow().add(r);
			r = DatamodelFactory.eINSTANCE.createRow();
			r.getSelected().add(written(row[1]));
			date.getRow().add(r);
		}
		// the grid's answer holds the columns' rows
		Question grid = question(topic, "Medications");
		grid.getSelected().add(grid.getAnswer().get(0));
		String expected = answers(topic);
		handler.saveCurrentTopicToDatabase();
		assertEquals(expected, answers(open()));
		List<String> rows = new ArrayList<String>();
		for (com.eldano.hospice.dao.dt.Answer a : record.getAnswers()) {
			if (a.getParentQuestionCode() != null) {
				rows.add(a.getParentQuestionCode());
			}
		}
		assertEquals(4, rows.size());
	}
}

/*
 * Checks that the project definition's question models load and filter the way the report and
 * export code loads them. Each test first resolves a TimePeriod for a HART topic and a date
 * through ProjectUtils. It then passes that period, with the same date, to ReportUtil or
 * ExportUtil, so the period lookup has to come first. One test saves a provider, a patient and a
 * record, and a finally block removes them in reverse order. Another builds a Category and a Model
 * in memory through the EMF factory and switches the session's visible state between assertions.
 */
package com.eldano.hospice.tests.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TreeSet;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.DatamodelPackage;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.ProjectUtils;
import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.ReportAssDeterQuestions;
import com.eldano.hospice.dao.dt.ReportMeasureQuestions;
import com.eldano.hospice.importexport.util.ExportUtil;
import com.eldano.hospice.report.util.ReportQuestionInfo;
import com.eldano.hospice.report.util.ReportUtil;

/**
 * The question models of the project definition, loaded as the report and export code loads them.
 */
public class QuestionModelTest {

	/**
	 * Parses a yyyy-MM-dd text to midnight in the default time zone. SimpleDateFormat keeps
	 * mutable state, so a new formatter is made on each call.
	 */
	private static Date day(String d) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(d);
	}

	private static TimePeriod period(String topic, String date) throws Exception {
		// Every lookup here is under the "HART" project. The period found for a topic and date is
		// what the later getTopic and getTopicQuestions calls receive.
		return ProjectUtils.getTimePeriodForSelectedTopic("HART", topic, day(date));
	}

	@Test
	public void aTopicLoadsForTheDatesOfItsPeriodInThePeriodsVersion() throws Exception {
		TimePeriod tp = period("HA-HART Admission", "2018-05-01");
		Topic topic = ReportUtil.getTopic("HA-HART Admission", day("2018-05-01"), tp);
		assertEquals("HA-HART Admission", topic.getName());
		// The period chosen for the 2018 date gives version 2.01 of the admission model.
		assertEquals("2.01", topic.getVersion());
		assertEquals("Section A  Administrative Information", topic.getCategory().get(0).getDescription());
		assertEquals("Hospice home care", topic.getCategory().get(0).getQuestion().get(0).getAnswer().get(0).getDescription());
		// An unknown topic name gives null rather than an exception.
		assertNull(ReportUtil.getTopic("ZZ-Unknown", day("2018-05-01"), tp));
		// The cast through Object lets the declared start-date type be read as the XMLCalendar the
		// period holds at run time.
		Date start = ((XMLCalendar) (Object) tp.getStartDate()).getDate();
		// Asking for a period by this period's own start and end dates must return the same
		// period.
		assertEquals(tp, ReportUtil.getTimePeriodForSelectedDates(start, ((XMLCalendar) (Object) tp.getEndDate()).getDate()));
	}

	@Test
	public void anInactivationExportsItsQuestionsAndTheModelsLessTheInactiveFields() throws Exception {
		TimePeriod tp = period("XX-HART Inactivation", "2021-01-01");
		Topic topic = ReportUtil.getTopic("XX-HART Inactivation", day("2021-01-01"), tp);
		List<String> expected = new ArrayList<String>();
		// Order matters here, since assertEquals compares the two lists element by element.
		expected.add("Z0500B");
		// the facility's NPI and CCN and the patient's middle initial, suffix, Medicare and Medicaid numbers go
		for (String q : new String[] { "A0500A", "A0500C", "A0550", "A0600A", "A0800", "A0900" }) {
			expected.add(q);
		}
		// a question with a box per answer is listed once per answer
		for (String a : new String[] { "A", "B", "C", "D", "E", "F" }) {
			expected.add("A1000" + a);
		}
		// No E or F box is expected for A1400, so the letters do not form a continuous run.
		for (String a : new String[] { "A", "B", "C", "D", "G", "H", "I", "J", "K", "X", "Y" }) {
			expected.add("A1400" + a);
		}
		// The assessment-determination questions come last, after all of section A.
		for (String q : new String[] { "A0050", "A0220", "A0250", "A0270" }) {
			expected.add(q);
		}
		assertEquals(expected, ExportUtil.getTopicQuestions(topic, day("2021-01-01"), tp));
		// A null topic gives null, not an empty list.
		assertNull(ExportUtil.getTopicQuestions(null, day("2021-01-01"), tp));
	}

	@Test
	public void aStoredRecordGetsTheReportQuestionsOfItsTopicAndAssessment() throws Exception {
		Provider provider = new Provider();
		provider.setFacilityStateCode("IA");
		// The provider is saved before the patient that points to it, and the patient before the
		// record.
		new ProviderDAO().save(provider);
		Patient patient = new Patient();
		patient.setProvider(provider);
		new PatientDAO().save(patient);
		com.eldano.hospice.dao.dt.Topic record = new com.eldano.hospice.dao.dt.Topic();
		record.setName("HA-HART Admission");
		record.setVersion("2.01");
		record.setTargetDate(day("2018-05-01"));
		record.setAbstractionDate(day("2018-05-02"));
		record.setPatient(patient);
		new TopicDAO().save(record);
		try {
			// createReportQuestions reads the record back by its id, so it can only run after the
			// save.
			ReportQuestionInfo info = ReportUtil.createReportQuestions(record.getId());
			List<String> measures = new ArrayList<String>();
			for (ReportMeasureQuestions q : info.getReportMeasureList()) {
				measures.add(q.getQuestionCode());
				assertEquals("2.01", q.getAssessmentVersion());
			}
			// NPI and CCN come ahead of the first question of section A; ZIP code and payor sort after all of it
			assertEquals("[A0100A, A0100B]", new TreeSet<String>(measures.subList(0, 2)).toString());
			assertEquals("[A0205, A0245, F2000, J0900, Z0400, Z0500B]", measures.subList(2, measures.size()).toString());
			List<String> determination = new ArrayList<String>();
			for (ReportAssDeterQuestions q : info.getReportAssDeterList()) {
				determination.add(q.getQuestionCode() + " " + q.getCategory());
			}
			assertEquals("[A0050 ASSESSMENT DETERMINATION, A0220 ASSESSMENT DETERMINATION, A0250 ASSESSMENT DETERMINATION, "
					+ "A0270 ASSESSMENT DETERMINATION]", determination.toString());
		} finally {
			// Rows are deleted in the reverse of the saving order, so none is removed while
			// another still refers to it.
			new TopicDAO().delete(record);
			new PatientDAO().delete(patient);
			new ProviderDAO().delete(provider);
		}
	}

	/**
	 * Builds one datamodel object from its EClass name through the package's EMF factory and sets
	 * a single feature on it.
	 */
	private static EObject create(String eClass, String feature, Object value) {
		EClass c = (EClass) DatamodelPackage.eINSTANCE.getEClassifier(eClass);
		EObject o = DatamodelPackage.eINSTANCE.getEFactoryInstance().create(c);
		o.eSet(c.getEStructuralFeature(feature), value);
		return o;
	}

	@Test
	public void aQuestionOrCategoryNamingStatesShowsOnlyInThoseOfTheSessionsFacility() {
		// "states" holds space-separated state codes, here IA and NE.
		Category category = (Category) create("Category", "states", "IA NE");
		// This question has no states set, so it shows in every state.
		category.getQuestion().add((Question) create("Question", "name", "EVERYWHERE"));
		category.getQuestion().add((Question) create("Question", "states", "NE"));
		org.ifmc.qms.datamodel.Model model = (org.ifmc.qms.datamodel.Model) create("Model", "category", java.util.Collections.singletonList(category));
		// IA is in the category's "IA NE", so the category stays. The NE-only question is hidden,
		// which leaves only EVERYWHERE.
		SessionManager.newInstance().getCurrentSession().setAttribute("visibleState", "IA");
		assertEquals(1, DataModelUtil.hideCategories(model).size());
		assertEquals("[EVERYWHERE]", names(DataModelUtil.hideQuestions(category)));
		SessionManager.newInstance().getCurrentSession().setAttribute("visibleState", "TX");
		// TX is in no states list here, so the whole category is hidden.
		assertEquals(0, DataModelUtil.hideCategories(model).size());
	}

	/**
	 * Joins the question names in list order as "[a, b]", so they can be compared as one string.
	 */
	private static String names(List<Question> questions) {
		List<String> names = new ArrayList<String>();
		for (Question q : questions) {
			names.add(q.getName());
		}
		return names.toString();
	}
}

/*
 * Checks that TopicDAO saves a record with its answers and stamps the session user nurse, set
 * before each test. It also checks that deleting the record deletes its answers, and that an
 * answer taken out of the collection is deleted on the next save. Answer rows are counted through
 * Store with plain SQL.
 */
package com.eldano.hospice.tests.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;

public class TopicDAOTest {

	private final TopicDAO dao = new TopicDAO();

	@Before
	public void nurse() {
		Store.actAs("nurse");
	}

	private static Answer answer(String questionCode, String name) {
		Answer a = new Answer();
		a.setQuestionCode(questionCode);
		a.setName(name);
		return a;
	}

	@Test
	public void aRecordIsSavedWithItsAnswersAndDeletedWithThem() throws Exception {
		Patient p = new Patient();
		new PatientDAO().save(p);
		Topic t = new Topic();
		t.setName("HIS");
		t.setPatient(p);
		t.getAnswers().add(answer("A0250", "01"));
		t.getAnswers().add(answer("J0900", "1"));
		dao.save(t);

		Topic stored = dao.find(t.getId());
		assertEquals("nurse", stored.getCreateUser());
		assertEquals(p.getId(), stored.getPatient().getId());
		// A TreeSet sorts the code=name pairs, so the check does not depend on the order in which
		// answers come back.
		TreeSet<String> codes = new TreeSet<String>();
		for (Answer a : stored.getAnswers()) {
			codes.add(a.getQuestionCode() + "=" + a.getName());
		}
		assertEquals("[A0250=01, J0900=1]", codes.toString());
		assertEquals("2", Store.value("SELECT COUNT(*) FROM answer WHERE TOPIC_ID = ?", t.getId()));

		// The null after the record is skipped, and both answer rows go with the record, leaving a
		// count of 0.
		dao.delete(stored, null);
		assertNull(dao.find(t.getId()));
		assertEquals("0", Store.value("SELECT COUNT(*) FROM answer WHERE TOPIC_ID = ?", t.getId()));
		new PatientDAO().delete(p);
	}

	@Test
	public void anAnswerTakenOutOfTheRecordIsDeleted() throws Exception {
		Topic t = new Topic();
		t.getAnswers().add(answer("A0250", "01"));
		t.getAnswers().add(answer("J0900", "1"));
		// This record has no patient, so a topic also saves without one.
		dao.save(t);
		Topic stored = dao.find(t.getId());
		stored.getAnswers().removeIf(a -> a.getQuestionCode().equals("J0900"));
		// Saving after J0900 is removed deletes its row: the count drops from 2 to 1 and nurse is
		// stamped as updater.
		dao.save(stored);
		assertEquals("1", Store.value("SELECT COUNT(*) FROM answer WHERE TOPIC_ID = ?", t.getId()));
		assertEquals("nurse", dao.find(t.getId()).getUpdateUser());
		dao.delete(stored);
	}
}

/*
 * Exercises PatientDAO against the started database: save, find, count, delete, paging and
 * cascading delete. Before each test the session user is set to none, so a save stamps SYSTEM as
 * creator. A raw column read through Store shows the last name is stored as text other than the
 * one find returns.
 */
package com.eldano.hospice.tests.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.PagingModel;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;

public class PatientDAOTest {

	private final PatientDAO dao = new PatientDAO();

	@Before
	public void noUser() {
		Store.actAs(null);
	}

	private Patient save(String lastName, String firstName) throws Exception {
		Patient p = new Patient();
		p.setLastName(lastName);
		p.setFirstName(firstName);
		dao.save(p);
		return p;
	}

	@Test
	public void savedPatientIsFoundCountedDeletedAndItsNameIsStoredEncrypted() throws Exception {
		// count(null) counts every patient, so the checks are relative to the count before this
		// save rather than a fixed number.
		int before = dao.count(null);
		Patient p = save("Doe", "Jane");
		assertEquals(before + 1, dao.count(null));
		assertEquals("Doe", dao.find(p.getId()).getLastName());
		String stored = Store.value("SELECT last_name FROM patient WHERE ID = ?", p.getId());
		assertNotNull(stored);
		// The stored column differs from "Doe" while find returns "Doe", so the DAO changes the
		// name on save and reverses it on read.
		assertNotEquals("Doe", stored);
		dao.delete(p);
		assertNull(dao.find(p.getId()));
		assertEquals(before, dao.count(null));
	}

	@Test
	public void saveStampsTheCreatorThenTheSessionUserAsUpdater() throws Exception {
		Patient p = save("Roe", "Ann");
		// With no session user the creator is SYSTEM; saving again as nurse keeps that creator and
		// adds nurse as updater, with a date.
		assertEquals("SYSTEM", dao.find(p.getId()).getCreateUser());
		Store.actAs("nurse");
		dao.save(p);
		Patient stored = dao.find(p.getId());
		assertEquals("SYSTEM", stored.getCreateUser());
		assertEquals("nurse", stored.getUpdateUser());
		assertNotNull(stored.getUpdateDate());
		dao.delete(p);
	}

	@Test
	public void findSortsByNameBeforeTakingThePage() throws Exception {
		Patient zed = save("Zed", "Al");
		Patient adams = save("adams", "Bo");
		CriteriaQuery q = new CriteriaQuery();
		// Restricting to the two saved ids keeps other patients out of the page.
		q.add(Restrictions.in("id", new String[] { zed.getId(), adams.getId() }));
		PagingModel page = new PagingModel();
		// Start 1 and length 5 over the two matches return one row, which shows the page is taken
		// after both are sorted by last name.
		page.setStart(1);
		page.setMaxLength(5);
		q.setPagingModel(page);
		List<Patient> found = dao.find(q);
		assertEquals(1, found.size());
		assertEquals("Zed", found.get(0).getLastName());
		dao.delete(zed, adams);
	}

	@Test
	public void deleteSkipsNullPatientsAndTakesTheirRecordsAlong() throws Exception {
		Patient p = save("Poe", "Ed");
		Topic t = new Topic();
		t.setPatient(p);
		new TopicDAO().save(t);
		// delete skips the null argument, and removing the patient also removes the topic that
		// refers to it.
		dao.delete(null, p);
		assertNull(dao.find(p.getId()));
		assertNull(new TopicDAO().find(t.getId()));
	}
}

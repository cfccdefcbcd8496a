/*
 * Saves a facility as admin and checks its name through find and its id in the Fac_Id column.
 * Delete by id throws PersistenceException and removes nothing, while delete with the object
 * removes it and skips the null passed before it.
 */
package com.eldano.hospice.tests.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import org.ifmc.qms.hibernate.PersistenceException;
import org.junit.Test;

import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Provider;

public class ProviderDAOTest {

	@Test
	public void aFacilityIsSavedFoundAndDeletedOnlyAsAnObject() throws Exception {
		Store.actAs("admin");
		ProviderDAO dao = new ProviderDAO();
		int before = dao.count(null);
		Provider f = new Provider();
		f.setFacilityName("Riverside Hospice");
		f.setFacilityId("FAC01");
		dao.save(f);
		Provider stored = dao.find(f.getId());
		assertEquals("Riverside Hospice", stored.getFacilityName());
		assertEquals("admin", stored.getCreateUser());
		assertEquals("FAC01", Store.value("SELECT Fac_Id FROM provider WHERE ID = ?", f.getId()));
		try {
			dao.delete(f.getId());
			fail();
		} catch (PersistenceException expected) {
		}
		// The count still includes the facility, so the failed delete by id changed nothing.
		assertEquals(before + 1, dao.count(null));
		dao.delete(null, f);
		assertNull(dao.find(f.getId()));
	}
}

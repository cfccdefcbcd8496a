/*
 * Saves a user with the role CommonManager finds by its description and reads it back by login
 * name and by SQL, then deletes it. It also reads application properties, where an unknown name
 * gives null.
 */
package com.eldano.hospice.tests.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.CommonManager;

public class UserDAOTest {

	@Test
	public void aUserIsSavedWithASeededRoleAndFoundByLoginName() throws Exception {
		Store.actAs(null);
		UserDAO dao = new UserDAO();
		User u = new User();
		u.setId("jdoe");
		u.setLastName("Doe");
		u.setSecurityRole(CommonManager.newInstance().getSecurityRole("Data Entry"));
		dao.save(u);
		User stored = dao.getUser("jdoe");
		// The role found as "Data Entry" comes back, and is stored, under id "2".
		assertEquals("2", stored.getSecurityRole().getId());
		assertEquals("SYSTEM", stored.getCreateUser());
		assertEquals("2", Store.value("SELECT SECURITY_ROLE_ID FROM users WHERE ID = ?", "jdoe"));
		// The blank User passed first does not keep u from being deleted.
		dao.delete(new User(), u);
		assertNull(dao.getUser("jdoe"));
	}

	@Test
	public void theApplicationPropertiesAreRead() throws Exception {
		assertEquals("1.0.0", CommonManager.newInstance().getApplicationPropertyByName("VERSION").getValue());
		assertNull(CommonManager.newInstance().getApplicationPropertyByName("NO_SUCH_PROPERTY"));
	}
}

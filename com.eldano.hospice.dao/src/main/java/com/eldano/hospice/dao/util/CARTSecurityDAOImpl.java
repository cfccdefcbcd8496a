/*
 * Adapts the security layer's user lookup and save to this application's DAOs. getUser reads
 * through a new UserDAO, while save requires a User and routes it through the shared CommonManager
 * with the user's id as the old key.
 */
package com.eldano.hospice.dao.util;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.User;

import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.dao.impl.SecurityDAOImpl;

public class CARTSecurityDAOImpl extends SecurityDAOImpl {
	
	public IUser getUser(String userName) throws SecurityException {
		try {
			UserDAO userDAO = new UserDAO();
			return userDAO.getUser(userName);
		} catch (SearchException e) {
			// A failed search is passed to the handler, and the method then returns null.
			ExceptionHandler.handleException(e, false);
		}
		return null;
	}

	@Override
	public void save(IUser user) throws SecurityException {
		try {
			CommonManager.newInstance().saveUser((User) user, user.getId());
		} catch (PersistenceException e) {
			ExceptionHandler.handleException(e, false);
		}			
	}

}

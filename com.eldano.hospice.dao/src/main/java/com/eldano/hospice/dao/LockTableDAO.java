/*
 * LockTable data access whose save reads the current perspective's session before delegating to
 * the generic save. It also holds private helpers for rolling back an open transaction and closing
 * a Hibernate session.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.LockTable;
import com.eldano.hospice.dao.dt.User;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public class LockTableDAO extends CARTGenericDAO<LockTable, String> {

  public LockTableDAO() {
    super();
  }

  @Override
  public void save(LockTable lockTable) throws PersistenceException {
    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());

    // The cast expects the "USER" attribute to hold a User or null; any other type throws
    // ClassCastException before anything is saved.
    User user = (User) session.getAttribute("USER");

    if (user != null) {
      user.getId();
    }

    super.save(lockTable);
  }

  /**
   * Hibernate reports canRollback as false once a transaction has committed, so this does nothing
   * after a successful commit.
   */
  private void rollbackUncommitted(Transaction transaction) {
    if (transaction != null && transaction.getStatus().canRollback()) {
      transaction.rollback();
    }
  }

  private void closeSession(Session s) {
    if (s != null) {
      s.close();
    }
  }
}

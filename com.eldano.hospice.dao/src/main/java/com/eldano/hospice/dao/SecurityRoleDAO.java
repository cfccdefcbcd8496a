/*
 * SecurityRole data access whose save always throws PersistenceException, so roles cannot be
 * written through it; every other operation is inherited unchanged.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.SecurityRole;

import org.ifmc.qms.hibernate.PersistenceException;

public class SecurityRoleDAO extends CARTGenericDAO<SecurityRole, String> {

    public SecurityRoleDAO() {
  }

  @Override
  public void save(SecurityRole entity) throws PersistenceException {
    throw new PersistenceException("Objects of type SecurityRole are not meant to be modified");
  }
}

/*
 * Read-only access to ApplicationProperty: save and the entity delete always throw
 * PersistenceException, and all other operations come unchanged from CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.ApplicationProperty;

import org.ifmc.qms.hibernate.PersistenceException;

public class ApplicationPropertyDAO extends CARTGenericDAO<ApplicationProperty, String> {

  public ApplicationPropertyDAO() {
  }

  @Override
  public void save(ApplicationProperty entity) throws PersistenceException {
    throw new PersistenceException("Objects of type ApplicationProperty are not meant to be modified");
  }

  @Override
  public void delete(ApplicationProperty... entities) throws PersistenceException {
    throw new PersistenceException("Objects of type ApplicationProperty are not meant to be modified");
  }
}

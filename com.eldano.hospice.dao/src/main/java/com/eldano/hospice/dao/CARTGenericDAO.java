/*
 * Base class for this bundle's DAOs that points GenericDAO at the activator's shared
 * SessionFactory. Every DAO therefore uses one factory, and closing it through any DAO closes it
 * for all of them.
 */
package com.eldano.hospice.dao;

import java.io.Serializable;

import org.hibernate.SessionFactory;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.GenericDAO;

public class CARTGenericDAO<T, ID extends Serializable> extends GenericDAO<T, ID> {

  public CARTGenericDAO() {
    super();
  }

  public void closeSessionFactory() throws HibernateException {
    Activator.getDefault().closeSessionFactory();
  }

  public SessionFactory getSessionFactory() throws HibernateException {
    return Activator.getDefault().getSessionFactory();
  }
}

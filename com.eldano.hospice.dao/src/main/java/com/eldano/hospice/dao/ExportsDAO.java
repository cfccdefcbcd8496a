/*
 * Exports data access keyed by String ids, inheriting everything from CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.Exports;

public class ExportsDAO extends CARTGenericDAO<Exports, String> {
  
  public ExportsDAO() {
  }

}

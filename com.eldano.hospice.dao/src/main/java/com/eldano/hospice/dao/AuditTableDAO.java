/*
 * AuditTable data access keyed by String ids, inheriting everything from CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.AuditTable;

public class AuditTableDAO extends CARTGenericDAO<AuditTable, String> {
  
  public AuditTableDAO() {
  }

}

/*
 * PrevExpList data access keyed by String ids, inheriting everything from CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.PrevExpList;

public class PrevExpListDAO extends CARTGenericDAO<PrevExpList, String> {
  
  public PrevExpListDAO() {
  }

}

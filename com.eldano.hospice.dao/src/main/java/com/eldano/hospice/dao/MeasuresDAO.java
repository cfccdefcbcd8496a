/*
 * Measure data access keyed by String ids, inheriting everything from CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.Measure;

public class MeasuresDAO extends CARTGenericDAO<Measure, String> {
  
  public MeasuresDAO() {
  }

}

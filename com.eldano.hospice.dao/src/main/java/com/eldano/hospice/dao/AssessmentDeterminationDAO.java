/*
 * AssessmentDetermination data access keyed by String ids, inheriting everything from
 * CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.AssessmentDetermination;

public class AssessmentDeterminationDAO extends CARTGenericDAO<AssessmentDetermination, String> {
  
  public AssessmentDeterminationDAO() {
  }

}

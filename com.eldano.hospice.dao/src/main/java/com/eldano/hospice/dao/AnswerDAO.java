/*
 * Answer data access keyed by String ids, inheriting everything from CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.Answer;

public class AnswerDAO extends CARTGenericDAO<Answer, String> {
  
  public AnswerDAO() {
  }

}

/*
 * PatientHistory data access keyed by String ids, inheriting everything from CARTGenericDAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.PatientHistory;

public class PatientHistoryDAO extends  CARTGenericDAO<PatientHistory, String> {

}

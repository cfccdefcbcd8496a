package com.eldano.hospice.search.engine;

import com.eldano.hospice.dao.dt.Patient;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;

/**
 * Builds the queries for a patient's HIS records (abstractions): the list rows (TopicLT) or the
 * records themselves (Topic), both joined to the patient by the property "patient".
 */
public class AbstractionQueryBuilder {

	private static final String PATIENT_ID = "patient.id"; //$NON-NLS-1$

	private static final String STATUS = "status"; //$NON-NLS-1$

	public AbstractionQueryBuilder() {}

	/**
	 * The HIS records that exist for the patient.
	 * 
	 * @param patient the patient whose records are looked for
	 * @param status only records of this status, or all records when null
	 */
	public IQuery existingAbs(Patient patient, String status) {
		CriteriaQuery query = (CriteriaQuery) findAssessmentsByPatient(patient);
		if (status != null) {
			query.add(Restrictions.eq(STATUS, status));
		}
		return query;
	}

	/**
	 * All HIS records of the patient.
	 */
	public IQuery findAssessmentsByPatient(Patient patient) {
		CriteriaQuery query = new CriteriaQuery();
		query.add(Restrictions.eq(PATIENT_ID, patient.getId()));
		return query;
	}
}

/*
 * Handles patient edits using the shared steps, with the "Patient" model resource. The patient to
 * update is taken from the topic itself.
 */
package com.eldano.hospice.topic.admin.ui.internal;

import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;

import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang.NullArgumentException;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.hibernate.HibernateException;

public class PatientManager extends AbstractAdminManager {
	/**
	 * Rejects a null patient with its own argument name before the shared method runs.
	 */
	public SortedMap<String, String[]> getChangedData(Patient patientPojo, Set<AssessmentHistory> assessmentHistorySet) throws Exception {
		if(patientPojo == null) throw new NullArgumentException("patientPojo");
		return super.getChangedData(patientPojo, assessmentHistorySet, "Patient");
	}
	

	/**
	 * The patient is read from topicPojo before the shared null checks run, so a null topic fails
	 * here instead.
	 */
	public int doUpdateAssessmentHistory(Shell shell, Topic topicPojo, SortedMap<String, String[]> changedCollection) throws HibernateException {
		return super.doUpdateAssessmentHistory(shell, topicPojo, changedCollection, topicPojo.getPatient());
	}
}

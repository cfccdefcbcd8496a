/*
 * Handles facility edits using the shared steps, with the "Facility" model resource. The object to
 * update is the provider of the topic's patient.
 */
package com.eldano.hospice.topic.admin.ui.internal;

import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;

import java.util.Set;
import java.util.SortedMap;

import org.apache.commons.lang.NullArgumentException;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.hibernate.HibernateException;

public class ProviderManager extends AbstractAdminManager {
	public SortedMap<String, String[]> getChangedData(Provider providerPojo, Set<AssessmentHistory> assessmentHistorySet) throws Exception {
		// The null check names the argument "provider", which is what appears in the exception.
		if(providerPojo == null) throw new NullArgumentException("provider");
		return super.getChangedData(providerPojo, assessmentHistorySet, "Facility");
	}


	public int doUpdateAssessmentHistory(Shell shell, Topic topicPojo, SortedMap<String, String[]> changedCollection) throws HibernateException {
		// Both the topic and its patient must be non-null to reach the provider, since both are
		// dereferenced before the shared null checks.
		return super.doUpdateAssessmentHistory(shell, topicPojo, changedCollection, topicPojo.getPatient().getProvider());
	}
}

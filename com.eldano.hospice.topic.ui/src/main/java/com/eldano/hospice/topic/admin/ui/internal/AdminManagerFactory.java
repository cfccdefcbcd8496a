/*
 * Supplies patient and provider managers and a static helper that appends assessment history
 * entries built from a topic's patient to that topic's existing history, then saves the topic
 * through a new TopicDAO.
 */
package com.eldano.hospice.topic.admin.ui.internal;

import com.eldano.hospice.dao.AssessmentHistoryDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Topic;

import org.apache.commons.lang.NullArgumentException;
import org.ifmc.qms.hibernate.HibernateException;

/**
 * Each call returns a new manager.
 */
public class AdminManagerFactory {
	public static PatientManager getPatientManager() { return new PatientManager(); }
	public static ProviderManager getProviderManager() { return new ProviderManager(); }


	public static boolean createAndSaveAssessmentHistoryCollection(Topic topicPojo) throws HibernateException {
		if(topicPojo == null) throw new NullArgumentException("topicPojo");

		// The result can only be true: a failed save throws, so the return line is never reached.
		boolean isCreated = false;
		AssessmentHistoryDAO ahDao = new AssessmentHistoryDAO();
		// Appends history entries built from the topic's patient, then saves the topic.
		topicPojo.getAssessmentHistory().addAll(ahDao.createAssessmentHistoryCollection(topicPojo.getPatient()));
		TopicDAO tDao = new TopicDAO();
		tDao.save(topicPojo);
		isCreated = true;

		return isCreated;
	}
}

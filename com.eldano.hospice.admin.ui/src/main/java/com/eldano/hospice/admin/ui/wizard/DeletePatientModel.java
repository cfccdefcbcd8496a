package com.eldano.hospice.admin.ui.wizard;

import com.eldano.hospice.dao.dt.TopicLT;

import java.util.List;

/**
 * The input of the patient delete wizard: the patient and its HIS records.
 */
public class DeletePatientModel extends PatientModel {

	private List<TopicLT> topicLT;

	public List<TopicLT> getTopicLT() {
		return topicLT;
	}

	public void setTopicLT(List<TopicLT> topicLT) {
		this.topicLT = topicLT;
	}
}

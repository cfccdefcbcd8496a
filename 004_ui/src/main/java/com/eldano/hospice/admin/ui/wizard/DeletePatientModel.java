package com.eldano.hospice.admin.ui.wizard;

import com.eldano.hospice.dao.dt.TopicLT;

import java.util.List;

/**
 * The patient of DeletePatientWizard, the HIS records that keep it from being deleted, and whether
 * the user confirmed.
 */
public class DeletePatientModel extends PatientModel {

	private List<TopicLT> topicLT;

	private boolean confirmed;

	public List<TopicLT> getTopicLT() {
		return topicLT;
	}

	public void setTopicLT(List<TopicLT> topicLT) {
		this.topicLT = topicLT;
	}

	public boolean isConfirmed() {
		return confirmed;
	}

	public void setConfirmed(boolean confirmed) {
		this.confirmed = confirmed;
	}
}

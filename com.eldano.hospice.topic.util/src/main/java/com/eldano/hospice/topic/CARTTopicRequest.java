package com.eldano.hospice.topic;

import com.eldano.hospice.dao.dt.Measure;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.module.request.ITopicMapper;

/**
 * The request that opens a record (an abstraction of a topic) of a patient: the stored record (topic DAO), or
 * none for a new one, with the topic's time period, the measures chosen and the record's demographic.
 */
public class CARTTopicRequest implements IModuleRequest {

	/** How the record was reached: a new record, one being edited, or one opened from a search. */
	public enum Mode {
		ADD, EDIT, SEARCH_EDIT
	}

	private ITopicMapper topicMapper;

	private String projectName;

	private String moduleId;

	private String perspectiveId;

	private Object topicDAO;

	private Patient patient;

	private List<String> measures;

	private Date startDate;

	private Date endDate;

	private boolean persistable;

	private Demographic demographic;

	private Mode mode;

	private Topic[] allCartAbstraction;

	/** The names of the measures stored with the record. */
	public List<String> getCartAbsMeasures(Topic topic) {
		List<String> names = new ArrayList<String>();
		for (Measure m : topic.getMeasures()) {
			names.add(m.getName());
		}
		return names;
	}

	public ITopicMapper getTopicMapper() {
		return topicMapper;
	}

	public void setTopicMapper(ITopicMapper topicMapper) {
		this.topicMapper = topicMapper;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	public String getModuleId() {
		return moduleId;
	}

	public void setModuleId(String moduleId) {
		this.moduleId = moduleId;
	}

	public String getPerspectiveId() {
		return perspectiveId;
	}

	public void setPerspectiveId(String perspectiveId) {
		this.perspectiveId = perspectiveId;
	}

	public Object getTopicDAO() {
		return topicDAO;
	}

	public void setTopicDAO(Object topicDAO) {
		this.topicDAO = topicDAO;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}

	public List<String> getMeasures() {
		return measures;
	}

	public void setMeasures(List<String> measures) {
		this.measures = measures;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public boolean isPersistable() {
		return persistable;
	}

	public void setPersistable(boolean persistable) {
		this.persistable = persistable;
	}

	public Demographic getDemographic() {
		return demographic;
	}

	public void setDemographic(Demographic demographic) {
		this.demographic = demographic;
	}

	public Mode getMode() {
		return mode;
	}

	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public Topic[] getAllCartAbstraction() {
		return allCartAbstraction;
	}

	public void setAllCartAbstraction(Topic[] allCartAbstraction) {
		this.allCartAbstraction = allCartAbstraction;
	}
}

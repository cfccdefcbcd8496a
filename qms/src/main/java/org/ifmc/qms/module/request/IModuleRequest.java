package org.ifmc.qms.module.request;

import java.util.Date;

import org.ifmc.qms.entity.demographic.Demographic;

/**
 * What a module (a record of a topic) is opened with: the project, the topic (module id) and the time period of
 * its version, the perspective whose session it runs in, the record's demographic, and the mapper that reads and
 * writes the record.
 */
public interface IModuleRequest {

	String getProjectName();

	String getModuleId();

	String getPerspectiveId();

	Date getStartDate();

	Date getEndDate();

	/** Whether the record is saved in the database. */
	boolean isPersistable();

	Demographic getDemographic();

	ITopicMapper getTopicMapper();
}

package org.ifmc.qms.topic;

import org.eclipse.emf.common.util.EList;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.entity.demographic.Demographic;

/**
 * The question model of a topic (record type, such as "HA-HART Admission") in the version of a time period,
 * with its measure rules; as a record, also its status and demographic.
 */
public interface Topic extends Model {

	String getName();

	String getVersion();

	String getStatus();

	void setStatus(String status);

	Demographic getDemographic();

	void setDemographic(Demographic demographic);

	EList<Rule> getRule();
}

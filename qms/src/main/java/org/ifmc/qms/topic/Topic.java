package org.ifmc.qms.topic;

import org.ifmc.qms.datamodel.Model;

/**
 * The question model of a topic (record type, such as "HA-HART Admission") in the version of a time period.
 */
public interface Topic extends Model {

	String getName();

	String getVersion();
}

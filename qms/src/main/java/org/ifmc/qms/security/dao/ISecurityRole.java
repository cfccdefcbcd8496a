package org.ifmc.qms.security.dao;

/**
 * A role a user holds.
 */
public interface ISecurityRole {

	String getDescription();
}

package org.ifmc.qms.security.dao;

/**
 * A security question with its hint answer.
 */
public interface ISecurityQuestion {
}

package org.ifmc.qms.session;

/**
 * Creates the session of a perspective; registered through the extension point org.ifmc.qms.sessionFactory.
 */
public interface ISessionFactory {

	String getPerspective();

	ISession createSession();
}

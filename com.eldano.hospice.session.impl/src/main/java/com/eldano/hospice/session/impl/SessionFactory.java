/*
 * Gives the session framework a fixed perspective identifier and new session objects.
 */
package com.eldano.hospice.session.impl;

import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.ISessionFactory;

public class SessionFactory implements ISessionFactory
{

	@Override
	public String getPerspective()
	{
		return ("com.eldano.app.perspective");
	}

	@Override
	public ISession createSession()
	{
		// Nothing is cached; every call returns a separate instance.
		return new SessionImpl();

	}

}

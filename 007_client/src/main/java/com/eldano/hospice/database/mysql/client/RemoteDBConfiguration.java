package com.eldano.hospice.database.mysql.client;

import org.ifmc.qms.database.IDatabaseConfiguration;

/**
 * The application database on its MySQL server, as the connection parameters give it.
 */
public class RemoteDBConfiguration implements IDatabaseConfiguration {

	private final RemoteDBParams params = new RemoteDBParams();

	@Override
	public String getUrl() {
		return "jdbc:mysql://" + params.getHost() + ":" + params.getPort() + "/" + getSchema();
	}

	@Override
	public String getDriverName() {
		return "com.mysql.jdbc.Driver";
	}

	@Override
	public String getUsername() {
		return params.getUser();
	}

	@Override
	public String getPassword() {
		return params.getPassword();
	}

	@Override
	public String getDialect() {
		return "org.hibernate.dialect.MySQL5InnoDBDialect";
	}

	@Override
	public String getSchema() {
		return params.getSchema();
	}
}

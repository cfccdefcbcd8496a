package com.eldano.hospice.database.mysql.client;

import org.ifmc.qms.database.IDatabaseConfiguration;
import org.ifmc.qms.util.PropertiesUtil;

/**
 * The application database on its MySQL server, as the connection parameters give it; the program's
 * settings may name another port for a server that a client install reaches.
 */
public class RemoteDBConfiguration implements IDatabaseConfiguration {

	private final RemoteDBParams params = new RemoteDBParams();

	@Override
	public String getUrl() {
		String port = PropertiesUtil.getProperty(RemoteDBParams.PORT, String.valueOf(params.getPort()));
		return "jdbc:mysql://" + params.getHost() + ":" + port + "/" + getSchema();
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

package org.ifmc.qms.database.mysql.client;

import org.ifmc.qms.util.PropertiesUtil;

/**
 * Where the MySQL server of a perspective is and the account to use: from the program's settings
 * (DATABASE_HOST, DATABASE_PORT, DATABASE_USER, DATABASE_PASSWORD); a server install reaches its own server
 * on this machine as root.
 */
public class RemoteDBParams {

	public static final String HOST = "DATABASE_HOST";

	public static final String PORT = "DATABASE_PORT";

	public static final String USER = "DATABASE_USER";

	public static final String PASSWORD = "DATABASE_PASSWORD";

	public String getHost() {
		return PropertiesUtil.getProperty(HOST, "localhost");
	}

	public int getPort() {
		return Integer.parseInt(PropertiesUtil.getProperty(PORT, "3306"));
	}

	public String getUser() {
		return PropertiesUtil.getProperty(USER, "root");
	}

	public String getPassword() {
		return PropertiesUtil.getProperty(PASSWORD, "");
	}
}

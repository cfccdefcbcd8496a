package com.eldano.hospice.database.mysql.client;

/**
 * Connection parameters for the perspective database
 */
public class RemoteDBParams extends org.ifmc.qms.database.mysql.client.RemoteDBParams {

	/**
	 * Creates the parameters.
	 */
	public RemoteDBParams() {
		super();
	}

	public String getSchema() {
		return "hart_app";
	}

	/**
	 * Must match the port Activator passes to startDatabase.
	 */
	@Override
	public int getPort() {
		return 3710;
	}
}

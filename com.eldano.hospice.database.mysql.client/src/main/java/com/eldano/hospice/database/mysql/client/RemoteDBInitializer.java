package com.eldano.hospice.database.mysql.client;

import java.sql.Connection;

import org.ifmc.qms.database.DatabaseInitializationException;
import org.ifmc.qms.database.util.XmlDatabaseInitializer;
import org.osgi.framework.Bundle;

/**
 * Database initializer for the perspective database
 */
public class RemoteDBInitializer {
	/**
	 * Creates the initializer.
	 */
	public RemoteDBInitializer() {
		super();
	}

	/**
	 * Creates the database structure from the perspective's XML definition.
	 */
	public void initialize(Connection con, Bundle bundle) throws DatabaseInitializationException {
		// Any Throwable, including Errors, is wrapped so callers handle a single exception type.
		try {
			new XmlDatabaseInitializer(con, bundle).initialize("com.eldano.app.perspective");		
		} catch (Throwable t) {
			throw new DatabaseInitializationException("Failed to initialize the CART MySQL database", t);
		}
	}
}

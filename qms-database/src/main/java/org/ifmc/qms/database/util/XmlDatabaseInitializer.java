package org.ifmc.qms.database.util;

import java.sql.Connection;
import java.sql.Statement;

import org.ifmc.qms.database.DatabaseModelUtils;
import org.ifmc.qms.database.model.database.Database;
import org.ifmc.qms.database.model.database.Script;
import org.osgi.framework.Bundle;

/**
 * Creates a new database: runs the initialization scripts of the perspective's database definition, which
 * lie in the given plug-in, on the connection to the new schema.
 */
public class XmlDatabaseInitializer {

	private final Connection con;

	private final Bundle bundle;

	public XmlDatabaseInitializer(Connection con, Bundle bundle) {
		this.con = con;
		this.bundle = bundle;
	}

	public void initialize(String perspectiveId) throws Exception {
		Database database = DatabaseModelUtils.getDatabase(perspectiveId);
		try (Statement statement = con.createStatement()) {
			for (Script script : database.getInitializationOrUpgrade().getInitializationFile()) {
				String location = "platform:/plugin/" + bundle.getSymbolicName() + "/" + script.getLocation();
				for (String sql : DatabaseModelUtils.loadSQLResource(location).getStatement()) {
					statement.executeUpdate(sql);
				}
			}
		}
	}
}

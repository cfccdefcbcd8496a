package com.eldano.hospice.tests.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.database.mysql.client.DatabaseBackupUtil;
import org.ifmc.qms.database.mysql.client.RemoteDatabase;
import org.ifmc.qms.util.PropertiesUtil;
import org.junit.Test;

/**
 * The database that the start made ready: a client install on the server that its settings name.
 */
public class DatabaseTest {

	private static RemoteDatabase database() {
		return (RemoteDatabase) DatabasePlugin.getDefault().getEmbeddedDatabase("com.eldano.app.perspective");
	}

	/**
	 * Returns the VERSION row's value, or null when the row is missing.
	 */
	private static String version(Connection con) throws Exception {
		try (Statement s = con.createStatement();
				ResultSet rs = s.executeQuery("SELECT value FROM application_property WHERE name = 'VERSION'")) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	@Test
	public void theStartCreatedTheSchemaOnTheServerOfTheSettings() throws Exception {
		assertEquals("jdbc:mysql://127.0.0.1:" + System.getenv().getOrDefault("HOSPICE_TEST_DB_PORT", "3306") + "/hart_app",
				database().getConfiguration().getUrl());
		try (Connection con = database().createConnection()) {
			assertEquals("1.0.0", version(con));
		}
		// The property that start-up recorded equals the version the backup utility reports for
		// the application.
		assertEquals(DatabaseBackupUtil.getApplicationVersion(), PropertiesUtil.getProperty("DATABASE_VERSION"));
		assertTrue(database().checkConfiguration());
	}

	@Test
	public void aDatabaseOfAnOlderVersionIsUpgradedInPlace() throws Exception {
		try (Connection con = database().createConnection(); Statement s = con.createStatement()) {
			// Setting 0.9.0 gives the next check an older version to upgrade, and the extra row
			// shows whether data survives the upgrade.
			s.executeUpdate("UPDATE application_property SET value = '0.9.0' WHERE name = 'VERSION'");
			s.executeUpdate("INSERT INTO application_property (name, value) VALUES ('upgrade.test', 'kept')");
		}
		PropertiesUtil.removeProperty("DATABASE_VERSION");
		database().stopDatabase();
		try {
			// the next check finds the schema, compares its version with the definition's and upgrades it
			assertTrue(database().checkConfiguration());
			assertEquals(DatabaseBackupUtil.getApplicationVersion(), PropertiesUtil.getProperty("DATABASE_VERSION"));
			try (Connection con = database().createConnection(); Statement s = con.createStatement();
					ResultSet rs = s.executeQuery("SELECT value FROM application_property WHERE name = 'upgrade.test'")) {
				assertTrue(rs.next());
			}
		} finally {
			try (Connection con = database().createConnection(); Statement s = con.createStatement()) {
				s.executeUpdate("UPDATE application_property SET value = '1.0.0' WHERE name = 'VERSION'");
				s.executeUpdate("DELETE FROM application_property WHERE name = 'upgrade.test'");
			}
		}
	}
}

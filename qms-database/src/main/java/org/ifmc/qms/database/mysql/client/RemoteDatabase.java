/*
 * Runs a perspective's MySQL database. checkConfiguration runs initializeDatabaseStructure once,
 * then opens and closes a connection to prove the server answers. Subclasses build their structure
 * with the protected helpers: named server locks, a schema lookup, schema creation and closing
 * that logs instead of throwing.
 */
package org.ifmc.qms.database.mysql.client;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.ifmc.qms.database.IDatabase;
import org.ifmc.qms.database.IDatabaseConfiguration;
import org.ifmc.qms.util.LogUtils;

/**
 * A perspective's database on a MySQL server: the first check creates or upgrades its structure
 * ({@link #initializeDatabaseStructure()}), then tries a connection.
 */
public abstract class RemoteDatabase implements IDatabase {

	/**
	 * Set once the structure step has run. stopDatabase clears it, so the next check runs the step
	 * again.
	 */
	private boolean initialized;

	@Override
	public synchronized boolean checkConfiguration() {
		if (!initialized) {
			initializeDatabaseStructure();
			// The flag is set only after the step returns, so a step that throws runs again on the
			// next check.
			initialized = true;
		}
		Connection con = null;
		try {
			con = createConnection();
			return true;
		} catch (SQLException e) {
			LogUtils.log("Unable to connect to the database " + getConfiguration().getUrl(), "org.ifmc.qms.database", e);
			return false;
		} finally {
			// The connection only proves the server answers. This finally block closes it even
			// after the return of true.
			dispose(con);
		}
	}

	/** Creates or upgrades the database's structure; called once, by the first check. */
	protected void initializeDatabaseStructure() {
	}

	@Override
	public synchronized void stopDatabase() {
		initialized = false;
	}

	/** A connection to the schema on the database's server. */
	public Connection createConnection(String schema) throws SQLException {
		IDatabaseConfiguration config = getConfiguration();
		try {
			Class.forName(config.getDriverName());
		} catch (ClassNotFoundException e) {
			throw new SQLException("No JDBC driver " + config.getDriverName(), e);
		}
		String url = config.getUrl();
		return DriverManager.getConnection(url.substring(0, url.lastIndexOf('/') + 1) + schema + "?useSSL=false",
				config.getUsername(), config.getPassword());
	}

	/** A connection to the database's own schema. */
	public Connection createConnection() throws SQLException {
		return createConnection(getConfiguration().getSchema());
	}

	/** Takes the server's named lock, waiting up to a minute for it. */
	protected void getLock(Connection con, String lockName) throws SQLException {
		try (PreparedStatement s = con.prepareStatement("SELECT GET_LOCK(?, 60)")) {
			s.setString(1, lockName);
			try (ResultSet rs = s.executeQuery()) {
				// MySQL's GET_LOCK gives 1 when the lock is taken, 0 after the 60-second wait and
				// NULL on error. getInt reads NULL as 0, so anything but 1 throws.
				if (!rs.next() || rs.getInt(1) != 1) {
					throw new SQLException("Unable to take the lock " + lockName);
				}
			}
		}
	}

	protected void releaseLock(Connection con, String lockName) {
		try (PreparedStatement s = con.prepareStatement("SELECT RELEASE_LOCK(?)")) {
			s.setString(1, lockName);
			s.executeQuery().close();
		} catch (SQLException e) {
			// Failures are logged, not thrown, so a call from a finally block cannot replace the
			// exception already on its way out.
			LogUtils.log("Unable to release the lock " + lockName, "org.ifmc.qms.database", e);
		}
	}

	protected boolean databaseExists(Connection con, String schema) throws SQLException {
		try (PreparedStatement s = con.prepareStatement("SELECT SCHEMA_NAME FROM information_schema.SCHEMATA WHERE SCHEMA_NAME = ?")) {
			s.setString(1, schema);
			try (ResultSet rs = s.executeQuery()) {
				return rs.next();
			}
		}
	}

	protected void createDatabase(Connection con, String schema) throws SQLException {
		try (Statement s = con.createStatement()) {
			// Backticks are dropped so the name stays one quoted identifier: a`b becomes ab.
			s.executeUpdate("CREATE DATABASE `" + schema.replace("`", "") + "`");
		}
	}

	protected void dispose(Connection con) {
		dispose((AutoCloseable) con);
	}

	protected void dispose(Statement s) {
		dispose((AutoCloseable) s);
	}

	protected void dispose(ResultSet rs) {
		dispose((AutoCloseable) rs);
	}

	/**
	 * A null is skipped, and a failed close is logged rather than thrown.
	 */
	private static void dispose(AutoCloseable c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception e) {
				LogUtils.log("Unable to close " + c, "org.ifmc.qms.database", e);
			}
		}
	}
}

/*
 * For every table that SHOW TABLES lists, archiveDatabase writes a DROP TABLE IF EXISTS, the
 * CREATE TABLE statement and one INSERT per row, then the triggers. Each statement ends with ';'
 * at a line end, so SQLResource can split the file back into statements when restore replays it.
 * Both methods log a failure and report it as a return value instead of throwing.
 */
package org.ifmc.qms.database.mysql.client;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.database.IDataBaseBackupUtil;
import org.ifmc.qms.database.IDatabaseConfiguration;
import org.ifmc.qms.database.SQLResource;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PropertiesUtil;

/**
 * Backs up a perspective's MySQL database to an SQL file (the tables' definitions and rows) in the archive
 * folder, USER_DEFINED_ARCHIVE_LOCATION or the database project's "backup" folder, and restores one.
 */
public class DatabaseBackupUtil implements IDataBaseBackupUtil {

	/** The version of the plug-in that defines the running application. */
	public static String getApplicationVersion() {
		// For an application id a.b.app, the part before the last dot (a.b) is the bundle whose
		// version is returned. The result is an empty string when the property or the bundle is
		// absent.
		String app = System.getProperty("eclipse.application");
		String bundle = app == null ? null : app.substring(0, app.lastIndexOf('.'));
		return bundle == null || Platform.getBundle(bundle) == null ? "" : Platform.getBundle(bundle).getVersion().toString();
	}

	/** The folder backups go to: USER_DEFINED_ARCHIVE_LOCATION, or the database project's "backup" folder. */
	public static String getArchiveFolder() {
		// A blank setting, even one of spaces only, falls back to the project's backup folder.
		String folder = PropertiesUtil.getProperty("USER_DEFINED_ARCHIVE_LOCATION", "");
		if (folder.trim().isEmpty()) {
			folder = new File(DatabasePlugin.getDatabaseProject().getLocation().toFile(), "backup").getPath();
		}
		return folder;
	}

	@Override
	public ReturnVal archiveDatabase(String perspectiveId) {
		RemoteDatabase db = (RemoteDatabase) DatabasePlugin.getDefault().getEmbeddedDatabase(perspectiveId);
		// The name is the schema plus the current time to the second, so a second backup in the
		// same second reuses the name and overwrites the first.
		File file = new File(getArchiveFolder(), db.getConfiguration().getSchema() + "_"
				+ new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".sql");
		// The archive folder is created on first use so that the PrintWriter can open the file.
		file.getParentFile().mkdirs();
		try (Connection con = db.createConnection(); Statement s = con.createStatement();
				PrintWriter out = new PrintWriter(file, "UTF-8")) {
			for (String table : tables(s)) {
				try (ResultSet rs = s.executeQuery("SHOW CREATE TABLE `" + table + "`")) {
					rs.next();
					out.println("DROP TABLE IF EXISTS `" + table + "`;");
					out.println(rs.getString(2) + ";");
				}
				try (ResultSet rs = s.executeQuery("SELECT * FROM `" + table + "`")) {
					ResultSetMetaData md = rs.getMetaData();
					while (rs.next()) {
						StringBuilder row = new StringBuilder("INSERT INTO `" + table + "` VALUES (");
						for (int i = 1; i <= md.getColumnCount(); i++) {
							// Values are quoted, and backslashes, quotes and line breaks are
							// escaped, so O'Hara becomes 'O\'Hara'. This keeps each statement on
							// one line, which the line-based split in SQLResource needs. SQL NULL
							// is written unquoted.
							String v = rs.getString(i);
							row.append(i > 1 ? "," : "").append(v == null ? "NULL"
									: "'" + v.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'");
						}
						out.println(row + ");");
					}
				}
			}
			// the tables' triggers (their audit rows), which dropping the tables on a restore removes
			try (ResultSet rs = s.executeQuery("SHOW TRIGGERS")) {
				while (rs.next()) {
					out.println("CREATE TRIGGER `" + rs.getString("Trigger") + "` " + rs.getString("Timing") + " "
							+ rs.getString("Event") + " ON `" + rs.getString("Table") + "` FOR EACH ROW "
							+ rs.getString("Statement").replace("\n", " ") + ";");
				}
			}
			// PrintWriter does not throw on write errors, so checkError turns a failed write into
			// an exception for the catch below.
			if (out.checkError()) {
				throw new IOException("Could not write " + file);
			}
		} catch (Exception e) {
			LogUtils.log("Database backup failed.", "org.ifmc.qms.database", e);
			// If the file exists, writing started and then failed, giving FAILED; if it does not,
			// the result is SQLFILENOTCREATED.
			return file.exists() ? ReturnVal.FAILED : ReturnVal.SQLFILENOTCREATED;
		}
		return ReturnVal.SUCCESS;
	}

	/**
	 * Restores the database from the backup file at the path given; 0 when it succeeded, else 1.
	 */
	public int restore(IDatabaseConfiguration config, String type) {
		try {
			Class.forName(config.getDriverName());
		} catch (ClassNotFoundException e) {
			LogUtils.log("No JDBC driver " + config.getDriverName(), "org.ifmc.qms.database", e);
			return 1;
		}
		try (Connection con = DriverManager.getConnection(config.getUrl() + "?useSSL=false", config.getUsername(), config.getPassword());
				Statement s = con.createStatement()) {
			// Checks are turned off for this connection so tables can be dropped and filled in the
			// file's order, whatever their foreign keys.
			s.executeUpdate("SET FOREIGN_KEY_CHECKS = 0");
			// type is the backup file's path, read as UTF-8 as archiveDatabase wrote it. The first
			// statement that fails returns 1, and statements already run stay applied under JDBC's
			// default auto-commit.
			for (String sql : new SQLResource(new String(Files.readAllBytes(new File(type).toPath()), StandardCharsets.UTF_8)).getStatement()) {
				s.executeUpdate(sql);
			}
			return 0;
		} catch (Exception e) {
			LogUtils.log("Database restore failed.", "org.ifmc.qms.database", e);
			return 1;
		}
	}

	private static List<String> tables(Statement s) throws SQLException {
		List<String> tables = new ArrayList<String>();
		try (ResultSet rs = s.executeQuery("SHOW TABLES")) {
			while (rs.next()) {
				tables.add(rs.getString(1));
			}
		}
		return tables;
	}
}

package com.eldano.hospice.tests.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assume.assumeTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.junit.Test;

import com.eldano.hospice.database.mysql.client.Activator;
import com.mysql.management.MysqldResource;

/**
 * The server install's own MySQL server, started as 007's Activator starts it. MXJ ships its server for
 * Linux x86_64 only, and MySQL refuses to run as root: elsewhere the test is skipped.
 */
public class EmbeddedServerTest {

	@Test
	public void theEmbeddedServerStartsAndStops() throws Exception {
		assumeTrue("amd64".equals(System.getProperty("os.arch")) && !"root".equals(System.getProperty("user.name")));
		File base = Files.createTempDirectory("mysql").toFile();
		MysqldResource server = Activator.startDatabase(new File(base, "bin"), new File(base, "data"), 3711, null, null);
		try (Connection con = DriverManager.getConnection("jdbc:mysql://localhost:3711/mysql?useSSL=false", "root", "");
				ResultSet rs = con.createStatement().executeQuery("SELECT VERSION()")) {
			rs.next();
			assertEquals("5.5.9", rs.getString(1));
		} finally {
			server.shutdown();
		}
		assertFalse(server.isRunning());
	}
}

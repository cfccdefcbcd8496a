package org.ifmc.qms.database;

/**
 * How to reach a database: JDBC url of its server (no schema), driver, account, Hibernate dialect and schema.
 */
public interface IDatabaseConfiguration {

	String getUrl();

	String getDriverName();

	String getUsername();

	String getPassword();

	String getDialect();

	String getSchema();
}

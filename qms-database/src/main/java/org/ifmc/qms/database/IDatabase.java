package org.ifmc.qms.database;

/**
 * The database of a perspective.
 */
public interface IDatabase {

	String getPerspective();

	IDatabaseConfiguration getConfiguration();

	/** Makes the database ready (its structure created or upgraded); whether it can be used. */
	boolean checkConfiguration();

	void archiveDatabase();

	int restoreDatabase(String type);

	void stopDatabase();
}

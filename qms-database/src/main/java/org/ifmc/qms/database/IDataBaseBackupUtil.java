package org.ifmc.qms.database;

/**
 * Backs up a perspective's database to an SQL file.
 */
public interface IDataBaseBackupUtil {

	enum ReturnVal {
		SUCCESS, SQLFILENOTCREATED, FAILED
	}

	ReturnVal archiveDatabase(String perspectiveId);
}

/*
 * Resolves the folder where database backups are archived. A user-set property is used first;
 * otherwise the path falls back to a backup folder under the database project. In both cases a
 * missing folder is created, and a failure to create it raises a RuntimeException.
 */
package com.eldano.hospice.database.mysql.client.utils;

import java.io.File;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.util.PropertiesUtil;

public class CartDatabaseBackupUtil {

	public static String USER_DEFINED_ARCHIVE_LOCATION = "USER_DEFINED_ARCHIVE_LOCATION";
	
	public static String getArchiveFolderLocation() {

		String defaultFolderLocation = null;
		defaultFolderLocation = PropertiesUtil.getProperty(USER_DEFINED_ARCHIVE_LOCATION, "");
		
		// Blank covers an unset property, because the default is an empty string, as well as
		// values made only of whitespace.
		if(StringUtils.isBlank(defaultFolderLocation)) {
	        final File databaseDirectory = new File(DatabasePlugin.getDatabaseProject().getLocation().toString());
			// now create the default path for the backup directory.
			if ( databaseDirectory.isDirectory()) {
				File archiveDirectory = new File(databaseDirectory.getAbsolutePath() + File.separator + "backup");
				if (!archiveDirectory.exists()) {
					boolean created = archiveDirectory.mkdir();
					if (!created) {
						throw new RuntimeException("Database backup failed. Unable to create backup directory");
					}
				}
				// set the default archive location
				defaultFolderLocation = archiveDirectory.getAbsolutePath();
			}
		}
		
		// A user-set path may name missing nested folders, so mkdirs creates every missing level.
		File archiveDirectory = new File(defaultFolderLocation);
		if (!archiveDirectory.exists()) {
			boolean created = archiveDirectory.mkdirs();
			if (!created) {
				throw new RuntimeException("Database backup failed. Unable to create backup directory");
			}
		}
			
		return defaultFolderLocation;
	}
}

/*
 * Specializes the shared MySQL client database for this perspective: it creates or upgrades the
 * schema at startup, and backs up and restores it through a DatabaseBackupUtil.
 * initializeDatabaseStructure is the central path. It skips all work when the stored
 * DATABASE_VERSION property matches the application version. Otherwise it takes a named lock, then
 * either creates the schema from its XML definition or runs the upgrade scripts newer than the
 * version stored in the database, and records the new version. The con field is shared with
 * runStatements and executeScript, which run upgrade SQL on it while initializeDatabaseStructure
 * holds it open.
 */
package com.eldano.hospice.database.mysql.client;

import com.eldano.hospice.database.mysql.client.utils.NationalizationMessages;

import java.lang.reflect.InvocationTargetException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.database.DatabaseInitializationException;
import org.ifmc.qms.database.DatabaseModelUtils;
import org.ifmc.qms.database.IDataBaseBackupUtil;
import org.ifmc.qms.database.IDatabaseConfiguration;
import org.ifmc.qms.database.model.database.Database;
import org.ifmc.qms.database.model.database.Script;
import org.ifmc.qms.database.model.database.Upgrade;
import org.ifmc.qms.database.mysql.client.DatabaseBackupUtil;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PropertiesUtil;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public class RemoteDatabase extends org.ifmc.qms.database.mysql.client.RemoteDatabase {
	private DatabaseBackupUtil du = new DatabaseBackupUtil();
	/**
	 * Created lazily by getConfiguration and reset by stopDatabase.
	 * getCurrentConfiguredDatabaseVersion reads this field directly, so getConfiguration must have
	 * run first.
	 */
	private IDatabaseConfiguration config;
	private Connection con = null;
	
	public String getPerspective() {
		return "com.eldano.app.perspective";
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ifmc.qms.database.IDatabase#getConfiguration()
	 */
	public IDatabaseConfiguration getConfiguration() {
		if (config == null) {
			config = new RemoteDBConfiguration();
		}
		return config;
	}

	/**
	 * @see org.ifmc.qms.database.mysql.client# initializeDatabaseStructure()
	 */
	@Override
	protected void initializeDatabaseStructure() {
		
		String lastInitializedVersion = PropertiesUtil.getProperty("DATABASE_VERSION", "");
		String productVersion = DatabaseBackupUtil.getApplicationVersion();
		// Exits early only when both versions are non-blank and equal; a blank on either side, as
		// on a first run with no stored property, forces the full check.
		if (StringUtils.isNotBlank(productVersion) && StringUtils.isNotBlank(lastInitializedVersion) && productVersion.equals(lastInitializedVersion)){
			return;
		}
		
		con = null;
		Connection structureCon = null;
		boolean lockHeld = false;
		try {
			con = createConnection("mysql");
			// The lock is taken on this first connection before the schema is checked or changed.
			// lockHeld lets the finally block release it only if it was acquired.
			getLock(con, "hospice_LOCK");
			lockHeld = true;

			String schema = getConfiguration().getSchema();

			if (!databaseExists(con, schema)) {
				createDatabase(con, schema);
				// A second connection is opened only after the schema exists, and the XML
				// initializer builds the structure through it.
				structureCon = createConnection();
				Bundle bundle = Platform.getBundle("com.eldano.hospice.database.mysql.client");
				new RemoteDBInitializer().initialize(structureCon, bundle);
				productVersion = DatabaseBackupUtil.getApplicationVersion();
			}
			else {
				Database database = DatabaseModelUtils.getDatabase("com.eldano.app.perspective");
				String newDbVersion = database.getInitializationOrUpgrade().getCurrentAppVersion();
				Version newVersionObj = new Version(newDbVersion);
				// With no application version available, the version declared by the database
				// model is recorded instead.
				if(StringUtils.isBlank(productVersion)){
					productVersion = newDbVersion;
				}
				String currentOrPreviousDBVersion = getCurrentConfiguredDatabaseVersion(con);
				Version oldVersionObj = new Version(currentOrPreviousDBVersion);
				int versionDiff = newVersionObj.compareTo(oldVersionObj);
				// Upgrades run only when the model's version is newer than the one read from the
				// application_property table.
				if(versionDiff > 0){
					Version upgradeToVersionObj = null;
					// Every upgrade whose version is above the stored one has all its scripts run,
					// in list order. With a stored 1.2.0 and upgrades 1.1.0, 1.3.0 and 1.4.0, the
					// scripts of 1.3.0 and then 1.4.0 run.
					for(Upgrade upgrade : database.getUpgrade()){
						upgradeToVersionObj =  new Version(upgrade.getVersion());
						int upgradeDiff = upgradeToVersionObj.compareTo(oldVersionObj);
						if(upgradeDiff > 0){
							for(Script upgradeFile : upgrade.getUpgradeFile()){
								runStatements(DatabaseModelUtils.loadSQLResource(upgradeFile.getLocation()).getStatement());
							}
						}
					}
				}
			}
			// Reached only when nothing was thrown; single statement failures are handled inside
			// runStatements and do not stop the version being recorded.
			PropertiesUtil.setProperty("DATABASE_VERSION", productVersion);
		} 
		catch (DatabaseInitializationException die) {
			LogUtils.log("Unable to initialize database creation or upgrade.", Activator.PLUGIN_ID, die);
			ExceptionHandler.handleException(die, true);
		} 
		catch (Throwable t) {
			LogUtils.log("Unable to create or update database.", Activator.PLUGIN_ID, t);
			ExceptionHandler.handleException(t, true);
		}
		finally {
			// The lock is released through con, so this must happen before con is disposed.
			dispose(structureCon);
			if (lockHeld) {
				releaseLock(con, "hospice_LOCK");
			}
			dispose(con);
		}
	}
	
	/**
	 * @see org.ifmc.qms.database.mysql.client#restoreDatabase(java.lang.String)
	 */
	@Override
	public int restoreDatabase(String type) {
		return du.restore(getConfiguration(), type);
	}

	/**
	 * @see org.ifmc.qms.database.mysql.client#archiveDatabase()
	 */
	@Override
	public void archiveDatabase() {
		// Read once from the current session and captured by the dialog callbacks; when true, the
		// result dialogs show no icon instead of the information icon.
		boolean enable508features;
		ISession session = SessionManager.newInstance().getCurrentSession();
		if(session != null){			
			enable508features = StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"), Boolean.TRUE.toString());
		}
		else{
			enable508features = false;
		}
		final Shell activeShell = PlatformUI.getWorkbench().getDisplay().getActiveShell();
		final Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
		final Cursor currentCursor = activeShell.getCursor();
		// The previous cursor is restored after the dialog returns or the run is interrupted.
		activeShell.setCursor(waitCursor);
		final ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);
		dialog.setCancelable(false);
		try {
			// The backup runs outside the UI thread because fork is true. The result dialog is
			// therefore opened through Display.syncExec, which blocks the backup thread until the
			// user closes it.
			dialog.run(true, true, new IRunnableWithProgress() {
				@Override
				public void run(IProgressMonitor monitor) throws InterruptedException {
				    monitor.beginTask(NationalizationMessages.getString("DatabaseBackup.monitor.label"), IProgressMonitor.UNKNOWN);
				    monitor.setTaskName(NationalizationMessages.getString("DatabaseBackup.monitor.label"));
				    IDataBaseBackupUtil.ReturnVal rc = du.archiveDatabase(getPerspective());
				    Display.getDefault().syncExec(new Runnable() {
						@Override
						public void run() {
							// Checks cancellation first, then SQLFILENOTCREATED; otherwise it
							// reports success only for SUCCESS and failure for any other code.
							if (dialog.getProgressMonitor().isCanceled()) {
								MessageDialog cd = new MessageDialog(dialog.getShell(), NationalizationMessages.getString("DatabaseBackup.dialog.title"), null,
										NationalizationMessages.getString("DatabaseBackup.canceled.text"), enable508features ? MessageDialog.NONE : MessageDialog.INFORMATION, new String[] { NationalizationMessages.getString("DatabaseBackup.dialog.button.label.ok") }, 0);
								cd.open();
							}
							else if(rc == IDataBaseBackupUtil.ReturnVal.SQLFILENOTCREATED){
								MessageDialog md = new MessageDialog(dialog.getShell(), NationalizationMessages.getString("DatabaseBackup.dialog.title"), null,
										NationalizationMessages.getString("DatabaseBackup.unsuccessful.text"), enable508features ? MessageDialog.NONE : MessageDialog.INFORMATION, new String[] { NationalizationMessages.getString("DatabaseBackup.dialog.button.label.ok") }, 0);
								md.open();
							}
							else{
								MessageDialog md = new MessageDialog(dialog.getShell(), NationalizationMessages.getString("DatabaseBackup.dialog.title"), null,
										rc == IDataBaseBackupUtil.ReturnVal.SUCCESS ? NationalizationMessages.getString("DatabaseBackup.successful.text") : NationalizationMessages.getString("DatabaseBackup.unsuccessful.text"),
										enable508features ? MessageDialog.NONE : MessageDialog.INFORMATION, new String[] { NationalizationMessages.getString("DatabaseBackup.dialog.button.label.ok") }, 0);
								md.open();
							}
						}
					});
				    monitor.worked(1);
				    monitor.done();
				    // Throwing after cancellation makes dialog.run raise InterruptedException,
				    // which goes to the exception handler below.
				    if (monitor.isCanceled())
				    	throw new InterruptedException("HART backup canceled.");
				}
		    });
		}
		catch(InterruptedException e) {
			ExceptionHandler.handleException(e, false);
		}
		catch(InvocationTargetException e) {
			// no op
		}
		waitCursor.dispose();
		activeShell.setCursor(currentCursor);
	}

	
	/** 
	* @see org.ifmc.qms.database.mysql.client#stopDatabase()
	*/
	@Override
	public synchronized void stopDatabase() {
		super.stopDatabase();
		// Dropping the cached configuration makes the next getConfiguration call build a new one.
		config = null;
	}
	
	protected String getCurrentConfiguredDatabaseVersion(Connection con) throws SQLException {
		PreparedStatement s = null;
		ResultSet rs = null;

		try {
			// Returns the value of the first VERSION row in the configured schema's
			// application_property table, or null when there is none.
			s = con.prepareStatement(new StringBuilder("SELECT value FROM `").append(config.getSchema()).append("`.`application_property` where `name` = 'VERSION'").toString());
			rs = s.executeQuery();
			if (!rs.next()) return null;
			return rs.getString(1);
		} finally {
			dispose(rs);
			dispose(s);
		}
	}
	
	public void runStatements(List<String> statements) {
		// Each trimmed statement runs on its own; a failure is logged and handled, and the loop
		// moves on, so later statements still run.
		for (String statement : statements) {
			try {
				executeScript(statement.trim());
				LogUtils.log("Statement ran successfully.", Activator.PLUGIN_ID);
			} catch (Exception ex) {
				LogUtils.log("Statement failed.", Activator.PLUGIN_ID);
				ExceptionHandler.handleException(ex, false);
			}
		}
	}

	private void executeScript(String sqlScript) throws Exception {
		Statement statement = null;
		try {
			// A new Statement is made on the shared con for each script and is closed in finally
			// even if executeUpdate throws.
			statement = con.createStatement();
			LogUtils.log(sqlScript.trim(), Activator.PLUGIN_ID);
			statement.executeUpdate(sqlScript);
		} finally {
			if (statement != null) {
				statement.close();
				statement = null;
			}
		}
	}
}

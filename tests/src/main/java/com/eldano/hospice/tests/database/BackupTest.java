/*
 * Runs the File menu's archive action into a temporary folder set as the user-defined archive
 * location, then restores the file it wrote through RemoteDatabase. After the restore, a row
 * inserted after the backup is gone while the seeded rows and the provider trigger are back.
 * runMenuItem fires a File menu action as a click would, and closeDialog watches on a display
 * timer for a message dialog with a given title and records its labels; other tests reuse both.
 * @After removes the chosen folder so later tests use the default location.
 */
package com.eldano.hospice.tests.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.database.mysql.client.DatabaseBackupUtil;
import org.ifmc.qms.database.mysql.client.RemoteDatabase;
import org.ifmc.qms.rcp.session.RCPSessionManager;
import org.ifmc.qms.util.PropertiesUtil;
import org.junit.After;
import org.junit.Test;

import com.eldano.hospice.database.mysql.client.utils.CartDatabaseBackupUtil;

/**
 * Back up from the File menu into the archive folder, and restore that backup through the database.
 */
public class BackupTest {

	/**
	 * Looked up on each call instead of being kept in a field.
	 */
	private static RemoteDatabase database() {
		return (RemoteDatabase) DatabasePlugin.getDefault().getEmbeddedDatabase("com.eldano.app.perspective");
	}

	/**
	 * True when application_property has a row with this name; the value is not read.
	 */
	private static boolean hasRow(String name) throws Exception {
		try (Connection con = database().createConnection();
				PreparedStatement s = con.prepareStatement("SELECT value FROM application_property WHERE name = ?")) {
			s.setString(1, name);
			try (ResultSet rs = s.executeQuery()) {
				return rs.next();
			}
		}
	}

	/** Runs the File menu's item with this id (an action set's action) as a click does. */
	public static void runMenuItem(String id) {
		// the menu is clicked in the workbench window, which other tests' windows may have deactivated
		PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell().forceActive();
		// Draining the event queue until it is empty lets the window activation happen before the
		// item runs.
		while (Display.getCurrent().readAndDispatch()) {
			// let the activation arrive
		}
		MenuManager file = (MenuManager) RCPSessionManager.newInstance().getCurrentSession().get("FILE_MENU");
		IContributionItem item = file.find(id);
		// Action set items may come wrapped in SubContributionItem, even nested, so the loop
		// unwraps down to the ActionContributionItem that holds the action.
		while (item instanceof SubContributionItem) {
			item = ((SubContributionItem) item).getInnerItem();
		}
		((ActionContributionItem) item).getAction().run();
	}

	/** Closes the next message dialog with this title that opens, keeping the texts it showed. */
	public static void closeDialog(String title, List<String> texts) {
		// Must be scheduled before the action that opens the dialog, because a MessageDialog
		// blocks its caller and this timer fires inside the dialog's own event loop.
		Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			// Counts the reschedules: after 100 of them at 200 ms each, about 20 seconds, the
			// watcher stops looking.
			private int tries;

			public void run() {
				for (Shell shell : display.getShells()) {
					// Only a live MessageDialog whose shell title matches counts, and its labels
					// are read before close so their texts outlive the shell.
					if (!shell.isDisposed() && shell.getData() instanceof MessageDialog && title.equals(shell.getText())) {
						collect(shell, texts);
						shell.close();
						return;
					}
				}
				if (tries++ < 100) {
					display.timerExec(200, this);
				}
			}
		});
	}

	/**
	 * Walks the widget tree depth first and adds every Label's text in child order.
	 */
	private static void collect(Composite parent, List<String> texts) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Label) {
				texts.add(((Label) c).getText());
			} else if (c instanceof Composite) {
				collect((Composite) c, texts);
			}
		}
	}

	@After
	public void defaultFolder() {
		PropertiesUtil.removeProperty(CartDatabaseBackupUtil.USER_DEFINED_ARCHIVE_LOCATION);
	}

	@Test
	public void aBackupFromTheMenuRestoredUndoesLaterChanges() throws Exception {
		File folder = Files.createTempDirectory("backup").toFile();
		PropertiesUtil.setProperty(CartDatabaseBackupUtil.USER_DEFINED_ARCHIVE_LOCATION, folder.getPath());
		List<String> texts = new ArrayList<String>();
		closeDialog("Database Backup", texts);
		runMenuItem("org.ifmc.qms.database.actions.archive");
		// The collected texts serve as the assertion message, so a failure shows what the dialog
		// said.
		assertTrue(texts.toString(), texts.contains("The database was backed up successfully."));
		File[] backups = folder.listFiles();
		assertEquals(1, backups.length);

		try (Connection con = database().createConnection(); Statement s = con.createStatement()) {
			s.executeUpdate("INSERT INTO application_property (name, value) VALUES ('backup.test', 'later')");
		}
		// a file that is no backup restores nothing
		assertEquals(1, database().restoreDatabase(new File(folder, "none.sql").getPath()));
		assertTrue(hasRow("backup.test"));
		// The missing file gave 1 and left the later row; the real backup gives 0, removes that
		// row and keeps the seeded VERSION row.
		assertEquals(0, database().restoreDatabase(backups[0].getPath()));
		assertFalse(hasRow("backup.test"));
		assertTrue(hasRow("VERSION"));
		// the audit triggers come back with their tables
		try (Connection con = database().createConnection(); Statement s = con.createStatement();
				ResultSet rs = s.executeQuery("SHOW TRIGGERS LIKE 'provider'")) {
			assertTrue(rs.next());
		}
	}

	@Test
	public void withNoChosenFolderBackupsGoToTheFolderTheChangeDialogShows() {
		// With no chosen folder, which @After ensures, both utilities name the same archive
		// folder.
		assertEquals(CartDatabaseBackupUtil.getArchiveFolderLocation(), DatabaseBackupUtil.getArchiveFolder());
	}
}

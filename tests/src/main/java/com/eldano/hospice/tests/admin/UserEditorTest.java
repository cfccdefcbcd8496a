/*
 * Drives the User screen through its workbench action against the live database and session. It
 * lists and selects users, saves a new Data Entry user with and without a facility, has a Data
 * Entry user edit their own record, and has the administrator try to set his own termination date.
 * A save the editor refuses shows up as a cancelled progress monitor. The dialogs the editor opens
 * are closed by a repeating display timer: answerDialogs starts it, and clearing the public
 * answering flag stops it, which @After here and HomeScreenTest both do.
 */
package com.eldano.hospice.tests.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.security.manager.SecurityManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.security.manager.SecurityManager.LoginStatus;
import org.junit.After;
import org.junit.Test;

import com.eldano.hospice.admin.ui.actions.UserEditorAction;
import com.eldano.hospice.admin.ui.editors.UserEditor;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.dt.UserLT;
import com.eldano.hospice.dao.util.CommonManager;

public class UserEditorTest {

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	/**
	 * The timer from answerDialogs checks this on each tick; once it is false the tick returns
	 * without rescheduling, which ends the loop.
	 */
	public static boolean answering;

	@After
	public void close() {
		// The flag is cleared before the editors close, and closeAllEditors(false) drops unsaved
		// changes without asking.
		answering = false;
		page.closeAllEditors(false);
	}

	static UserEditor open() {
		UserEditorAction action = new UserEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		// Running the action opens the User screen as the page's active editor, which is what the
		// cast below expects.
		action.run(null);
		return (UserEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}

	@Test
	public void theUserScreenListsTheUsersAndShowsTheSelectedOne() {
		UserEditor editor = open();
		UserLT admin = null;
		// Every row is scanned by index, and the last one whose id is "admin" is kept.
		for (int i = 0; i < editor.getTableViewer().getTable().getItemCount(); i++) {
			UserLT row = (UserLT) editor.getTableViewer().getElementAt(i);
			if (row.getId().equals("admin")) {
				admin = row;
			}
		}
		// Selecting the row, with reveal on, loads that user into the field editors that the value
		// checks read.
		editor.getTableViewer().setSelection(new StructuredSelection(admin), true);
		assertEquals("admin", editor.getEditor("USER_ID").getValue());
		assertEquals("System Administrator", editor.getEditor("USER_ROLE_ID").getValue());
		assertFalse(editor.isDirty());
		// no one sets their own termination date
		assertFalse(editor.getEditor("USER_TRMNTN_DT").getFieldEditor(null).getControl().isEnabled());

		// Any field change after a selection marks the editor dirty.
		editor.getEditor("USER_1ST_NAME").setValue("Ann");
		assertTrue(editor.isDirty());
	}

	/** Closes the dialogs that the editor opens, as their first button would; a search's progress stays. */
	public static void answerDialogs() {
		// Display.getCurrent gives the calling thread's display, so this must be called on the UI
		// thread.
		Display display = Display.getCurrent();
		answering = true;
		// Every 300 ms the runnable closes each shell holding a Dialog other than a
		// ProgressMonitorDialog, then schedules itself again.
		display.timerExec(300, new Runnable() {
			public void run() {
				if (!answering) {
					return;
				}
				for (Shell shell : display.getShells()) {
					if (shell.getData() instanceof Dialog && !(shell.getData() instanceof ProgressMonitorDialog)) {
						((Dialog) shell.getData()).close();
					}
				}
				display.timerExec(300, this);
			}
		});
	}

	/**
	 * Saves a facility in state IA, so its choice in USER_PROVIDER reads like "Elm Hospice -
	 * EU0001 (IA)" as the tests enter it.
	 */
	private static void facility(String name, String id) throws Exception {
		Provider f = new Provider();
		f.setFacilityName(name);
		f.setFacilityId(id);
		f.setFacilityStateCode("IA");
		new ProviderDAO().save(f);
	}

	/** New on the User screen, with a Data Entry user's id and names entered. */
	private static void enterDataEntryUser(UserEditor editor, String id, String firstName) {
		// createNew starts a blank user and no facility is set, so each caller decides whether the
		// save can pass.
		editor.createNew();
		editor.getEditor("USER_ID").setValue(id);
		editor.getEditor("USER_1ST_NAME").setValue(firstName);
		editor.getEditor("USER_LAST_NAME").setValue("Entry");
		editor.getEditor("USER_ROLE_ID").setValue("Data Entry");
	}

	@Test
	public void aNewDataEntryUserIsSavedWithAResetPasswordOnlyWithAFacility() throws Exception {
		facility("Elm Hospice", "EU0001");
		UserEditor editor = open();
		answerDialogs();
		enterDataEntryUser(editor, "dentry1", "Dana");
		NullProgressMonitor monitor = new NullProgressMonitor();
		// With no facility the save is refused: the monitor is cancelled and no user with this id
		// is stored.
		editor.doSave(monitor);
		assertTrue(monitor.isCanceled());
		assertNull(CommonManager.newInstance().findUserByBusinessId("dentry1"));

		editor.getEditor("USER_PROVIDER").setValue("Elm Hospice - EU0001 (IA)");
		// With the facility chosen the save goes through. The new user then authenticates with the
		// user id as password and gets CHANGE_PASSWORD.
		editor.doSave(new NullProgressMonitor());
		User saved = CommonManager.newInstance().findUserByBusinessId("dentry1");
		assertEquals("Data Entry", saved.getSecurityRole().getDescription());
		assertEquals("EU0001", saved.getProvider().getFacilityId());
		assertEquals(LoginStatus.CHANGE_PASSWORD, SecurityManager.newInstance().authenticate(saved, "dentry1"));
		// A successful save leaves the editor clean.
		assertFalse(editor.isDirty());
	}

	/**
	 * Selects each row whose id matches, so with duplicates the last match stays selected.
	 */
	private static void select(UserEditor editor, String id) {
		for (int i = 0; i < editor.getTableViewer().getTable().getItemCount(); i++) {
			UserLT row = (UserLT) editor.getTableViewer().getElementAt(i);
			if (row.getId().equals(id)) {
				editor.getTableViewer().setSelection(new StructuredSelection(row), true);
			}
		}
	}

	@Test
	public void aDataEntryUserSavesAChangeToTheirOwnRecord() throws Exception {
		facility("Ash Hospice", "AU0002");
		UserEditor editor = open();
		answerDialogs();
		enterDataEntryUser(editor, "dentry2", "Dale");
		editor.getEditor("USER_PROVIDER").setValue("Ash Hospice - AU0002 (IA)");
		editor.doSave(new NullProgressMonitor());
		// Closed so that the next open builds the editor under the session user swapped in below.
		page.closeAllEditors(false);
		ISession session = SessionManager.newInstance().getCurrentSession();
		// The logged-in user is kept so finally can put it back, because later tests share this
		// session.
		Object admin = session.getAttribute("USER");
		// The session's USER attribute now holds the Data Entry user just saved, so the editor
		// acts for that user.
		session.setAttribute("USER", CommonManager.newInstance().findUserByBusinessId("dentry2"));
		try {
			editor = open();
			select(editor, "dentry2");
			editor.getEditor("USER_1ST_NAME").setValue("Dan");
			NullProgressMonitor monitor = new NullProgressMonitor();
			editor.doSave(monitor);
			// Saving one's own record is not refused, unlike the cases that cancel the monitor.
			assertFalse(monitor.isCanceled());
			assertEquals("Dan", CommonManager.newInstance().findUserByBusinessId("dentry2").getFirstName());
		} finally {
			session.setAttribute("USER", admin);
		}
	}

	@Test
	public void anAdministratorMayNotTerminateHimself() throws Exception {
		UserEditor editor = open();
		answerDialogs();
		select(editor, "admin");
		editor.getEditor("USER_TRMNTN_DT").setValue("01-01-2020");
		NullProgressMonitor monitor = new NullProgressMonitor();
		// A termination date on the admin's own record is refused: the monitor is cancelled and
		// the stored date stays null.
		editor.doSave(monitor);
		assertTrue(monitor.isCanceled());
		assertNull(CommonManager.newInstance().findUserByBusinessId("admin").getTerminationDate());
	}
}

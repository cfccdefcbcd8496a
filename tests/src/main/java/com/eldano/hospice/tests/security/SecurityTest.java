/*
 * Exercises the login rules and the login dialog against users saved with UserDAO and read back
 * through SecurityManager. Before each test, the session's USER, USER_ROLE and enable508features
 * values are stored and USER is set to the seeded administrator. After each test, every user built
 * by user() is deleted, the stored values are put back and the timeout property is removed. Dialog
 * tests call answerLoginDialog before the call that opens the blocking dialog, because its timer
 * only fires inside the dialog's event loop.
 */
package com.eldano.hospice.tests.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.security.actions.PasswordRotator;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.manager.SecurityManager;
import org.ifmc.qms.security.manager.SecurityManager.LoginStatus;
import org.ifmc.qms.security.ui.login.LoginDialog;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PropertiesUtil;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.tests.TestRunnerApplication;

/**
 * The login's rules and dialogs as the program runs them: users saved in the database with UserDAO, read back
 * by 006's CARTSecurityDAOImpl through SecurityManager.
 */
public class SecurityTest {

	private static final String PERSPECTIVE = "com.eldano.app.perspective";

	/**
	 * One manager, obtained when the class loads, is shared by all tests.
	 */
	private static final SecurityManager manager = SecurityManager.newInstance();

	private final List<User> made = new ArrayList<User>();

	private final Map<String, Object> sessionBefore = new HashMap<String, Object>();

	/** The users are saved by the System Administrator, as in the user editor. */
	@Before
	public void actAsTheAdministrator() {
		ISession session = SessionManager.newInstance().getSession(PERSPECTIVE);
		for (String name : new String[] { "USER", "USER_ROLE", "enable508features" }) {
			sessionBefore.put(name, session.getAttribute(name));
		}
		session.setAttribute("USER", manager.getUser(TestRunnerApplication.ADMIN));
	}

	@After
	public void deleteTheUsersAndRestore() throws Exception {
		new UserDAO().delete(made.toArray(new User[0]));
		ISession session = SessionManager.newInstance().getSession(PERSPECTIVE);
		for (Map.Entry<String, Object> e : sessionBefore.entrySet()) {
			session.setAttribute(e.getKey(), e.getValue());
		}
		// Removing the property undoes the zero timeout set by the timeout test.
		PropertiesUtil.removeProperty(LoginTimeOutManager.TIMEOUT_PROPERTY);
	}

	/** A Data Entry user with this password set today, not yet saved. */
	private User user(String id, String password) throws Exception {
		User user = new User();
		user.setId(id);
		user.setLastName("Tester");
		user.setSecurityRole(CommonManager.newInstance().getSecurityRole("Data Entry"));
		// Stores the password in the manager's encrypted form, which is the form getPassword
		// returns, as the administrator test checks.
		user.setPassword(manager.encrypt(password));
		// Today's date keeps the password within its life unless a test sets another date.
		user.setPasswordDate(new Date());
		made.add(user);
		return user;
	}

	private User saved(User user) throws Exception {
		new UserDAO().save(user);
		return user;
	}

	/** The user as the login reads it from the database. */
	private static IUser read(String id) {
		// Each call reads the user anew, so a counter written by an earlier login is seen.
		return manager.getUser(id);
	}

	private static LoginStatus login(String id, String password) {
		// An id with no saved user is refused as INVALID, as aWrongPasswordIsRefusedAndCounted
		// checks.
		return manager.authenticate(read(id), password);
	}

	private static Date daysFromNow(int days) {
		// Moves the current time by whole days; a negative count gives a past date.
		return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
	}

	/**
	 * Depth-first walk that adds every descendant control, each parent before its children.
	 */
	private static void collect(Composite parent, List<Control> controls) {
		for (Control c : parent.getChildren()) {
			controls.add(c);
			if (c instanceof Composite) {
				collect((Composite) c, controls);
			}
		}
	}

	/**
	 * Fills the next login dialog that opens and presses Log in, or closes it (password null); a dialog that
	 * stays open after Log in is closed.
	 */
	private static void answerLoginDialog(String userId, String password, boolean enable508) {
		// Display.getCurrent is null off the UI thread, so this helper must be called on that
		// thread.
		Display display = Display.getCurrent();
		// Looks every 200 ms for a shell whose data is a LoginDialog. It makes one first run and
		// at most 50 reschedules, so it waits about ten seconds in all.
		display.timerExec(200, new Runnable() {
			private int tries;

			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getData() instanceof LoginDialog) {
						// A null password means cancel: the dialog is closed without pressing Log
						// in.
						if (password == null) {
							shell.close();
							return;
						}
						List<Control> controls = new ArrayList<Control>();
						collect(shell, controls);
						for (Control c : controls) {
							// The Text with the PASSWORD style gets the password, any other
							// editable Text gets the user id, and a check-style Button gets the
							// 508 choice.
							if (c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0) {
								((Text) c).setText(password);
							} else if (c instanceof Text && ((Text) c).getEditable()) {
								((Text) c).setText(userId);
							} else if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
								((Button) c).setSelection(enable508);
							}
						}
						// Sends Selection to the default button's listeners, as a click would.
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						// If the login fails and the dialog stays open, it is closed one second
						// later, so open() can return.
						display.timerExec(1000, () -> {
							if (!shell.isDisposed()) {
								shell.close();
							}
						});
						return;
					}
				}
				// After the last try the polling stops and nothing answers the dialog.
				if (tries++ < 50) {
					display.timerExec(200, this);
				}
			}
		});
	}

	@Test
	public void theRightPasswordLogsIn() throws Exception {
		saved(user("sec-ann", "Right-pw1"));
		// Role id "2" is the Data Entry role that user() assigns.
		assertEquals("2", ((User) read("sec-ann")).getSecurityRole().getId());
		assertEquals(LoginStatus.SUCCESS, login("sec-ann", "Right-pw1"));
	}

	@Test
	public void aWrongPasswordIsRefusedAndCounted() throws Exception {
		saved(user("sec-ann", "Right-pw1"));
		assertEquals(LoginStatus.INVALID, login("sec-ann", "wrong"));
		// One failed attempt stores a lock counter of 1.
		assertEquals(1, read("sec-ann").getLockCounter());
		assertEquals(LoginStatus.INVALID, login("sec-nobody", "wrong"));
	}

	@Test
	public void theAccountLocksAtTheLimitEvenForTheRightPassword() throws Exception {
		saved(user("sec-ann", "Right-pw1"));
		// The first MAX_LOGIN_ATTEMPTS - 1 failures give INVALID. With a limit of 3, for example,
		// attempts 1 and 2 are INVALID and the third is LOCKED.
		for (int i = 1; i < SecurityManager.MAX_LOGIN_ATTEMPTS; i++) {
			assertEquals(LoginStatus.INVALID, login("sec-ann", "wrong"));
		}
		assertEquals(LoginStatus.LOCKED, login("sec-ann", "wrong"));
		// Once locked, even the right password gives LOCKED.
		assertEquals(LoginStatus.LOCKED, login("sec-ann", "Right-pw1"));
		assertEquals(SecurityManager.MAX_LOGIN_ATTEMPTS, read("sec-ann").getLockCounter());
	}

	@Test
	public void aTerminatedUserIsRefused() throws Exception {
		User user = user("sec-ann", "Right-pw1");
		// Terminated yesterday.
		user.setTerminationDate(daysFromNow(-1));
		saved(user);
		assertEquals(LoginStatus.TERMINATED, login("sec-ann", "Right-pw1"));
	}

	@Test
	public void aUserNotYetActiveIsRefused() throws Exception {
		User user = user("sec-ann", "Right-pw1");
		// Activation is set two days ahead.
		user.setActivationDate(daysFromNow(2));
		saved(user);
		assertEquals(LoginStatus.INACTIVE, login("sec-ann", "Right-pw1"));
	}

	@Test
	public void aRotatedPasswordUnlocksAndMustBeChanged() throws Exception {
		User user = user("sec-ann", "Right-pw1");
		user.setLockCounter(SecurityManager.MAX_LOGIN_ATTEMPTS);
		saved(user);
		assertEquals(LoginStatus.LOCKED, login("sec-ann", "Right-pw1"));
		User locked = (User) read("sec-ann");
		// The rotation changes the object just read, and saving it makes the next read see the
		// rotated state.
		new PasswordRotator().rotatePassword("sec-ann", locked);
		saved(locked);
		IUser rotated = read("sec-ann");
		// After rotation, the user id works as the password but leads to CHANGE_PASSWORD.
		assertEquals(LoginStatus.CHANGE_PASSWORD, manager.authenticate(rotated, "sec-ann"));
		// A non-null result means the change was refused, here for reusing the id; null means the
		// new password was accepted.
		assertNotNull(manager.changePassword(rotated, "sec-ann"));
		assertNull(manager.changePassword(rotated, "New-pw1"));
		assertEquals(LoginStatus.SUCCESS, login("sec-ann", "New-pw1"));
	}

	@Test
	public void anExpiredPasswordMustBeChanged() throws Exception {
		User user = user("sec-ann", "Right-pw1");
		// One day past the password's life.
		user.setPasswordDate(daysFromNow(-SecurityManager.PASSWORD_LIFE_DAYS - 1));
		saved(user);
		assertEquals(LoginStatus.CHANGE_PASSWORD, login("sec-ann", "Right-pw1"));
	}

	@Test
	public void theLoginDialogFillsTheSession() throws Exception {
		saved(user("sec-ann", "Right-pw1"));
		answerLoginDialog("sec-ann", "Right-pw1", true);
		// open() blocks until the dialog closes, which is why the answer was scheduled before it.
		assertEquals(Window.OK, new LoginDialog(null, PERSPECTIVE).open());
		ISession session = SessionManager.newInstance().getSession(PERSPECTIVE);
		assertEquals("sec-ann", ((IUser) session.getAttribute("USER")).getId());
		assertEquals("Data Entry", session.getAttribute("USER_ROLE"));
		assertEquals("true", session.getAttribute("enable508features"));
	}

	@Test
	public void aTimedOutSessionGoesOnOnlyWithThePassword() throws Exception {
		saved(user("sec-ann", "Right-pw1"));
		// The session starts without the 508 option.
		manager.startSession(read("sec-ann"), PERSPECTIVE, false);
		assertFalse(LoginTimeOutManager.isSessionTimedOut());
		// With a timeout of 0 the session counts as timed out. Each answerLoginDialog is scheduled
		// for the dialog that the check after it brings up.
		PropertiesUtil.setProperty(LoginTimeOutManager.TIMEOUT_PROPERTY, "0");
		// Closing the dialog leaves the session timed out, a wrong password does too, and only the
		// right password resumes it.
		answerLoginDialog(null, null, false);
		assertTrue(LoginTimeOutManager.isSessionTimedOut());
		answerLoginDialog(null, "wrong", false);
		assertTrue(LoginTimeOutManager.isSessionTimedOut());
		answerLoginDialog(null, "Right-pw1", false);
		assertFalse(LoginTimeOutManager.isSessionTimedOut());
	}

	/**
	 * The seeded System Administrator's password was the reset one (the user id); the start's login changed it,
	 * and only the new one logs in.
	 */
	@Test
	public void theSeededAdministratorLogsInWithThePasswordTheStartSet() {
		IUser admin = read(TestRunnerApplication.ADMIN);
		assertFalse(manager.isPasswordReset(admin));
		assertEquals(manager.encrypt(TestRunnerApplication.ADMIN_PASSWORD), admin.getPassword());
		// The reset password, which is the administrator id itself, no longer works.
		assertEquals(LoginStatus.INVALID, manager.authenticate(admin, TestRunnerApplication.ADMIN));
		assertEquals(LoginStatus.SUCCESS, login(TestRunnerApplication.ADMIN, TestRunnerApplication.ADMIN_PASSWORD));
		// A successful login leaves the counter at 0, even after the failure just before it.
		assertEquals(0, read(TestRunnerApplication.ADMIN).getLockCounter());
	}
}

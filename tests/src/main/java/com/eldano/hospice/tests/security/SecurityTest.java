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
import org.ifmc.qms.security.dao.impl.SecurityDAOImpl;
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

import com.eldano.hospice.dao.dt.SecurityRole;
import com.eldano.hospice.dao.dt.User;

/**
 * The login's rules and dialogs on users that a DAO in memory keeps (the database-backed DAO is 006's).
 */
public class SecurityTest {

	private static final String PERSPECTIVE = "com.eldano.app.perspective";

	private static final SecurityManager manager = SecurityManager.newInstance();

	private final Map<String, IUser> users = new HashMap<String, IUser>();

	private final Map<String, Object> sessionBefore = new HashMap<String, Object>();

	@Before
	public void useUsersInMemory() {
		manager.setSecurityDAO(new SecurityDAOImpl() {
			@Override
			public IUser getUser(String userName) {
				return users.get(userName);
			}

			@Override
			public void save(IUser user) {
				users.put(user.getId(), user);
			}
		});
		ISession session = SessionManager.newInstance().getSession(PERSPECTIVE);
		for (String name : new String[] { "USER", "USER_ROLE", "enable508features" }) {
			sessionBefore.put(name, session.getAttribute(name));
		}
	}

	@After
	public void restore() {
		manager.setSecurityDAO(null);
		ISession session = SessionManager.newInstance().getSession(PERSPECTIVE);
		for (Map.Entry<String, Object> e : sessionBefore.entrySet()) {
			session.setAttribute(e.getKey(), e.getValue());
		}
		PropertiesUtil.removeProperty(LoginTimeOutManager.TIMEOUT_PROPERTY);
	}

	private User user(String id, String password) {
		SecurityRole role = new SecurityRole();
		role.setId("2");
		role.setDescription("Data Entry");
		User user = new User();
		user.setId(id);
		user.setSecurityRole(role);
		user.setPassword(manager.encrypt(password));
		user.setPasswordDate(new Date());
		users.put(id, user);
		return user;
	}

	private static Date daysFromNow(int days) {
		return new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(days));
	}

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
		Display display = Display.getCurrent();
		display.timerExec(200, new Runnable() {
			private int tries;

			public void run() {
				for (Shell shell : display.getShells()) {
					if (!shell.isDisposed() && shell.getData() instanceof LoginDialog) {
						if (password == null) {
							shell.close();
							return;
						}
						List<Control> controls = new ArrayList<Control>();
						collect(shell, controls);
						for (Control c : controls) {
							if (c instanceof Text && (c.getStyle() & SWT.PASSWORD) != 0) {
								((Text) c).setText(password);
							} else if (c instanceof Text && ((Text) c).getEditable()) {
								((Text) c).setText(userId);
							} else if (c instanceof Button && (c.getStyle() & SWT.CHECK) != 0) {
								((Button) c).setSelection(enable508);
							}
						}
						shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
						display.timerExec(1000, () -> {
							if (!shell.isDisposed()) {
								shell.close();
							}
						});
						return;
					}
				}
				if (tries++ < 50) {
					display.timerExec(200, this);
				}
			}
		});
	}

	@Test
	public void theRightPasswordLogsIn() {
		assertEquals(LoginStatus.SUCCESS, manager.authenticate(user("ann", "Right-pw1"), "Right-pw1"));
	}

	@Test
	public void aWrongPasswordIsRefusedAndCounted() {
		User user = user("ann", "Right-pw1");
		assertEquals(LoginStatus.INVALID, manager.authenticate(user, "wrong"));
		assertEquals(1, user.getLockCounter());
		assertEquals(LoginStatus.INVALID, manager.authenticate(manager.getUser("nobody"), "wrong"));
	}

	@Test
	public void theAccountLocksAtTheLimitEvenForTheRightPassword() {
		User user = user("ann", "Right-pw1");
		for (int i = 1; i < SecurityManager.MAX_LOGIN_ATTEMPTS; i++) {
			assertEquals(LoginStatus.INVALID, manager.authenticate(user, "wrong"));
		}
		assertEquals(LoginStatus.LOCKED, manager.authenticate(user, "wrong"));
		assertEquals(LoginStatus.LOCKED, manager.authenticate(user, "Right-pw1"));
	}

	@Test
	public void aTerminatedUserIsRefused() {
		User user = user("ann", "Right-pw1");
		user.setTerminationDate(daysFromNow(-1));
		assertEquals(LoginStatus.TERMINATED, manager.authenticate(user, "Right-pw1"));
	}

	@Test
	public void aUserNotYetActiveIsRefused() {
		User user = user("ann", "Right-pw1");
		user.setActivationDate(daysFromNow(2));
		assertEquals(LoginStatus.INACTIVE, manager.authenticate(user, "Right-pw1"));
	}

	@Test
	public void aRotatedPasswordUnlocksAndMustBeChanged() {
		User user = user("ann", "Right-pw1");
		user.setLockCounter(SecurityManager.MAX_LOGIN_ATTEMPTS);
		new PasswordRotator().rotatePassword("ann", user);
		assertEquals(LoginStatus.CHANGE_PASSWORD, manager.authenticate(user, "ann"));
		assertNotNull(manager.changePassword(user, "ann"));
		assertNull(manager.changePassword(user, "New-pw1"));
		assertEquals(LoginStatus.SUCCESS, manager.authenticate(user, "New-pw1"));
	}

	@Test
	public void anExpiredPasswordMustBeChanged() {
		User user = user("ann", "Right-pw1");
		user.setPasswordDate(daysFromNow(-SecurityManager.PASSWORD_LIFE_DAYS - 1));
		assertEquals(LoginStatus.CHANGE_PASSWORD, manager.authenticate(user, "Right-pw1"));
	}

	@Test
	public void theLoginDialogFillsTheSession() {
		User user = user("ann", "Right-pw1");
		answerLoginDialog("ann", "Right-pw1", true);
		assertEquals(Window.OK, new LoginDialog(null, PERSPECTIVE).open());
		ISession session = SessionManager.newInstance().getSession(PERSPECTIVE);
		assertEquals(user, session.getAttribute("USER"));
		assertEquals("Data Entry", session.getAttribute("USER_ROLE"));
		assertEquals("true", session.getAttribute("enable508features"));
	}

	@Test
	public void aTimedOutSessionGoesOnOnlyWithThePassword() {
		manager.startSession(user("ann", "Right-pw1"), PERSPECTIVE, false);
		assertFalse(LoginTimeOutManager.isSessionTimedOut());
		PropertiesUtil.setProperty(LoginTimeOutManager.TIMEOUT_PROPERTY, "0");
		answerLoginDialog(null, null, false);
		assertTrue(LoginTimeOutManager.isSessionTimedOut());
		answerLoginDialog(null, "wrong", false);
		assertTrue(LoginTimeOutManager.isSessionTimedOut());
		answerLoginDialog(null, "Right-pw1", false);
		assertFalse(LoginTimeOutManager.isSessionTimedOut());
	}
}

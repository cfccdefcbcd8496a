package org.ifmc.qms.security.ui.timeout;

import java.util.concurrent.TimeUnit;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.ui.login.LoginDialog;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PropertiesUtil;

/**
 * The idle time of the logged-in user. Past the timeout (setting LOGIN_TIMEOUT_MINUTES, default 30),
 * isSessionTimedOut asks for the password again; until it is given, input no longer counts as activity.
 */
public class LoginTimeOutManager {

	public static final String TIMEOUT_PROPERTY = "LOGIN_TIMEOUT_MINUTES";

	private static final String DEFAULT_TIMEOUT = "30";

	private static LoginTimeOutManager instance;

	private volatile long lastActivityTime = System.currentTimeMillis();

	private boolean watching;

	public static synchronized LoginTimeOutManager newInstance() {
		if (instance == null) {
			instance = new LoginTimeOutManager();
		}
		return instance;
	}

	public void updateLastActivityTime() {
		lastActivityTime = System.currentTimeMillis();
	}

	/** Keys and mouse clicks on the display count as activity while the session has not timed out. */
	public synchronized void watch(Display display) {
		if (watching) {
			return;
		}
		watching = true;
		display.addFilter(SWT.KeyDown, e -> {
			if (!isIdle()) {
				updateLastActivityTime();
			}
		});
		display.addFilter(SWT.MouseDown, e -> {
			if (!isIdle()) {
				updateLastActivityTime();
			}
		});
	}

	public boolean isIdle() {
		long timeout = TimeUnit.MINUTES.toMillis(Long.parseLong(PropertiesUtil.getProperty(TIMEOUT_PROPERTY, DEFAULT_TIMEOUT)));
		return System.currentTimeMillis() - lastActivityTime >= timeout;
	}

	/**
	 * True when the session has timed out and the logged-in user does not give the password again: the
	 * caller's action stops then.
	 */
	public static boolean isSessionTimedOut() {
		LoginTimeOutManager manager = newInstance();
		if (!manager.isIdle()) {
			manager.updateLastActivityTime();
			return false;
		}
		ISession session = SessionManager.newInstance().getCurrentSession();
		IUser user = session == null ? null : (IUser) session.getAttribute("USER");
		if (user == null) {
			return true;
		}
		Display display = Display.getDefault();
		if (new LoginDialog(display.getActiveShell(), user).open() != Window.OK) {
			return true;
		}
		manager.updateLastActivityTime();
		return false;
	}
}

package org.ifmc.qms.security.manager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.rcp.util.ProductUtil;
import org.ifmc.qms.security.dao.ISecurityRole;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.dao.impl.SecurityDAOImpl;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;

/**
 * The rules of the login. Passwords are kept as a one-way hash: SHA-256 of the UTF-8 bytes, in Base64
 * (encrypt). A wrong password adds one to the user's lock counter; at MAX_LOGIN_ATTEMPTS the account is
 * locked until a System Administrator resets the password. A terminated or not yet active user is refused.
 * A password that is reset (the encrypted user id) or older than PASSWORD_LIFE_DAYS must be changed.
 */
public class SecurityManager {

	/** Where the program's plug-in registers its SecurityDAOImpl: <dao class="..."/>. */
	public static final String EXTENSION_POINT = "org.ifmc.qms.securityDAO";

	/** Failed logins that lock the account; the user editor shows a counter of 3 or more as Locked. */
	public static final int MAX_LOGIN_ATTEMPTS = 3;

	public static final int PASSWORD_LIFE_DAYS = 90;

	public enum LoginStatus {
		SUCCESS, CHANGE_PASSWORD, INVALID, LOCKED, TERMINATED, INACTIVE
	}

	private static SecurityManager instance;

	private SecurityDAOImpl securityDAO;

	public static synchronized SecurityManager newInstance() {
		if (instance == null) {
			instance = new SecurityManager();
		}
		return instance;
	}

	public String encrypt(String text) {
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			return Base64.getEncoder().encodeToString(hash);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The security DAO that a plug-in registers, the first one found. */
	public synchronized SecurityDAOImpl getSecurityDAO() {
		if (securityDAO == null) {
			for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
				try {
					securityDAO = (SecurityDAOImpl) e.createExecutableExtension("class");
					break;
				} catch (CoreException ex) {
					throw new IllegalStateException(ex);
				}
			}
			if (securityDAO == null) {
				throw new IllegalStateException("No plug-in registers a security DAO at " + EXTENSION_POINT);
			}
		}
		return securityDAO;
	}

	public IUser getUser(String userId) {
		return getSecurityDAO().getUser(userId);
	}

	/**
	 * Checks the password of the user (null: no such user) and counts a failure in the lock counter, or
	 * clears the counter on success. The user is saved when the counter changes.
	 */
	public LoginStatus authenticate(IUser user, String password) {
		if (user == null) {
			return LoginStatus.INVALID;
		}
		if (user.getLockCounter() >= MAX_LOGIN_ATTEMPTS) {
			return LoginStatus.LOCKED;
		}
		if (user.getPassword() == null || !user.getPassword().equals(encrypt(password))) {
			user.setLockCounter(user.getLockCounter() + 1);
			getSecurityDAO().save(user);
			return user.getLockCounter() >= MAX_LOGIN_ATTEMPTS ? LoginStatus.LOCKED : LoginStatus.INVALID;
		}
		Date now = new Date();
		if (user.getTerminationDate() != null && now.after(user.getTerminationDate())) {
			return LoginStatus.TERMINATED;
		}
		if (user.getActivationDate() != null && now.before(user.getActivationDate())) {
			return LoginStatus.INACTIVE;
		}
		if (user.getLockCounter() != 0) {
			user.setLockCounter(0);
			getSecurityDAO().save(user);
		}
		if (isPasswordReset(user) || isPasswordExpired(user)) {
			return LoginStatus.CHANGE_PASSWORD;
		}
		return LoginStatus.SUCCESS;
	}

	/** After a reset the password is the encrypted user id. */
	public boolean isPasswordReset(IUser user) {
		return encrypt(user.getId()).equals(user.getPassword());
	}

	public boolean isPasswordExpired(IUser user) {
		Date set = user.getPasswordDate();
		return set != null && new Date().getTime() - set.getTime() > TimeUnit.DAYS.toMillis(PASSWORD_LIFE_DAYS);
	}

	/**
	 * Sets and saves a new password; returns why it is refused, or null. It may be neither empty, nor the
	 * user id, nor the current password.
	 */
	public String changePassword(IUser user, String newPassword) {
		if (newPassword == null || newPassword.length() == 0) {
			return "Enter a new password.";
		}
		if (newPassword.equals(user.getId())) {
			return "The password may not be the user id.";
		}
		if (encrypt(newPassword).equals(user.getPassword())) {
			return "The new password must differ from the current one.";
		}
		user.setPassword(encrypt(newPassword));
		user.setPasswordDate(new Date());
		getSecurityDAO().save(user);
		return null;
	}

	/**
	 * Starts the session of the perspective for the logged-in user: "USER" (the user), "USER_ROLE" (the
	 * description of the user's role), "enable508features" ("true" or "false") and "client" (Boolean: whether the
	 * install connects to a database server).
	 */
	public void startSession(IUser user, String perspectiveId, boolean enable508) {
		ISession session = SessionManager.newInstance().getSession(perspectiveId);
		session.setAttribute("USER", user);
		Iterator<ISecurityRole> roles = user.getSecurityRoles().iterator();
		session.setAttribute("USER_ROLE", roles.hasNext() ? roles.next().getDescription() : null);
		session.setAttribute("enable508features", Boolean.toString(enable508));
		session.setAttribute("client", Boolean.valueOf(ProductUtil.getProducts().isClient()));
		LoginTimeOutManager.newInstance().updateLastActivityTime();
	}
}

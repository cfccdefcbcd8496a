package org.ifmc.qms.security.actions;

import java.util.Date;

import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.manager.SecurityManager;

/**
 * Resets a password: the user's password becomes the user id, encrypted, and the account is unlocked. A
 * password in this state must be changed at the next login. The caller saves the user.
 */
public class PasswordRotator {

	public void rotatePassword(String userId, IUser user) {
		user.setPassword(SecurityManager.newInstance().encrypt(userId));
		user.setPasswordDate(new Date());
		user.setLockCounter(0);
		user.setSecurityQuestionLockCounter(0);
	}
}

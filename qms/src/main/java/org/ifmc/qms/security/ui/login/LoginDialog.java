/*
 * Checks a user id and password through SecurityManager.authenticate and turns each LoginStatus
 * into either a message in the title area, with the dialog left open, or a close with OK. Whether
 * sessionUser is null picks the mode. The start login shows the 508 check box and starts the
 * perspective's session on success. The login after a timeout fixes the user id and starts
 * nothing. A reset or expired password must go through ChangePasswordDialog before the login
 * counts.
 */
package org.ifmc.qms.security.ui.login;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.manager.SecurityManager;
import org.ifmc.qms.security.manager.SecurityManager.LoginStatus;

/**
 * Asks for the user id and password and checks them with SecurityManager. At the start it opens the session
 * of the perspective on success; after a timeout it asks the logged-in user for the password again.
 */
public class LoginDialog extends TitleAreaDialog {

	private final String perspectiveId;

	private final IUser sessionUser;

	private Text userIdText;

	private Text passwordText;

	private Button enable508Button;

	/** The login at the start: a good one starts the session of the perspective. */
	public LoginDialog(Shell parentShell, String perspectiveId) {
		super(parentShell);
		this.perspectiveId = perspectiveId;
		this.sessionUser = null;
	}

	/** The password of the logged-in user again, after a timeout. */
	public LoginDialog(Shell parentShell, IUser sessionUser) {
		super(parentShell);
		this.perspectiveId = null;
		this.sessionUser = sessionUser;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Hospice - Log in");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Log in");
		setMessage(sessionUser == null ? "Enter your user id and password."
				: "The session has been idle. Enter your password to go on.");
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().grab(true, true).indent(10, 10).applyTo(c);
		new Label(c, SWT.NONE).setText("User ID:");
		userIdText = new Text(c, SWT.BORDER);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(userIdText);
		new Label(c, SWT.NONE).setText("Password:");
		passwordText = new Text(c, SWT.BORDER | SWT.PASSWORD);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(passwordText);
		// In the timeout mode the id cannot be edited, so only the logged-in user can go on. The
		// 508 check box is created only in the start mode, so enable508Button stays null in this
		// one.
		if (sessionUser != null) {
			userIdText.setText(sessionUser.getId());
			userIdText.setEditable(false);
			passwordText.setFocus();
		} else {
			enable508Button = new Button(c, SWT.CHECK);
			enable508Button.setText("Enable 508 (accessibility) features");
			GridDataFactory.fillDefaults().span(2, 1).applyTo(enable508Button);
		}
		return area;
	}

	@Override
	protected void okPressed() {
		SecurityManager manager = SecurityManager.newInstance();
		String userId = userIdText.getText().trim();
		IUser user;
		LoginStatus status;
		// A null user from getUser is not an error here: authenticate returns INVALID for it, so
		// an unknown id and a wrong password give the same message. Failures of the lookup itself,
		// such as no registered security DAO, are shown and the dialog stays open.
		try {
			user = manager.getUser(userId);
			status = manager.authenticate(user, passwordText.getText());
		} catch (RuntimeException e) {
			ExceptionHandler.handleException(e, false);
			setErrorMessage("The user cannot be checked: " + e.getMessage());
			return;
		}
		// Cleared after every check, so each retry means typing the password again. A wrong
		// password has already counted toward the lock: a counter of 2 plus this failure reaches 3
		// and shows LOCKED.
		passwordText.setText("");
		switch (status) {
		case INVALID:
			setErrorMessage("The user id or password is not valid.");
			return;
		case LOCKED:
			setErrorMessage("The account is locked. A System Administrator must reset the password.");
			return;
		case TERMINATED:
			setErrorMessage("The account is terminated.");
			return;
		case INACTIVE:
			setErrorMessage("The account is not active yet.");
			return;
		case CHANGE_PASSWORD:
			if (new ChangePasswordDialog(getShell(), user).open() != Window.OK) {
				setErrorMessage("The password must be changed to log in.");
				return;
			}
			break;
		default:
			break;
		}
		// The session starts only at the start login, the one mode in which enable508Button
		// exists. After a timeout the session already holds the user.
		if (sessionUser == null) {
			manager.startSession(user, perspectiveId, enable508Button.getSelection());
		}
		super.okPressed();
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createButton(parent, IDialogConstants.OK_ID, "Log in", true);
		createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
	}
}

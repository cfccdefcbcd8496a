/*
 * Collects a new password twice and hands it to SecurityManager.changePassword, which checks,
 * hashes and saves it. The dialog closes with OK only once that call accepts the password, so a
 * caller such as LoginDialog can take OK to mean the password really changed. Any refusal is shown
 * in the title area, and the dialog stays open for another try.
 */
package org.ifmc.qms.security.ui.login;

import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.manager.SecurityManager;

/**
 * Sets a new password for a user whose password was reset or has expired.
 */
public class ChangePasswordDialog extends TitleAreaDialog {

	/**
	 * The user whose password is changed; changePassword updates and saves this same object.
	 */
	private final IUser user;

	private Text passwordText;

	private Text confirmText;

	public ChangePasswordDialog(Shell parentShell, IUser user) {
		super(parentShell);
		this.user = user;
	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText("Hospice - Change Password");
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Change Password");
		setMessage("The password of " + user.getId() + " was reset or has expired. Enter a new password.");
		Composite c = new Composite(area, SWT.NONE);
		c.setLayout(new GridLayout(2, false));
		GridDataFactory.fillDefaults().grab(true, true).indent(10, 10).applyTo(c);
		new Label(c, SWT.NONE).setText("New password:");
		passwordText = new Text(c, SWT.BORDER | SWT.PASSWORD);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(passwordText);
		new Label(c, SWT.NONE).setText("Confirm password:");
		confirmText = new Text(c, SWT.BORDER | SWT.PASSWORD);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(confirmText);
		return area;
	}

	@Override
	protected void okPressed() {
		// The match is checked before changePassword runs, so two empty fields pass here and are
		// then refused there with "Enter a new password."
		if (!passwordText.getText().equals(confirmText.getText())) {
			setErrorMessage("The passwords do not match.");
			return;
		}
		String refused = SecurityManager.newInstance().changePassword(user, passwordText.getText());
		if (refused != null) {
			setErrorMessage(refused);
			return;
		}
		super.okPressed();
	}
}

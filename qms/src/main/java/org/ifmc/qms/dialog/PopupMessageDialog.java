package org.ifmc.qms.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

/**
 * A message with a title, an icon (SWT.ICON_ERROR, SWT.ICON_INFORMATION, ...) and buttons given as
 * SWT button constants (SWT.OK, SWT.CANCEL, SWT.YES, SWT.NO, ...); open waits for the user.
 */
public class PopupMessageDialog {

	private final Shell parent;

	private String title = "";

	private String message = "";

	private int image = SWT.ICON_INFORMATION;

	private int[] buttons = { SWT.OK };

	private int defaultButtonIndex;

	private int selectedButton = SWT.CANCEL;

	public PopupMessageDialog(Shell parent) {
		this.parent = parent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setImage(int image) {
		this.image = image;
	}

	public void setButtons(int[] buttons) {
		this.buttons = buttons;
	}

	/** Which of the buttons is the default (only as far as the platform's message box lets). */
	public void setDefaultButtonIndex(int defaultButtonIndex) {
		this.defaultButtonIndex = defaultButtonIndex;
	}

	public int getDefaultButtonIndex() {
		return defaultButtonIndex;
	}

	/** Shows the message; the button chosen is then getSelectedButton. */
	public int open() {
		int style = image;
		for (int b : buttons) {
			style |= b;
		}
		MessageBox box = new MessageBox(parent, style);
		box.setText(title);
		box.setMessage(message);
		selectedButton = box.open();
		return selectedButton;
	}

	/** The SWT constant of the button the user chose. */
	public int getSelectedButton() {
		return selectedButton;
	}
}

package org.ifmc.qms.ui.dialog;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * A message with a title, an image, a kind (JFace MessageDialog.ERROR, INFORMATION, QUESTION, ...)
 * and buttons; open gives the index of the button chosen.
 */
public class MessageDialog extends org.eclipse.jface.dialogs.MessageDialog {

	public MessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage,
			int dialogImageType, String[] dialogButtonLabels, int defaultIndex) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels,
				defaultIndex);
	}
}

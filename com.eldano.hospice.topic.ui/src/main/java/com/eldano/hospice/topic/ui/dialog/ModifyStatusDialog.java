/*
 * Hosts ModifyStatusForm in a modal, titled shell centered on the primary monitor and passes it
 * the record set through setModel. open builds the form, then runs a local event loop and returns
 * only when the form's OK or Cancel button disposes the shell.
 */
package com.eldano.hospice.topic.ui.dialog;

import com.eldano.hospice.dao.dt.Topic;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class ModifyStatusDialog {

    private Shell shell;
    private ModifyStatusForm form;
    private Topic model;

    public void open(Shell parentShell) {
        shell = new Shell(parentShell, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
        shell.setText("Change Status");
        IWidgetSettings setting = new DefaultSettings();
        FillLayout layout = new FillLayout();
        shell.setLayout(layout);
        setting.setupControl(shell);
        // The model must reach the form before createControl, because createControl reads the
        // current status from it.
        form = new ModifyStatusForm(shell);
        form.setModel(model);
        form.createControl(shell, setting);
        shell.pack();
        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        Display display = shell.getDisplay();
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        int x = (screenSize.width - size.x) / 2;
        int y = (screenSize.height - size.y) / 2;
        shell.setLocation(x, y);
        shell.open();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
    }

	public Topic getModel() {
		return model;
	}

	public void setModel(Topic model) {
		this.model = model;
	}

}

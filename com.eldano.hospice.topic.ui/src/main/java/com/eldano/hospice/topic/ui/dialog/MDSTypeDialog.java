/*
 * Builds a modal SWT shell holding two radio buttons over an OK and Cancel row, centres it on the
 * primary monitor and runs its own event loop until one of the two buttons disposes the shell. The
 * OK handler turns the selected radio into the action field and sets isOk, while Cancel clears
 * both. Callers therefore call open first and read getAction only after it returns.
 */
package com.eldano.hospice.topic.ui.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Modal prompt for the MDS version of a new HIS record. open returns true only on OK, and
 * getAction then gives 1 for MDS 2.0 or 2 for MDS 3.0.
 */
public class MDSTypeDialog {
	
    private Shell shell;
    /**
     * Only a successful pass through requestAndSave sets this to true; Cancel and any failure
     * leave it false.
     */
    private boolean isOk = false;
    private Button mds20Button;
    private Button mds30Button;
    /**
     * After OK this holds 1 or 2; if neither radio is selected, OK leaves the previous value in
     * place.
     */
    private int action = 0;

    /**
     * Each call creates a new shell and new radios, so the fields always refer to the widgets of
     * the latest call.
     */
    public boolean open(Shell parentShell) {
    	
        shell = new Shell(parentShell, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
        shell.setText("Add HIS Record");

    	IWidgetSettings setting = new DefaultSettings();
        FillLayout fillLayout = new FillLayout();
        shell.setLayout(fillLayout);
        setting.setupControl(shell);

        Composite group = new Composite(shell, setting.getStyle("Composite.Style"));
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 2;
        gridLayout.marginTop = 15;
        gridLayout.marginBottom = 15;
        gridLayout.marginLeft = 30;
        gridLayout.marginRight = 30;
        group.setLayout(gridLayout);
        setting.setupControl(group);

        try {
            // The toolkit is disposed together with the group, so it lives exactly as long as the
            // radios it created.
            final FormToolkit toolkit = new FormToolkit(group.getDisplay());
            group.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent event) {
                    toolkit.dispose();
                }
            });
            // This replaces the two-column layout above, so the radios stack in one column.
            group.setLayout(new GridLayout());
            mds20Button = toolkit.createButton(group, "Add an MDS 2.0 HIS Record", SWT.RADIO);
            mds20Button.setBackground(group.getBackground());
            mds30Button = toolkit.createButton(group, "Add an MDS 3.0 HIS Record", SWT.RADIO);
            mds30Button.setBackground(group.getBackground());
            mds30Button.setFocus();
            // MDS 3.0 is preselected, so pressing OK without changing anything gives action 2.
            mds30Button.setSelection(true);
        } catch (Exception e) {
            // A failure while building the radios is reported here, and the OK and Cancel row is
            // still built below, so the dialog can always be closed.
            ExceptionHandler.handleException(e, true);
        }

        Composite buttonInfo = new Composite(group, SWT.NONE);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.horizontalSpan = 2;
        buttonInfo.setLayoutData(gridData);
        RowLayout buttonRowLayout = new RowLayout();
        buttonRowLayout.marginLeft = 5;
        buttonRowLayout.spacing = 5;
        buttonInfo.setLayout(buttonRowLayout);
        setting.setupControl(buttonInfo);
        
        Button changePwdButton = new Button(buttonInfo, setting.getStyle("Button.Style"));
        setting.setupControl(changePwdButton);
        changePwdButton.setText("&OK");
        RowData rowData = new RowData();
        rowData.width = 75;
        changePwdButton.setLayoutData(rowData);
        changePwdButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                requestAndSave();
            }
        });
        shell.setDefaultButton(changePwdButton);

        Button cancelBtn = new Button(buttonInfo, setting.getStyle("Button.Style"));
        setting.setupControl(cancelBtn);
        cancelBtn.setText("Can&cel");
        rowData = new RowData();
        rowData.width = 75;
        cancelBtn.setLayoutData(rowData);
        cancelBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                event.doit = true;
                isOk = false;
                // Cancel resets action so a caller reading it after a cancel sees 0.
                action = 0;
                shell.dispose();
            }
        });
        // Packing before computeSize gives the final dialog size used for centring. For example, a
        // 1920 by 1080 screen and a 300 by 150 dialog give x = 810 and y = 465.
        shell.pack();

        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        Display display = shell.getDisplay();
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        int x = (screenSize.width - size.x) / 2;
        int y = (screenSize.height - size.y) / 2;
        shell.setLocation(x, y);

        shell.open();
        // This blocks until OK or Cancel disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return isOk;
    }

    public int getAction() {
        return action;
    }
    
    /**
     * Only the radio references are released here, since the shell is disposed by OK or Cancel.
     * The null checks let this run more than once.
     */
    public void dispose() {
        if (mds20Button != null) {
            mds20Button.dispose();
        }
        mds20Button = null;
        if (mds30Button != null) {
            mds30Button.dispose();
        }
        mds30Button = null;
    }

    /**
     * Runs from the OK button. The wait cursor is shown while the radios are read, and the arrow
     * is restored in finally before the shell is disposed. Because disposal happens on success and
     * on failure alike, open's loop always ends.
     */
    private void requestAndSave() {
        try {
            shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        
        	// mds20Button is not null-checked. If button creation failed, the exception is handled
        	// here and isOk stays false.
        	if (mds20Button.getSelection()) {
        		action = 1;
        	}
        	// The radios share a parent, so at most one is selected. Since this check runs last,
        	// MDS 3.0 would win if both ever reported selected.
        	if (mds30Button != null && mds30Button.getSelection()) {
        		action = 2;
        	}
            // This is reached only if both checks complete without throwing, so open returns true
            // only after action has been assigned.
            isOk = true;
        } catch (Exception e) {
            ExceptionHandler.handleException(e, false);
        } finally {
            shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            shell.dispose();
        }
    }
    
}

package com.eldano.hospice.topic.ui.actions;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Shows the welcome message when the 508 accessibility features are enabled.
 */
public class AccessibilityAction implements IWorkbenchWindowActionDelegate {
	
	/**
	 * The constructor.
	 */
	public AccessibilityAction() {
		
	}

	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
       
		Shell shell = 
		    PlatformUI.getWorkbench().getDisplay().getActiveShell();
		
		// The session is looked up by the current perspective id, so the flag is read per
		// perspective.
		ISession session = SessionManager.newInstance().getSession( PerspectiveUtils.getCurrentPerspectiveId() ); 
		String enable508 = (String) session.getAttribute("enable508features");
		// The message is built on every run, even when no dialog follows.
		String message = "Welcome to HART.  \nThe Welcome screen is currently displayed.  After closing this dialog box, press the Alt key to enable the drop-down menu to perform HART administrative activities relating to facility, user, patient and HIS record data entry.  Use Alt + J to display additional information about the active screen.  Use Ctrl + Page Up and Ctrl + Page Down to navigate between open screens.";
		
		// This check is null-safe and case-sensitive. The dialog shows only when the attribute is
		// exactly "true", so a missing attribute or "TRUE" shows nothing.
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
            // The dialog is parented to the active shell, and open blocks until the user presses
            // OK.
            MessageBox mb = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
            mb.setMessage(message);
            mb.setText("Welcome");    
            mb.open();    
        }

	}
	
	/**
	 * Selection in the workbench has been changed. We 
	 * can change the state of the 'real' action here
	 * if we want, but this can only happen 
	 * after the delegate has been created.
	 * @see IWorkbenchWindowActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection selection) {
	}

	/**
	 * We can use this method to dispose of any system
	 * resources we previously allocated.
	 * @see IWorkbenchWindowActionDelegate#dispose
	 */
	public void dispose() {
	}

	/**
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
	}
}

package com.eldano.hospice.topic.ui.actions;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.topic.ui.edit.editors.AbstractionEditorInput;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;

/**
 * Window action delegate that opens the abstraction editor on a new input.
 */
public class AbstractionSearchEditorAction implements IWorkbenchWindowActionDelegate {
	private IWorkbenchWindow window;
	
	/**
	 * The constructor.
	 */
	public AbstractionSearchEditorAction() {
		
	}

	/**
	 * The action has been activated. The argument of the
	 * method represents the 'real' action sitting
	 * in the workbench UI.
	 * @see IWorkbenchWindowActionDelegate#run
	 */
	public void run(IAction action) {
		try {
			// Only users without the application role get the editor. For users with that role,
			// the action does nothing.
			if ( !AdminUtil.isUserApplicationRole( AdminUtil.getLoggedInUser() ) ) {
				// This goes through the cached window's workbench to whichever window is active,
				// so it may not be the cached one.
				window.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor( new AbstractionEditorInput(), "com.eldano.app.topic.ui.edit.editors.abstractioneditor" );
			}
		}
		catch ( PartInitException e ) {
			ExceptionHandler.handleException( e, false );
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
	 * We will cache window object in order to
	 * be able to open the editor from it.
	 * @see IWorkbenchWindowActionDelegate#init
	 */
	public void init(IWorkbenchWindow window) {
		// The window is cached here because run receives no window.
		this.window = window;
	}
}

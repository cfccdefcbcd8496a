/*
 * Workbench-window action that opens the home screen editor, or brings an already open one to the
 * front. It decides which by looking for the home screen's title in the session's openEditors
 * list, which HomeScreenEditor's part listener fills and empties as the editor opens and closes.
 * init must run before run, since both paths go through the stored window. The static
 * openHomeScreen lets other code open the editor with a given or fresh input.
 */
package com.eldano.hospice.homescreen.ui.actions;

import com.eldano.hospice.homescreen.ui.editors.HomeScreenEditorInput;

import java.util.ArrayList;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.IWorkbenchWindowActionDelegate;
import org.eclipse.ui.PartInitException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public class HomeScreenEditorAction extends Action implements IWorkbenchWindowActionDelegate {

	private IWorkbenchWindow window;
	/**
	 * One input is made per action and reused on each open. Because HomeScreenEditorInput equals
	 * any other instance, the page finds an already open home editor rather than opening a second
	 * one.
	 */
	private HomeScreenEditorInput input = null;
	
	public HomeScreenEditorAction() {
		super();
		input = new HomeScreenEditorInput();
	}

	public void dispose() {

	}

	public void init(IWorkbenchWindow window) {
		this.window = window;
	}
	
	/**
	 * Returns true only when the session's openEditors list contains "What would you like to do?",
	 * the same text HomeScreenEditor adds as its title. A missing list counts as not open.
	 */
	private boolean existsInArray() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		if(session.getAttribute("openEditors") != null) {
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) session.getAttribute("openEditors");
			if(list.contains("What would you like to do?")) {
				return true;
			} else {
				return false;
			}
			
		} else {
			return false;
		}
	}

	public void run(IAction action) {
		 if(existsInArray()) {
			// Each editor on the active page whose title equals "Home", ignoring case, is
			// activated; getEditor(true) restores it if it was not yet instantiated.
			for (IEditorReference ie : window.getWorkbench().getActiveWorkbenchWindow().getActivePage().getEditorReferences()) {
				if(ie.getTitle().equalsIgnoreCase("Home")) {
					 window.getWorkbench().getActiveWorkbenchWindow().getActivePage().activate(ie.getEditor(true));
				}
			 }
		} else {
			try {
				HomeScreenEditorAction.openHomeScreen(input,window);
			} catch (PartInitException e1) {
				
				e1.printStackTrace();
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
	
	/**
	 * A null input is replaced by a fresh one. The string is the editor id, which
	 * HomeScreenEditor's part listener also matches on.
	 */
	public static void openHomeScreen(HomeScreenEditorInput hsei, IWorkbenchWindow window) throws PartInitException {
		if (hsei == null)
			hsei = new HomeScreenEditorInput();
		
		window.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(hsei, "com.eldano.hospice.homescreen.ui.editors.homeScreenEditor");
	}
}

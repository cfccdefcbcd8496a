/*
 * Builds each window's menu bar: makeActions creates the Quit action, and fillMenuBar, called
 * after it, ends a File menu with that action below the group markers where plug-in action sets
 * add their items.
 */
package com.eldano.app;

import org.eclipse.jface.action.GroupMarker;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.actions.ActionFactory;
import org.eclipse.ui.actions.ActionFactory.IWorkbenchAction;
import org.eclipse.ui.application.ActionBarAdvisor;
import org.eclipse.ui.application.IActionBarConfigurer;
import org.ifmc.qms.rcp.session.RCPSessionManager;

/**
 * The menu bar that the action sets of the plug-ins contribute to.
 */
public class ApplicationActionBarAdvisor extends ActionBarAdvisor {

	private IWorkbenchAction exitAction;

	public ApplicationActionBarAdvisor(IActionBarConfigurer configurer) {
		super(configurer);
	}

	@Override
	protected void makeActions(IWorkbenchWindow window) {
		exitAction = ActionFactory.QUIT.create(window);
		// Registering lets the advisor dispose the action with the window and turns on its key
		// binding.
		register(exitAction);
	}

	@Override
	protected void fillMenuBar(IMenuManager menuBar) {
		MenuManager fileMenu = new MenuManager("&File", IWorkbenchActionConstants.M_FILE);
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.FILE_START));
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
		fileMenu.add(new GroupMarker(IWorkbenchActionConstants.FILE_END));
		fileMenu.add(exitAction);
		menuBar.add(fileMenu);
		// The File menu is put in the current session under FILE_MENU, so code running later in
		// the session can fetch it.
		RCPSessionManager.newInstance().getCurrentSession().put("FILE_MENU", fileMenu);
		// This top-level additions marker, after File, is where menus contributed by plug-ins are
		// placed.
		menuBar.add(new GroupMarker(IWorkbenchActionConstants.MB_ADDITIONS));
	}
}

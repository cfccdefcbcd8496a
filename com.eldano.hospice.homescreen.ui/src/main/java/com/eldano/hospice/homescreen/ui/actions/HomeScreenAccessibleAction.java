/*
 * Editor action delegate that shows the home screen's accessibility message box. It does so only
 * when the current perspective's session holds the string "true" under enable508features. The
 * editor comes from setActiveEditor, so that must have stored one before run is called.
 */
package com.eldano.hospice.homescreen.ui.actions;

import com.eldano.hospice.homescreen.ui.editors.HomeScreenEditor;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public class HomeScreenAccessibleAction implements IEditorActionDelegate {

	private HomeScreenEditor homeScreenEditor;
	
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if(targetEditor != null) {
			homeScreenEditor = (HomeScreenEditor) targetEditor;
		}	
	}

	public void run(IAction action) {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		String enable508 = (String) session.getAttribute("enable508features");
		// StringUtils.equals is null-safe, so a missing attribute just skips the popup. The
		// compare is case-sensitive, so "TRUE" does not count.
		if(StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			homeScreenEditor.accessiblePopup();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {

	}

}

/*
 * Editor action that opens the abstraction editor's accessibility popup, but only when the session
 * for the current perspective has the enable508features attribute set to the string "true". The
 * workbench passes the active editor to setActiveEditor, which caches it, and run then checks the
 * editor's type and the session flag before calling the popup.
 */
package com.eldano.hospice.topic.ui.actions;

import com.eldano.hospice.topic.ui.edit.editors.AbstractionEditor;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public class AccessibleAction implements IEditorActionDelegate {
	private IEditorPart targetEditor;
	
	public AccessibleAction() {
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// A null editor is ignored, so the last non-null editor stays cached.
		if ( targetEditor != null ) {
			this.targetEditor = targetEditor;
		}
	}

	public void run(IAction action) {
		if ( targetEditor instanceof AbstractionEditor ) {			
			ISession session = SessionManager.newInstance().getSession( PerspectiveUtils.getCurrentPerspectiveId() ); 
			String enable508 = (String) session.getAttribute("enable508features");
			
			if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
				AbstractionEditor editor = (AbstractionEditor) targetEditor;				
				editor.accessiblelPopup();				
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}

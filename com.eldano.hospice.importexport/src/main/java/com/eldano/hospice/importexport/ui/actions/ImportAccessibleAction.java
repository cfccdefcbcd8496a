/*
 * Shows the import screen's accessibility description on demand. setActiveEditor keeps the active
 * ImportEditor, and run reads the session for the current perspective and opens the editor's popup
 * only when the 508 features flag is on.
 */
package com.eldano.hospice.importexport.ui.actions;

import com.eldano.hospice.importexport.ui.editors.ImportEditor;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public class ImportAccessibleAction implements IEditorActionDelegate{
	private ImportEditor importEditor ; 
	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		if (targetEditor != null){
			importEditor = (ImportEditor)targetEditor ;
		}
		
	}

	public void run(IAction action) {
		//get session and look for 508 attributes 
		ISession userSession = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		String enable508 = (String)userSession.getAttribute("enable508features");
		// StringUtils.equals is null-safe and case-sensitive, so only the exact string "true"
		// opens the popup; a missing attribute or "TRUE" does nothing.
		if (StringUtils.equals(enable508, Boolean.TRUE.toString())){
			importEditor.accessiblelPopup();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}

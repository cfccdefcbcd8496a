/*
 * Editor action that opens the accessibility popup of a master-detail editor's block. It does so
 * only when the session for the current perspective marks 508 features as enabled. setActiveEditor
 * caches the editor, and run acts only when that editor is an AbstractionMasterDetailEditor.
 */
package com.eldano.hospice.topic.ui.actions;

import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditor;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * This action is similar to the AccessibleAction class except that this class runs the
 * accessibility popup of the master-detail editor's block.
 */
public class AssessmentAccessibleAction implements IEditorActionDelegate {
	private IEditorPart targetEditor;
	
	public AssessmentAccessibleAction() {
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// A null argument leaves the previously cached editor in place.
		if ( targetEditor != null ) {
			this.targetEditor = targetEditor;
		}
	}

	public void run(IAction action) {
		if ( targetEditor instanceof AbstractionMasterDetailEditor ) {			
			ISession session = SessionManager.newInstance().getSession( PerspectiveUtils.getCurrentPerspectiveId() ); 
			String enable508 = (String) session.getAttribute("enable508features");
			
			// StringUtils.equals is null-safe and case-sensitive, so an absent attribute, "TRUE"
			// or any value other than "true" skips the popup.
			if (StringUtils.equals(enable508, Boolean.TRUE.toString())) {
				AbstractionMasterDetailEditor editor = (AbstractionMasterDetailEditor) targetEditor;				
				editor.getBlock().accessiblelPopup();				
			}
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}

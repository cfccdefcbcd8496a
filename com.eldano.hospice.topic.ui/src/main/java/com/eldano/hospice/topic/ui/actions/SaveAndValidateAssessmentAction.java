/*
 * Editor action that saves and validates the question page. It reaches that page through the block
 * and detail page of a master-detail editor. setActiveEditor caches the editor, and run checks the
 * user's view-only flags before touching it.
 */
package com.eldano.hospice.topic.ui.actions;

import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditor;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.topic.util.DataModelUtil;

public class SaveAndValidateAssessmentAction extends Action implements IEditorActionDelegate {
	private IEditorPart targetEditor;

	public SaveAndValidateAssessmentAction() {
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// Null is ignored, so the last non-null editor stays the target.
		if ( targetEditor != null ) {
			this.targetEditor = targetEditor;
		}
	}

	public void run(IAction action) {
		// The save happens only when the user is neither view-only nor temporarily view-only.
		if ( !DataModelUtil.isUserViewOnly() && !DataModelUtil.isUserTempViewOnly() ) {
			if ( targetEditor instanceof AbstractionMasterDetailEditor ) {
				AbstractionMasterDetailEditor editor = (AbstractionMasterDetailEditor) targetEditor;
				editor.getBlock().getDetailPage().getQuestionPage().doSaveAndValidate();
			}
		}
		else {
			// For view-only users nothing is saved; this Action instance turns itself off and
			// switches to its disabled image.
			setEnabled( false );
			setImageDescriptor( getDisabledImageDescriptor() );
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}

	public boolean isEnabled() {
		return false;
	}
}

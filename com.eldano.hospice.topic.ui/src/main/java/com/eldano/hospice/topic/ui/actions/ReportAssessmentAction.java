/*
 * Editor action that asks a master-detail editor's block to generate the assessment report.
 * setActiveEditor caches the editor, and run does nothing unless that editor is an
 * AbstractionMasterDetailEditor.
 */
package com.eldano.hospice.topic.ui.actions;

import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class ReportAssessmentAction implements IEditorActionDelegate {
	private IEditorPart targetEditor;
	
	public ReportAssessmentAction() {
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// A null argument keeps the earlier editor, so run may still act on it.
		if ( targetEditor != null ) {
			this.targetEditor = targetEditor;
		}
	}

	public void run(IAction action) {
		if ( targetEditor instanceof AbstractionMasterDetailEditor ) {
			AbstractionMasterDetailEditor editor = (AbstractionMasterDetailEditor) targetEditor;
			editor.getBlock().generateAssessmentReport();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}

/*
 * Editor action that calls generateAssessmentReport directly on an abstraction editor rather than
 * on a block. setActiveEditor caches the editor, and run ignores any other editor type.
 */
package com.eldano.hospice.topic.ui.actions;

import com.eldano.hospice.topic.ui.edit.editors.AbstractionEditor;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorActionDelegate;
import org.eclipse.ui.IEditorPart;

public class ReportAssessmentSearchWindowAction implements IEditorActionDelegate {
	private IEditorPart targetEditor;
	
	public ReportAssessmentSearchWindowAction() {
		super();
	}

	public void setActiveEditor(IAction action, IEditorPart targetEditor) {
		// A null argument keeps the earlier editor, so run may still act on it.
		if ( targetEditor != null ) {
			this.targetEditor = targetEditor;
		}
	}

	public void run(IAction action) {
		if ( targetEditor instanceof AbstractionEditor ) {
			AbstractionEditor editor = (AbstractionEditor) targetEditor;
			editor.generateAssessmentReport();
		}
	}

	public void selectionChanged(IAction action, ISelection selection) {
	}
}

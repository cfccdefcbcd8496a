/*
 * Editor page that hosts the assessment determination viewer and keeps its own typed reference to
 * it, so callers can reach methods that only that viewer has.
 */
package com.eldano.hospice.topic.ui.master.detail;

import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.topic.ui.editors.TopicEditor;

public class AssessmentDeterminationPage extends
		org.ifmc.qms.topic.ui.editors.AssessmentDeterminationPage {
	private AssessmentDeterminationViewer assDeterViewer;

	public AssessmentDeterminationPage(TopicEditor parent) {
		super(parent);
	}

	public AssessmentDeterminationPage(IEditorPart editor) {
		// Goes through the factory so that the inherited viewer field and assDeterViewer end up
		// holding the same instance.
		viewer = createAssessmentDeterminationViewer(editor);
	}

	protected AssessmentDeterminationViewer createAssessmentDeterminationViewer(
			IEditorPart editor) {
		assDeterViewer = new AssessmentDeterminationViewer(editor);
		return assDeterViewer;
	}

	public AssessmentDeterminationViewer getAssDeterViewer() {
		return assDeterViewer;
	}

	public void setAssDeterViewer(AssessmentDeterminationViewer assDeterViewer) {
		this.assDeterViewer = assDeterViewer;
	}
}

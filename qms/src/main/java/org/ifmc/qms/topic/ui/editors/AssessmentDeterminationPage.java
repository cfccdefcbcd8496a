package org.ifmc.qms.topic.ui.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The page of the answers that determined an open record's type and dates.
 */
public class AssessmentDeterminationPage {

	protected AssessmentDeterminationViewer viewer;

	public AssessmentDeterminationPage() {
	}

	public AssessmentDeterminationPage(TopicEditor parent) {
		viewer = new AssessmentDeterminationViewer(parent);
	}

	public AssessmentDeterminationViewer getViewer() {
		return viewer;
	}

	public Control createPageControl(Composite parent) {
		return viewer.createControl(parent);
	}

	public void dispose() {
		if (viewer != null) {
			viewer.dispose();
		}
	}
}

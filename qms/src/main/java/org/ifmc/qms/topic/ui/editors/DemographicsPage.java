/*
 * Wraps one DemographicsViewer made for the parent editor, creating its control through it and
 * disposing it. With the no-argument constructor the viewer stays null, so dispose does nothing.
 */
package org.ifmc.qms.topic.ui.editors;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The page of an open record's subject details.
 */
public class DemographicsPage {

	protected DemographicsViewer viewer;

	public DemographicsPage() {
	}

	public DemographicsPage(TopicEditor parent) {
		viewer = new DemographicsViewer(parent);
	}

	public DemographicsViewer getViewer() {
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

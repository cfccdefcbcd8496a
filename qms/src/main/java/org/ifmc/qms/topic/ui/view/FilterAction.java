package org.ifmc.qms.topic.ui.view;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.TreeViewer;

/**
 * A check action that puts its filter on the tree while it is checked and takes it off when not.
 */
public class FilterAction extends Action {

	private final TreeViewer viewer;

	private final QuestionFilter filter;

	public FilterAction(String text, TreeViewer viewer, QuestionFilter filter) {
		super(text, IAction.AS_CHECK_BOX);
		this.viewer = viewer;
		this.filter = filter;
	}

	@Override
	public void run() {
		if (viewer.getControl().isDisposed()) {
			return;
		}
		if (isChecked()) {
			viewer.addFilter(filter);
		} else {
			viewer.removeFilter(filter);
		}
	}
}

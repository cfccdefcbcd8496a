/*
 * Passes every element that is not a question, so categories stay, and a question only while its
 * selected answers are empty.
 */
package org.ifmc.qms.topic.ui.view;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.ifmc.qms.datamodel.Question;

/**
 * Leaves out the questions that have an answer.
 */
public class QuestionFilter extends ViewerFilter {

	@Override
	public boolean select(Viewer viewer, Object parentElement, Object element) {
		return !(element instanceof Question) || ((Question) element).getSelected().isEmpty();
	}
}

package org.ifmc.qms.topic.ui.view;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.topic.ui.parts.TreeTopicViewer;

/**
 * The navigator of the record editor: the record's categories and questions; a question picked
 * shows its category's questions.
 */
public class NavigatorViewer extends TreeTopicViewer {

	public NavigatorViewer(Composite section, IEditorPart parentPart) {
		super(section, parentPart);
	}
}

package org.ifmc.qms.topic.ui.editors;

import org.eclipse.ui.IEditorPart;

/**
 * An editor of one record that its pages belong to.
 */
public interface TopicEditor extends IEditorPart {
}

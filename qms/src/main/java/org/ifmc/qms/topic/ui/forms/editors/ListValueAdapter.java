package org.ifmc.qms.topic.ui.forms.editors;

import org.ifmc.qms.ui.model.attribute.adapter.DefaultValueAdapter;

/**
 * The value of a question that takes several answers.
 */
public class ListValueAdapter extends DefaultValueAdapter {
}

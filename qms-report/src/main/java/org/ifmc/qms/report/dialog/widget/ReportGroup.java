package org.ifmc.qms.report.dialog.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.ifmc.qms.dialog.WidgetGridData;

/**
 * A titled group of fields in a report dialog.
 */
public class ReportGroup {

	/**
	 * @param parent         the composite that holds the group
	 * @param title          the title of the group; a required group's title ends with "*"
	 * @param isRequired     whether the group's fields must be filled in
	 * @param labelGridData  not used: the title is part of the group
	 * @param groupGridData  the layout of the group, or null
	 * @return the group, with one column for its fields
	 */
	public Composite create(Composite parent, String title, boolean isRequired, WidgetGridData labelGridData,
			WidgetGridData groupGridData) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(isRequired ? title + "*" : title);
		group.setBackground(parent.getBackground());
		group.setLayout(new GridLayout());
		EditorUtil.setLayoutData(group, groupGridData);
		return group;
	}
}

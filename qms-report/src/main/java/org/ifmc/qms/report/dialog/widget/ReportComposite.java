package org.ifmc.qms.report.dialog.widget;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.dialog.WidgetGridData;

/**
 * A composite that lays out the fields of a report dialog in two columns: label and control.
 */
public class ReportComposite {

	/**
	 * @param parent             the composite that holds this one
	 * @param name               the name of the composite (not shown)
	 * @param isRequired         not used: each field says whether it is required
	 * @param labelGridData      not used: the composite has no label
	 * @param compositeGridData  the layout of the composite, or null
	 * @return the composite
	 */
	public Composite create(Composite parent, String name, boolean isRequired, WidgetGridData labelGridData,
			WidgetGridData compositeGridData) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setBackground(parent.getBackground());
		composite.setLayout(new GridLayout(2, false));
		EditorUtil.setLayoutData(composite, compositeGridData);
		return composite;
	}
}

package org.ifmc.qms.report.dialog.widget;

import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.dialog.WidgetGridData;

/**
 * Helpers of the report dialogs' fields.
 */
public class EditorUtil {

	/**
	 * Lays the control out as the grid data says; without grid data the control keeps its layout.
	 */
	public static void setLayoutData(Control control, WidgetGridData widgetGridData) {
		if (widgetGridData != null) {
			control.setLayoutData(widgetGridData.toGridData());
		}
	}
}

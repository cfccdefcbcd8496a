package org.ifmc.qms.dialog.impl;

import org.ifmc.qms.dialog.WidgetGridData;

/**
 * Makes the layout settings of dialog widgets.
 */
public class DialogFactoryImpl {

	public static final DialogFactoryImpl eINSTANCE = new DialogFactoryImpl();

	public WidgetGridData createWidgetGridData() {
		return new WidgetGridData();
	}
}

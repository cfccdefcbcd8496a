/*
 * Shows a message dialog with a table of changed values under its message. The constructor keeps
 * the sorted map and passes everything else to the base dialog. When the dialog builds its custom
 * area, it creates the table form's control first and then gives the form the map.
 */
package com.eldano.hospice.topic.admin.ui.dialog;

import java.util.SortedMap;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.ui.dialog.MessageDialog;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class AdminChangedDataMessageDialog extends MessageDialog {
	private IForm form = null;
	private SortedMap<String, String[]> model = null;
	private final IWidgetSettings settings = new DefaultSettings();


	public AdminChangedDataMessageDialog(Shell parentShell, String dialogTitle, Image dialogTitleImage, String dialogMessage, int dialogImageType, String[] dialogButtonLabels, int defaultIndex, SortedMap<String, String[]> model) {
		super(parentShell, dialogTitle, dialogTitleImage, dialogMessage, dialogImageType, dialogButtonLabels, defaultIndex);
		this.model = model;
	}


	/**
	 * Create form area
	 */
	protected Control createCustomArea(Composite parent) {
		form = new AdminChangedDataTableForm();
		Control formControl = form.createControl(parent, settings);
		// This call must come after createControl, because the form sets the map as input on the
		// viewer that createControl builds. A null map makes initialize throw.
		form.initialize(this.model);
		return formControl;
	}

}

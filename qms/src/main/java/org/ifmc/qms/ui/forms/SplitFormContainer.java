/*
 * Puts up to two forms side by side in a horizontal sash, left first, so it sits left. Either form
 * may be unset. Both must be set before the control is made. dispose disposes each child that is
 * set before the base class disposes the sash.
 */
package org.ifmc.qms.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Two forms side by side, the border between them movable.
 */
public class SplitFormContainer extends DefaultForm {

	private IForm leftForm;

	private IForm rightForm;

	public void setLeftForm(IForm leftForm) {
		this.leftForm = leftForm;
	}

	public void setRightForm(IForm rightForm) {
		this.rightForm = rightForm;
	}

	public IForm getLeftForm() {
		return leftForm;
	}

	public IForm getRightForm() {
		return rightForm;
	}

	@Override
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		SashForm sash = new SashForm(parent, SWT.HORIZONTAL);
		widgetSettings.setupControl(sash);
		if (leftForm != null) {
			leftForm.createControl(sash, widgetSettings);
		}
		if (rightForm != null) {
			rightForm.createControl(sash, widgetSettings);
		}
		if (leftForm != null && rightForm != null) {
			// Weights are relative, so 55 and 45 give the left form 55% of the width. They are set
			// only when both forms exist, because SWT requires one weight per sash child.
			sash.setWeights(new int[] { 55, 45 });
		}
		return sash;
	}

	@Override
	public void dispose() {
		if (leftForm != null) {
			leftForm.dispose();
		}
		if (rightForm != null) {
			rightForm.dispose();
		}
		super.dispose();
	}
}

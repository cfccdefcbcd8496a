/*
 * Holds a widget's grid placement, starting from SWT defaults (begin/center alignment, span 1,
 * default hints, no grabbing), until toGridData copies it into a new GridData. Setters may be
 * called in any order before that.
 */
package org.ifmc.qms.dialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;

/**
 * How a dialog's widget lies in its grid, set before the widget exists; toGridData gives the SWT
 * layout data.
 */
public class WidgetGridData {

	private int horizontalAlignment = SWT.BEGINNING;

	private int verticalAlignment = SWT.CENTER;

	private int horizontalSpan = 1;

	private int verticalSpan = 1;

	/**
	 * SWT.DEFAULT means no hint, so the widget's own preferred width is used. The same holds for
	 * the height hint below.
	 */
	private int widthHint = SWT.DEFAULT;

	private int heightHint = SWT.DEFAULT;

	private boolean grabExcessHorizontalSpace;

	private boolean grabExcessVerticalSpace;

	public void setHorizontalAlignment(int horizontalAlignment) {
		this.horizontalAlignment = horizontalAlignment;
	}

	public void setVerticalAlignment(int verticalAlignment) {
		this.verticalAlignment = verticalAlignment;
	}

	public void setHorizontalSpan(int horizontalSpan) {
		this.horizontalSpan = horizontalSpan;
	}

	public void setVerticalSpan(int verticalSpan) {
		this.verticalSpan = verticalSpan;
	}

	public void setWidthHint(int widthHint) {
		this.widthHint = widthHint;
	}

	public void setHeightHint(int heightHint) {
		this.heightHint = heightHint;
	}

	public void setGrabExcessHorizontalSpace(boolean grab) {
		this.grabExcessHorizontalSpace = grab;
	}

	public void setGrabExcessVerticalSpace(boolean grab) {
		this.grabExcessVerticalSpace = grab;
	}

	/**
	 * Each call builds a fresh GridData, so one instance can lay out several widgets without them
	 * sharing layout data.
	 */
	public GridData toGridData() {
		GridData data = new GridData(horizontalAlignment, verticalAlignment, grabExcessHorizontalSpace,
				grabExcessVerticalSpace, horizontalSpan, verticalSpan);
		// The six-argument GridData constructor takes no size hints, so they are set afterwards.
		data.widthHint = widthHint;
		data.heightHint = heightHint;
		return data;
	}
}

/*
 * Shows a text at a fixed width in a tool bar. The text and tooltip are kept in fields, so they
 * can be set before the label exists and are applied when createControl builds it.
 */
package com.eldano.hospice.topic.ui.editors;

import org.eclipse.jface.action.ControlContribution;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;

/**
 * A text of a fixed width in a tool bar.
 */
public class LabelContribution extends ControlContribution {

	private final int width;

	private Label label;

	private String text = "";

	private String toolTipText;

	public LabelContribution(int width) {
		super(null);
		this.width = width;
	}

	protected Control createControl(Composite parent) {
		Composite comp = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		// The vertical margin is removed so the label fits the tool bar height.
		layout.marginHeight = 0;
		comp.setLayout(layout);
		label = new Label(comp, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, true);
		gd.widthHint = width;
		label.setLayoutData(gd);
		label.setText(text);
		label.setToolTipText(toolTipText);
		return comp;
	}

	@Override
	protected int computeWidth(Control control) {
		// Asks the composite for its size at the fixed width, so the tool bar reserves that width.
		return control.computeSize(width, SWT.DEFAULT, true).x;
	}

	public String getText() {
		return text;
	}

	/** Keeps the text and shows it (subclasses' update sets the text, so it is shown here, not through update). */
	public void setText(String text) {
		// Null is stored as empty, so getText never returns null.
		this.text = text == null ? "" : text;
		if (label != null && !label.isDisposed()) {
			label.setText(this.text);
		}
	}

	public void setToolTipText(String toolTipText) {
		this.toolTipText = toolTipText;
		if (label != null && !label.isDisposed()) {
			label.setToolTipText(toolTipText);
		}
	}

	/** Shows the text. */
	public void update() {
		if (label != null && !label.isDisposed()) {
			label.setText(text);
		}
	}

	public void dispose() {
		// With the reference cleared, later setText and update calls keep the value without
		// touching the widget.
		label = null;
		super.dispose();
	}
}

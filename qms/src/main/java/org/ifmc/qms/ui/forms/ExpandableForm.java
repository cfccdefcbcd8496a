package org.ifmc.qms.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.forms.events.ExpansionAdapter;
import org.eclipse.ui.forms.events.ExpansionEvent;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * A section with a heading that the user opens and closes; subclasses build its client area (or
 * the whole control).
 */
public class ExpandableForm extends DefaultForm {

	private String headingText = "";

	public void setHeadingText(String headingText) {
		this.headingText = headingText;
	}

	public String getHeadingText() {
		return headingText;
	}

	@Override
	public Control createControl(Composite parent, IWidgetSettings widgetSettings) {
		final ExpandableComposite section = new ExpandableComposite(parent, SWT.NONE,
				ExpandableComposite.TWISTIE | ExpandableComposite.EXPANDED);
		widgetSettings.setupControl(section);
		section.setText(headingText);
		Control client = super.createControl(section, widgetSettings);
		section.setClient(client);
		section.addExpansionListener(new ExpansionAdapter() {
			@Override
			public void expansionStateChanged(ExpansionEvent e) {
				section.getParent().layout(true, true);
			}
		});
		section.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
		return section;
	}

	/** Empty unless a subclass gives one. */
	@Override
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		return new Composite(parent, widgetSettings.getStyle("Composite.Style"));
	}

	/** The nearest scrolled composite around this control, or null. */
	protected ScrolledComposite getScrolledParent(Control control) {
		for (Composite parent = control.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof ScrolledComposite) {
				return (ScrolledComposite) parent;
			}
		}
		return null;
	}

	/** Scrolls the nearest scrolled composite around this control so that the control shows. */
	protected void reveal(Control control) {
		ScrolledComposite scrolled = getScrolledParent(control);
		if (scrolled != null) {
			scrolled.showControl(control);
		}
	}
}

package org.ifmc.qms.ui.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Forms one below the other in an area that scrolls when they do not fit.
 */
public class ScrolledFormContainer extends DefaultFormContainer {

	@Override
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		final ScrolledComposite scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		widgetSettings.setupControl(scrolled);
		final Composite comp = new Composite(scrolled, widgetSettings.getStyle("Composite.Style"));
		widgetSettings.setupControl(comp);
		comp.setLayout(new GridLayout());
		for (IForm form : getForms()) {
			Control c = form.createControl(comp, widgetSettings);
			// A form that set its own layout data (e.g. to take the spare height) keeps it.
			if (c.getLayoutData() == null) {
				c.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, false));
			}
		}
		scrolled.setContent(comp);
		scrolled.addListener(SWT.Resize, e -> {
			int width = scrolled.getClientArea().width;
			Point size = comp.computeSize(width, SWT.DEFAULT);
			scrolled.setMinSize(Math.min(width, comp.computeSize(SWT.DEFAULT, SWT.DEFAULT).x), size.y);
		});
		return scrolled;
	}
}

/*
 * Stacks the added forms in a single-column grid with no margins. DefaultForm.createControl calls
 * createClientArea, which builds each form in the order it was added, so forms must be added
 * before the control is made. initialize passes the model to the container and then to every
 * child. dispose disposes every child and empties the list before the base class disposes the
 * composite.
 */
package org.ifmc.qms.ui.forms;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Forms one below the other; the last one takes the room that is left.
 */
public class DefaultFormContainer extends DefaultForm implements IFormContainer {

	private final List<IForm> forms = new ArrayList<IForm>();

	public void addForm(IForm form) {
		forms.add(form);
	}

	public List<IForm> getForms() {
		return forms;
	}

	@Override
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		Composite comp = new Composite(parent, widgetSettings.getStyle("Composite.Style"));
		widgetSettings.setupControl(comp);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		comp.setLayout(layout);
		createForms(comp, widgetSettings);
		return comp;
	}

	/** Builds each form in the order they were added. */
	protected void createForms(Composite comp, IWidgetSettings widgetSettings) {
		for (int i = 0; i < forms.size(); i++) {
			Control c = forms.get(i).createControl(comp, widgetSettings);
			// With three forms, forms 0 and 1 fill the width at their own height, top-aligned, and
			// form 2 fills both ways, taking the spare height; a form that set its own layout data
			// keeps it.
			boolean last = i == forms.size() - 1;
			if (c.getLayoutData() == null) {
				c.setLayoutData(new GridData(SWT.FILL, last ? SWT.FILL : SWT.BEGINNING, true, last));
			}
		}
	}

	@Override
	public void initialize(Object model) {
		super.initialize(model);
		for (IForm form : forms) {
			form.initialize(model);
		}
	}

	@Override
	public void dispose() {
		for (IForm form : forms) {
			form.dispose();
		}
		// With the list emptied, a later createControl builds no child forms.
		forms.clear();
		super.dispose();
	}
}

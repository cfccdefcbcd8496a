/*
 * Builds the viewer's control as a single-column grid composite holding one group made for the
 * current module request. The base group is an empty four-column grid and the base label provider
 * is null; subclasses fill both by overriding the two protected methods.
 */
package org.ifmc.qms.topic.ui.editors;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * The answers that determined an open record's type and dates, as subclasses give them.
 */
public class AssessmentDeterminationViewer extends org.ifmc.qms.topic.ui.parts.GraphicalTopicViewer {

	protected final IEditorPart parentPart;

	private final IWidgetSettings settings = new DefaultSettings();

	public AssessmentDeterminationViewer(IEditorPart parentPart) {
		this.parentPart = parentPart;
	}

	@Override
	protected Control createViewerControl(Composite parent) {
		Composite main = new Composite(parent, SWT.NONE);
		settings.setupControl(main);
		main.setLayout(new GridLayout());
		// The current module request is fetched once, when the control is made, and handed to the
		// group factory method.
		IModuleRequest request = ModuleUtil.getCurrentModuleRequest();
		Composite group = createAssessmentDeterminationGroup(request, main, settings);
		// The group fills the width but keeps its own height at the top.
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		return main;
	}

	/** A composite of the answers. */
	protected Composite createAssessmentDeterminationGroup(IModuleRequest moduleRequest, Composite parent, IWidgetSettings settings) {
		Composite group = new Composite(parent, SWT.NONE);
		// Four columns of unequal width; here the group is left empty.
		group.setLayout(new GridLayout(4, false));
		return group;
	}

	/** The label and value of the measures table's rows. */
	protected ITableLabelProvider createMeasuresTableLabelProvider() {
		// The base class gives no label provider.
		return null;
	}
}

package org.ifmc.qms.topic.ui.editors;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * The details of an open record's subject, as label and value pairs read from the record's request,
 * over a table of the record's measures and their values.
 */
public class DemographicsViewer extends org.ifmc.qms.topic.ui.parts.GraphicalTopicViewer {

	protected final IEditorPart parentPart;

	private final IWidgetSettings settings = new DefaultSettings();

	private Composite main;

	private TableViewer measures;

	public DemographicsViewer(IEditorPart parentPart) {
		this.parentPart = parentPart;
	}

	@Override
	protected Control createViewerControl(Composite parent) {
		main = new Composite(parent, SWT.NONE);
		settings.setupControl(main);
		main.setLayout(new GridLayout());
		fill();
		return main;
	}

	private void fill() {
		IModuleRequest request = ModuleUtil.getCurrentModuleRequest();
		Composite group = createDemographicsGroup(request, main, settings);
		group.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
		measures = WidgetToolkit.createTableViewer(main, new String[] { "Measure", "Value" }, SWT.BORDER | SWT.FULL_SELECTION, 200, true);
		measures.setContentProvider(ArrayContentProvider.getInstance());
		ITableLabelProvider labelProvider = createMeasuresTableLabelProvider();
		if (labelProvider != null) {
			measures.setLabelProvider(labelProvider);
		}
		measures.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		measures.setInput(getModel() instanceof Topic ? ((Topic) getModel()).getRule().toArray() : new Object[0]);
	}

	/** The labels of the pairs. */
	protected List<String> getFieldLabels() {
		return new ArrayList<String>();
	}

	/** The values of the pairs, in the order of their labels. */
	protected List<String> getFieldValues(IModuleRequest moduleRequest) {
		return new ArrayList<String>();
	}

	/** A composite of the pairs. */
	protected Composite createDemographicsGroup(IModuleRequest moduleRequest, Composite parent, IWidgetSettings settings) {
		Composite group = new Composite(parent, SWT.NONE);
		settings.setupControl(group);
		group.setLayout(new GridLayout(4, false));
		createPairs(getFieldLabels(), getFieldValues(moduleRequest), group, settings);
		return group;
	}

	/** The label and value of the measures table's rows. */
	protected ITableLabelProvider createMeasuresTableLabelProvider() {
		return null;
	}

	/** A label and a read-only text for each pair, paired by position. */
	protected void createPairs(List<String> labels, List<String> values, Composite parent, IWidgetSettings settings) {
		for (int i = 0; i < labels.size(); i++) {
			Label label = new Label(parent, SWT.NONE);
			settings.setupControl(label);
			label.setText(labels.get(i));
			Text text = new Text(parent, SWT.BORDER | SWT.READ_ONLY);
			settings.setupControl(text);
			String value = i < values.size() ? values.get(i) : null;
			text.setText(value == null ? "" : value);
			text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		}
	}

	/** Reads the values anew. */
	@Override
	public void refresh() {
		if (main != null && !main.isDisposed()) {
			for (Control c : main.getChildren()) {
				c.dispose();
			}
			fill();
			main.layout(true, true);
		}
	}
}

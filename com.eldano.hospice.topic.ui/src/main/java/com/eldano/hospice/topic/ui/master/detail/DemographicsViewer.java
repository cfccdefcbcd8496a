package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.ResidentMap;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Shows resident demographics for a topic as label/value pairs in a four-column grid.
 */
public class DemographicsViewer extends
		org.ifmc.qms.topic.ui.editors.DemographicsViewer {

	boolean DIRTY = false;

	public DemographicsViewer(IEditorPart part) {
		super(part);
	}

	/**
	 * Implement saving
	 */
	public void doSave() {
		// The base save runs first. The flag is cleared before the editor is notified, so the
		// editor reads the clean state before the view refreshes.
		super.doSave();
		DIRTY=false;
		((AbstractionMasterDetailEditor) parentPart).fireDirtyChange();
		refresh();
	}

	public boolean isDirty() {
		return DIRTY;
	}

	/**
	 * return labels for Demographic fields
	 * 
	 * @return the field labels
	 */
	protected List<String> getFieldLabels() {
		// createPairs matches labels to getFieldValues by position, so both lists must keep the
		// same order and length.
		List<String> fieldLabels = ResidentMap.getFieldLabels();
		return fieldLabels;
	}

	/**
	 * return values for Demographic fields
	 * 
	 * @return the field values
	 */
	protected List<String> getFieldValues(IModuleRequest moduleRequest) {
		// History values for the topic are preferred. The patient's current values are used only
		// when every history entry is blank.
		List<String> fieldValues = new ArrayList<String>();
		CARTTopicRequest model = (CARTTopicRequest) moduleRequest;
		Patient patient = model.getPatient();
		Topic t = (Topic) model.getTopicDAO();
		fieldValues = ResidentMap.getFieldValuesFromHistory(t);
		
		int blankCtr = 0;
		for (ListIterator<String> fvi = fieldValues.listIterator(); fvi
				.hasNext();) {
			String fieldValue = ((ListIterator<String>) fvi).next();
			// Whitespace-only entries count as blank because of trim. Entries must be non-null.
			if(fieldValue.trim().equalsIgnoreCase(""))
				blankCtr++;
		}
		// fall back to the patient's values when the history has only blanks
		if(blankCtr == fieldValues.size())
			fieldValues = ResidentMap.getFieldValues(patient);
		return fieldValues;
	}

	/**
	 * Creates the SWT controls making up the Demographics group.
	 * 
	 * @param moduleRequest
	 *            ModuleRequest
	 * @param parent
	 *            Composite
	 * @param settings
	 *            IWidgetSettings
	 * @return Composite the form containing the Demographics
	 */
	protected Composite createDemographicsGroup(IModuleRequest moduleRequest,
			Composite parent, IWidgetSettings settings) {

		Group group = WidgetToolkit.createGroup(parent, Messages
				.getString("DemographicsViewer.demo_group_label"), 1, 4);
		settings.setupControl(group);

		GridLayout layout = new GridLayout(4, false);

		group.setLayout(layout);

		createPairs(getFieldLabels(), getFieldValues(moduleRequest), group,
				settings);
		return group;
	}

	/**
	 * Creates the ITableLabelProvider used to supply the measures/rule display
	 * table with contents.
	 * 
	 * @return ITableLabelProvider to handle displaying items in the measures/rule
	 *         display table
	 */
	protected ITableLabelProvider createMeasuresTableLabelProvider() {
		return new ITableLabelProvider() {
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			public String getColumnText(Object element, int columnIndex) {
				Rule rule = (Rule) element;
				switch (columnIndex) {
				case 0:
					// show rule
					if (rule.getDescription().contains(rule.getName())) {
						return rule.getDescription();
					} else {
						return MessageFormat.format("{0} {1}", rule.getName(),
												rule.getDescription());
					}
				case 1:
					String value = rule.getMeasureValue();
					if (value == null || StringUtils.isEmpty(value)) {
						value = rule.getMeasure();
					}
					if (rule.getMeasure() == null || rule.getMeasureValue() == null) {
						return value;
					} else {
						return MessageFormat.format("{0}", value);
					}
				default:
					return null;
				}
			}

			public void addListener(ILabelProviderListener listener) {
				// no-op
			}

			public void dispose() {
				// no-op
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
				// no-op
			}
			
		};
	}
	
	 	@Override
		public void dispose() {
			super.dispose();
		}
}

/*
 * Reuses the demographics viewer layout to show a topic's facility details as labeled values. The
 * labels are a fixed list of twelve. The values come from ProviderMap, which first reads the
 * topic's history and falls back to the patient's provider when the history has no address.
 * createDemographicsGroup builds a titled four-column group and hands both lists to createPairs.
 * Saving clears the dirty flag before notifying the enclosing editor.
 */
package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.ProviderMap;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.Messages;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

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

public class FacilityViewer extends
		org.ifmc.qms.topic.ui.editors.DemographicsViewer {

	/**
	 * Flag reported by isDirty; doSave clears it after the superclass has saved.
	 */
	boolean DIRTY = false;

	public FacilityViewer(IEditorPart part) {
		super(part);
	}
	
	/**
	 * Implement saving
	 */
	public void doSave() {

		// Save through the superclass, clear the flag, then notify the editor, so it sees the
		// clean state; parentPart must be an AbstractionMasterDetailEditor, and refresh runs last.
		super.doSave();
		DIRTY=false;
		((AbstractionMasterDetailEditor) parentPart).fireDirtyChange();
		refresh();

	}

	public boolean isDirty() {
		return DIRTY;
	}
	/**
	 * return labels for Facility fields
	 * 
	 * @return the field labels
	 */
	protected List<String> getFieldLabels() {
		// Both lists go to createPairs side by side, so this order must match the order of the
		// values ProviderMap returns.
		ArrayList<String> fieldLabels = new ArrayList<String>();
		fieldLabels.add("Assigned Provider Submission ID (FAC_ID)");
		fieldLabels.add("Facility Name");
		fieldLabels.add("Facility Address");
		fieldLabels.add("Facility Address Line 2");
		fieldLabels.add("Facility City");
		fieldLabels.add("Facility State");
		fieldLabels.add("Facility Zip Code");
		fieldLabels.add("Facility National Provider ID (NPI) (A0100A)");
		fieldLabels.add("Facility CMS Certification Number (CCN) (A0100B)");
		fieldLabels.add("Facility Contact Person Name");
		fieldLabels.add("Facility Contact Person Phone Number");
		fieldLabels.add("Facility Contact Person Phone Extension");
		return fieldLabels;
		
	}

	/**
	 * return values for Facility fields
	 * 
	 * @return the field values
	 */
	protected List<String> getFieldValues(IModuleRequest moduleRequest) {
		
		CARTTopicRequest model = (CARTTopicRequest) moduleRequest;
		Topic t = (Topic) model.getTopicDAO();
		// The search area is loaded with a null argument before any values are read from the
		// topic's history.
		ProviderMap.loadSearchArea(null);
		List<String> fieldValues = ProviderMap.getFieldValuesFromHistory(t);
		// Index 2 lines up with the Facility Address label; when the history leaves it empty, the
		// provider's current values for the topic version are used instead. The history list must
		// hold at least three entries.
		if(fieldValues.get(2).isEmpty())
			fieldValues = ProviderMap.getFieldValues((Provider)t.getPatient().getProvider(), t.getVersion());
		return fieldValues;
	}

	/**
	 * Creates the SWT controls making up the Facility group.
	 * 
	 * @param moduleRequest
	 *            ModuleRequest
	 * @param parent
	 *            Composite
	 * @param settings
	 *            IWidgetSettings
	 * @return Composite the form containing the Facility fields
	 */
	protected Composite createDemographicsGroup(IModuleRequest moduleRequest,
			Composite parent, IWidgetSettings settings) {

		// Same group shape as the demographics view, but titled with the facility label from
		// Messages.
		Group group = WidgetToolkit.createGroup(parent, Messages
				.getString("DemographicsViewer.facility_group_label"), 1, 4);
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
				// Column 0 shows the description alone when it already contains the rule name, and
				// otherwise joins name and description with a space; column 1 prefers the measure
				// value and falls back to the measure when that value is null or empty.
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
		// Only delegates to the superclass, since this viewer holds nothing beyond the DIRTY flag.
		super.dispose();
	}

}

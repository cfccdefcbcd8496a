/*
 * Shows a patient's HIS records in a six-column read-only table. createClientArea builds the
 * grouped table viewer. initialize then sets the model's Patient as the viewer input, so the
 * content provider queries that patient's TopicLT records and the label provider turns each record
 * into column text. initialize uses the viewer field, so it must follow createClientArea and must
 * not be called after dispose clears the field.
 */
package com.eldano.hospice.admin.ui.wizard;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.TopicLTDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.search.engine.AbstractionQueryBuilder;

import java.util.Date;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;

public class AbstractionPatientTableForm extends DefaultForm {

    private TableViewer tv;

    /*
     * (non-Javadoc)
     * 
     * @see org.ifmc.qms.ui.forms.DefaultForm#initialize(java.lang.Object)
     */
    public void initialize(Object model) {
	super.initialize(model);
	// Setting the input makes the viewer call getElements for this patient. The cast requires the
	// model to be a PatientModel.
	tv.setInput(((PatientModel) model).getPatient());

	// Columns are resized after the input is set, so the widths fit the fetched rows.
	WidgetToolkit.resizeColumnsToData(tv);

    }

    /*
     * (non-Javadoc)
     * 
     * @see org.ifmc.qms.ui.forms.DefaultForm#createClientArea(org.eclipse.swt.widgets.Composite,
     * org.ifmc.qms.ui.widget.IWidgetSettings)
     */
    protected Control createClientArea(Composite parent, IWidgetSettings settings) {

	try {
	    // Any failure while the table is built goes to the exception handler with the flag true.
	    // The parent is still returned, leaving the area without a working table.
	    ceateTable(parent, settings);
	} catch (Exception e) {
	    ExceptionHandler.handleException(e, true);
	}

	return parent;
    }

    private void ceateTable(Composite parent, IWidgetSettings settings) {
	Composite comp = WidgetToolkit.createGroup(parent, "HIS Record Information", 1, 4);
	settings.setupControl(comp);
	
	// The cast requires createGroup to have given the group GridData. These settings let the group
	// fill the remaining space in both directions.
	GridData gd = (GridData) comp.getLayoutData();
	gd.verticalAlignment = GridData.FILL;
	gd.grabExcessVerticalSpace = true;
	gd.grabExcessHorizontalSpace = true;
	
	final String[] columns = new String[] { "Admission Date", "HIS Record Type", "Status", "Assessor", "HIS Record Date",
		"Export Date" };
	final int style = SWT.BORDER;
	tv = WidgetToolkit.createTableViewer(comp, columns, style, -1, false);
	settings.setupControl(tv.getTable());
	
	GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	// The table fills the group and takes any extra space, matching the group's own layout.
	tv.getTable().setLayoutData(gridData);
	tv.setContentProvider(new IStructuredContentProvider() {

	    // Only a Patient input yields rows. existingAbs(r, null) builds that patient's record
	    // query, and TopicLTDAO runs it. Any other input, or any exception during the query,
	    // leaves the table empty.
	    public Object[] getElements(Object inputElement) {
		if (inputElement instanceof Patient) {
		    Patient r = (Patient) inputElement;

		    try {
			final AbstractionQueryBuilder qb = new AbstractionQueryBuilder();
			final IQuery query = qb.existingAbs(r, null);
			final TopicLTDAO tltdao = new TopicLTDAO();
			return tltdao.find(query).toArray();

		    } catch (Exception e) {
			ExceptionHandler.handleException(e, false);
		    }
		}
		return new Object[0];
	    }

	    public void dispose() {
	    }

	    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
	    }

	});
	// The label provider must match the column array above: index 0 to 5 maps to the six headers
	// in order.
	tv.setLabelProvider(new AbstractionTableLabelProvider());
	WidgetToolkit.setTableColumnWidth(tv);
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.ifmc.qms.ui.forms.DefaultForm#dispose()
     */
    public void dispose() {
	// Drops the viewer reference before the superclass disposes the controls.
	tv = null;
	super.dispose();
    }

    private class AbstractionTableLabelProvider extends LabelProvider implements ITableLabelProvider {

	/**
	 * Returns the column image
	 * 
	 * @param element
	 *            the object representing the entire row, or <code>null</code> indicating that no input object is set
	 *            in the viewer
	 * @param columnIndex
	 *            the zero-based index of the column in which the label appears
	 * @return Image or <code>null</code> if there is no image for the given object at columnIndex
	 */
	public Image getColumnImage(Object element, int columnIndex) {
	    return null;
	}

	public String getColumnText(Object element, int columnIndex) {

	    String result = null;
	    TopicLT topic = (TopicLT) element;
	    switch (columnIndex) {
	    // The first column shows the discharge date when one is set and falls back to the
	    // admission date otherwise.
	    case 0:
		if (topic.getDischargeDate() != null) {
		    result = getFormattedDate(topic.getDischargeDate());
		}
		else {
		    result = getFormattedDate(topic.getAdmitDate());
		}
		break;
	    case 1:
		result = topic.getName();
		break;
	    case 2:
		result = topic.getStatus();
		break;
	    case 3:
		result = topic.getAbstractor();
		break;
	    case 4:
		result = getFormattedDate(topic.getAbstractionDate());
		break;
	    case 5:
		result = getFormattedDate(topic.getExportDate());
		break;
	    }
	    // Unset fields and column indexes outside 0 to 5 give an empty cell rather than null.
	    if (result == null) {
		result = ""; //$NON-NLS-1$
	    }

	    return result;
	}

	/**
	 * Formats a date as two-digit month, two-digit day and four-digit year separated by dashes. A
	 * null date returns null, which getColumnText then blanks.
	 */
	private String getFormattedDate(Date date) {
	    if (date != null) {
		return DateUtils.getDate(date, "MM-dd-yyyy"); //$NON-NLS-1$
	    }

	    return null;
	}
    }
}

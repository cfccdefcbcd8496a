/*
 * Lists, before a patient is deleted, the HIS records held in a DeletePatientModel as a
 * seven-column table. Unlike the other HIS record forms, it runs no query: initialize hands the
 * model's TopicLT list to the viewer, and the content provider turns any List input into rows.
 * createClientArea must have built the viewer before initialize is called. dispose clears the
 * viewer field.
 */
package com.eldano.hospice.admin.ui.wizard;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.dt.TopicLT;

import java.util.Date;
import java.util.List;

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
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;

public class ConfirmPatientDeleteForm extends DefaultForm {

	private TableViewer tv;

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ifmc.qms.ui.forms.DefaultForm#initialize(java.lang.Object)
	 */
	public void initialize(Object model) {
		super.initialize(model);
		// The cast requires a DeletePatientModel. A null or non-List result from getTopicLT shows
		// an empty table.
		tv.setInput(((DeletePatientModel) model).getTopicLT());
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
			ceateTable(parent, settings);
		} catch (Exception e) {
			// A failure while the table is built goes to the exception handler with the flag true,
			// and the parent is still returned.
			ExceptionHandler.handleException(e, true);
		}
		return parent;
	}

	private void ceateTable(Composite parent, IWidgetSettings settings) {
		Composite comp = WidgetToolkit.createGroup(parent, "HIS Record Information", 1, 4);
		settings.setupControl(comp);
		GridData gd = (GridData) comp.getLayoutData();
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		// Admission and discharge dates get separate columns here, so this form has seven columns
		// where the others have six.
		final String[] columns = new String[] { "Admission Date", "Discharge Date", "HIS Record Type", "Status", "Assessor",
				"HIS Record Date", "Export Date" };
		final int style = SWT.BORDER;
		tv = WidgetToolkit.createTableViewer(comp, columns, style, -1, false);
		settings.setupControl(tv.getTable());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		tv.getTable().setLayoutData(gridData);
		tv.setContentProvider(new IStructuredContentProvider() {
			public Object[] getElements(Object inputElement) {
				// Any List's elements become rows as they are; every other input, including null,
				// gives an empty table.
				if (inputElement instanceof List<?>) {
					return ((List) inputElement).toArray();
				}
				return new Object[0];
			}

			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			public void dispose() {
			}
		});
		tv.setLabelProvider(new AbstractionTableLabelProvider());
		WidgetToolkit.setTableColumnWidth(tv);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.ifmc.qms.ui.forms.DefaultForm#dispose()
	 */
	public void dispose() {
		tv = null;
		super.dispose();
	}

	/**
	 * Maps each TopicLT to text for the seven columns, index 0 to 6 in header order.
	 */
	class AbstractionTableLabelProvider extends LabelProvider implements ITableLabelProvider {
		/**
		 * Returns the column image
		 * 
		 * @param element
		 * the object representing the entire row, or <code>null</code> indicating that no input object is set
		 * in the viewer
		 * @param columnIndex
		 * the zero-based index of the column in which the label appears
		 * @return Image or <code>null</code> if there is no image for the given object at columnIndex
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// The initial empty string covers column indexes outside 0 to 6. Date columns come out
			// empty for null dates; text fields are returned as the TopicLT holds them.
			String result = "";
			TopicLT topic = (TopicLT) element;
			switch (columnIndex) {
			case 0:
				result = getFormattedDate(topic.getAdmitDate());
				break;
			case 1:
				result = getFormattedDate(topic.getDischargeDate());
				break;
			case 2:
				result = topic.getName();
				break;
			case 3:
				result = topic.getStatus();
				break;
			case 4:
				result = topic.getAbstractor();
				break;
			case 5:
				result = getFormattedDate(topic.getAbstractionDate());
				break;
			case 6:
				result = getFormattedDate(topic.getExportDate());
				break;
			}
			return result;
		}
	}
	
	/**
	 * This helper lives on the outer form and is reached by the inner label provider. A null date
	 * gives an empty string rather than null.
	 */
	private String getFormattedDate(Date date) {
		if (date != null) {
			return DateUtils.getDate(date, "MM-dd-yyyy"); //$NON-NLS-1$
		}
		return "";
	}
}

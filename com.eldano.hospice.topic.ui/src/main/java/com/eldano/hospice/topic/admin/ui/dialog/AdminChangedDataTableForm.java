/*
 * Builds a three-column table of field name, value before and value after from a sorted map of
 * string arrays. createClientArea builds a group holding a table viewer, with a content provider
 * and a label provider. initialize then validates the map and sets it as the viewer's input, which
 * needs the viewer to exist already. The content provider re-keys each array by its element 2 so
 * rows sort by that text. The label provider maps elements 2, 0 and 3 to the three columns.
 */
package com.eldano.hospice.topic.admin.ui.dialog;

import com.eldano.hospice.topic.ui.Messages;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.NullArgumentException;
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
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class AdminChangedDataTableForm extends DefaultForm {
	private TableViewer tv = null;

	@SuppressWarnings("unchecked")
	protected Control createClientArea(Composite parent, IWidgetSettings settings) {
		try {
			Composite comp = WidgetToolkit.createGroup(parent, "", 1,              4);
			settings.setupControl(comp);
			// The cast requires the group's layout data to be a GridData. Any exception in this
			// block is passed to ExceptionHandler rather than thrown.
			GridData gd = (GridData)comp.getLayoutData();
			gd.verticalAlignment = GridData.FILL;
			gd.grabExcessVerticalSpace = true;
			gd.grabExcessHorizontalSpace = true;

			String[] columnNames = {
					  Messages.getString("AdminChangedDataTableForm.updateAdminDetails.fieldName.Column.label")
					, Messages.getString("AdminChangedDataTableForm.updateAdminDetails.beforeValue.Column.label")
					, Messages.getString("AdminChangedDataTableForm.updateAdminDetails.afterValue.Column.label")
			};

			// create the table viewer...
			tv = WidgetToolkit.createTableViewer(comp, columnNames,
				SWT.BORDER, -1, false);
			settings.setupControl(tv.getTable());
			
			// set the layout...
			gd = new GridData(GridData.FILL, GridData.FILL, true, true);
			tv.getTable().setLayoutData(gd);

			// set the content provider to the list...
			tv.setContentProvider(
				new IStructuredContentProvider() {
					public void inputChanged(final Viewer v, Object oldInput, Object newInput) {}

					public void dispose() {}

					// Only TreeMap input yields rows; any other input falls through to the empty
					// array. Rows come out as Map.Entry objects, which is what the label provider
					// casts to.
					public Object[] getElements(Object inputElement) {
						try {
							if (inputElement instanceof TreeMap) {
								SortedMap<String, String[]> changed = (TreeMap<String, String[]>)inputElement;
								SortedMap<String, String[]> alphabetized = new TreeMap<String, String[]>();
								String[] info  = null;
								Map.Entry<String, String[]> entry = null;
								Iterator<Map.Entry<String, String[]>> iter = changed.entrySet().iterator();
								while (iter.hasNext()) {
									entry = iter.next();
									info = entry.getValue();
									// Re-keying by element 2 orders rows by that text, not by the
									// original key. For example, keys "a"→{…,"Zip",…} and
									// "b"→{…,"Age",…} give rows Age then Zip. Two arrays with the
									// same element 2 collapse, and the later one wins. An array
									// shorter than 3, or a null element 2, throws; the exception
									// is handled and no rows are shown.
									alphabetized.put(info[2], info);
								}

								Set<Map.Entry<String, String[]>> entrySet = alphabetized.entrySet();
								return entrySet.toArray();
							}
						} catch (Exception e) {
							ExceptionHandler.handleException(e, this.getClass().getName(), true);
						}

						return new Object[0];
					}
				}
			);

			// set the label provider to the table...
			tv.setLabelProvider(
				new AdminChangedDataLabelProvider()
			);

			// set column widths based on column header and cell contents
			WidgetToolkit.setTableColumnWidth(tv);
		} catch (Exception e) {
			ExceptionHandler.handleException(e, this.getClass().getName(), true);
		}

		return parent;
	}


	@Override
	public void dispose() {
		// Skips disposal when the viewer was never built or the table is already disposed.
		if(tv != null && tv.getTable() != null && !tv.getTable().isDisposed()) tv.getTable().dispose();
		super.dispose();
	}


	@Override
	public void initialize(Object model) {
		// Checks for null before the superclass stores the model. tv is null unless
		// createClientArea has run, so this method must be called after it.
		if(model == null) throw new NullArgumentException("model");
		super.initialize(model);

		tv.setInput(model);
		// Runs after setInput so the column widths reflect the loaded rows, not just the headers.
		WidgetToolkit.resizeColumnsToData(tv);

	}

	/**
	 * Each element is a Map.Entry produced by getElements. Column 0 shows array element 2, column
	 * 1 element 0, and column 2 element 3.
	 */
	private class AdminChangedDataLabelProvider extends LabelProvider implements ITableLabelProvider {
		public AdminChangedDataLabelProvider() {}
		public Image getColumnImage(Object element, int columnIndex) { return null; }

		@SuppressWarnings("unchecked")
		public String getColumnText(Object element, int columnIndex) {
			String result = null;
			Map.Entry<String, String[]> entry = (Map.Entry<String, String[]>)element;
			String[] entryValue = entry.getValue();
			// Arrays with two or fewer elements leave columns 0–2 empty instead of failing.
			int entrhValuelgth = entryValue.length;

			switch(columnIndex) {
				case 0:
					if(entrhValuelgth > 2) result = entry.getValue()[2];					
					break;
				case 1:
					if(entrhValuelgth > 2) result = entry.getValue()[0];
					break;
				case 2:
					if(entrhValuelgth > 2) result = entry.getValue()[3];
					break;
				default:
					result = "";
					break;
			}

			// Null array elements and unknown columns show as empty text, so no cell is ever given
			// null.
			return result != null ? result : "";
		}
	}
}

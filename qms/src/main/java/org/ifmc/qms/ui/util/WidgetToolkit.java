package org.ifmc.qms.ui.util;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Makes the widgets the screens share: titled groups and tables.
 */
public class WidgetToolkit {

	private static final int MIN_COLUMN_WIDTH = 60;

	/** A titled group with this many columns, spanning that many columns of its parent. */
	public static Composite createGroup(Composite parent, String title, int numColumns, int horizontalSpan) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(numColumns, false));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.horizontalSpan = horizontalSpan;
		group.setLayoutData(data);
		return group;
	}

	/** A label with this text spanning that many columns of its parent. */
	public static Label createLabel(Composite parent, String text, int horizontalSpan) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		GridData data = new GridData();
		data.horizontalSpan = horizontalSpan;
		label.setLayoutData(data);
		return label;
	}

	/**
	 * A table with a column for each header, each column this wide (-1: as wide as its header),
	 * with check boxes in the rows when asked.
	 */
	public static TableViewer createTableViewer(Composite parent, String[] headers, int style, int columnWidth,
			boolean check) {
		TableViewer viewer = new TableViewer(parent,
				style | SWT.FULL_SELECTION | SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL | (check ? SWT.CHECK : 0));
		Table table = viewer.getTable();
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		table.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		for (String header : headers) {
			TableColumn column = new TableColumn(table, SWT.LEFT);
			column.setText(header == null ? "" : header);
			if (columnWidth < 0) {
				column.pack();
				column.setWidth(Math.max(MIN_COLUMN_WIDTH, column.getWidth()));
			} else {
				column.setWidth(columnWidth);
			}
		}
		return viewer;
	}

	/** Makes each column as wide as its widest cell or header. */
	public static void resizeColumnsToData(TableViewer viewer) {
		for (TableColumn column : viewer.getTable().getColumns()) {
			column.pack();
		}
	}

	/** Makes each column as wide as its widest cell or header, and no narrower than a minimum. */
	public static void setTableColumnWidth(TableViewer viewer) {
		for (TableColumn column : viewer.getTable().getColumns()) {
			column.pack();
			column.setWidth(Math.max(MIN_COLUMN_WIDTH, column.getWidth()));
		}
	}
}

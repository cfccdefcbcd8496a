package org.ifmc.qms.ui.util;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Makes the widgets the screens share: titled groups and tables.
 */
public class WidgetToolkit {

	private static final int MIN_COLUMN_WIDTH = 60;

	/** A titled group with this many columns, spanning that many columns of its parent. */
	public static Group createGroup(Composite parent, String title, int numColumns, int horizontalSpan) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(title);
		group.setLayout(new GridLayout(numColumns, false));
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, false);
		data.horizontalSpan = horizontalSpan;
		group.setLayoutData(data);
		return group;
	}

	/** A composite in this style with a grid of this many columns. */
	public static Composite createComposite(Composite parent, int style, int numColumns) {
		Composite comp = new Composite(parent, style);
		comp.setLayout(new GridLayout(numColumns, false));
		return comp;
	}

	/** A button in this style whose data is its id, told to the listener when pressed. */
	public static Button createButton(Composite parent, int id, String text, SelectionListener listener, int style,
			IWidgetSettings settings) {
		Button button = new Button(parent, style);
		if (settings != null) {
			settings.setupControl(button);
		}
		button.setText(text);
		button.setData(Integer.valueOf(id));
		if (listener != null) {
			button.addSelectionListener(listener);
		}
		return button;
	}

	/** A check box whose data is its id. */
	public static Button createCheckBox(Composite parent, int id, String text, int style) {
		Button button = new Button(parent, SWT.CHECK | (style & (SWT.LEFT | SWT.CENTER | SWT.RIGHT)));
		button.setText(text);
		button.setData(Integer.valueOf(id));
		return button;
	}

	/** A label spanning this many columns of its parent's grid. */
	public static Label createLabel(Composite parent, String text, int horizontalSpan) {
		Label label = new Label(parent, SWT.NONE);
		label.setText(text == null ? "" : text);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, false, false);
		data.horizontalSpan = horizontalSpan;
		label.setLayoutData(data);
		return label;
	}

	/** A text field in this style showing the text, at most textLimit long (0: no limit), telling its changes to the listener. */
	public static Text createTextField(Composite parent, int style, String text, int textLimit, ModifyListener listener,
			int alignment) {
		Text field = new Text(parent, style | SWT.BORDER | SWT.SINGLE | alignment);
		field.setText(text == null ? "" : text);
		if (textLimit > 0) {
			field.setTextLimit(textLimit);
		}
		if (listener != null) {
			field.addModifyListener(listener);
		}
		return field;
	}

	/** A label in one column of its parent's grid. */
	public static Label createLabel(Composite parent, String text) {
		return createLabel(parent, text, 1);
	}

	/**
	 * A table with a column for each header, each column this wide (-1: as wide as its header),
	 * with check boxes in the rows when asked; one row is selected at a time unless the style holds SWT.MULTI.
	 */
	public static TableViewer createTableViewer(Composite parent, String[] headers, int style, int columnWidth,
			boolean check) {
		TableViewer viewer = new TableViewer(parent,
				style | SWT.FULL_SELECTION | ((style & SWT.MULTI) == 0 ? SWT.SINGLE : 0) | SWT.H_SCROLL | SWT.V_SCROLL | (check ? SWT.CHECK : 0));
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

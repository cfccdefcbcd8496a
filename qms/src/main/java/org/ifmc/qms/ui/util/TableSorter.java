package org.ifmc.qms.ui.util;

import java.util.ArrayList;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Sorts the rows of a table by the texts of its columns; a click on a column header sorts by that
 * column, a second click turns the order round.
 */
public class TableSorter extends ViewerSorter {

	/** While true the rows keep the order they were given in. */
	public boolean preventSort;

	private ArrayList<Integer> columns = new ArrayList<Integer>();

	private int direction = SWT.UP;

	/** Sorts the rows by the first column. */
	public TableSorter() {
		columns.add(Integer.valueOf(0));
	}

	/** Sorts the table's rows by the first column, and by a column whose header is clicked. */
	public TableSorter(final TableViewer viewer) {
		this();
		final Table table = viewer.getTable();
		for (int i = 0; i < table.getColumnCount(); i++) {
			final int index = i;
			final TableColumn column = table.getColumn(i);
			column.addListener(SWT.Selection, e -> {
				int dir = SWT.UP;
				if (!columns.isEmpty() && columns.get(0).intValue() == index) {
					dir = direction == SWT.UP ? SWT.DOWN : SWT.UP;
				}
				ArrayList<Integer> sortColumns = new ArrayList<Integer>();
				sortColumns.add(Integer.valueOf(index));
				doSort(sortColumns, dir);
				table.setSortColumn(column);
				table.setSortDirection(dir);
				viewer.refresh();
			});
		}
	}

	/** Sorts by these columns, the first one first, in this direction (SWT.UP or SWT.DOWN). */
	public void doSort(ArrayList<Integer> columns, int direction) {
		this.columns = columns;
		this.direction = direction;
	}

	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if (preventSort) {
			return 0;
		}
		ITableLabelProvider labels = (ITableLabelProvider) ((TableViewer) viewer).getLabelProvider();
		for (Integer column : columns) {
			String t1 = labels.getColumnText(e1, column.intValue());
			String t2 = labels.getColumnText(e2, column.intValue());
			int rc = String.CASE_INSENSITIVE_ORDER.compare(t1 == null ? "" : t1, t2 == null ? "" : t2);
			if (rc != 0) {
				return direction == SWT.DOWN ? -rc : rc;
			}
		}
		return 0;
	}
}

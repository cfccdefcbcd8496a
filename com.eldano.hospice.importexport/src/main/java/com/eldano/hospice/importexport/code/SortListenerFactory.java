/*
 * Builds SWT column-header listeners that reorder a table's rows in place. On each selection the
 * listener copies every row's texts, check state and data, then sorts an index array using a
 * comparator that sortType picks and that reads the clicked column's text. It writes the copied
 * rows back in that order and records the column and direction on the table, so the next click on
 * the same column can flip it.
 */
package com.eldano.hospice.importexport.code;

import java.sql.Timestamp;
import java.text.Collator;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * Listeners that sort a table's rows by the column whose header is selected, turning the direction on every
 * selection; the rows keep their texts, check marks and data.
 */
public class SortListenerFactory {

	/**
	 * @param sortType 0 numbers (ids), 1 text, 2 dates as an export date prints them, 5 dates yyyy-MM-dd
	 */
	public static Listener getListener(final int sortType) {
		return new Listener() {
			public void handleEvent(Event e) {
				TableColumn column = (TableColumn) e.widget;
				Table table = column.getParent();
				final int index = table.indexOf(column);
				// The first click on a column sorts UP. A second click on it, while it is still
				// UP, sorts DOWN, and a third sorts UP again.
				int direction = table.getSortColumn() == column && table.getSortDirection() == SWT.UP ? SWT.DOWN : SWT.UP;
				TableItem[] items = table.getItems();
				// Every row is copied before any is rewritten, because writing the items in place
				// would overwrite rows not yet read.
				final String[][] texts = new String[items.length][table.getColumnCount()];
				boolean[] checked = new boolean[items.length];
				Object[] data = new Object[items.length];
				Integer[] order = new Integer[items.length];
				for (int i = 0; i < items.length; i++) {
					for (int c = 0; c < texts[i].length; c++) {
						texts[i][c] = items[i].getText(c);
					}
					checked[i] = items[i].getChecked();
					data[i] = items[i].getData();
					order[i] = i;
				}
				final Comparator<String> comparator = comparator(sortType);
				Comparator<Integer> rows = new Comparator<Integer>() {
					public int compare(Integer a, Integer b) {
						return comparator.compare(texts[a][index], texts[b][index]);
					}
				};
				// Sorting an Integer array is stable, so rows with equal text keep their current
				// relative order in either direction.
				Arrays.sort(order, direction == SWT.UP ? rows : rows.reversed());
				for (int i = 0; i < items.length; i++) {
					items[i].setText(texts[order[i]]);
					items[i].setChecked(checked[order[i]]);
					items[i].setData(data[order[i]]);
				}
				table.setSortColumn(column);
				table.setSortDirection(direction);
			}
		};
	}

	private static Comparator<String> comparator(int sortType) {
		if (sortType == 0) {
			return new Comparator<String>() {
				public int compare(String a, String b) {
					try {
						// Ids compare as numbers, so "9" comes before "10". If either side is not
						// a number, the two texts compare as plain strings.
						return Long.valueOf(a.trim()).compareTo(Long.valueOf(b.trim()));
					} catch (NumberFormatException e) {
						return a.compareTo(b);
					}
				}
			};
		}
		if (sortType == 2) {
			return new Comparator<String>() {
				public int compare(String a, String b) {
					// Text that parses in neither format counts as time 0.
					return Long.compare(time(a), time(b));
				}
			};
		}
		if (sortType == 5) {
			return new Comparator<String>() {
				public int compare(String a, String b) {
					// Zero-padded yyyy-MM-dd text sorts in date order when compared character by
					// character.
					return a.compareTo(b);
				}
			};
		}
		// Every other sortType, including 1, compares text with the default locale's collator.
		final Collator collator = Collator.getInstance(Locale.getDefault());
		return new Comparator<String>() {
			public int compare(String a, String b) {
				return collator.compare(a, b);
			}
		};
	}

	/**
	 * The time of an export date as Date.toString() or a database timestamp prints it; 0 for other text.
	 */
	private static long time(String text) {
		try {
			return Timestamp.valueOf(text.trim()).getTime();
		} catch (IllegalArgumentException e) {
			try {
				// Date.toString() prints English day and month names, so the format parses with
				// Locale.US.
				Date date = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US).parse(text.trim());
				return date.getTime();
			} catch (ParseException x) {
				return 0;
			}
		}
	}
}

/*
 * Formats and strictly parses dates with SimpleDateFormat, and counts whole calendar units between
 * two dates.
 */
package org.ifmc.qms.util;

import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {

	public static String getDate(Date date, String pattern) {
		return date == null ? null : new SimpleDateFormat(pattern).format(date);
	}

	public static Date getDate(String date, String format) throws ParseException {
		SimpleDateFormat f = new SimpleDateFormat(format);
		// Parsing is strict and must use the whole text. Out-of-range fields or trailing
		// characters fail with the error position, or the stop position if none was recorded.
		f.setLenient(false);
		ParsePosition pos = new ParsePosition(0);
		Date d = f.parse(date, pos);
		if (d == null || pos.getIndex() != date.length()) {
			throw new ParseException("Not a date: " + date, pos.getErrorIndex() >= 0 ? pos.getErrorIndex() : pos.getIndex());
		}
		return d;
	}

	public static boolean isValidDate(String date, String format) {
		try {
			// A null date is false here rather than failing in getDate.
			return date != null && getDate(date, format) != null;
		} catch (ParseException e) {
			return false;
		}
	}

	public static Calendar getCalendar(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		return c;
	}

	/** The number of whole units of the Calendar field from d2 to d1 (negative when d1 is earlier). */
	public static int fieldDifference(Date d1, Date d2, int field) {
		Calendar from = getCalendar(d1.before(d2) ? d1 : d2);
		Date to = d1.before(d2) ? d2 : d1;
		// The count steps from the earlier date toward the later one. For DAY_OF_MONTH with d1 36
		// hours after d2, one added day stays within d1 and the second passes it, so the result is
		// 1; swapped, it is -1.
		int n = 0;
		from.add(field, 1);
		while (!from.getTime().after(to)) {
			n++;
			from.add(field, 1);
		}
		return d1.before(d2) ? -n : n;
	}
}

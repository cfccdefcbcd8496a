/*
 * Helpers for expression-engine methods that check answer strings and count minutes between
 * date/time answers. Each getDateTimeDiffList overload pairs row i of a date grid with row i of a
 * time grid and optionally filters rows by route. It then checks the strings and collects minute
 * differences against one fixed date/time. Invalid input comes out as an INFO MethodException, and
 * parse failures are wrapped in ExpressionEngineException. handleDateDiffWithMinutes does the same
 * arithmetic for a single pair, and mergeLookupLists flattens nested lookup collections.
 */
package com.eldano.hospice.method;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException.Severity;
import org.ifmc.qms.expression.engine.exception.MethodException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.expression.engine.utils.DateUtils;

public class ValidationUtils {

	/**
	 * Checks to see if the string is all nines (e.g. 9999) or a 99-99-9999 style value
	 * 
	 * @param nines
	 * @return true if the input string consists of nines only, or of nines in date form
	 */
	public static boolean isNines(String nines) {
		// The first pattern accepts strings made only of 9s, such as "9999". The second needs two
		// 9s, a dash or slash, two 9s, another dash or slash, then any run of 9s, so "99-99-9999",
		// "99/99/99" and a mixed "99-99/9999" all match.
		if (Pattern.matches("^[9]*$", nines)
				|| Pattern.matches("^[9][9][-/][9][9][-/][9]*$", nines))
			return true;

		return false;
	}

	/**
	 * Minutes between each grid date/time and the given second date/time.
	 * 
	 * @param dateGridAnswers
	 * @param timeGridAnswers
	 * @param secondDateString
	 * @param secondTimeString
	 * @param format
	 * @param routes
	 * @param abxRoutes
	 * @return list of minute differences
	 * @throws MethodException
	 * @throws ExpressionEngineException
	 */
	public static List getDateTimeDiffList(List dateGridAnswers, List timeGridAnswers,
			String secondDateString, String secondTimeString, String format, List<String> routes,
			List<List> abxRoutes) throws MethodException, ExpressionEngineException {
		List<Integer> returnList = new ArrayList<Integer>();
		Date secondDate = null;
		// The fixed date is checked against the given format and its time with isValidTime before
		// any grid row is read; if either fails, an INFO MethodException is thrown.
		if (DateUtils.isValidDate(secondDateString, format)
				&& DateUtils.isValidTime(secondTimeString)) {
			try {
				secondDate = DateUtils.getDate(secondDateString, format);
			} catch (Exception ex) {
				throw new ExpressionEngineException(
						"Exception Occurred in getDateTimeDiffList method", ex);
			}
			// setHrMin applies the hour and minute of the time string to the parsed date before
			// any row is compared.
			secondDate = DateUtils.setHrMin(secondDate, secondTimeString);
			// Missing or empty grids give an empty list, but only after the fixed date/time has
			// passed its checks.
			if (dateGridAnswers == null || dateGridAnswers.isEmpty() || timeGridAnswers == null
					|| timeGridAnswers.isEmpty()) {
				return returnList;
			}

			for (int i = 0; i < dateGridAnswers.size(); i++) {
				List rowAnswers = (List) dateGridAnswers.get(i);
				String firstDateString = null;
				String firstTimeString = null;
				Date firstDate = null;
				Integer minutes = null;

				// Rows are filtered only when routes is given: row i is skipped when
				// abxRoutes.get(i) shares no value with routes, so abxRoutes needs at least as
				// many entries as the date grid. Skipped rows add nothing to the result.
				if ((routes != null) && !(routes == null || containsRoute(abxRoutes.get(i), routes))) {
					System.out.println("Skipping row with date, time " + rowAnswers + ","
							+ (i < timeGridAnswers.size() ? timeGridAnswers.get(i) : null));
					continue; 
				}

				// Each grid row is a list whose element 0 holds the answer; a missing time row or
				// an empty row raises IndexOutOfBoundsException, which is reported as an INFO
				// MethodException.
				try {
					firstDateString = (String) rowAnswers.get(0);
					firstTimeString = (String) ((List) timeGridAnswers.get(i)).get(0);
				} catch (IndexOutOfBoundsException e) {
					throw createMethodException("One of the date or time received are not valid "
							+ firstDateString + " , " + firstTimeString, Severity.INFO);
				}
				// A row is rejected when its date is neither UTD nor valid, or its time is not
				// "99:99", not "UTD" and not valid. Rows that pass but have a UTD date or a
				// "99:99"/UTD time fall through both branches and add nothing, so the result can
				// be shorter than the grid.
				if (((!Method.isUTD(firstDateString)) && !DateUtils.isValidDate(firstDateString))
						|| ((!firstTimeString.trim().equals("99:99"))
								&& (!firstTimeString.trim().equalsIgnoreCase("UTD"))
								&& (!DateUtils.isValidTime(firstTimeString)))) {
					throw createMethodException("One of the date or time received are not valid "
							+ firstDateString + " , " + firstTimeString, Severity.INFO);
				} else if (DateUtils.isValidDate(firstDateString)
						&& DateUtils.isValidTime(firstTimeString)
						&& (!firstTimeString.trim().equals("99:99"))
						&& (!firstTimeString.trim().equalsIgnoreCase("UTD"))) {
					try {
						firstDate = DateUtils.getDate(firstDateString, format);
					} catch (Exception ex) {
						throw new ExpressionEngineException(
								"Exception Occurred in getDateTimeDiffList method", ex);
					}
					firstDate = DateUtils.setHrMin(firstDate, firstTimeString);
					// If fieldDifference throws, the stack trace is printed and minutes stays
					// null, so a null entry is still added for that row.
					try {
						minutes = new Integer(
								DateUtils.fieldDifference(firstDate, secondDate, Calendar.MINUTE));
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
					returnList.add(minutes);
				}
			}
			return returnList;
		} else {
			throw createMethodException("One of the date or time received are not valid "
					+ secondDateString + " , " + secondTimeString, Severity.INFO);
		}
	}

	/**
	 * Minutes between the given first date/time and each grid date/time.
	 * 
	 * @param firstDateString
	 * @param firstTimeString
	 * @param dateGridAnswers
	 * @param timeGridAnswers
	 * @param format
	 * @param routes
	 * @param abxRoutes
	 * @return list of minute differences
	 * @throws MethodException
	 * @throws ExpressionEngineException
	 */
	public static List getDateTimeDiffList(String firstDateString, String firstTimeString,
			List dateGridAnswers, List timeGridAnswers, String format, List<String> routes,
			List<List> abxRoutes) throws MethodException, ExpressionEngineException {
		List<Integer> returnList = new ArrayList<Integer>();
		Date firstDate = null;
		// Same flow as the other overload, but here the given pair is the first argument to
		// fieldDifference and each grid date/time is the second.
		if (DateUtils.isValidDate(firstDateString, format)
				&& DateUtils.isValidTime(firstTimeString)) {
			try {
				firstDate = DateUtils.getDate(firstDateString, format);
			} catch (Exception ex) {
				throw new ExpressionEngineException(
						"Exception Occurred in getDateTimeDiffList method", ex);
			}
			firstDate = DateUtils.setHrMin(firstDate, firstTimeString);
			if (dateGridAnswers == null || dateGridAnswers.isEmpty() || timeGridAnswers == null
					|| timeGridAnswers.isEmpty()) {
				return returnList;
			}

			for (int i = 0; i < dateGridAnswers.size(); i++) {
				List rowAnswers = (List) dateGridAnswers.get(i);
				String gridDateString = null;
				String gridTimeString = null;
				Date gridDate = null;
				Integer minutes = null;

				if ((routes != null) && !(routes == null || containsRoute(abxRoutes.get(i), routes))) {
					System.out.println("Skipping row with DTABX = ," + rowAnswers + " TMABX ="
							+ (i < timeGridAnswers.size() ? timeGridAnswers.get(i) : null));
					continue;
				}

				try {
					gridDateString = (String) rowAnswers.get(0);
					gridTimeString = (String) ((List) timeGridAnswers.get(i)).get(0);
				} catch (IndexOutOfBoundsException e) {
					throw createMethodException("One of the date or time received are not valid "
							+ firstDateString + " , " + firstTimeString, Severity.INFO);
				}

				// Unlike the other overload, a time that Method.isUTD accepts is also tolerated
				// here, not only the literal "UTD" or "99:99".
				if ((!Method.isUTD(gridDateString) && !DateUtils.isValidDate(gridDateString))
						|| (!gridTimeString.trim().equals("99:99")
								&& !gridTimeString.trim().equalsIgnoreCase("UTD")
								&& !DateUtils.isValidTime(gridTimeString)
								&& !Method.isUTD(gridTimeString))) {
					throw createMethodException("One of the date or time received are not valid "
							+ gridDateString + " , " + gridTimeString, Severity.INFO);
				} else if (DateUtils.isValidDate(gridDateString)
						&& DateUtils.isValidTime(gridTimeString)
						&& !gridTimeString.trim().equals("99:99")
						&& !gridTimeString.trim().equalsIgnoreCase("UTD")) {
					try {
						gridDate = DateUtils.getDate(gridDateString, format);
					} catch (Exception ex) {
						throw new ExpressionEngineException(
								"Exception Occurred in getDateTimeDiffList method", ex);
					}

					gridDate = DateUtils.setHrMin(gridDate, gridTimeString);
					try {
						minutes = new Integer(
								DateUtils.fieldDifference(firstDate, gridDate, Calendar.MINUTE));
					} catch (Exception ex1) {
						ex1.printStackTrace();
					}
					returnList.add(minutes);
				}
			}
			return returnList;
		} else {
			throw createMethodException("One of the date or time received are not valid "
					+ firstDateString + " , " + firstTimeString, Severity.INFO);
		}

	}

	/**
	 * True when any route of the row appears in routes; an empty row list gives false, so that row
	 * is skipped.
	 */
	private static boolean containsRoute(List<String> abxRouteList, List<String> routes) {
		for (String aRoute : abxRouteList) {
			if (routes.contains(aRoute)) {
				return true;
			}

		}
		return false;
	}

	/**
	 * Minutes between two date/time pairs.
	 * 
	 * @param timeStr1
	 * @param dateStr1
	 * @param timeStr2
	 * @param dateStr2
	 * @param dateFormat
	 * @return minute difference
	 * @throws ExpressionEngineException
	 */
	public static Integer handleDateDiffWithMinutes(String timeStr1, String dateStr1,
			String timeStr2, String dateStr2, String dateFormat) throws ExpressionEngineException {
		// Both dates are parsed with dateFormat and given their hour and minute, then compared
		// with date1 as the first argument of fieldDifference; any exception along the way is
		// wrapped in one ExpressionEngineException.
		int diff = 0;
		try {
			Date date1 = DateUtils.getDate(dateStr1, dateFormat);
			Date date2 = DateUtils.getDate(dateStr2, dateFormat);
			date1 = DateUtils.setHrMin(date1, timeStr1);
			date2 = DateUtils.setHrMin(date2, timeStr2);
			diff = DateUtils.fieldDifference(date1, date2, Calendar.MINUTE);
		} catch (Exception ex) {
			throw new ExpressionEngineException(
					"Exception Occurred in handleDatesWithMinutes method", ex);
		}
		return new Integer(diff);
	}

	/**
	 * Flattens a collection of collections into one collection.
	 * 
	 * @param lookupList
	 * @return the flattened collection, or the input if it is already flat
	 */
	public static Collection<String> mergeLookupLists(Collection lookupList) {
		// Only the first element decides the shape. If it is a Collection, every element is cast
		// to Collection and the contents are appended in iteration order, so [[a,b],[c]] becomes
		// [a,b,c]; otherwise the input itself is returned. An empty input makes toArray()[0] throw
		// ArrayIndexOutOfBoundsException.
		Object first = lookupList.toArray()[0];
		if (first instanceof Collection) {
			// We have a list-of-lists; flatten it to a single list.
			Collection<String> newLookupList = new ArrayList<String>();
			for (Iterator it = lookupList.iterator(); it.hasNext();) {
				newLookupList.addAll((Collection) it.next());
			}
			return newLookupList;
		}
		return lookupList;
	}

	/**
	 * Every validation failure raised in this class goes through here with Severity.INFO.
	 */
	private static MethodException createMethodException(String message, Severity sev) {
		MethodException me = new MethodException(message);
		me.setSeverity(sev);
		return me;
	}

}

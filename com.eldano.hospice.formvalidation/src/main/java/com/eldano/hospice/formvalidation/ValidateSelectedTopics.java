package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * 
 * This function takes in a list of topic names, 3 dates and a date format. It
 * converts the 3 dates into a DATE format. It gets the version number of the
 * selected topics at the first date and, if that date lies between the second
 * and third dates, checks which topic names were chosen together. Depending on
 * the version, certain pairs of topic names are invalid. If not, then they are
 * valid.
 * 
 *
 */
public class ValidateSelectedTopics extends Method {

	/**
	 * Returns false only when a forbidden pair of topics is selected at a date within the given
	 * range; every other path, including exceptions, gives true.
	 */
	public Boolean internalExecute(Context ctx) {
		boolean HFFound = false;
		boolean AMIFound = false;
		boolean PNEFound = false;
		boolean SCIPFound = false;
		String version = null;
		try {

			// Argument 0 must be a List of Strings; any other element type throws
			// ClassCastException and the handler returns true.
			List validList = parseListValueArgument(0);
			String dateStr = parseSingleValueArgument(1);
			String startDateStr = parseSingleValueArgument(2);
			String endDateStr = parseSingleValueArgument(3);
			String format = parseSingleValueArgument(4);

			Date date = DateUtils.getDate(dateStr, format);
			Date startDate = DateUtils.getDate(startDateStr, format);
			Date endDate = DateUtils.getDate(endDateStr, format);

			if (validList != null && !validList.isEmpty()) {
				for (Iterator itr = validList.iterator(); itr.hasNext();) {
					// Only PN, SCIP, AMI and HF are recognised and other names are skipped.
					// version keeps the last recognised topic's version in list order, so [AMI,
					// HF] uses HF's version.
					String topicName = (String) itr.next();
					if (topicName.equals("PN")) {
						PNEFound = true;
						version = ProjectUtils.getVersion(APPPlugin.appName(), topicName, date);
					} else if (topicName.equals("SCIP")) {
						SCIPFound = true;
						version = ProjectUtils.getVersion(APPPlugin.appName(), topicName, date);
					} else if (topicName.equals("AMI")) {
						AMIFound = true;
						version = ProjectUtils.getVersion(APPPlugin.appName(), topicName, date);
					} else if (topicName.equals("HF")) {
						HFFound = true;
						version = ProjectUtils.getVersion(APPPlugin.appName(), topicName, date);
					}
				}
				// No recognised topic leaves version null and the result is true.
				if (version != null) {

					// a version that is not numeric ends in the exception handler
					new Double(version).doubleValue();

					// Both bounds are inclusive. A date outside startDate to endDate returns true.
					if ((date.equals(startDate) || date.after(startDate))
							&& (date.equals(endDate) || date.before(endDate))) {

						/*
						 * In version 1.0, choosing any two of AMI, HF and PN
						 * (Pneumonia), or SCIP together with PN, is invalid.
						 * Otherwise its valid
						 */
						if (version.equals("1.0")) {
							// SCIP conflicts only with PN, and only in version 1.0.
							if (((AMIFound == true && HFFound == true) || (AMIFound == true && PNEFound == true)
									|| (HFFound == true && PNEFound == true) || (SCIPFound == true && PNEFound == true))) {
								return false;
							}
							// For example [SCIP, AMI] at version 1.0 is valid.
							return true;
						}
						/*
						 * In other versions, choosing any two of AMI, HF and
						 * PN (Pneumonia) is invalid. Otherwise its valid
						 */
						else {
							if (AMIFound == true && HFFound == true) {
								return false;
							}
							if (AMIFound == true && PNEFound == true) {
								return false;
							}
							if (HFFound == true && PNEFound == true) {
								return false;
							}
							return true;
						}
					} else if ((date.equals(startDate) || date.after(startDate))
							&& (date.equals(endDate) || date.before(endDate)) && (version.equals("1.1") || version.equals("1.2"))) {
                       
						/*
						 * In versions 1.1 and 1.2, choosing any two of AMI, HF
						 * and PN (Pneumonia) is invalid. Otherwise its valid
						 */
						if (AMIFound == true && HFFound == true) {
							return false;
						}
						if (AMIFound == true && PNEFound == true) {
							return false;
						}
						if (HFFound == true && PNEFound == true) {
							return false;
						}
						return true;

					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}

	/**
	 * Returns the argument at argIndex cast to List, or null when the index is past the end or the
	 * argument is null.
	 */
	public List parseListValueArgument(int argIndex) {
		List retVal = null;
		if (!getArguments().isEmpty() && (argIndex < arguments.size()) && (getArguments().get(argIndex) != null)) {
			retVal = (List) getArguments().get(argIndex);
		}
		return retVal;
	}

}

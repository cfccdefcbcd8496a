package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.Calendar;
import java.util.Date;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * This function takes the following parameters 
 * - date1 - admit date
 * - date2 - discharge date
 * - dateFormat - format of the date
 * - duration - Length of Stay minimum days
 * - allowableDate - allowed changed date
 * - topicName - topic name for the time period
 * 
 * The function finds the time period using the
 * discharge date and topic name, checks that the
 * time period starts on or after the allowable date and 
 * finds the length of stay between admit and 
 * discharge date. And compares that value against 
 * the given length of stay value. If the length of 
 * stay is greater than the given value, then it 
 * returns 'true' or else it returns 'false'.
 * 
 *
 */
public class ValidateLengthOfStay extends Method {

	/**
	 * Returns true only when every lookup succeeds, the period starts on or after allowableDate,
	 * and the stay is longer than duration.
	 */
	public Boolean internalExecute(Context ctx) {
		//configure parameters
		String admitDateStr = parseSingleValueArgument(0);
		String dischargeDateStr = parseSingleValueArgument(1);
		String format = parseSingleValueArgument(2);
		String duration = parseSingleValueArgument(3);
		String allowableDateStr = parseSingleValueArgument(4);
		String topicName = parseSingleValueArgument(5);

		try {

			// The thrown method exception is caught below, so invalid dates end in false rather
			// than reaching the caller.
			if (!DateUtils.isValidDate(admitDateStr, format) || !DateUtils.isValidDate(dischargeDateStr, format)) {
				throw createMethodException(
						"One of the dates received is not valid " + admitDateStr + "," + dischargeDateStr,
						ExpressionEngineException.Severity.INFO);
			}
			
			//get admitDate and discharge date in Date format
			Date admitDate = null;
			Date dischargeDate = null;
			String version = null;
			admitDate = DateUtils.getDate(admitDateStr, format);
			dischargeDate = DateUtils.getDate(dischargeDateStr, format);
			Date allowableDate = DateUtils.getDate(allowableDateStr, format);
			// duration must be an integer string; anything else throws and ends in false.
			int durationValue = new Integer(duration).intValue();
			int diff = 0;
	
			// get the timePeriod from discharge date, topic and version
			if (topicName != null) {
				// The period is looked up by discharge date, not admit date.
				TimePeriod timePeriod = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName,
						dischargeDate);
				if (timePeriod != null) {
					version = timePeriod.getVersion().toString();
					// Find the topic for the time period's version
					Topic topic = ProjectUtils.findTopicInProject(topicName, version);
					if (topic != null) {
						if(isValidTimePeriodCheck(timePeriod, allowableDate)){
							// calculate the difference between discharge date and admit date.
							diff = DateUtils.fieldDifference(dischargeDate, admitDate, Calendar.DAY_OF_YEAR);
							// Strictly greater: with durationValue 10, a diff of 10 gives false
							// and 11 gives true.
							if (diff > durationValue) {
								return true;
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * True when the period starts on or after allowableDate. A null allowableDate makes after
	 * throw, which the caller catches and turns into false.
	 */
	private static boolean isValidTimePeriodCheck(TimePeriod timePeriod, Date allowableDate){
		Date startDate = ((XMLCalendar) (Object) timePeriod.getStartDate()).getDate();
		if(startDate.equals(allowableDate) || startDate.after(allowableDate)){
			return true;
		}
		return false;
	}

}

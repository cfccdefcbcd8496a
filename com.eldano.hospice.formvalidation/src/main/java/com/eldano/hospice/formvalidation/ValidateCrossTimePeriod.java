package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.Date;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * 
 * This function takes in two dates, a topic name and finds the time period for
 * the topic name for each date. If the two time periods are the same, then it
 * returns 'false'. Otherwise it goes ahead and returns 'true'.
 * 
 *
 */
public class ValidateCrossTimePeriod extends Method{
	
	/**
	 * Returns true when the two dates fall in different time periods of the topic, and false when
	 * they share one or cannot be compared.
	 */
	public Boolean internalExecute(Context ctx) {
		try{
			
			String topicName = parseSingleValueArgument(0);
			String fromDateStr = parseSingleValueArgument(1);
			String toDateStr = parseSingleValueArgument(2);
			String format = parseSingleValueArgument(3);
			
			Date fromDate = DateUtils.getDate(fromDateStr, format);
			Date toDate = DateUtils.getDate(toDateStr, format);
			
			TimePeriod fromDateTP = null;
			TimePeriod toDateTP = null;
			
			// A null date ends with false, the same answer as two matching periods.
			if(fromDate == null || toDate ==null){
				return false;
			}
			
			fromDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, fromDate);
			toDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, toDate);
			
			if(fromDateTP == null || toDateTP ==null){
				return false;
			}
			
			// Periods count as the same only when start, end and version all match; a difference
			// in any one falls through to true.
			if(((XMLCalendar) (Object) fromDateTP.getStartDate()).getDate().equals(((XMLCalendar) (Object) toDateTP.getStartDate()).getDate()) && 
					((XMLCalendar) (Object) fromDateTP.getEndDate()).getDate().equals(((XMLCalendar) (Object) toDateTP.getEndDate()).getDate()) &&
					fromDateTP.getVersion().equals(toDateTP.getVersion())){
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

}

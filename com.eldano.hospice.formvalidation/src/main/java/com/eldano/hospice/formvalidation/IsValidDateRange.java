/*
 * Expression method checking that a date lies in the time period configured for a topic; arguments
 * are topic name, date text and format. A date the format cannot parse passes. With a covering
 * period the date must lie within its bounds; otherwise it is compared with the latest end date
 * across all project periods. Any exception is rethrown as an INFO-severity method exception.
 */
package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.exception.MethodException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

public class IsValidDateRange extends Method {

	
	@SuppressWarnings({ "deprecation", "unchecked" })
	@Override
	public Boolean internalExecute(Context ctx) throws MethodException {
		
	    Boolean retValue = true;
	    String topicName = parseSingleValueArgument(0);
		String dateStr = parseSingleValueArgument(1);
		String format = parseSingleValueArgument(2);
		
		Date date = null;
		Date fromDate =null;
		Date toDate = null;
		List<TimePeriod> timePeriods = new ArrayList<TimePeriod>();
		
		try {
		    
            if(!DateUtils.isValidDate(dateStr, format)) {
                        
                return retValue;           
            }
            
			date = DateUtils.getDate(dateStr, format);			
			date = DateUtils.getDate(dateStr, format);
			
			TimePeriod timePeriod = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(),topicName, date);
			if(timePeriod != null) {			
				fromDate = ((XMLCalendar)timePeriod.getStartDate()).getDate();
				toDate = ((XMLCalendar)timePeriod.getEndDate()).getDate();
			} else {
				timePeriods = (List) ProjectUtils.getTimePeriodsForCurrentProject(APPPlugin.appName());
				Date latestEndDate = null;
				// Keeps the greatest end date; an empty list leaves it null, and the comparison
				// below then throws, which surfaces as the method exception.
				for(TimePeriod tp: timePeriods) {				
					XMLCalendar endDate = (XMLCalendar)tp.getEndDate();		
					if(latestEndDate== null) {
						latestEndDate = endDate.getDate();
					}
					if(endDate.getDate().after(latestEndDate)) {
						latestEndDate = endDate.getDate();
					}
				}
				if(date.after(latestEndDate)) {
					return false;
				} else if(date.before(latestEndDate)) {
					return true;
				}
			}
            
        } catch (Exception e) {
            throw createMethodException("One of the dates or times received are not valid "+dateStr+" , From Date= "+fromDate+" ,  To Date = "+toDate, ExpressionEngineException.Severity.INFO);
        }
		
		if(fromDate != null && toDate != null) {			 
			 // before and after are strict, so both bounds are inclusive: with a period from day
			 // 10 to day 20, day 20 passes and day 21 fails.
			 if(date.before(fromDate) || date.after(toDate)) {
				 retValue = false;
			 }
		}

		return retValue;
	}


}

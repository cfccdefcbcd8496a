/*
 * Expression method checking that a measure's reference date falls inside the topic's configured
 * time period; arguments are topic name, discharge date, admit date and format. The discharge date
 * is used when present, otherwise the admit date, and no matching period makes the check fail.
 * Parse or lookup errors are rethrown as INFO-severity method exceptions.
 */
package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.Date;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.exception.MethodException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

public class IsValidMeasureDateRange extends Method {

	
	@SuppressWarnings("deprecation")
	@Override
	public Boolean internalExecute(Context ctx) throws MethodException {
		
	    Boolean retValue = true;
	    String topicName = parseSingleValueArgument(0);
		String dischargeDateStr = parseSingleValueArgument(1);
		String admitDateStr = parseSingleValueArgument(2);
		String format = parseSingleValueArgument(3);
		
		Date date = null;
		Date dischargeDate =null;
		Date admitDate =null;
		Date fromDate =null;
		Date toDate = null;		
		
		try {
			dischargeDate = DateUtils.getDate(dischargeDateStr, format);
			admitDate = DateUtils.getDate(admitDateStr, format);
			date = getDateForTimePeriodCalculation(admitDate,dischargeDate);		
			
			TimePeriod timePeriod = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(),topicName, date);
			if(timePeriod != null) {			
				fromDate = ((XMLCalendar)timePeriod.getStartDate()).getDate();
				toDate = ((XMLCalendar)timePeriod.getEndDate()).getDate();
			} else {
				// Unlike IsValidDateRange, there is no fallback to the latest project end date
				// here.
				retValue = false;
			}
            
        } catch (Exception e) {
            throw createMethodException("One of the dates or times received are not valid "+date+" , From Date= "+fromDate+" ,  To Date = "+toDate, ExpressionEngineException.Severity.INFO);
        }
		
		if(fromDate != null && toDate != null) {			 
			 // Strict comparisons make both ends inclusive, so a date equal to the period's start
			 // or end passes.
			 if(date.before(fromDate) || date.after(toDate)) {
				 retValue = false;
			 }
		}
		return retValue;
	}
	
	/**
	 * A null discharge date falls back to the admit date, which may itself be null.
	 */
	public Date getDateForTimePeriodCalculation(Date admitDate,Date dischargeDate){
		
		Date returnDate=dischargeDate;
	
		if( returnDate==null) {
			returnDate=admitDate;
		}
		
		return returnDate;
	}

}

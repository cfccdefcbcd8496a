package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.Date;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * 
 * This function takes in two dates and topic name as parameters. 
 * It converts the two dates into Date format. It finds the 
 * TimePeriod of the topic for each date. If either of the two
 * time periods is not defined, then it returns 'true' or else 'false'. 
 * 
 *
 */
public class ValidateScopeForCrossDischargeDate extends Method{
	
	/**
	 * Returns true when the topic has no time period at either date.
	 */
	public Boolean internalExecute(Context ctx) {
		try{
			
			String topicName = parseSingleValueArgument(0);
			String changedDateStr = parseSingleValueArgument(1);
			String previousDateStr = parseSingleValueArgument(2);
			String format = parseSingleValueArgument(3);
			
			// Neither date is checked for null before the period lookups.
			Date changedDate = DateUtils.getDate(changedDateStr, format);
			Date previousDate = DateUtils.getDate(previousDateStr, format);
			
			//Get the TimePeriod for the input dates and topic names
			TimePeriod changedDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, changedDate);
			// Both lookups use the same topic, so only the date decides which period is found.
			TimePeriod previousDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, previousDate);
			
			//If any of the two time periods is null, then return 'true'. Otherwise return 'false'
			if(changedDateTP == null || previousDateTP ==null){
				return true; //either the changed date time period or the previous date's time period is not defined
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

}

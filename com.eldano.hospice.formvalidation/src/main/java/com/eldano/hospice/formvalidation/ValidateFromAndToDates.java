package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * 
 * This function takes in a date and a topic name,  and 
 * checks if the date matches the time period of the selected
 * topic name. If it does, then it returns 'false'.
 *
 */
public class ValidateFromAndToDates extends Method{
	
	/**
	 * Returns true only when the topic has no time period at the date.
	 */
	public Boolean internalExecute(Context ctx) {
		try{
			
			String topicName = parseSingleValueArgument(0);
			String dateStr = parseSingleValueArgument(1);
			String format = parseSingleValueArgument(2);
		 
			Date date = DateUtils.getDate(dateStr, format);
			
			// A null or empty topic name returns false before any lookup.
			if(StringUtils.isEmpty(topicName)){
				return false;
			}
			
			TimePeriod dateTP = null;
			
			if(date == null || !StringUtils.isNotEmpty(topicName)){
				return false;
			}
			
			dateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, date);
			
			// A found period gives false, and so does any exception caught below.
			if(dateTP == null){
				//No Time Period is defined
				return true;
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}

}

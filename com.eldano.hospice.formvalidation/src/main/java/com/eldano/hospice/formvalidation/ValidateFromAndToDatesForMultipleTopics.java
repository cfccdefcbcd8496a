package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * 
 * This function takes in a date and a list of topic names,  
 * and checks if the date falls outside the time periods of the  
 * selected topic names. If any one of the topics has no time period
 * defined for the date, then it returns 'true'; otherwise 'false'.
 *  
 *
 */
public class ValidateFromAndToDatesForMultipleTopics extends Method{
	
	/**
	 * Returns true as soon as one listed topic has no time period at the date.
	 */
	public Boolean internalExecute(Context ctx) {
		try{
			
			String topicNames = parseSingleValueArgument(0);
			String dateStr = parseSingleValueArgument(1);
			String format = parseSingleValueArgument(2);
			
			//expected output for this as topicNames is ''Topic 11' , 'Topic 22' , 'Topic 33'' is topicList=['Topic 11','Topic 22','Topic 33']
			//which need to be String tokenize by ','
			ArrayList<String> topicList = new ArrayList<String>();
			// Same splitting as the cross-period checks: commas separate names, quotes become
			// spaces and are trimmed away.
			StringTokenizer st = new StringTokenizer(topicNames,",");
			   while (st.hasMoreTokens())
			   {
				   topicList.add(st.nextToken().replace("'", " ").trim());
			   }
		 
			Date date = DateUtils.getDate(dateStr, format);
			
			TimePeriod dateTP = null;
			
			// An empty topic list skips the loop and returns false.
			if(topicList != null && !topicList.isEmpty()){
				
				for (Iterator itr = topicList.iterator(); itr.hasNext(); ) {
					String topicName = (String) itr.next();
					
					// A null date returns false, but only once there is at least one topic.
					if(date == null){
						return false;
					}
					
					dateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, date);
					// The first topic without a period decides; when every topic is covered the
					// result is false.
					if(dateTP == null){
						//No Time Period is defined
						return true;
					}
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		return false;
	}
	
	/**
	 * Returns the argument at argIndex cast to List, or null when the index is past the end or the
	 * argument is null; a non-list argument throws ClassCastException.
	 */
	public List parseListValueArgument(int argIndex)  {
		List retVal = null;
		if (!getArguments().isEmpty() && (argIndex < arguments.size()) && (getArguments().get(argIndex) != null)) {
			retVal = (List)getArguments().get(argIndex);
		}
		return retVal;
	}
}

package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.StringTokenizer;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * 
 * This function takes in two dates, a list of topics and
 * finds the time period for the topic name for each 
 * date. If the two time periods are the same, then it 
 * returns 'false'. Otherwise it goes ahead and returns 'true'.
 * 
 *
 */
public class ValidateCrossTimePeriodForMultipleTopics extends Method{
	
	/**
	 * Returns true only when every listed topic has different time periods at the two dates.
	 */
	public Boolean internalExecute(Context ctx) {
		try{
			
			String topicNames = parseSingleValueArgument(0);
			String fromDateStr = parseSingleValueArgument(1);
			String toDateStr = parseSingleValueArgument(2);
			String format = parseSingleValueArgument(3);
			
			//expected output for this as topicNames is ''Topic 11' , 'Topic 22' , 'Topic 33'' is topicList=['Topic 11','Topic 22','Topic 33']
			//which need to be String tokenize by ','
			ArrayList<String> topicList = new ArrayList<String>();
			// Splits on commas only, then turns each quote into a space and trims, so "'Topic 11'
			// , 'Topic 22'" gives Topic 11 and Topic 22. A null topicNames throws here and ends in
			// false through the handler.
			StringTokenizer st = new StringTokenizer(topicNames,",");
			   while (st.hasMoreTokens())
			   {
				   topicList.add(st.nextToken().replace("'", " ").trim());
			   }

			Date fromDate = DateUtils.getDate(fromDateStr, format);
			Date toDate = DateUtils.getDate(toDateStr, format);
			
			TimePeriod fromDateTP = null;
			TimePeriod toDateTP = null;
			
			// An empty topic list returns false.
			if(topicList != null && !topicList.isEmpty()){
				
				for (Iterator itr = topicList.iterator(); itr.hasNext(); ) {
					
					String topicName = (String) itr.next();
					
					// Checked inside the loop, so null dates only matter once there is a topic to
					// check.
					if(fromDate == null || toDate ==null){
						return false;
					}
					
					fromDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, fromDate);
					toDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topicName, toDate);
	
					if(fromDateTP == null || toDateTP ==null){
						return false;
					}
					
					// The first topic whose two periods match in start, end and version returns
					// false.
					if(((XMLCalendar) (Object) fromDateTP.getStartDate()).getDate().equals(((XMLCalendar) (Object) toDateTP.getStartDate()).getDate()) && 
							((XMLCalendar) (Object) fromDateTP.getEndDate()).getDate().equals(((XMLCalendar) (Object) toDateTP.getEndDate()).getDate()) &&
							fromDateTP.getVersion().equals(toDateTP.getVersion())){
						return false;
					}
				}
			}else{
				return false;
			}
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
		return true;
	}

}

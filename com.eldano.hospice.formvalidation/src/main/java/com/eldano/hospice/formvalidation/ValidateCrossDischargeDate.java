/*
 * Expression method checking that a changed date falls in a different topic time period from the
 * previous date; arguments are topic name, changed date, previous date and format. An unparsable
 * changed date fails, and if either date has no period for the topic the check passes.
 */
package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.util.Date;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

public class ValidateCrossDischargeDate extends Method {
	
	@SuppressWarnings("deprecation")
	@Override
	public Boolean internalExecute(Context ctx)  {
		
		try {
		    TimePeriod changedDateTP = null;
		    TimePeriod previousDateTP = null;
	        String topicName = parseSingleValueArgument(0);
			String changedDateStr = parseSingleValueArgument(1);			
			String previousDateStr = parseSingleValueArgument(2);
			String format = parseSingleValueArgument(3);
			
			Date changedDate = null;		
			Date previousDate =null;
			
             // Only the changed date is format-checked before parsing.
             if(!DateUtils.isValidDate(changedDateStr, format)) {                        
                return false;           
            }
            
			changedDate = DateUtils.getDate(changedDateStr, format);
			previousDate = DateUtils.getDate(previousDateStr, format);
			
			changedDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(),topicName, changedDate);
			previousDateTP = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(),topicName, previousDate);
			
			// A missing period on either side leaves nothing to compare, so the change is allowed.
			if(changedDateTP ==null || previousDateTP == null) {
			    return true;
			}
			
			// The periods count as the same only when start, end and version all match, and then
			// the check fails. Any exception is logged and gives false.
			if(((XMLCalendar)changedDateTP.getStartDate()).getDate().equals(((XMLCalendar)previousDateTP.getStartDate()).getDate()) &&
					   ((XMLCalendar)changedDateTP.getEndDate()).getDate().equals(((XMLCalendar)previousDateTP.getEndDate()).getDate()) &&
					           changedDateTP.getVersion().equals(previousDateTP.getVersion())) {
			    return false;
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			return false;
		}	
		

		// Reached when the periods differ in start, end or version, so the same start and end
		// under another version still passes.
		return true;
	}
}

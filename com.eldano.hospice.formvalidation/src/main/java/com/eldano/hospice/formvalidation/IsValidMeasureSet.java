/*
 * Expression method that is true when the first argument, trimmed, equals a topic name of the
 * current project ignoring case; any exception is printed and gives false.
 */
package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.util.ProjectUtils;

public class IsValidMeasureSet extends Method {

	@Override
	public Boolean internalExecute(Context ctx) {
		
		try {					
			String topicName = parseSingleValueArgument(0);
				for(String projectTopic : ProjectUtils.getTopicsNames(APPPlugin.appName())) {
					if(projectTopic.equalsIgnoreCase(topicName.trim())) {
						return true;
					}
				}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return false;		
	}	
}

/*
 * Checks a patient's age against a topic-specific limit. Two date strings are parsed with a shared
 * format, and their whole-year difference is taken without regard to sign. The result is true only
 * when the given topic is one of the application's core topics and that difference is below the
 * supplied age. Blank or invalid dates raise an INFO-severity method exception, and failures
 * during the lookup return false.
 */
package com.eldano.hospice.formvalidation;

import com.eldano.app.APPPlugin;

import java.math.BigDecimal;
import java.util.Calendar;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.expression.engine.utils.DateUtils;
import org.ifmc.qms.util.ProjectUtils;

public class ValidatePatientAge extends Method {

  public Boolean internalExecute(Context ctx) throws ExpressionEngineException {
	  int aDateIndex = 0;
	  int bDateIndex = 1;
	  int formatIndex = 2;
	  int topicNameIndex = 3;
	  int ageIndex=4;
	  String aDateStr = parseSingleValueArgument(aDateIndex);
	  String bDateStr = parseSingleValueArgument(bDateIndex);
	  String format = parseSingleValueArgument(formatIndex);
	  String topicName= parseSingleValueArgument(topicNameIndex);
	  String age = parseSingleValueArgument(ageIndex);
	  // The age is parsed before any date check, so a null or non-numeric age throws
	  // NumberFormatException out of the method.
	  int ageInYears = new Integer(age).intValue();
	  int diff=0;
	  if ((aDateStr == null)  || (aDateStr.trim().length() == 0) || (bDateStr == null)  || (bDateStr.trim().length() == 0) || !DateUtils.isValidDate(aDateStr, format) || !DateUtils.isValidDate(bDateStr, format)){
		  throw createMethodException("One of the dates received are not valid " + aDateStr + " , " + bDateStr, ExpressionEngineException.Severity.INFO);
	   }else{
		   try{
			   String [] topicNames = ProjectUtils.getCoreTopicNames(APPPlugin.appName());
			   for(int i=0;i<topicNames.length;i++){
				   // A topic name that is not among the core topics never reaches the age
				   // comparison, so the method returns false.
				   if(topicNames[i].equals(topicName)){
					   diff = handleSingleValidation(aDateStr, bDateStr,format);
					   if(diff < ageInYears){
						   return true;   
					   }
				   }
			   }
		   }catch(Exception e){
				e.printStackTrace();
		   }
		   return false;
	   }
  }
  private Integer handleSingleValidation(String aDate, String bDate, String format) throws ExpressionEngineException {
	  int diff=0;
	  try{
		  diff = DateUtils.fieldDifference(DateUtils.getDate(aDate,format),DateUtils.getDate(bDate, format),Calendar.YEAR);
	  }catch(Exception e){
		  // This exception is caught by the handler in internalExecute, so a failed date
		  // conversion ends as false.
		  throw new ExpressionEngineException("Exception Occurred in method"+this.getClass().getName(), e);
	  }
	  // Taking the absolute value makes the order of the two dates irrelevant: a difference of -3
	  // becomes 3.
	  if(diff<0){
		  return new Integer(new BigDecimal(diff).abs().intValue());
	  }else{
		  return new Integer(diff);
	  }
  }
}

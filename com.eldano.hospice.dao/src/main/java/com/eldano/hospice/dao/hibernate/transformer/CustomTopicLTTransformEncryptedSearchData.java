/*
 * Turns each query row into a TopicLT with a Patient attached, filling both by reflective setter
 * calls. The insertion-ordered methods map supplies, in column order, each property name and a
 * sample value whose type (Date or String) selects the setter's parameter. Keys registered through
 * addPatientColumn are routed to the Patient after their prefix is stripped, and all other keys go
 * to the TopicLT. Both the map and the patient keys must be set before rows arrive, since
 * transformTuple reads them on every call.
 */
package com.eldano.hospice.dao.hibernate.transformer;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.TopicLT;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.transform.ResultTransformer;

public class CustomTopicLTTransformEncryptedSearchData implements ResultTransformer {
	
	private Object obj;
	private LinkedHashMap<String, Object> methods;
	private HashSet<String> patientColumns;
	private HashSet<String> topicLTColumns;
	
	public CustomTopicLTTransformEncryptedSearchData(){
		methods = new LinkedHashMap<String,Object>();
		patientColumns = new HashSet<String>();
		topicLTColumns = new HashSet<String>();
	}

	public Object transformTuple(Object[] tuple, String[] aliases) {
		Object topicLTObject = new TopicLT();
		Object patientObject = new Patient();
		Object transformObject;
				
		
		int i = 0;
		
		for (Map.Entry<String, Object> entry : methods.entrySet()) {
			String methodName = entry.getKey();
			Object value = entry.getValue();			
			
		    Class[] param = new Class[1];
			param[0] = String.class;
			// Each entry starts out aimed at TopicLT, so a previous Patient entry does not carry
			// over.
			transformObject = topicLTObject;
			Class<?> searchingClass = TopicLT.class;
			
			// Patient columns carry an 8-character prefix before the property name
			if (patientColumns.contains(methodName)){
				searchingClass = Patient.class;
				// A patient key of exactly 8 characters leaves an empty name, and the substring
				// below then throws StringIndexOutOfBoundsException.
				methodName = methodName.substring(8, methodName.length());
				transformObject = patientObject;
			}

			try {

				String methodNameFormatted = 
					new StringBuilder("set")
						.append(methodName.substring(0,1).toUpperCase())
						.append(methodName.substring(1, methodName.length()))
						.toString();
				
				if (value instanceof Date){
					param[0] = Date.class;
					Method method = searchingClass.getMethod (methodNameFormatted, param);
					method.invoke(transformObject, (Date) tuple[i]);
				} else if (value instanceof String){
					param[0] = String.class;
					Method method = searchingClass.getMethod (methodNameFormatted, param);
					method.invoke(transformObject, (String) tuple[i]);
				}


			} catch (NoSuchMethodException e) {
				// Reflection failures propagate out of the query as Hibernate's own unchecked
				// exception.
				throw new HibernateException(e);
			} catch (SecurityException e) {
				throw new HibernateException(e);
			} catch (IllegalAccessException e) {
				throw new HibernateException(e);
			} catch (IllegalArgumentException e) {
				throw new HibernateException(e);
			} catch (InvocationTargetException e) {
				throw new HibernateException(e);
			}
			
			
			// Advances even after a skipped setter, so later entries keep their columns.
			i++;			
		}
		
		TopicLT tlt = (TopicLT) topicLTObject;
		Patient pat = (Patient) patientObject;
		// The Patient is attached even when no entry is routed to it, in which case this method
		// has set none of its properties.
		tlt.setPatient(pat);
		
		return tlt;
	}

	public List transformList(List paramList) {
		return paramList;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	public void setMethods(LinkedHashMap<String, Object> methods) {
		this.methods = methods;
	}
	
	/**
	 * Matches only when the string equals a methods key exactly, prefix included.
	 */
	public void addPatientColumn(String patientColumn){
		patientColumns.add(patientColumn);
	}
	
	public void addTopicLTColumn(String topicLTColumn){
		this.topicLTColumns.add(topicLTColumn);
	}

}

/*
 * Builds one object per query row by calling setters chosen at run time. Each entry of the
 * insertion-ordered methods map gives a property name, and its value's type gives the setter's
 * parameter type; the entry's position picks the tuple column. setObj must be called before any
 * row is transformed, because the searched class comes from obj. The result is a new Patient when
 * obj is a Patient. The column aliases are not consulted.
 */
package com.eldano.hospice.dao.hibernate.transformer;

import com.eldano.hospice.dao.dt.Patient;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.transform.ResultTransformer;

public class CustomPatientIDAndSingleFieldTransformer implements
		ResultTransformer {
	
	private Object obj;
	private LinkedHashMap<String, Object> methods;
	
	public CustomPatientIDAndSingleFieldTransformer() {
		methods = new LinkedHashMap<String, Object>();
	}
	
	public Object transformTuple(Object[] tuple, String[] aliases) {
		Object transformObject = new Object();
		if (obj instanceof Patient){
			transformObject = new Patient();
		}

		// Throws NullPointerException while obj is still null, so setObj is a precondition of
		// every row.
		Class<?> searchingClass = obj.getClass();
		int i = 0;
		
		// Each map key names a property; its value's type selects the setter's parameter type
		for (Map.Entry<String, Object> entry : methods.entrySet()) {
			String methodName = entry.getKey();
			Object value = entry.getValue();
		    
		    Class[] param = new Class[1];
			param[0] = String.class;

			try {

				// For example the key lastName becomes setLastName; an empty key makes substring
				// throw StringIndexOutOfBoundsException, which is not wrapped.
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
				// Failures are raised to the caller instead of leaving the property unset.
				throw new RuntimeException(e);
			} catch (SecurityException e) {
				throw new RuntimeException(e);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			} catch (IllegalArgumentException e) {
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}

			// An entry whose value is neither Date nor String sets nothing but still uses up a
			// column.
			i++;
		}
		
		return transformObject;		
	}

	public List transformList(List paramList) {
		return paramList;
	}

	public void setObj(Object obj) {
		this.obj = obj;
	}

	/**
	 * Map order must match the query's column order, since the i-th entry reads tuple[i].
	 */
	public void setMethods(LinkedHashMap<String, Object> methods) {
		this.methods = methods;
	}
	
	

}

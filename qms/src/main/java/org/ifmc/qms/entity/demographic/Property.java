package org.ifmc.qms.entity.demographic;

import org.eclipse.emf.ecore.EObject;

/**
 * One value of a record's demographic, by name, such as its admission date ("AdmitDate").
 */
public interface Property extends EObject {

	String getName();

	void setName(String name);

	Object getValue();

	void setValue(Object value);

	Display getType();

	void setType(Display type);
}

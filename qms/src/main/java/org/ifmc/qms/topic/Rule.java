package org.ifmc.qms.topic;

import org.eclipse.emf.ecore.EObject;

/**
 * A measure of a topic: its name and description, and its expression over the record's answers, which holds
 * (measure "Y") or not ("N") for a complete record. The result of the last run is kept in measure and
 * measureValue.
 */
public interface Rule extends EObject {

	String getName();

	String getDescription();

	String getExpression();

	/** Whether the measure is always selected for a facility. */
	boolean isRequired();

	String getMeasure();

	void setMeasure(String measure);

	String getMeasureValue();

	void setMeasureValue(String measureValue);
}

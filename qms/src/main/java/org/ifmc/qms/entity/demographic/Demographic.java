package org.ifmc.qms.entity.demographic;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The values of a record that are not answers of its questions: its dates, abstractor and time spent.
 */
public interface Demographic extends EObject {

	EList<Property> getProperty();
}

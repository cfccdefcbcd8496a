package org.ifmc.qms.project;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The project definition: its data models and its time periods with the topics (record types) of each.
 */
public interface Project extends EObject {

	String getName();

	EList<Model> getModel();

	EList<TimePeriod> getTimePeriod();
}

package org.ifmc.qms.project;

import org.eclipse.emf.ecore.EObject;

/**
 * A record type of a time period, such as "HA-HART Admission".
 */
public interface Topic extends EObject {

	String getName();

	boolean isPersistable();

	/** Where its questions are defined, in the plug-in that contributes the project. */
	String getLocation();
}

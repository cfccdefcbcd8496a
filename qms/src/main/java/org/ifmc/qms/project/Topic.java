package org.ifmc.qms.project;

import org.eclipse.emf.ecore.EObject;

/**
 * A record type of a time period, such as "HA-HART Admission".
 */
public interface Topic extends EObject {

	String getName();

	boolean isPersistable();
}

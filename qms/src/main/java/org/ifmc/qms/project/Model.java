package org.ifmc.qms.project;

import org.eclipse.emf.ecore.EObject;

/**
 * A data model of the project ("Patient", "Facility", "User", ...) and where its definition lies.
 */
public interface Model extends EObject {

	String getName();

	String getLocation();
}

package org.ifmc.qms.database.model.database;

import org.eclipse.emf.ecore.EObject;

/**
 * An SQL script: its location is relative to the plug-in that contributes the definition.
 */
public interface Script extends EObject {

	String getLocation();
}

package org.ifmc.qms.database.model.database;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The version a new database is created at, and the scripts that create it.
 */
public interface InitializationOrUpgrade extends EObject {

	String getCurrentAppVersion();

	EList<Script> getInitializationFile();
}

package org.ifmc.qms.database.model.database;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * The scripts that bring a database to a version.
 */
public interface Upgrade extends EObject {

	String getVersion();

	EList<Script> getUpgradeFile();
}

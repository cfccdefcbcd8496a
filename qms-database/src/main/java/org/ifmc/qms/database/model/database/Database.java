package org.ifmc.qms.database.model.database;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A database definition: the scripts that create a new database at the current version, and the upgrades.
 */
public interface Database extends EObject {

	InitializationOrUpgrade getInitializationOrUpgrade();

	EList<Upgrade> getUpgrade();
}

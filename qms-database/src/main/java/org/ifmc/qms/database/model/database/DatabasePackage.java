/*
 * The database-definition model is built in code with ModelObject: first the package and its
 * factory, then the four classes with their attributes and containments in the static block. Each
 * Impl class implements one interface and reads its features by name through get. The factory
 * picks the implementation by class name, and any name other than the first three gets a
 * ScriptImpl.
 */
package org.ifmc.qms.database.model.database;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.ifmc.qms.emf.ModelObject;

/**
 * The model of database definitions, registered under its namespace by plugin.xml.
 */
public class DatabasePackage {

	public static final String eNS_URI = "http://www.ifmc.org/qms/database";

	public static final EPackage eINSTANCE = ModelObject.createPackage("database", eNS_URI, c -> {
		switch (c.getName()) {
		case "Database":
			return new DatabaseImpl();
		case "InitializationOrUpgrade":
			return new InitializationOrUpgradeImpl();
		case "Upgrade":
			return new UpgradeImpl();
		default:
			return new ScriptImpl();
		}
	});

	static {
		// Each class is created before the classes that contain it, because a containment call
		// takes the contained class already built: Script comes before Upgrade, and
		// InitializationOrUpgrade before Database.
		EClass script = ModelObject.createClass(eINSTANCE, "Script");
		ModelObject.attribute(script, "location", EcorePackage.Literals.ESTRING);
		EClass upgrade = ModelObject.createClass(eINSTANCE, "Upgrade");
		ModelObject.attribute(upgrade, "version", EcorePackage.Literals.ESTRING);
		ModelObject.containment(upgrade, "upgradeFile", script, true);
		EClass init = ModelObject.createClass(eINSTANCE, "InitializationOrUpgrade");
		ModelObject.attribute(init, "currentAppVersion", EcorePackage.Literals.ESTRING);
		ModelObject.containment(init, "initializationFile", script, true);
		EClass database = ModelObject.createClass(eINSTANCE, "Database");
		ModelObject.containment(database, "initializationOrUpgrade", init, false);
		ModelObject.containment(database, "upgrade", upgrade, true);
	}

	@SuppressWarnings("unchecked")
	static class DatabaseImpl extends ModelObject implements Database {
		@Override
		public InitializationOrUpgrade getInitializationOrUpgrade() {
			// The feature names the getters pass to get must match the names declared in the
			// static block.
			return (InitializationOrUpgrade) get("initializationOrUpgrade");
		}

		@Override
		public EList<Upgrade> getUpgrade() {
			return (EList<Upgrade>) get("upgrade");
		}
	}

	@SuppressWarnings("unchecked")
	static class InitializationOrUpgradeImpl extends ModelObject implements InitializationOrUpgrade {
		@Override
		public String getCurrentAppVersion() {
			return (String) get("currentAppVersion");
		}

		@Override
		public EList<Script> getInitializationFile() {
			return (EList<Script>) get("initializationFile");
		}
	}

	@SuppressWarnings("unchecked")
	static class UpgradeImpl extends ModelObject implements Upgrade {
		@Override
		public String getVersion() {
			return (String) get("version");
		}

		@Override
		public EList<Script> getUpgradeFile() {
			return (EList<Script>) get("upgradeFile");
		}
	}

	static class ScriptImpl extends ModelObject implements Script {
		@Override
		public String getLocation() {
			return (String) get("location");
		}
	}
}

/*
 * Builds the "demographic" EMF model in code, as a Demographic that contains any number of
 * Property objects. Each Property has a name, a value of any Java type and a Display type. Both
 * create methods go through the package's factory, which picks the implementation class by EClass
 * name. Static fields initialize in textual order, so the package and the Demographic class exist
 * before the static block adds Property and its features.
 */
package org.ifmc.qms.entity.demographic;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.ifmc.qms.emf.ModelObject;

/**
 * Creates demographics and their properties; holds their model.
 */
public class DemographicFactory {

	public static final String eNS_URI = "http://www.ifmc.org/qms/demographic";

	/**
	 * Any EClass not named "Property" gets a DemographicImpl.
	 */
	public static final EPackage ePACKAGE = ModelObject.createPackage("demographic", eNS_URI,
			c -> c.getName().equals("Property") ? new PropertyImpl() : new DemographicImpl());

	public static final EClass DEMOGRAPHIC = ModelObject.createClass(ePACKAGE, "Demographic");

	public static final DemographicFactory eINSTANCE = new DemographicFactory();

	static {
		EClass property = ModelObject.createClass(ePACKAGE, "Property");
		ModelObject.attribute(property, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(property, "value", EcorePackage.Literals.EJAVA_OBJECT);
		// The literals carry the Display constants as instances, so getType returns a Display
		// rather than an EEnumLiteral.
		ModelObject.attribute(property, "type", ModelObject.enumeration(ePACKAGE, "Display", Display.values()));
		// The containment reference is many-valued, so getProperty returns a live list that owns
		// its properties.
		ModelObject.containment(DEMOGRAPHIC, "property", property, true);
	}

	public Demographic createDemographic() {
		return (Demographic) ePACKAGE.getEFactoryInstance().create(DEMOGRAPHIC);
	}

	public Property createProperty() {
		// No static field holds the Property EClass, so it is found by name at each call.
		return (Property) ePACKAGE.getEFactoryInstance().create((EClass) ePACKAGE.getEClassifier("Property"));
	}

	@SuppressWarnings("unchecked")
	static class DemographicImpl extends ModelObject implements Demographic {
		@Override
		public EList<Property> getProperty() {
			return (EList<Property>) get("property");
		}
	}

	static class PropertyImpl extends ModelObject implements Property {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public void setName(String name) {
			set("name", name);
		}

		@Override
		public Object getValue() {
			return get("value");
		}

		@Override
		public void setValue(Object value) {
			set("value", value);
		}

		@Override
		public Display getType() {
			return (Display) get("type");
		}

		@Override
		public void setType(Display type) {
			set("type", type);
		}
	}
}

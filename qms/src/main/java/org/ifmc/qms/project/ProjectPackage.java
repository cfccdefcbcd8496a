/*
 * Builds the EMF package of the project definition in code and gives each of its classes a Java
 * implementation. The static block declares Topic, TimePeriod, Model and Project with their
 * attributes and containments. The factory lambda maps a class name to the matching Impl, whose
 * getters read the feature of the same name through ModelObject.get and cast it to the type that
 * the attribute declares.
 */
package org.ifmc.qms.project;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;
import org.ifmc.qms.emf.ModelObject;

/**
 * The model of the project definition, registered under its namespace by plugin.xml. Dates are xsd:date
 * (read as EMF XMLCalendar), versions xsd:decimal.
 */
public class ProjectPackage {

	public static final String eNS_URI = "http://www.ifmc.org/qms/project";

	/**
	 * Topic has no case of its own: it and any other unmatched name fall to TopicImpl.
	 */
	public static final EPackage eINSTANCE = ModelObject.createPackage("project", eNS_URI, c -> {
		switch (c.getName()) {
		case "Project":
			return new ProjectImpl();
		case "Model":
			return new ModelImpl();
		case "TimePeriod":
			return new TimePeriodImpl();
		default:
			return new TopicImpl();
		}
	});

	static {
		// Each containment call takes the contained EClass, so a class is created before the class
		// that contains it: Topic before TimePeriod, and Model and TimePeriod before Project.
		EClass topic = ModelObject.createClass(eINSTANCE, "Topic");
		ModelObject.attribute(topic, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(topic, "persistable", EcorePackage.Literals.EBOOLEAN);
		ModelObject.attribute(topic, "location", EcorePackage.Literals.ESTRING);
		EClass timePeriod = ModelObject.createClass(eINSTANCE, "TimePeriod");
		// EMF reads xsd:date values as XMLGregorianCalendar and xsd:decimal values as BigDecimal,
		// which are the types the TimePeriodImpl getters cast to.
		ModelObject.attribute(timePeriod, "startDate", XMLTypePackage.Literals.DATE);
		ModelObject.attribute(timePeriod, "endDate", XMLTypePackage.Literals.DATE);
		ModelObject.attribute(timePeriod, "version", XMLTypePackage.Literals.DECIMAL);
		// The last argument is true where the getter casts the feature to an EList, so each time
		// period holds a list of topics.
		ModelObject.containment(timePeriod, "topic", topic, true);
		EClass model = ModelObject.createClass(eINSTANCE, "Model");
		ModelObject.attribute(model, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(model, "location", EcorePackage.Literals.ESTRING);
		EClass project = ModelObject.createClass(eINSTANCE, "Project");
		ModelObject.attribute(project, "name", EcorePackage.Literals.ESTRING);
		ModelObject.containment(project, "model", model, true);
		ModelObject.containment(project, "timePeriod", timePeriod, true);
	}

	@SuppressWarnings("unchecked")
	static class ProjectImpl extends ModelObject implements Project {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public EList<Model> getModel() {
			return (EList<Model>) get("model");
		}

		@Override
		public EList<TimePeriod> getTimePeriod() {
			return (EList<TimePeriod>) get("timePeriod");
		}
	}

	static class ModelImpl extends ModelObject implements Model {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public String getLocation() {
			return (String) get("location");
		}
	}

	@SuppressWarnings("unchecked")
	static class TimePeriodImpl extends ModelObject implements TimePeriod {
		@Override
		public XMLGregorianCalendar getStartDate() {
			return (XMLGregorianCalendar) get("startDate");
		}

		@Override
		public XMLGregorianCalendar getEndDate() {
			return (XMLGregorianCalendar) get("endDate");
		}

		@Override
		public BigDecimal getVersion() {
			return (BigDecimal) get("version");
		}

		@Override
		public EList<Topic> getTopic() {
			return (EList<Topic>) get("topic");
		}
	}

	/**
	 * Implements this package's Topic, the project's record type, not the topic model of
	 * org.ifmc.qms.topic.
	 */
	static class TopicImpl extends ModelObject implements Topic {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public boolean isPersistable() {
			return (Boolean) get("persistable");
		}

		@Override
		public String getLocation() {
			return (String) get("location");
		}
	}
}

package org.ifmc.qms.topic;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.ifmc.qms.datamodel.DatamodelPackage;
import org.ifmc.qms.emf.ModelObject;

/**
 * The model of the topic definitions (.topic files), registered under its namespace by plugin.xml: a question
 * model with the topic's name and version.
 */
public class TopicPackage {

	public static final String eNS_URI = "http://www.ifmc.org/qms/topic";

	public static final EPackage eINSTANCE = ModelObject.createPackage("topic", eNS_URI, c -> new TopicImpl());

	static {
		EClass topic = ModelObject.createClass(eINSTANCE, "Topic");
		topic.getESuperTypes().add(DatamodelPackage.MODEL);
		ModelObject.attribute(topic, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(topic, "version", EcorePackage.Literals.ESTRING);
	}

	static class TopicImpl extends DatamodelPackage.ModelImpl implements Topic {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public String getVersion() {
			return (String) get("version");
		}
	}
}

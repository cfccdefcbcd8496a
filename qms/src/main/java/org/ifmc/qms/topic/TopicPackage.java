/*
 * Builds the topic model when the class loads. It creates a package under eNS_URI and defines its
 * Rule and Topic classes attribute by attribute in the static block. Topic extends the data
 * model's MODEL and contains its rules and a demographic. The package's factory makes RuleImpl and
 * TopicImpl, whose accessors read and write those attributes by name, so each string used in them
 * must match a name defined in the static block.
 */
package org.ifmc.qms.topic;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.ifmc.qms.datamodel.DatamodelPackage;
import org.ifmc.qms.emf.ModelObject;
import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.entity.demographic.DemographicFactory;

/**
 * The model of the topic definitions (.topic files), registered under its namespace by plugin.xml: a question
 * model with the topic's name, version and measure rules; a record's status and demographic are kept on it
 * while it is open.
 */
public class TopicPackage {

	public static final String eNS_URI = "http://www.ifmc.org/qms/topic";

	/**
	 * Initialized before the static block runs, because Java runs static initializers in textual
	 * order, so the block can add classes to it. The factory picks RuleImpl for the class named
	 * Rule and TopicImpl for any other.
	 */
	public static final EPackage eINSTANCE = ModelObject.createPackage("topic", eNS_URI,
			c -> c.getName().equals("Rule") ? new RuleImpl() : new TopicImpl());

	static {
		EClass rule = ModelObject.createClass(eINSTANCE, "Rule");
		ModelObject.attribute(rule, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(rule, "description", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(rule, "expression", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(rule, "required", EcorePackage.Literals.EBOOLEAN);
		// Transient, so the measure results of a run are not saved with the topic; the same holds
		// for status below.
		ModelObject.attribute(rule, "measure", EcorePackage.Literals.ESTRING).setTransient(true);
		ModelObject.attribute(rule, "measureValue", EcorePackage.Literals.ESTRING).setTransient(true);
		EClass topic = ModelObject.createClass(eINSTANCE, "Topic");
		topic.getESuperTypes().add(DatamodelPackage.MODEL);
		ModelObject.attribute(topic, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(topic, "version", EcorePackage.Literals.ESTRING);
		// true matches the list that getRule returns; the demographic below, with false, is a
		// single object.
		ModelObject.containment(topic, "rule", rule, true);
		EAttribute status = ModelObject.attribute(topic, "status", EcorePackage.Literals.ESTRING);
		status.setTransient(true);
		ModelObject.containment(topic, "demographic", DemographicFactory.DEMOGRAPHIC, false);
	}

	/**
	 * Needed for the cast of get("rule") to EList<Rule>, which the compiler cannot check.
	 */
	@SuppressWarnings("unchecked")
	static class TopicImpl extends DatamodelPackage.ModelImpl implements Topic {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public String getVersion() {
			return (String) get("version");
		}

		@Override
		public String getStatus() {
			return (String) get("status");
		}

		@Override
		public void setStatus(String status) {
			set("status", status);
		}

		@Override
		public Demographic getDemographic() {
			return (Demographic) get("demographic");
		}

		@Override
		public void setDemographic(Demographic demographic) {
			set("demographic", demographic);
		}

		@Override
		public EList<Rule> getRule() {
			return (EList<Rule>) get("rule");
		}
	}

	static class RuleImpl extends ModelObject implements Rule {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public String getDescription() {
			return (String) get("description");
		}

		@Override
		public String getExpression() {
			return (String) get("expression");
		}

		@Override
		public boolean isRequired() {
			return (Boolean) get("required");
		}

		@Override
		public String getMeasure() {
			return (String) get("measure");
		}

		@Override
		public void setMeasure(String measure) {
			set("measure", measure);
		}

		@Override
		public String getMeasureValue() {
			return (String) get("measureValue");
		}

		@Override
		public void setMeasureValue(String measureValue) {
			set("measureValue", measureValue);
		}
	}
}

/*
 * Declares the EMF package of the question models when the class is first loaded. The package
 * holds the classes Model, Category, Question, Answer and Row, with their attributes,
 * enumerations, containments and references. The lambda given to createPackage picks the Java
 * class to build for each model class by its name. The Impl classes and DatamodelFactory read and
 * write features by the names given here, so a name changed here has to change there too.
 */
package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EAttribute;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EEnum;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.ifmc.qms.datamodel.impl.AnswerImpl;
import org.ifmc.qms.datamodel.impl.CategoryImpl;
import org.ifmc.qms.datamodel.impl.QuestionImpl;
import org.ifmc.qms.datamodel.impl.RowImpl;
import org.ifmc.qms.emf.ModelObject;

/**
 * The model of the question models (.model files), registered under its namespace by plugin.xml. A category
 * or question may name, in its attribute "states", the facility states that show it.
 */
public class DatamodelPackage {

	public static final String eNS_URI = "http://www.ifmc.org/qms/datamodel";

	/**
	 * Any class name not listed falls to ModelImpl, so Model and any other class get only
	 * getCategory.
	 */
	public static final EPackage eINSTANCE = ModelObject.createPackage("datamodel", eNS_URI, c -> {
		switch (c.getName()) {
		case "Category":
			return new CategoryImpl();
		case "Question":
			return new QuestionImpl();
		case "Answer":
			return new AnswerImpl();
		case "Row":
			return new RowImpl();
		default:
			return new ModelImpl();
		}
	});

	/** The class of the question models, the supertype of the topics. */
	public static final EClass MODEL = ModelObject.createClass(eINSTANCE, "Model");

	static {
		// Order matters: Answer comes before Row and Question, which point at it, and Answer's own
		// question containment waits until Question exists.
		EClass answer = ModelObject.createClass(eINSTANCE, "Answer");
		ModelObject.attribute(answer, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(answer, "description", EcorePackage.Literals.ESTRING);
		EClass row = ModelObject.createClass(eINSTANCE, "Row");
		ModelObject.references(row, "selected", answer);
		EClass question = ModelObject.createClass(eINSTANCE, "Question");
		ModelObject.attribute(question, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "description", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "shortdescription", EcorePackage.Literals.ESTRING);
		// QuestionImpl turns these values back with Display.valueOf and ExportType.valueOf of the
		// enumerator's name, so the names here must be the Java constant names.
		ModelObject.attribute(question, "displayType", ModelObject.enumeration(eINSTANCE, "Display", Display.values()));
		ModelObject.attribute(question, "export", ModelObject.enumeration(eINSTANCE, "ExportType", ExportType.values()));
		ModelObject.attribute(question, "states", EcorePackage.Literals.ESTRING);
		ModelObject.containment(question, "answer", answer, true);
		ModelObject.references(question, "selected", answer);
		ModelObject.containment(question, "row", row, true);
		ModelObject.attribute(question, "lookup", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "maxLength", EcorePackage.Literals.ESTRING);
		EEnum decision = ModelObject.enumeration(eINSTANCE, "Decision", Decision.values());
		// A question with no enable attribute reads as enabled; the literal matches Decision's
		// lowercase names.
		ModelObject.attribute(question, "enable", decision).setDefaultValueLiteral("true");
		EAttribute required = ModelObject.attribute(question, "required", decision);
		required.setDefaultValueLiteral("false");
		// Unsettable lets the attribute tell a required set to false from one never set, which
		// isSetRequired asks.
		required.setUnsettable(true);
		ModelObject.attribute(question, "skip", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "edit", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "editMessage", EcorePackage.Literals.ESTRING);
		// EINT makes the value an Integer, which QuestionImpl.getEditSeverity unboxes.
		ModelObject.attribute(question, "editSeverity", EcorePackage.Literals.EINT).setDefaultValueLiteral("2");
		ModelObject.containment(answer, "question", question, true);
		EClass category = ModelObject.createClass(eINSTANCE, "Category");
		ModelObject.attribute(category, "description", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(category, "states", EcorePackage.Literals.ESTRING);
		ModelObject.containment(category, "question", question, true);
		ModelObject.containment(MODEL, "category", category, true);
	}

	@SuppressWarnings("unchecked")
	public static class ModelImpl extends ModelObject implements Model {
		@Override
		public EList<Category> getCategory() {
			return (EList<Category>) get("category");
		}
	}
}

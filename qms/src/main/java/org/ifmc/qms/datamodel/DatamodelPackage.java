package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Enumerator;
import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.ifmc.qms.emf.ModelObject;

/**
 * The model of the question models (.model files), registered under its namespace by plugin.xml. A category
 * or question may name, in its attribute "states", the facility states that show it.
 */
public class DatamodelPackage {

	public static final String eNS_URI = "http://www.ifmc.org/qms/datamodel";

	public static final EPackage eINSTANCE = ModelObject.createPackage("datamodel", eNS_URI, c -> {
		switch (c.getName()) {
		case "Category":
			return new CategoryImpl();
		case "Question":
			return new QuestionImpl();
		case "Answer":
			return new AnswerImpl();
		default:
			return new ModelImpl();
		}
	});

	/** The class of the question models, the supertype of the topics. */
	public static final EClass MODEL = ModelObject.createClass(eINSTANCE, "Model");

	static {
		EClass answer = ModelObject.createClass(eINSTANCE, "Answer");
		ModelObject.attribute(answer, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(answer, "description", EcorePackage.Literals.ESTRING);
		EClass question = ModelObject.createClass(eINSTANCE, "Question");
		ModelObject.attribute(question, "name", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "description", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "shortdescription", EcorePackage.Literals.ESTRING);
		ModelObject.attribute(question, "displayType", ModelObject.enumeration(eINSTANCE, "Display", Display.values()));
		ModelObject.attribute(question, "export", ModelObject.enumeration(eINSTANCE, "ExportType", ExportType.values()));
		ModelObject.attribute(question, "states", EcorePackage.Literals.ESTRING);
		ModelObject.containment(question, "answer", answer, true);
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

	@SuppressWarnings("unchecked")
	static class CategoryImpl extends ModelObject implements Category {
		@Override
		public String getDescription() {
			return (String) get("description");
		}

		@Override
		public EList<Question> getQuestion() {
			return (EList<Question>) get("question");
		}
	}

	@SuppressWarnings("unchecked")
	static class QuestionImpl extends ModelObject implements Question {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public String getDescription() {
			return (String) get("description");
		}

		@Override
		public String getShortdescription() {
			return (String) get("shortdescription");
		}

		@Override
		public Display getDisplayType() {
			return Display.valueOf(((Enumerator) get("displayType")).getName());
		}

		@Override
		public ExportType getExport() {
			return ExportType.valueOf(((Enumerator) get("export")).getName());
		}

		@Override
		public EList<Answer> getAnswer() {
			return (EList<Answer>) get("answer");
		}
	}

	static class AnswerImpl extends ModelObject implements Answer {
		@Override
		public String getName() {
			return (String) get("name");
		}

		@Override
		public String getDescription() {
			return (String) get("description");
		}
	}
}

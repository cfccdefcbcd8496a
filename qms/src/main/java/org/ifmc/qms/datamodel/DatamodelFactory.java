/*
 * Builds answers and rows from the classes DatamodelPackage declares, using that package's own
 * factory.
 */
package org.ifmc.qms.datamodel;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EObject;

/**
 * Creates the objects of the question model.
 */
public class DatamodelFactory {

	public static final DatamodelFactory eINSTANCE = new DatamodelFactory();

	public Answer createAnswer() {
		return (Answer) create("Answer");
	}

	public Row createRow() {
		return (Row) create("Row");
	}

	private static EObject create(String eClass) {
		// Touching DatamodelPackage.eINSTANCE runs its static block first, so the named classes
		// exist before they are looked up.
		return DatamodelPackage.eINSTANCE.getEFactoryInstance().create((EClass) DatamodelPackage.eINSTANCE.getEClassifier(eClass));
	}
}

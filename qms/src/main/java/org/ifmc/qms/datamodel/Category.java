package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A group of questions of a model, such as a section of a record.
 */
public interface Category extends EObject {

	String getDescription();

	EList<Question> getQuestion();
}

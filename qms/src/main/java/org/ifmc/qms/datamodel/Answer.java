package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * An answer of a question: its code and its text. The answer of a grid question holds the questions of the
 * grid's columns.
 */
public interface Answer extends EObject {

	String getName();

	void setName(String name);

	String getDescription();

	void setDescription(String description);

	EList<Question> getQuestion();

	/** Whether a check box answer among a question's selected answers is ticked. */
	boolean isSelected();

	/** Whether a check box answer is marked not assessed. */
	boolean isNotAssessed();
}

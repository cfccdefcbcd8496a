package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A question (item) of a model, with its answers, the answers selected (or written) and, for a question of a
 * grid, its rows. Its rules are expressions over the answers: "skip" disables the question while it holds,
 * "edit" is an edit error (of severity "editSeverity", 2 unless said) while it holds.
 */
public interface Question extends EObject {

	String getName();

	String getDescription();

	String getShortdescription();

	Display getDisplayType();

	ExportType getExport();

	EList<Answer> getAnswer();

	EList<Answer> getSelected();

	EList<Row> getRow();

	/** The code table of the question's answers, or null. */
	String getLookup();

	/** The most characters an answer may have, as text ("12"), or null. */
	String getMaxLength();

	/** Whether the question is enabled: set by the skip rules. */
	Decision getEnable();

	void setEnable(Decision enable);

	Decision getRequired();

	boolean isSetRequired();

	String getSkip();

	String getEdit();

	String getEditMessage();

	int getEditSeverity();
}

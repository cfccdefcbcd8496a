package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A question (item) of a model, with its answers.
 */
public interface Question extends EObject {

	String getName();

	String getDescription();

	String getShortdescription();

	Display getDisplayType();

	ExportType getExport();

	EList<Answer> getAnswer();
}

package org.ifmc.qms.datamodel;

import org.eclipse.emf.ecore.EObject;

/**
 * An answer of a question: its code and its text.
 */
public interface Answer extends EObject {

	String getName();

	String getDescription();
}

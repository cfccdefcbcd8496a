package org.ifmc.qms.datamodel;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A question model: its questions grouped in categories.
 */
public interface Model extends EObject {

	EList<Category> getCategory();
}

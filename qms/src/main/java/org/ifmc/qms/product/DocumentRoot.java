package org.ifmc.qms.product;

import org.eclipse.emf.ecore.EObject;

/**
 * The root of product.xml.
 */
public interface DocumentRoot extends EObject {

	Products getProducts();
}

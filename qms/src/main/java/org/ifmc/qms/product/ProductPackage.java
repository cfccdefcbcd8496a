/*
 * Defines the EMF package for product.xml in code: the static block adds a Products class with a
 * boolean client attribute and a DocumentRoot class that contains one Products, and the factory
 * given to createPackage picks the Java class for each EClass by its name.
 */
package org.ifmc.qms.product;

import org.eclipse.emf.ecore.EClass;
import org.eclipse.emf.ecore.EPackage;
import org.eclipse.emf.ecore.EcorePackage;
import org.ifmc.qms.emf.ModelObject;

/**
 * The model of product.xml, registered under its namespace by plugin.xml:
 * {@code <product:DocumentRoot xmlns:product="http://www.ifmc.org/qms/product"><products client="false"/></product:DocumentRoot>}
 */
public class ProductPackage {

	public static final String eNS_URI = "http://www.ifmc.org/qms/product";

	/**
	 * Any class not named DocumentRoot gets a ProductsImpl, so a class added to this package also
	 * needs its own case here.
	 */
	public static final EPackage eINSTANCE = ModelObject.createPackage("product", eNS_URI,
			c -> c.getName().equals("DocumentRoot") ? new DocumentRootImpl() : new ProductsImpl());

	static {
		EClass products = ModelObject.createClass(eINSTANCE, "Products");
		ModelObject.attribute(products, "client", EcorePackage.Literals.EBOOLEAN);
		EClass root = ModelObject.createClass(eINSTANCE, "DocumentRoot");
		ModelObject.containment(root, "products", products, false);
	}

	static class DocumentRootImpl extends ModelObject implements DocumentRoot {
		@Override
		public Products getProducts() {
			return (Products) get("products");
		}
	}

	static class ProductsImpl extends ModelObject implements Products {
		@Override
		public boolean isClient() {
			return (Boolean) get("client");
		}
	}
}

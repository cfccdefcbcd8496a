package org.ifmc.qms.rcp.util;

import java.io.File;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.ifmc.qms.product.DocumentRoot;
import org.ifmc.qms.product.Products;

/**
 * Reads the install's product descriptor, product.xml in the workspace folder.
 */
public class ProductUtil {

	public static final String PRODUCT_FILE = "product.xml";

	public static File getProductFile() {
		return new File(ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile(), PRODUCT_FILE);
	}

	/** The products of product.xml, or null when the file is missing or empty. */
	public static Products getProducts() {
		File file = getProductFile();
		if (!file.exists()) {
			return null;
		}
		Resource resource = new ResourceSetImpl().getResource(URI.createFileURI(file.getAbsolutePath()), true);
		return resource.getContents().isEmpty() ? null : ((DocumentRoot) resource.getContents().get(0)).getProducts();
	}
}

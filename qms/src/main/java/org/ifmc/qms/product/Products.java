package org.ifmc.qms.product;

import org.eclipse.emf.ecore.EObject;

/**
 * The install's product descriptor: a client install connects to a database server, a server install runs
 * its own.
 */
public interface Products extends EObject {

	boolean isClient();
}

package org.ifmc.qms.topic.util;

import org.ifmc.qms.rcp.util.ProductUtil;

public class DataModelUtil {

	/** Whether this install is a client of a database server (product.xml). */
	public static boolean isClient() {
		return ProductUtil.getProducts().isClient();
	}
}

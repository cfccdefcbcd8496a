package org.ifmc.qms.topic.util;

import org.ifmc.qms.rcp.util.ProductUtil;
import org.ifmc.qms.util.LogUtils;

public class DataModelUtil {

	/** Whether this install is a client of a database server (product.xml). */
	public static boolean isClient() {
		return ProductUtil.getProducts().isClient();
	}

	/** Writes the error and its stack to the log. */
	public static void printStackTrace(Throwable t) {
		LogUtils.log(String.valueOf(t.getMessage()), "org.ifmc.qms", t);
	}
}

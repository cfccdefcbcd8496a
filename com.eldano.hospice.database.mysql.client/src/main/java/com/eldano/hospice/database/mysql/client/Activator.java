/*
 * Manages the plug-in lifecycle and an embedded MySQL server. start() launches the server through
 * startMySQL unless DataModelUtil reports a client install, and stop() shuts it down through
 * stopMySQL. The running server is kept in a static field so stopMySQL can reach what startMySQL
 * created. startDatabase does the launch on a given port and fails if the process is not running
 * afterwards. getProducts separately loads the product model from product.xml at the workspace
 * root.
 */
package com.eldano.hospice.database.mysql.client;

import com.eldano.hospice.database.mysql.client.utils.MySqlUpgrader;
import com.mysql.management.MysqldResource;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.product.DocumentRoot;
import org.ifmc.qms.product.Products;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {
	// The plug-in ID
	public static final String PLUGIN_ID = "com.eldano.hospice.database.mysql.client";

	// The embedded MySQL server and the shared instance
	private static MysqldResource mysqldResource = null;
	/**
	 * Set by the constructor and cleared in stop, so getDefault returns null before activation and
	 * after shutdown.
	 */
	private static Activator plugin;

	/**
	 * The constructor
	 */
	public Activator() {
		plugin = this;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext )
	 */
	@Override
	public void start(BundleContext context) throws Exception {
		super.start(context);
		startMySQL();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		stopMySQL();
		super.stop(context);
	}

	/**
	 * Returns the shared instance
	 * 
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		return plugin;
	}

	public static void startMySQL() {
		if (!DataModelUtil.isClient()) {
			String base = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().getAbsolutePath();
			if (base != null && base.trim().length() > 0) {
				if (!base.endsWith(File.separator)) {
					base = base + File.separator;
				}
				// Directories are resolved beside the workspace. For a workspace root /opt/app/ws,
				// base becomes /opt/app/ws/../mysql/, data becomes /opt/app/ws/../mysql/data/ and
				// the server directory becomes /opt/app/ws/../mysql/bin/temp/.
				base = base + ".." + File.separator + "mysql" + File.separator;
				String data = base + "data" + File.separator;
				base = base + "bin" + File.separator;
				File mysqlDirFile = new File(base + "temp" + File.separator);
				File dataDirFile = new File(data);
				// Port 3710 is the same value RemoteDBParams.getPort returns for connections to
				// this schema.
				mysqldResource = startDatabase(mysqlDirFile, dataDirFile, 3710, null, null);
			}
		}
	}

	public static MysqldResource startDatabase(final File databaseDir, final File dataDir, final int port, final String userName, final String password) {
		final MysqldResource mysqldResource = new MysqldResource(databaseDir, dataDir);
		final Map<String, String> database_options = new HashMap<String, String>();
		database_options.put("port", Integer.toString(port));
		mysqldResource.start("mysqld-process", database_options);

		// A server that did not come up becomes a RuntimeException, which propagates out of
		// startMySQL and start.
		if (!mysqldResource.isRunning()) {
			throw new RuntimeException("MySQL did not start.");
		}

		String mysqlVersionStr = mysqldResource.getVersion();
		// OSGi Version throws IllegalArgumentException when the reported string is not in
		// major.minor.micro.qualifier form, so an unusual server version aborts the start.
		Version installedMysqlVersion = new Version(mysqlVersionStr);
		
		MySqlUpgrader mysqlUpgrader = new MySqlUpgrader();
		Version upgradeMysqlVersion = new Version(mysqlUpgrader.getVersion());
		upgradeMysqlVersion.compareTo(installedMysqlVersion);

		LogUtils.log("MySQL is running.", PLUGIN_ID);

		return mysqldResource;
	}

	public static void stopMySQL() {
		// Does nothing when no server was started, as on a client install; the message is logged
		// only if the server reports it has stopped.
		if (mysqldResource != null) {
			mysqldResource.shutdown();
			if (!mysqldResource.isRunning()) {
				LogUtils.log("MySQL has shutdown.", PLUGIN_ID);
			}
		}
	}

	/**
	 * Returns the Products of the first root in product.xml, or null when the file is missing,
	 * loading fails, the resource is empty or the root holds no Products.
	 */
	public static Products getProducts() {
		Resource productResource = null;

		ResourceSet resourceset = new ResourceSetImpl();

		String projectPath = ResourcesPlugin.getWorkspace().getRoot().getLocation().toFile().getAbsolutePath();

		File productFile = new File(projectPath + File.separator + "product.xml");

		if (productFile.exists()) {
			try {
				productResource = resourceset.getResource(URI.createFileURI(productFile.toString()), true);
			} catch (Exception e) {
				// The load error is reported without rethrowing, leaving productResource null so
				// the method returns null below.
				ExceptionHandler.handleException(e, false);
			}
			if (productResource == null) {
				return null;
			}

			EList<EObject> roots = productResource.getContents();
			DocumentRoot root = null;
			if (roots.isEmpty()) {
				return null;
			} else {
				// Only the first root is used, and it must be a DocumentRoot or the cast throws
				// ClassCastException.
				root = (DocumentRoot)roots.get(0);
			}

			Products products = root.getProducts();
			if (products == null)
				return null;

			return products;
		} else {
			return null;
		}

	}
}

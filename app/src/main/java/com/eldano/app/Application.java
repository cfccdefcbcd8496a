package com.eldano.app;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.database.IDatabase;
import org.ifmc.qms.rcp.util.ProductUtil;
import org.ifmc.qms.security.ui.login.LoginDialog;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;

/**
 * The program's start: puts the default product descriptor in a new workspace, makes the database ready
 * (started, created or upgraded), logs the user in, then opens the workbench in the application's perspective.
 */
public class Application implements IApplication {

	@Override
	public Object start(IApplicationContext context) throws Exception {
		Display display = PlatformUI.createDisplay();
		try {
			installProduct();
			IDatabase database = DatabasePlugin.getDefault().getEmbeddedDatabase(Perspective.ID);
			if (database == null || !database.checkConfiguration()) {
				MessageDialog.openError(null, "Hospice", "The database cannot be reached. See the log for the reason.");
				return IApplication.EXIT_OK;
			}
			if (!login(display)) {
				return IApplication.EXIT_OK;
			}
			LoginTimeOutManager.newInstance().watch(display);
			int code = PlatformUI.createAndRunWorkbench(display, createWorkbenchAdvisor());
			return code == PlatformUI.RETURN_RESTART ? IApplication.EXIT_RESTART : IApplication.EXIT_OK;
		} finally {
			display.dispose();
		}
	}

	/** Logs the user in and starts the session of the perspective; false ends the program. */
	protected boolean login(Display display) {
		return new LoginDialog(null, Perspective.ID).open() == Window.OK;
	}

	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor();
	}

	/** A workspace without product.xml gets the default one: a server install. */
	public static void installProduct() throws Exception {
		File file = ProductUtil.getProductFile();
		if (!file.exists()) {
			try (InputStream in = FileLocator.openStream(APPPlugin.getDefault().getBundle(), new Path(ProductUtil.PRODUCT_FILE), false)) {
				Files.copy(in, file.toPath());
			}
		}
	}

	@Override
	public void stop() {
		if (!PlatformUI.isWorkbenchRunning()) {
			return;
		}
		final IWorkbench workbench = PlatformUI.getWorkbench();
		final Display display = workbench.getDisplay();
		display.syncExec(() -> {
			if (!display.isDisposed()) {
				workbench.close();
			}
		});
	}
}

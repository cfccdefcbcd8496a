package com.eldano.hospice.tests;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.security.manager.SecurityManager;
import org.ifmc.qms.security.manager.SecurityManager.LoginStatus;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

import com.eldano.app.Application;
import com.eldano.app.ApplicationWorkbenchAdvisor;
import com.eldano.app.Perspective;

/**
 * Starts the program as its own application does, runs every *Test class of this bundle in the UI thread
 * once the workbench is up, closes it and prints "N passed, N failed".
 */
public class TestRunnerApplication extends Application {

	/** The seeded System Administrator and the password the first login sets. */
	public static final String ADMIN = "admin";

	public static final String ADMIN_PASSWORD = "Tests-admin1";

	private Result result;

	/**
	 * Logs the seeded System Administrator in with the login's own rules instead of the dialog: the first
	 * password must be changed first.
	 */
	@Override
	protected boolean login(Display display) {
		try {
			SecurityManager manager = SecurityManager.newInstance();
			IUser admin = manager.getUser(ADMIN);
			LoginStatus status = manager.authenticate(admin, ADMIN);
			if (status == LoginStatus.CHANGE_PASSWORD) {
				manager.changePassword(admin, ADMIN_PASSWORD);
				status = manager.authenticate(admin, ADMIN_PASSWORD);
			}
			if (status == LoginStatus.SUCCESS) {
				manager.startSession(admin, Perspective.ID, false);
			} else {
				System.out.println("The test login was refused: " + status);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
		return true;
	}

	@Override
	protected WorkbenchAdvisor createWorkbenchAdvisor() {
		return new ApplicationWorkbenchAdvisor() {
			@Override
			public void postStartup() {
				super.postStartup();
				// after the startup events of the workbench have been dispatched
				Display.getCurrent().timerExec(1000, () -> {
					try {
						result = JUnitCore.runClasses(testClasses());
					} catch (Exception e) {
						e.printStackTrace();
					}
					PlatformUI.getWorkbench().close();
				});
			}
		};
	}

	@Override
	public Object start(IApplicationContext context) throws Exception {
		super.start(context);
		if (result == null) {
			System.out.println("0 passed, 1 failed");
			return 1;
		}
		for (Failure f : result.getFailures()) {
			System.out.println("FAILED " + f.getTestHeader() + "\n" + f.getTrace());
		}
		int failed = result.getFailureCount();
		int skipped = result.getAssumptionFailureCount();
		System.out.println((result.getRunCount() - failed - skipped) + " passed, " + failed + " failed, " + skipped + " skipped");
		return failed == 0 ? IApplication.EXIT_OK : Integer.valueOf(1);
	}

	private static Class<?>[] testClasses() throws ClassNotFoundException {
		Bundle bundle = FrameworkUtil.getBundle(TestRunnerApplication.class);
		List<String> names = new ArrayList<String>();
		Enumeration<URL> entries = bundle.findEntries("com", "*Test.class", true);
		while (entries != null && entries.hasMoreElements()) {
			String path = entries.nextElement().getPath();
			names.add(path.substring(1, path.length() - ".class".length()).replace('/', '.'));
		}
		Collections.sort(names);
		List<Class<?>> classes = new ArrayList<Class<?>>();
		for (String name : names) {
			classes.add(bundle.loadClass(name));
		}
		return classes.toArray(new Class<?>[0]);
	}
}

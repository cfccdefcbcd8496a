/*
 * Tests what start-up relies on: the product descriptor file, the project definition's time
 * periods and topic versions, the session per perspective, and the File menu in the window
 * session. The descriptor test moves the real file aside and moves it back in finally, so later
 * tests still see the client install.
 */
package com.eldano.hospice.tests.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.ui.IWorkbenchActionConstants;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.rcp.session.RCPSessionManager;
import org.ifmc.qms.rcp.util.ProductUtil;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.junit.Test;

import com.eldano.app.APPPlugin;
import com.eldano.app.Application;

/**
 * What the start reads and sets up: the product descriptor, the project definition, the sessions.
 */
public class CoreTest {

	/**
	 * Parses a yyyy-MM-dd date to midnight in the default time zone; the period checks compare
	 * against these values.
	 */
	private static Date day(String d) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd").parse(d);
	}

	@Test
	public void theStartKeepsTheProductDescriptorOrPutsTheServerOne() throws Exception {
		// the tests run as a client install (tests/run-tests.sh)
		assertTrue(ProductUtil.getProducts().isClient());
		File file = ProductUtil.getProductFile();
		File kept = new File(file.getPath() + ".kept");
		// With the file renamed away, installProduct finds no descriptor and writes the server
		// one. If the rename fails, the assertion stops the test before anything else is touched.
		assertTrue(file.renameTo(kept));
		try {
			Application.installProduct();
			assertFalse(ProductUtil.getProducts().isClient());
		} finally {
			// REPLACE_EXISTING overwrites the descriptor that installProduct wrote, which puts the
			// client one back.
			Files.move(kept.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
	}

	@Test
	public void theProjectAnswersTheTimePeriodOfATopicOnADate() throws Exception {
		assertEquals("HART", APPPlugin.appName());
		// 2018-05-01 falls in the period that starts on 2018-04-01, whose version is 2.01.
		TimePeriod tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), "HD-HART Discharge", day("2018-05-01"));
		assertEquals("2.01", tp.getVersion().toString());
		assertEquals(day("2018-04-01"), ((XMLCalendar) tp.getStartDate()).getDate());
		// both ends of a period belong to it
		assertEquals("2.00", ProjectUtils.getVersion("HART", "HA-HART Admission", day("2018-03-31")));
		assertEquals("2.01", ProjectUtils.getVersion("HART", day("2018-04-01")));
		// An unknown topic or a date before every period gives null, and an unknown project gives
		// an empty list rather than an error.
		assertNull(ProjectUtils.getTimePeriodForSelectedTopic("HART", "ZZ-Unknown", day("2018-05-01")));
		assertNull(ProjectUtils.getTimePeriodForSelectedTopic("HART", "HA-HART Admission", day("2001-01-01")));
		assertTrue(ProjectUtils.getTimePeriodsForCurrentProject("OTHER").isEmpty());
	}

	@Test
	public void versionsMatchByValue() {
		// "2.0" finds the period whose version reads 2.00 and "3.00" finds the topic, while "4.0"
		// finds none, so versions are compared by value, not by text.
		assertEquals(1, ProjectUtils.getTimePeriodsForVersion("HART", "2.0").size());
		assertNotNull(ProjectUtils.findTopicInProject("XX-HART Inactivation", "3.00"));
		assertNull(ProjectUtils.findTopicInProject("XX-HART Inactivation", "4.0"));
	}

	@Test
	public void thePerspectiveHasOneSessionFromItsFactory() {
		String perspective = PerspectiveUtils.getCurrentPerspectiveId();
		assertEquals("com.eldano.app.perspective", perspective);
		// Sessions are looked up by perspective id; a perspective without one gives null, as the
		// last check shows.
		ISession session = SessionManager.newInstance().getSession(perspective);
		assertEquals("com.eldano.hospice.session.impl.SessionImpl", session.getClass().getName());
		session.setAttribute("test.attribute", "someone");
		// The current session is the same object as the perspective's, so an attribute set on one
		// is read through the other.
		assertSame(session, SessionManager.newInstance().getCurrentSession());
		assertEquals("someone", SessionManager.newInstance().getCurrentSession().getAttribute("test.attribute"));
		assertNull(SessionManager.newInstance().getSession("another.perspective"));
	}

	@Test
	public void theFileMenuIsInTheWindowSession() {
		// The window session keeps the File menu under FILE_MENU, and BackupTest and
		// HomeScreenTest read it the same way.
		MenuManager file = (MenuManager) RCPSessionManager.newInstance().getCurrentSession().get("FILE_MENU");
		assertEquals(IWorkbenchActionConstants.M_FILE, file.getId());
	}
}

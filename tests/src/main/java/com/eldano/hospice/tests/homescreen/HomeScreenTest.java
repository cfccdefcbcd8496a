/*
 * Opens the Home screen as the startup hook and the File menu do, for users with different roles
 * and settings. It checks which cards each role sees, that the Don't show choice is stored for the
 * user, that the Users card opens the User screen, and that with enable508features on a Welcome
 * item appears in the File menu once the Home screen has closed. Each test swaps the session's
 * USER attribute, and @After closes every Home screen and restores the user captured when the
 * instance was built. The form is reached through a private field by reflection.
 */
package com.eldano.hospice.tests.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.rcp.session.RCPSessionManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.junit.After;
import org.junit.Test;

import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.homescreen.ui.HomeScreenStartup;
import com.eldano.hospice.homescreen.ui.actions.HomeScreenEditorAction;
import com.eldano.hospice.homescreen.ui.editors.HomeScreenEditor;
import com.eldano.hospice.homescreen.ui.editors.HomeScreenEditorInput;
import com.eldano.hospice.homescreen.ui.editors.HomeScreenForm;
import com.eldano.hospice.tests.admin.UserEditorTest;
import com.eldano.hospice.tests.database.BackupTest;
import com.eldano.hospice.tests.topic.RecordSearchTest;

/**
 * The Home screen as the start and the File menu open it, for the user of the session.
 */
public class HomeScreenTest {

	/**
	 * These fields are set when the instance is built, so loggedIn holds the session user from
	 * before any test changes it.
	 */
	private final ISession session = SessionManager.newInstance().getCurrentSession();

	private final Object loggedIn = session.getAttribute("USER");

	private final IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();

	private final IWorkbenchPage page = window.getActivePage();

	@After
	public void closeHome() {
		IEditorPart home;
		// Loops until no editor matches the Home screen input, closing each one without saving.
		while ((home = page.findEditor(new HomeScreenEditorInput())) != null) {
			page.closeEditor(home, false);
		}
		session.setAttribute("USER", loggedIn);
	}

	@Test
	public void theStartOpensTheHomeScreenUnlessTheUserChoseNotTo() throws Exception {
		// Called directly so that no Home screen is open before the startup hook runs.
		closeHome();
		session.setAttribute("USER", user("startuser", "Data Entry", "1"));
		// dispatch pumps the event loop so that the hook's work has run before the check. The user
		// with flag "1" gets a Home screen; the one with "0" does not.
		new HomeScreenStartup().earlyStartup();
		dispatch();
		assertNotNull(page.findEditor(new HomeScreenEditorInput()));

		closeHome();
		session.setAttribute("USER", user("startuser", "Data Entry", "0"));
		new HomeScreenStartup().earlyStartup();
		dispatch();
		assertNull(page.findEditor(new HomeScreenEditorInput()));
	}

	@Test
	public void eachRoleSeesItsCards() throws Exception {
		String guide = "User Guide", status = "HIS Record Data Entry - By Status";
		// The lists are compared whole, so each role's card order and count both matter.
		assertEquals(Arrays.asList("Facilities", "Users", "Patients", "HIS Records", "Import", "Export", "Event Tracking", status, guide),
				cards("System Administrator"));
		assertEquals(Arrays.asList("Facilities", "Patients", "HIS Records", status, guide), cards("Data Entry"));
		assertEquals(Arrays.asList("HIS Records", status, guide), cards("View Only"));
		assertEquals(Arrays.asList("Facilities", "Users", guide), cards("Application"));
	}

	@Test
	public void theChoiceNotToShowTheHomeScreenIsStoredForTheUser() throws Exception {
		UserDAO dao = new UserDAO();
		User user = user("homeuser", "Data Entry", "1");
		session.setAttribute("USER", user);
		// Saved so the checkbox listener has a stored user to update; finally deletes it.
		dao.save(user);
		try {
			// The checkbox is found by its text anywhere in the shell that holds the card buttons.
			Button dontShow = find(home().btnControls.get(0).getShell(), "Don't show Home screen at startup");
			dontShow.setSelection(true);
			// setSelection fires no event, so listeners are notified directly; each toggle then
			// writes "0" or "1" to the stored user.
			dontShow.notifyListeners(SWT.Selection, null);
			assertEquals("0", dao.getUser("homeuser").getShowHomeScreen());
			dontShow.setSelection(false);
			dontShow.notifyListeners(SWT.Selection, null);
			assertEquals("1", dao.getUser("homeuser").getShowHomeScreen());
		} finally {
			dao.delete(new User(), user);
		}
	}

	@Test
	public void theUserCardOpensTheUserScreen() throws Exception {
		session.setAttribute("USER", user("roleuser", "System Administrator", "1"));
		for (Button b : home().btnControls) {
			if ("Users".equals(b.getText())) {
				// Pressing the Users card opens the User screen as the active editor, whose site
				// id is checked.
				b.notifyListeners(SWT.Selection, new Event());
			}
		}
		IEditorPart users = page.getActiveEditor();
		assertEquals("org.ifmc.cart.admin.ui.editors.usereditor", users.getSite().getId());
		page.closeEditor(users, false);
	}

	@Test
	public void with508OnTheWelcomeItemIsInTheFileMenuOnceTheHomeScreenHasClosed() throws Exception {
		Object enable508 = session.getAttribute("enable508features");
		session.setAttribute("enable508features", "true");
		session.setAttribute("USER", user("welcomeuser", "System Administrator", "1"));
		// the start's Home screen, still listening, greets a Home screen opened with 508 on
		UserEditorTest.answerDialogs();
		try {
			home();
			// The Welcome item stays hidden while the Home screen is open and shows once it has
			// closed and events are dispatched.
			assertFalse(welcomeShown());
			closeHome();
			dispatch();
			assertTrue(welcomeShown());
			// the Welcome message waits for its OK
			RecordSearchTest.pressReturnSoon();
			// Taking at least 900 ms shows the action waited on its message instead of returning
			// at once.
			long start = System.currentTimeMillis();
			BackupTest.runMenuItem("cart.admin.accessible.welcome");
			assertTrue(System.currentTimeMillis() - start >= 900);
		} finally {
			// Stops the dialog timer and restores the earlier enable508features value, even when
			// an assertion fails.
			UserEditorTest.answering = false;
			session.setAttribute("enable508features", enable508);
		}
	}

	public static boolean welcomeShown() {
		IContributionItem item = ((MenuManager) RCPSessionManager.newInstance().getCurrentSession().get("FILE_MENU"))
				.find("cart.admin.accessible.welcome");
		// A missing item and a hidden one both count as not shown.
		return item != null && item.isVisible();
	}

	private List<String> cards(String role) throws Exception {
		// Each call starts with no Home screen, so home() opens a fresh one built for this role's
		// user.
		closeHome();
		session.setAttribute("USER", user("roleuser", role, "1"));
		List<String> texts = new ArrayList<String>();
		for (Button b : home().btnControls) {
			texts.add(b.getText());
		}
		return texts;
	}

	/** The form of the Home screen that File, Home opens. */
	private HomeScreenForm home() throws Exception {
		HomeScreenEditorAction action = new HomeScreenEditorAction();
		action.init(window);
		action.run(null);
		// The editor keeps its area in a private field named HomeScreenArea, read by reflection to
		// reach the form's card buttons.
		Field area = HomeScreenEditor.class.getDeclaredField("HomeScreenArea");
		area.setAccessible(true);
		return ((com.eldano.hospice.homescreen.ui.editors.HomeScreenArea) area.get(page.findEditor(new HomeScreenEditorInput()))).getHomeScreenForm();
	}

	/**
	 * Builds an unsaved user; showHomeScreen is the "1" or "0" flag that the startup hook and the
	 * checkbox use.
	 */
	private static User user(String id, String role, String showHomeScreen) throws Exception {
		User user = new User();
		user.setId(id);
		user.setLastName("Home");
		user.setSecurityRole(CommonManager.newInstance().getSecurityRole(role));
		user.setShowHomeScreen(showHomeScreen);
		return user;
	}

	/**
	 * A depth-first search for the first Button whose text matches exactly, or null if there is
	 * none.
	 */
	private static Button find(Control c, String text) {
		if (c instanceof Button && text.equals(((Button) c).getText())) {
			return (Button) c;
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				Button b = find(child, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	private static void dispatch() {
		Display display = Display.getCurrent();
		// Pumps events for up to 50 rounds with 20 ms pauses, about one second, so work posted in
		// between also runs; an interrupt ends it early.
		for (int i = 0; i < 50; i++) {
			while (display.readAndDispatch()) {
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return;
			}
		}
	}
}

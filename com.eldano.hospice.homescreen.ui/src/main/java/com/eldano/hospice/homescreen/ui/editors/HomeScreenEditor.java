/*
 * Editor part for the home screen. createPartControl builds a form page around a HomeScreenArea
 * and registers a part listener on the page that reacts as parts open and close. When this editor
 * opens or closes, the listener records its title in the session's openEditors list and hides or
 * restores the accessible action set. During startup, an open either closes the editor again
 * (user's showHomeScreen is "0") or, with enable508features "true", shows a welcome dialog. The
 * current perspective's session is the shared state holding the user, the 508 flag and the open
 * list.
 */
package com.eldano.hospice.homescreen.ui.editors;

import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.homescreen.ui.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.ifmc.qms.rcp.session.RCPSessionManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.parts.LifecycleManager;
import org.ifmc.qms.ui.dialog.MessageDialog;
import org.ifmc.qms.ui.forms.DefaultFormContainer;
import org.ifmc.qms.ui.forms.DefaultFormPage;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.ui.widget.WhiteSettings;
import org.ifmc.qms.util.PerspectiveUtils;

public class HomeScreenEditor extends EditorPart {

	public static int inst = 0;
	protected Color headingBackground;
	protected Color headingForeground;
	/**
	 * Created in createPartControl and removed in dispose; dispose checks for null in case the
	 * control was never built.
	 */
	private PartListener partListener;
	/**
	 * Copy of the session's enable508features string, taken in createPartControl.
	 */
	private String enable508;
	/**
	 * Page title, and also the entry this editor adds to and removes from openEditors;
	 * HomeScreenEditorAction searches for the same text.
	 */
	private String title = "What would you like to do?";
	
	/**
	 * Guards the welcome dialog: openWelcomeMsg opens it only while this is false, setting it just
	 * before open and clearing it right after.
	 */
	boolean msg508open = false;
	/**
	 * True only when init received an input whose exists() is true, which HomeScreenEditorInput
	 * never returns. While it is true, an open either closes the editor or shows the welcome
	 * dialog.
	 */
	boolean startingUp = false;
	
	static Image oldImage;

	/**
	 * Removes the listener added in createPartControl, so the page stops calling into this
	 * disposed editor.
	 */
	public void dispose() {
		if (partListener != null) {
			getSite().getPage().removePartListener(partListener);
		}
		super.dispose();
	}
	
	/**
	 * Set by createHomeScreenForm. setFocus reads it, so setFocus relies on createPartControl
	 * having run.
	 */
	protected HomeScreenArea HomeScreenArea;

	public HomeScreenEditor() {
		super();
	}

	public void doSave(IProgressMonitor monitor) {

	}

	public void doSaveAs() {

	}

	public void init(IEditorSite site, IEditorInput input) throws PartInitException {

		setSite(site);
		setInput(input);
		// Read here, before createPartControl, because createHomeScreenForm and the listener both
		// test it.
		startingUp = input.exists();
	}

	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Wraps the HomeScreenArea from createHomeScreenForm in a plain container and builds the
	 * titled page on the parent. It then registers the part listener and reads the 508 flag; any
	 * value other than exactly "true", including null, removes the accessible item.
	 */
	public void createPartControl(Composite parent) {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		
		partListener = new PartListener();
		IWidgetSettings settings = new WhiteSettings();
		parent.setBackground(settings.getColor("Composite.Background"));
		
		DefaultFormContainer parentContainer = new DefaultFormContainer();
		parentContainer.addForm(this.createHomeScreenForm());

		DefaultFormPage formPage = new DefaultFormPage(parentContainer);
		formPage.setTitle(title);
		formPage.createControl(parent);
		
		getSite().getPage().addPartListener(partListener);

		String enable508Value = (String) session.getAttribute("enable508features");
		setEnable508(enable508Value);
		if (!StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			removeAccessible();
		}
	}

	/**
	 * Creates the area and gives its form a back reference to this editor. When the logged-in
	 * user's showHomeScreen is "0", ignoring case, and startingUp is true, the form's skipShell is
	 * set. The session must hold a USER with a non-null showHomeScreen, or this throws.
	 */
	private IForm createHomeScreenForm() {
		HomeScreenArea = new HomeScreenArea();
		HomeScreenArea.getForm().homeScreenEditor = this;
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		User loggedInUser = (User) session.getAttribute("USER");
		
		boolean closeWindow = loggedInUser.getShowHomeScreen().equalsIgnoreCase("0");
		if (closeWindow && startingUp) {	
			HomeScreenArea.getForm().skipShell = true;
		}

		return (HomeScreenArea);
	}

	/**
	 * Focuses the form's first button when btnControls has any entries. An empty list leaves focus
	 * unchanged, and a null first entry is skipped.
	 */
	public void setFocus() {
		if (HomeScreenArea.getHomeScreenForm().btnControls.size() != 0) {
			Button btn1 = HomeScreenArea.getHomeScreenForm().btnControls.get(0);
			if (btn1 != null)
				btn1.setFocus();
		}
	}

	/**
	 * Hides and removes the item carrying the accessible data-entry action id, first from the
	 * FILE_MENU manager kept in the RCP session, then from this editor's toolbar. Matches are
	 * gathered during each loop and removed afterwards. A missing FILE_MENU entry makes mm null,
	 * and getItems then throws.
	 */
	public void removeAccessible() {
		Map<String, Object> session = RCPSessionManager.newInstance().getCurrentSession();

		MenuManager mm = (MenuManager) session.get("FILE_MENU");
		IContributionItem[] items = mm.getItems();
		List<IContributionItem> itemsToRemove = new ArrayList<IContributionItem>();

		for (IContributionItem item : items) {
			// Items without an id are skipped before the compare.
			if(item.getId() != null && item.getId().equals("org.ifmc.cart.cdac.admin.manager.abstractor.ui.accessible.homescreen.viewonly.dataentry.action")) {
				item.setVisible(false);
				item.update();
				itemsToRemove.add(item);
			}
		}
		for (IContributionItem item : itemsToRemove) {
			mm.remove(item);
		}
		// Refreshes the menu so the removals take effect.
		mm.update();
		
		IActionBars actionBars = getEditorSite().getActionBars();
		IToolBarManager mgr = actionBars.getToolBarManager();

		 IContributionItem[] items2 = mgr.getItems();
		 for (IContributionItem item : items2) {
			
			 if(item.getId() != null && item.getId().equals("org.ifmc.cart.cdac.admin.manager.abstractor.ui.accessible.homescreen.viewonly.dataentry.action")) {
					item.setVisible(false);
					item.update();
					itemsToRemove.add(item);
				}
		 }

		 for (IContributionItem item : itemsToRemove) {
			 mgr.remove(item);
			}
		
	
	}

	/**
	 * Shows a blocking information box, titled Home, on the active window's shell, with the
	 * HomeScreenEditor.508.AppMessage text. A missing key shows the key in ! marks.
	 */
	public void accessiblePopup() {
		String appText = Messages.getString("HomeScreenEditor.508.AppMessage");
		MessageBox mb = new MessageBox(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), SWT.ICON_INFORMATION
				| SWT.OK);
		mb.setMessage(appText);
		mb.setText("Home");
		mb.open();
	}

	/**
	 * Receives events for every part on the page, not only this editor; only partOpened and
	 * partClosed do any work. Any exception there is printed and not passed on, so the page's
	 * other listeners still run.
	 */
	private class PartListener implements IPartListener2 {

		public void partActivated(IWorkbenchPartReference partRef) {

		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		
		}

		/**
		 * For the home screen editor id, it removes the title from openEditors before calling
		 * showMenuItems(true); the order matters because showMenuItems shows the action set only
		 * once the list is empty. Then, for any part closed during startup, when the user hides
		 * the home screen and 508 is "true", it shows the welcome dialog and clears startingUp.
		 */
		public void partClosed(IWorkbenchPartReference partRef) {
			try {
				ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
				if (partRef.getId().equals("com.eldano.hospice.homescreen.ui.editors.homeScreenEditor")) {
					substractFromOpenArray();
					showMenuItems(true, partRef);
				}

				User loggedInUser = (User) session.getAttribute("USER");

				boolean closeWindow = loggedInUser.getShowHomeScreen().equalsIgnoreCase("0");

				String enable508 = (String) session.getAttribute("enable508features");
				
				// A missing enable508features attribute makes equals throw here; the catch below
				// prints it.
				if (closeWindow && enable508.equals("true") && startingUp) {
					openWelcomeMsg(false);
					startingUp = false;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {

		}

		/**
		 * For the home screen editor id, it records the title and then hides the accessible action
		 * set. During startup, a user with showHomeScreen "0" gets the editor closed again;
		 * otherwise, with 508 "true", the welcome dialog shows and startingUp is cleared, so later
		 * opens skip it.
		 */
		public void partOpened(IWorkbenchPartReference partRef) {
			try {
				ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());

				if (partRef.getId().equals("com.eldano.hospice.homescreen.ui.editors.homeScreenEditor")) {
					addToOpenArray();
					showMenuItems(false, partRef);
				}

				User loggedInUser = (User) session.getAttribute("USER");
				
				// Example: startingUp true with showHomeScreen "0" closes the editor, while
				// startingUp false never closes it, whatever the user setting.
				boolean closeWindow = startingUp && loggedInUser.getShowHomeScreen().equalsIgnoreCase("0");

				if (closeWindow) {
					closeWindow();

				} else {
					String enable508 = (String) session.getAttribute("enable508features");
					if (enable508.equals("true") && startingUp) {
						openWelcomeMsg(true);
						startingUp = false;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		public void partHidden(IWorkbenchPartReference partRef) {

		}

		public void partVisible(IWorkbenchPartReference partRef) {

		}

		public void partInputChanged(IWorkbenchPartReference partRef) {

		}

		public void dispose() {

		}

	}
	
	/**
	 * Shows the HomeScreenEditor.508.HomeMessage text on the active window's shell in a dialog
	 * titled Home with a single OK button.
	 */
	private void openWelcomeMsg(boolean withScreenMsg) {
		Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		String appText = "";
			if (withScreenMsg) {
				appText = Messages.getString("HomeScreenEditor.508.HomeMessage");
			}  else {
				appText = Messages.getString("HomeScreenEditor.508.HomeMessage");
			}
			
		MessageDialog md = new MessageDialog(activeShell, "Home", null, appText, 3, new String[] { IDialogConstants.OK_LABEL }, 0);
		if(!msg508open) {
			 msg508open = true;
			 md.open();
		}
		msg508open = false;
	
	}
	
	private void closeWindow() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        try {
        	 // Closing this editor fires partClosed, which updates the open list and the action
        	 // set.
        	 // (after the workbench has finished opening it: it takes no close while the part opens)
        	 PlatformUI.getWorkbench().getDisplay().asyncExec(new Runnable() {
        		 public void run() {
        			 // HomeScreenEditor.this names the outer editor, since plain this would be the
        			 // Runnable.
        			 PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeEditor(HomeScreenEditor.this, true);
        		 }
        	 });
		} catch (Exception e) {
			
			e.printStackTrace();
		}
       
	}
	
	/**
	 * Sets the visibility of cart.admin.accessible.actionset. With 508 off ("true" in any case
	 * counts as on here), the set is always hidden. With 508 on, show false hides it, and show
	 * true shows it through LifecycleManager only when openEditors is empty. Example: closing the
	 * home editor empties the list, so getOpenCounter gives 0 and the set returns; if another
	 * title remains, it gives 1 and nothing is shown.
	 */
	public void showMenuItems(boolean show, IWorkbenchPartReference partRef) {

		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());

		boolean enable508 = StringUtils.equalsIgnoreCase((String) session.getAttribute("enable508features"),
				Boolean.TRUE.toString());

		if (!enable508) {
			partRef.getPage().hideActionSet("cart.admin.accessible.actionset");
		} else {
			if (!show) {
				partRef.getPage().hideActionSet("cart.admin.accessible.actionset");
			} else {
				if (getOpenCounter() == 0) {
					new LifecycleManager().showActionSet("cart.admin.accessible.actionset");
				}
			}
		}
	}

	public String getEnable508() {
		return enable508;
	}

	public void setEnable508(String enable508) {
		this.enable508 = enable508;
	}
	
	/**
	 * Adds the title to the session list at most once, creating and storing a new list when none
	 * exists.
	 */
	private void addToOpenArray() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		ArrayList<String> list = null;
		if(session.getAttribute("openEditors") != null) {
			list = (ArrayList<String>) session.getAttribute("openEditors");
			if(!list.contains(title)) {
				list.add(title);
				session.setAttribute("openEditors", list);
			} 
		} else {
			list = new ArrayList<String>();
			list.add(title);
			session.setAttribute("openEditors", list);
		}
	}
	
	/**
	 * Removes the title if it is present. When no list exists yet, stores an empty one so later
	 * readers find a list.
	 */
	private void substractFromOpenArray() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		ArrayList<String> list = null;
		if(session.getAttribute("openEditors") != null) {
			list = (ArrayList<String>) session.getAttribute("openEditors");
			if(list.contains(title)) {
				list.remove(title);
				session.setAttribute("openEditors", list);
			}
		} else {
			list = new ArrayList<String>();
			session.setAttribute("openEditors", list);
		}
	}
	
	/**
	 * Returns 1 when openEditors has any entry and 0 when it is empty or missing, not the real
	 * count; a list of three titles still gives 1.
	 */
	private int getOpenCounter() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		if(session.getAttribute("openEditors") != null) {
			@SuppressWarnings("unchecked")
			ArrayList<String> list = (ArrayList<String>) session.getAttribute("openEditors");
			if(list.size() > 0) {
				return 1;
			} else {
				return 0;
			}
		} else {
			return 0;
		}
	}
	
	private void printEditors(ArrayList<String> list) {
		for (String s : list) {
			
		}
	}

}

/*
 * Hosts the HIS import form in a workbench editor and hides or restores an accessibility action
 * set as the editor opens and closes. createPartControl reads the "enable508features" session
 * attribute and, unless it is exactly "true", strips the accessible import action from the File
 * menu and the toolbar. It then wraps an ImportAssessmentsArea in a form container and page titled
 * with the title field, and registers a PartListener. That listener keeps the title in the
 * session's "openEditors" list and hides or shows the action set on open and close. The editor is
 * never dirty and saving does nothing.
 */
package com.eldano.hospice.importexport.ui.editors;

import com.eldano.hospice.importexport.ui.Messages;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.ifmc.qms.rcp.session.RCPSessionManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.parts.LifecycleManager;
import org.ifmc.qms.ui.forms.DefaultFormContainer;
import org.ifmc.qms.ui.forms.DefaultFormPage;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.ui.widget.WhiteSettings;
import org.ifmc.qms.util.PerspectiveUtils;

public class ImportEditor extends EditorPart {

	/**
	 * Created and registered in createPartControl; dispose unregisters it.
	 */
	private PartListener partListener; // for accessibility functionality

	/**
	 * Holds the raw session value; only the exact, case-sensitive string "true" counts as enabled,
	 * so null or "TRUE" both mean off.
	 */
	private String enable508;// for accessibility;

	/**
	 * Title of this editor; also its entry in the session's "openEditors"
	 * list.
	 */
	private String title = "Import HIS Records";

	/**
	 * Set in createPartControl; the open-list helpers read it, so they need createPartControl to
	 * have run first.
	 */
	private ISession session = null;

	/**
	 * Null until createPartControl runs; setFocus reads its provider table.
	 */
	protected ImportAssessmentsArea eaa;

	/**
	 * The constructor.
	 */
	public ImportEditor() {
	}

	@Override
	public void dispose() {
		// Null when the part was disposed before its controls were created, so there is nothing to
		// remove.
		if (partListener != null) {
			getSite().getPage().removePartListener(partListener);
		}
		super.dispose();
	}

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		// Any input is accepted without a type check.
		setSite(site);
		setInput(input);
	}

	public void createPartControl(Composite parent) {

		// for accessibility
		partListener = new PartListener();
		// The session is keyed by the current perspective's id, so editors in one perspective
		// share the same "openEditors" list.
		session = SessionManager.newInstance().getSession(PerspectiveUtils
				.getCurrentPerspectiveId());
		// A non-String attribute would fail this cast with ClassCastException.
		String enable508Value = (String) session
				.getAttribute("enable508features");
		setEnable508(enable508Value);

		if (!StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			removeAccessible();
		}

		// end

		IWidgetSettings settings = new WhiteSettings();
		parent.setBackground(settings.getColor("Composite.Background"));

		final DefaultFormContainer parentContainer = new DefaultFormContainer();
		// The form must be in the container before the page is built from it.
		parentContainer.addForm(createImportAssessmentsForm());

		final DefaultFormPage formPage = new DefaultFormPage(parentContainer);

		formPage.setTitle(title);

		// The listener is added only after the controls exist, so a failure while building them
		// leaves no listener registered.
		formPage.createControl(parent);

		// track opening and closing of this editor to hide or show the
		// accessible action set
		getSite().getPage().addPartListener(partListener);
	}

	private IForm createImportAssessmentsForm() {
		eaa = new ImportAssessmentsArea();
		return eaa;
	}

	/**
	 * Always false, so the workbench never offers to save and setFocus always restores the
	 * selection.
	 */
	public boolean isDirty() {
		return false;
	}

	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void setFocus() {
		// Shows a busy cursor on the shell's display while the selection is restored.
		BusyIndicator.showWhile(getSite().getShell().getDisplay(),
				new Runnable() {
					public void run() {
						Table table = eaa.getImportAssessmentsForm()
								.getProviderTable();
						// The table may not exist yet or may already be gone when focus arrives.
						if (table == null || table.isDisposed()) {
							return;
						}
						if (!isDirty()) {
							// Returns -1 with no selection; e.g. -1 selects and reveals row 0,
							// while 3 reselects row 3 and scrolls it into view.
							int selectedIndex = table.getSelectionIndex();
							table.setFocus();
							if (selectedIndex > -1) {
								table.select(selectedIndex);
							} else {
								table.select(0);
							}
							table
									.setSelection((selectedIndex == -1) ? 0
											: selectedIndex);
						}
					}
				});
	}

	// *************************
	// for accessibility
	// *************************

	public void removeAccessible() {
		// This local map comes from RCPSessionManager and shadows the ISession field of the same
		// name.
		Map<String, Object> session = RCPSessionManager.newInstance()
				.getCurrentSession();
		// remove from menu
		MenuManager mm = (MenuManager) session.get("FILE_MENU");
		IContributionItem[] items = mm.getItems();
		List<IContributionItem> itemsToRemove = new ArrayList<IContributionItem>();
		// Matching items are hidden, updated, collected, then removed after the loop, followed by
		// a menu refresh.
		for (IContributionItem item : items) {
			if (item.getId() != null) {
				if (item
						.getId()
						.equals(
								"org.ifmc.cart.cdac.admin.manager.abstractor.ui.accessible.import.viewonly.dataentry.action")) {
					item.setVisible(false);
					item.update();
					itemsToRemove.add(item);
				}
			}
		}
		for (IContributionItem item : itemsToRemove) {
			mm.remove(item);
		}
		mm.update();

		// remove from toolbar
		IActionBars actionBars = getEditorSite().getActionBars();
		IToolBarManager mgr = actionBars.getToolBarManager();

		// The toolbar is searched for the same action id as the File menu.
		items = mgr.getItems();
		for (IContributionItem item : items) {
			if (item.getId() != null) {
				if (item
						.getId()
						.equals(
								"org.ifmc.cart.cdac.admin.manager.abstractor.ui.accessible.import.viewonly.dataentry.action")) {
					item.setVisible(false);
					item.update();
					itemsToRemove.add(item);
				}
			}
		}
		for (IContributionItem item : itemsToRemove) {
			mgr.remove(item);
		}
	}

	/**
	 * Shows a blocking OK dialog with the localized screen description; open returns once it is
	 * closed.
	 */
	public void accessiblelPopup() {
		String screenText = Messages
				.getString("ImportEditor.508ScreenDescription");
		MessageBox mb = new MessageBox(getSite().getShell(), SWT.OK | SWT.ICON_QUESTION);
		mb.setMessage(screenText);
		mb.setText("Import Screen");
		mb.open();
	}

	/**
	 * Receives events for every part on the page, so each handler first filters on the import
	 * editor's id.
	 */
	private class PartListener implements IPartListener2 {

		@Override
		public void partActivated(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partClosed(IWorkbenchPartReference partRef) {
			// Calls equals on the id, so a part reference with a null id would throw here.
			if (partRef.getId().equals("com.eldano.hospice.importexport.ui.editors.importEditor")) {

				// The title is removed before the count is checked, so closing the last import
				// editor sees an empty list.
				substractFromOpenArray();
				// The action set comes back, with 508 on, only once the open list is empty.
				if (getOpenCounter() == 0 && StringUtils.equals(enable508, Boolean.TRUE.toString())) {
					new LifecycleManager().showActionSet("cart.admin.accessible.actionset");
				}

			}
		}

		@Override
		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partOpened(IWorkbenchPartReference partRef) {
			if (partRef.getId().equals("com.eldano.hospice.importexport.ui.editors.importEditor")) {

				// Duplicate titles are skipped, so two import editors leave a single entry that is
				// removed when the first one closes.
				addToOpenArray();
				partRef.getPage()
						.hideActionSet("cart.admin.accessible.actionset");
			}
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partVisible(IWorkbenchPartReference partRef) {
		}

		@Override
		public void partInputChanged(IWorkbenchPartReference partRef) {
		}

		public void dispose() {
		}
	}

	public String getEnable508() {
		return enable508;
	}

	public void setEnable508(String enable508) {
		this.enable508 = enable508;
	}

	@Override
	public void doSave(IProgressMonitor monitor) {
	}

	@Override
	public void doSaveAs() {
	}

	/**
	 * Creates the list when the attribute is absent; e.g. ["A"] becomes ["A", "Import HIS
	 * Records"], and a second call changes nothing.
	 */
	private void addToOpenArray() {
		if (session.getAttribute("openEditors") != null) {

			ArrayList<String> list = (ArrayList<String>) session
					.getAttribute("openEditors");
			if (!(list.contains(title))) {

				list.add(title);
				session.setAttribute("openEditors", list);
			}
		} else {
			ArrayList<String> list = new ArrayList<String>();
			list.add(title);

			session.setAttribute("openEditors", list);

		}

	}

	/**
	 * When the attribute is absent it stores an empty list, so later reads see an empty list
	 * instead of null.
	 */
	private void substractFromOpenArray() {

		if (session.getAttribute("openEditors") != null) {

			ArrayList<String> list = (ArrayList<String>) session
					.getAttribute("openEditors");
			if (list.contains(title)) {
				list.remove(title);
				session.setAttribute("openEditors", list);
			}
		} else {
			ArrayList<String> list = new ArrayList<String>();

			session.setAttribute("openEditors", list);

		}
	}

	/**
	 * Acts as a flag and not a count: a list of three titles returns 1, and an empty or absent
	 * list returns 0.
	 */
	private int getOpenCounter() {
		if (session.getAttribute("openEditors") != null) {

			ArrayList<String> list = (ArrayList<String>) session
					.getAttribute("openEditors");
			if (list.size() > 0) {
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

/*
 * Displays a one-form page of exported assessments and keeps the accessibility actions in step
 * with it. createPartControl reads the perspective's session into a field, strips the accessible
 * menu and toolbar items when the 508 flag is off, builds the form, then registers a part
 * listener. That listener keeps a shared "openEditors" title list in the session, hides or shows
 * the accessibility action set, and on visibility compares the database count of export-ready
 * topics with the form's tab items, refreshing on a mismatch.
 */
package com.eldano.hospice.importexport.ui.editors;

import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.util.ExportsManager;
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
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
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

public class ExportEditor extends EditorPart {
	/**
	 * Created in createPartControl and removed in dispose; it stays null if the control was never
	 * built, which is why dispose checks it.
	 */
	private PartListener partListener;
	private String enable508;
	/**
	 * Serves both as the page title and as this editor's entry in the session's "openEditors"
	 * list.
	 */
	private String title="Export HIS Records";
	/**
	 * Set in createPartControl before the listener is registered; the open-list helpers read it,
	 * so they depend on that order.
	 */
	private ISession session=null;

	public ExportEditor() {
		super();
	}

	/*
	 * @see IWorkbenchPart#dispose()
	 */
	public void dispose() {
		if (partListener != null) {
			getSite().getPage().removePartListener(partListener);
		}
		super.dispose();
	}

	/*
	 * @see IEditorPart#init(IEditorSite, IEditorInput)
	 */
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
	}

	/*
	 * @see org.eclipse.ui.IEditorPart#doSave(org.eclipse.core.runtime.IProgressMonitor)
	 */
	public void doSave(IProgressMonitor monitor) {
	}

	/*
	 * @see IEditorPart#doSaveAs()
	 */
	public void doSaveAs() {
	}

	/* 
	 * @see IEditorPart#isDirty()
	 */
	public boolean isDirty() {
		// Always false, so closing with save requested never saves, and the selection restore in
		// setFocus always runs.
		return false;
	}

	/*
	 * @see IEditorPart#isSaveAsAllowed()
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	/**
	 * Assigned when the control is built and null before that, which partVisible guards against.
	 */
	protected ExportedAssessmentsArea eaa;

	/*
	 * @see IWorkbenchPart#createPartControl(Composite)
	 */
	public void createPartControl(Composite parent) {
		partListener = new PartListener();
		session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		String enable508 =(String)session.getAttribute("enable508features");
		setEnable508(enable508);
		// Anything other than the exact string "true", including a missing attribute, removes the
		// accessible items.
		if (!StringUtils.equals(enable508, Boolean.TRUE.toString())){
			removeAccessible();
		}
 
		IWidgetSettings settings = new WhiteSettings();
		parent.setBackground(settings.getColor("Composite.Background"));

		DefaultFormContainer parentContainer = new DefaultFormContainer();
		
		parentContainer.addForm(createExportedAssessmentsForm());

		DefaultFormPage formPage = new DefaultFormPage(parentContainer);
		formPage.setTitle(title);
		formPage.createControl(parent);
		// Registered last, after session and eaa are set, since the listener's callbacks use both.
		getSite().getPage().addPartListener(partListener);
	}
	private IForm createExportedAssessmentsForm(){
		eaa = new ExportedAssessmentsArea();
		return eaa;
	}
	public void setFocus() {
		// Runs on every focus: the exports manager is reset before this form's table updater is
		// added to it.
		ExportsManager.reset();
		ExportsManager.getInstance().addListener(this.eaa.getExportedAssessmentsForm().tableUpdater);
		BusyIndicator.showWhile(getSite().getShell().getDisplay(),
				new Runnable() { 
			
				public void run() {
					Table table = ExportEditor.this.eaa.getExportedAssessmentsForm().getAssessmentInfoTable();
					if ((table == null) || (table.isDisposed())){
						return;

					}
					// Example: with row 3 selected it stays 3; with nothing selected (-1) row 0 is
					// chosen; on an empty table SWT ignores the out-of-range index.
					if (!ExportEditor.this.isDirty()) {
						int selectedIndex = table.getSelectionIndex();
						table.setFocus();
						if (selectedIndex > -1){
							table.select(selectedIndex);
						}else{
							table.select(0);
						}
						// keep the previous row selected, or the first row if none was
						table.setSelection(selectedIndex==-1?0:selectedIndex);
					}
				}
			});
	
		
	}
	public void removeAccessible(){		
		// Requires the RCP session to hold the File menu's MenuManager under "FILE_MENU"; items
		// with the accessible action id are hidden, then removed after the scan.
		Map<String,Object> session = RCPSessionManager.newInstance().getCurrentSession();
		MenuManager mm  =  (MenuManager) session.get("FILE_MENU");
		IContributionItem[] items =  mm.getItems();
		List<IContributionItem> itemsToRemove = new ArrayList<IContributionItem>();
		for(IContributionItem item : items){
			if (item.getId()!= null && item.getId().equals("org.ifmc.cart.cdac.admin.manager.abstractor.ui.accessible.import.viewonly.dataentry.action")){
				item.setVisible(false);
				item.update();
				itemsToRemove.add(item);
			}
		}
		for (IContributionItem item:itemsToRemove ){
			mm.remove(item);
		}
		mm.update();
		// The same id is then hidden and removed from the toolbar of this editor's action bars.
		IActionBars actionBars = getEditorSite().getActionBars();		
		IToolBarManager mgr = actionBars.getToolBarManager();
		items =  mgr.getItems();
		for(IContributionItem item : items){
			if (item.getId()!= null && item.getId().equals("org.ifmc.cart.cdac.admin.manager.abstractor.ui.accessible.import.viewonly.dataentry.action")){
				item.setVisible(false);
				item.update();
				itemsToRemove.add(item);
			}
		}
		for (IContributionItem item:itemsToRemove ){
			mgr.remove(item);
		}

		
	}
	public void accessiblelPopup(){
		String screenText =Messages.getString("ExportEditor.508ScreenDescription");
		// A modal OK-only box; open blocks until the user dismisses it.
		MessageBox mb = new MessageBox( getSite().getShell() ,SWT.OK|SWT.ICON_QUESTION);
		mb.setMessage(screenText);
		mb.setText("Export Screen");
		mb.open();

	}
	public String getEnable508() {
		return enable508;
	}

	public void setEnable508(String enable508) {
		this.enable508 = enable508;
	}
	/**
	 * Open and close events act only when the part id is the export editor's id, while partVisible
	 * runs for any part and checks the form instead.
	 */
	private class PartListener implements IPartListener2  {

		public void partActivated(IWorkbenchPartReference partRef) {
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {	
		}

		public void partClosed(IWorkbenchPartReference partRef) {
			if (partRef.getId().equals("com.eldano.hospice.importexport.ui.editors.exportEditor")){
				// The title is removed before showMenuItems so its open-editor check no longer
				// counts this editor.
				substractFromOpenArray();
				showMenuItems(true,partRef);

			}

		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		
		}

		public void partOpened(IWorkbenchPartReference partRef) {
			if (partRef.getId().equals("com.eldano.hospice.importexport.ui.editors.exportEditor")){
				addToOpenArray();
				showMenuItems(false,partRef);
			}
		
		}

		public void partHidden(IWorkbenchPartReference partRef) {
			
		}

		
		public void partVisible(IWorkbenchPartReference partRef) {
			try{
				// The refresh check needs a live form in export type 0.
				if (eaa != null && ! eaa.getControl().isDisposed() && eaa.getExportedAssessmentsForm().getExportType() == 0)
				{
				
				int exportListSize = eaa.getExportedAssessmentsForm().bottomTab.getItems().length;
				// Stays -1 if the query returns no list, which skips the refresh below.
				long rowCount = -1;
				Session s = new TopicDAO().getSessionFactory().getCurrentSession();
				Transaction t = s.beginTransaction();			
				Criteria criteria = s.createCriteria(TopicLT.class);
				criteria.add( Restrictions.eq( "status", "EXPORT_READY") );
				criteria.setProjection( Projections.rowCount() );
				List<Long> exportReadyList = (List<Long>) criteria.list();
				if(exportReadyList != null)
				{
					rowCount = (Long)exportReadyList.get(0);
				}
				t.commit();
				
				// Example: five EXPORT_READY topics in the database but three tab items triggers a
				// refresh; five and five does nothing.
				if( rowCount != -1 && rowCount != exportListSize)
				{
					System.out.println("Mismatch in export list size, refreshing");
					ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
					ArrayList<String> ids = (ArrayList<String>)session.getAttribute("exportIds");
					eaa.getExportedAssessmentsForm().refreshPage(ids);
					// The ids are consumed once; a later mismatch refreshes with whatever the
					// session then holds.
					session.removeAttribute("exportIds");
				}
			}
			}
			catch(Exception e)
			{
				// Any failure in the check or query is only printed, so the form keeps its current
				// list.
				e.printStackTrace();
			}
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
			
		}

		public void dispose() {
		}

	}
	
	/**
	 * Shows or hides the 508 menu items
	 * @param show
	 * @param partRef
	 */
	public void showMenuItems(boolean show, IWorkbenchPartReference partRef){
		
		// With 508 off the action set is always hidden; with it on, opening hides it, and closing
		// shows it only when getOpenCounter reports the shared list empty, so another tracked
		// editor keeps it hidden.
		final ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// Case-insensitive here, unlike the exact match used in createPartControl and the
		// accessible actions.
		boolean enable508 = StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"), Boolean.TRUE.toString());
		if (!enable508){
			partRef.getPage().hideActionSet("cart.admin.accessible.actionset");
			return;
		}
			
		if (!show){
			partRef.getPage().hideActionSet("cart.admin.accessible.actionset");
		}else{
			if (getOpenCounter() == 0){
				new LifecycleManager().showActionSet("cart.admin.accessible.actionset");
			}
		}
		
	}
	/**
	 * Used to keep track of all the open editors.
	 */
	private void addToOpenArray(){
		// Entries are titles and duplicates are skipped, so the list records which kinds of editor
		// are open, not how many instances.
		if (session.getAttribute("openEditors") != null){
			ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
			if (!list.contains(title)){
				list.add(title);
				session.setAttribute("openEditors",list);
			}
		}else{
			ArrayList<String> list = new ArrayList<String>();
			list.add(title);
			session.setAttribute("openEditors",list);
		}
	}
	/**
	 * Remove the editor title from the list of editors
	 */
	private void substractFromOpenArray(){
		if (session.getAttribute("openEditors") != null){
			ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
			if (list.contains(title)){
				list.remove(title);
				session.setAttribute("openEditors",list);
			}
		}else{
			// With no list yet, an empty one is stored so later lookups find an attribute.
			ArrayList<String> list = new ArrayList<String>();
			session.setAttribute("openEditors",list);
		}

	}
	/**
	 * Tells whether any editor is tracked as open
	 * @return 1 if the list has any value else 0
	 */
	private int getOpenCounter(){
		// Only emptiness matters to showMenuItems, which compares the result with 0.
		if (session.getAttribute("openEditors") != null){
			ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
			if (list.size() > 0){
				return 1;
			}else{
				return 0;
			}
		}else{
			return 0;
		}
	}
	private void printEditors(ArrayList<String> list){
		for (String s: list){
			
		}
	}
}

/*
 * Hosts a master/detail form for one HIS record, built from the CARTTopicRequest carried by
 * AbstractionMasterDetailEditorInput. init must run before createPartControl: it reads the
 * request, opens two form-validation adapters, and through setPartName resolves the TopicManager,
 * builds the view handler and stores the request in the session as CURRENT_MODULE.
 * createPartControl then builds the block, the toolbar contributions and the question filter, and
 * makes an initial save for users who may edit. The inner PartListener hides other action sets
 * while this editor is active, forces it back to the top when another part comes up, releases the
 * user's row lock on close, and keeps a session "openEditors" list. dispose restores the shell
 * title, tears down contributions and pages, closes the validators and stops the module manager
 * named by CURRENT_MODULE.
 */
package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.commons.lock.util.LockTableUtil;
import com.eldano.hospice.dao.dt.LockTable;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.UiPlugin;
import com.eldano.hospice.topic.ui.editors.LabelContribution;
import com.eldano.hospice.topic.ui.editors.TimerContribution;
import com.eldano.hospice.topic.ui.util.CARTFormValidationUtil;

import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.forms.ManagedForm;
import org.eclipse.ui.part.EditorPart;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.rcp.session.RCPSessionManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.topic.ui.parts.GraphicalTopicViewer;
import org.ifmc.qms.topic.ui.parts.LifecycleManager;
import org.ifmc.qms.topic.ui.view.FilterAction;
import org.ifmc.qms.topic.ui.view.QuestionFilter;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.topic.util.DemographicModelUtil;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.view.handlers.formvalidation.FormValidationAdapter;

public class AbstractionMasterDetailEditor extends EditorPart {
	
	private final String LOCKED = "LOCKED";
	/**
	 * Suffix shown in the shell title by updateWorkbenchTitle when the record has no
	 * ReabCompleteDate.
	 */
	private final String NOTLOCKED = "NOT LOCKED";

	/**
	 * PartListener compares partRef.getId() against this value, so every editor part with this id
	 * triggers its menu handling, not only this instance.
	 */
	public static final String ID =
		"org.ifmc.cart.topic.master.detail.ui.AbstractionMasterDetailEditor"; //$NON-NLS-1$

	//actions
	protected LabelContribution status;
	protected LabelContribution userFac;
	protected ActionContributionItem clock;
	protected TimerContribution timer;
	/**
	 * Shell text captured in setPartName before updateWorkbenchTitle can overwrite it; dispose
	 * writes it back.
	 */
	private String oldWorkbenchTitle;
	

	private AbstractionMasterDetailBlock block;
	
	/**
	 * Registered with the plugin's lifecycle manager in init; removed again in dispose, in
	 * partClosed and by its own dispose.
	 */
	PartListener partListener;
	protected Action questionFilterAction;
	
	/**
	 * Built in setPartName over moduleTopicManager and handed out through getViewHandler.
	 */
	private TopicViewHandler viewHandler;
	private TopicManager moduleTopicManager;
	/**
	 * Created in init from the request's demographic and the topic version, and passed to
	 * closeValidator in dispose.
	 */
	FormValidationAdapter fvaAbstraction = null;
	FormValidationAdapter fvaPatient = null;
	/**
	 * Not shown as a title: it is the one fixed entry this editor adds to and removes from the
	 * session's openEditors list.
	 */
	private String title = "HIS Records";
	/**
	 * Assigned in createPartControl; the PartListener and the open-list helpers read it, so they
	 * depend on createPartControl having run.
	 */
	private ISession session = null;
	
	private Topic topic = null;

	public TopicManager getModuleTopicManager() {
		return moduleTopicManager;
	}

	public TopicViewHandler getViewHandler() {

		return viewHandler;
	}
	
	/** This is a callback that will allow us
	 * to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		session = SessionManager.newInstance()
		.getSession(PerspectiveUtils.getCurrentPerspectiveId());
		 // StringUtils.equals treats a missing attribute as unequal, so the accessible items are
		 // removed unless the attribute is exactly "true".
		 String enable508 = (String)session.getAttribute("enable508features");

	        if (!StringUtils.equals(enable508, Boolean.TRUE.toString())) {
				   removeAccessible();
	        }
		    
		ManagedForm form = new ManagedForm(parent);
		// makeActions reads moduleTopicManager for the facility label, which setPartName set
		// during init.
		block = new AbstractionMasterDetailBlock(this);
		makeActions();
		block.createContent(form);
		
		// Created only after createContent, because it filters the block's tree viewer.
		questionFilterAction = new FilterAction(
				"Answered Questions",
				block.getViewer().getTreeViewer(),
				new QuestionFilter());
		
		questionFilterAction.setImageDescriptor(
			UiPlugin.getImageDescriptor("icons/elcl16/filter_ps.gif"));
		questionFilterAction.setToolTipText("Show/Hide Answered Questions");

		// Must follow the filter action's creation, since the toolbar adds questionFilterAction
		// first.
		contributeToActionBars();
		questionFilterAction.setChecked(true);
		
		if(DataModelUtil.isUserViewOnly() || 
				DataModelUtil.isUserTempViewOnly()){
			removeVutButton();
		}
		
		// Runs the filter action once at open, after it has been marked checked.
		questionFilterAction.run();
		
		// The initial question-page save, with both flags false, is made only for users who are
		// neither view-only nor temporarily view-only.
		if (!(DataModelUtil.isUserViewOnly() || 
				DataModelUtil.isUserTempViewOnly())) {
			this.block.getDetailPage().getQuestionPage().doSave(false, false);
		}
	}
	
	public AbstractionMasterDetailBlock getBlock() {
		return block;
	}

	public void setFocus() {
		
	}

	/* (non-Javadoc)
	 * Method declared on ISaveablePart
	 */
	
	public void doSave(IProgressMonitor monitor) {
		// Saves the questions, then refreshes and saves the demographics viewer, which must be a
		// GraphicalTopicViewer for the cast to succeed. The shell title is rebuilt last so the
		// LOCKED state reflects the saved demographic.
		block.getDetailPage().getQuestionPage().doSave();
		block.getDetailPage().getDemoPage().getViewer().refresh();
		((GraphicalTopicViewer)block.getDetailPage().getDemoPage().getViewer()).doSave();
		
		updateWorkbenchTitle();
	}

	/* (non-Javadoc)
	 * Method declared on ISaveablePart
	 */
	public void doSaveAs() {
	}

	/* (non-Javadoc)
	 * Method declared on IEditorPart
	 */
	public void init(IEditorSite site, IEditorInput input)
		throws PartInitException {
		// The input must be an AbstractionMasterDetailEditorInput holding a CARTTopicRequest, or
		// these casts throw ClassCastException.
		CARTTopicRequest model = (CARTTopicRequest)
			((AbstractionMasterDetailEditorInput)input).getData();	
		Topic t = (Topic) model.getTopicDAO();
		fvaAbstraction = CARTFormValidationUtil.initializeDemographicExpressionService(model.getDemographic(), t.getVersion());
		fvaPatient = CARTFormValidationUtil.initializePatientExpressionService(model.getPatient());
		setSite(site);
		setInput(input);
		// Resolves to the protected setPartName(Object) overload, because IEditorInput does not
		// match setPartName(String). Site and input must be set first, since it reads
		// getSite().getShell() and getEditorInput().
		setPartName(input);
		setTopic(t);
		
		partListener = new PartListener();
		UiPlugin.getDefault().getLifecycleManager().addPartListener(partListener);
		
		
	}

	/* (non-Javadoc)
	 * Method declared on ISaveablePart
	 */
	public boolean isDirty() {
		return block.getDetailPage().isDirty();
	}
	
	public Topic getTopic() {
		return topic;
	}

	public void setTopic(Topic topic) {
		this.topic = topic;
	}

	/* (non-Javadoc)
	 * Method declared on ISaveablePart
	 */
	public boolean isSaveAsAllowed() {
		return false;
	}

	
	public void dispose() {
		
		// Puts back the shell text saved in setPartName.
		getSite().getShell().setText(oldWorkbenchTitle);
			
		if(status != null) {
			status.dispose();
			status = null;
		}
		
		if(userFac != null) {
			userFac.dispose();
			userFac = null;
		}
		
		if(clock != null) {
			clock.dispose();
			clock = null;
		}
		
		if(timer != null) {
			timer.dispose();
			timer = null;
		}
		
		if(questionFilterAction != null) {
			questionFilterAction = null;
		}
		
		// The question and demographics pages are disposed separately before the block itself.
		AbstractionDetailPage adp = block.getDetailPage();
		if(adp != null) {
			QuestionPage qp = adp.getQuestionPage();
			if(qp != null)
				qp.dispose();
			qp = null;
		}
		
		adp = block.getDetailPage();
		if(adp != null) {
			DemographicsPage dp = adp.getDemoPage();
			if(dp != null)
				dp.dispose();
			dp = null;
		}
		
		block.dispose();
		block = null;
		
		UiPlugin.getDefault().getLifecycleManager().removePartListener(partListener);
		
		if(partListener != null) {
			partListener.dispose();
			partListener = null;
		}
		
		if(viewHandler != null)
			viewHandler = null;
		
		
		if(moduleTopicManager != null)
			moduleTopicManager = null;
		
		
		CARTFormValidationUtil.closeValidator(fvaAbstraction);
		CARTFormValidationUtil.closeValidator(fvaPatient);
		// Fetched again from the current perspective. The module manager stopped is the one for
		// the request that setPartName stored as CURRENT_MODULE; that key and
		// AssessmentDetermination are then cleared.
		ISession session = SessionManager.newInstance()
			.getSession(PerspectiveUtils.getCurrentPerspectiveId());
		if (session != null) {
			IModuleRequest mr = (IModuleRequest) session.getAttribute("CURRENT_MODULE");
			ModuleManagerFactory.getInstance().stopModuleManager(mr);
			session.removeAttribute("CURRENT_MODULE");
			session.removeAttribute("AssessmentDetermination");
		}
		
		
		super.dispose();
	}

	/**
	 * Creates actions used by the editor.
	 */
	protected void makeActions() {
		// Status starts as "Pending"; updateStatus and getStatus change and read it later.
		status = new LabelContribution(100);
		status.setText("Pending");
		status.setToolTipText("HIS Record status");
		
		userFac = new LabelContribution(400);
		ISession session = SessionManager.newInstance().
		getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// The session must hold a USER. The label reads "id / facility", for example "u1 / Main"
		// for user id u1 at facility Main.
		User user = (User)session.getAttribute("USER");
		userFac.setText(user.getId() + " / " +
				((CARTTopicRequest)moduleTopicManager.getModuleRequest())
					.getPatient().getProvider().getFacilityName());
		userFac.setToolTipText("User/Facility");
		
		// MessageDialog.openInformation blocks until the user presses OK, so time spent in the
		// dialog is not added to the timer.
		Action tempclock = new Action() {
			public void run() {
				timer.stop();
				MessageDialog.openInformation(
					getEditorSite().getShell(),
					"Paused",
					"Timer is currently paused. Click OK to resume timer.");
				timer.start();
			}
		};
		tempclock.setText("Pause");
		tempclock.setImageDescriptor(
			UiPlugin.getImageDescriptor("icons/clock.gif"));
		tempclock.setToolTipText("Pause Timer");
		clock = new ActionContributionItem(
			tempclock);
		
		
		// Created after the Pause action, which reads the timer field only when it runs.
		timer = new TimerContribution();
		timer.setToolTipText("Total HIS Record time"); 
		
	}
	
	/**
	 * Toolbar order: filter, status, pause clock and timer, then the user/facility label, with
	 * separators between the groups.
	 */
	protected void contributeToActionBars(){
		IActionBars actionBars = getEditorSite().getActionBars();
		IToolBarManager mgr = actionBars.getToolBarManager();
		mgr.add(questionFilterAction);
		mgr.add(new Separator());
		mgr.add(status);
		mgr.add(new Separator());
		mgr.add(clock);
		mgr.add(timer);
		mgr.add(new Separator());
		mgr.add(userFac);
	}
	
	protected void updateStatus(String status) {
		this.status.setText(status);
	}
	
	protected String getStatus() {
		return status.getText();
	}
	
	protected void startTimer() {
		timer.start();
	}

	protected void stopTimer() {
		timer.stop();
	}
	
	protected BigInteger getTotalTime() {
		return BigInteger.valueOf(timer.getTime());
	}
	
	/**
	 * A null time becomes 0. intValue keeps only the low 32 bits, so 2^32 + 5 becomes 5.
	 */
	protected void setTotalTime(BigInteger time) {
		int t = 0;
		if(time != null)
			t = time.intValue();
		timer.setTime(t);
	}
	protected void setPartName(Object inputData) {
		
		// Captured before updateWorkbenchTitle may replace the shell text.
		oldWorkbenchTitle = getSite().getShell().getText();
		updateWorkbenchTitle();
		
		CARTTopicRequest model = (CARTTopicRequest)
		((AbstractionMasterDetailEditorInput)inputData).getData();
		// Prefers the topic manager already current in ModuleUtil, and otherwise asks the factory
		// for one for this request.
		moduleTopicManager = ModuleUtil.getCurrentTopicManager();
		if(moduleTopicManager==null){
			moduleTopicManager = (TopicManager)ModuleManagerFactory
			.getInstance().getModuleManager(model);
		}
		ISession session = SessionManager.newInstance()
		.getSession(PerspectiveUtils.getCurrentPerspectiveId());
		
		
		// dispose later uses this key to stop the module manager.
		session.setAttribute("CURRENT_MODULE", model);
		viewHandler = new TopicViewHandler(moduleTopicManager);
		
		String name = moduleTopicManager.getModel().getName();
		// Cuts the name at the first '-' only when the dash is not the first character. "ABC - v2"
		// becomes "ABC " with a trailing space; "-X" and names with no dash stay as they are.
		if(name.indexOf('-') > 0) {
			name = name.substring(0,name.indexOf('-'));
		}
		Topic topic = (Topic)model.getTopicDAO();
		Patient res = topic.getPatient();
		String assessment = "HIS Record";
		String replaceString = "{0} - {1} - {2} {3}";
		String absractionDate = DateUtils.getDate(topic.getAbstractionDate(), "MM-dd-yyyy");
		// Produces "name - HIS Record - title date", with the abstraction date formatted as
		// MM-dd-yyyy, for example "ABC - HIS Record - Smith T. 01-31-2000". The String argument
		// then picks the workbench's setPartName(String).
		String messageString = MessageFormat.format(replaceString, name ,assessment , res.getAssessmentTitleName(),absractionDate);
		setPartName(messageString);

	}
	
	  private void updateWorkbenchTitle() {
	    // Only users for whom AdminUtil.isTheUserCDAC() is true get a shell title. For example,
	    // control number "123" on a locked record gives "123 - LOCKED", and no control number on
	    // an unlocked record gives "NOT LOCKED". For other users the shell text is left alone.
	    if (AdminUtil.isTheUserCDAC()) {
	        CARTTopicRequest modelRequest = (CARTTopicRequest) (
	      (AbstractionMasterDetailEditorInput)getEditorInput()).getData();
	      
	      DemographicModelUtil demoUtil = new DemographicModelUtil();
	      
	      boolean locked = isTopicLocked(modelRequest);
	      
	      String c = (String)demoUtil.getDemographicProperty(modelRequest.getDemographic(), 
	          "AbstractionControlNumber");
	      
	      String title = "";
	      
	      if (c != null) {
	    	  title = new StringBuilder(String.valueOf(c)).append(" - ").toString();
	      }
	      
	      title = new StringBuilder(String.valueOf(title)).append(locked ? "LOCKED"
	          : NOTLOCKED).toString();
	      
	      getSite().getShell().setText(title);
	    }
	  }
	  
	  private boolean isTopicLocked(CARTTopicRequest modelRequest) {
	    DemographicModelUtil demoUtil = new DemographicModelUtil();
	    
	    // A record counts as locked exactly when its demographic has a non-null ReabCompleteDate.
	    boolean isLocked = demoUtil.getDemographicProperty(modelRequest.getDemographic(), 
	      "ReabCompleteDate") != null;
	    
	    return isLocked;
	  }
	  
	  public void fireDirtyChange() {
	    // 257 is the workbench's PROP_DIRTY property id, so listeners re-query isDirty.
	    firePropertyChange(257);
	  }
	     /**
	      * Reacts to workbench part events for editors with this ID. Because
	      * AbstractionMasterDetailEditorInput.equals accepts any instance of its class,
	      * findEditor(getEditorInput()) matches any open editor of this kind.
	      */
	     private class PartListener implements IPartListener2 {
	
		public void partActivated(IWorkbenchPartReference partRef) {
			LifecycleManager lcManager = UiPlugin.getDefault().getLifecycleManager();
			
			// Events are ignored when no editor with a matching input is on the active page.
			if(lcManager.getActivePage().findEditor(getEditorInput()) == null) {
				return;
			}
			
			if(partRef.getId().equals(AbstractionMasterDetailEditor.ID)) {
				IWorkbenchPage iwp = lcManager.getActivePage();
				if(iwp != null)
					showMenuItems(false, lcManager);
				}
			}
		
		
		
		
		public void partBroughtToTop(IWorkbenchPartReference partRef) {
			final LifecycleManager lcManager = UiPlugin.getDefault().getLifecycleManager();
			
			if(lcManager.getActivePage().findEditor(getEditorInput()) == null) {
				return;
			}
			
			// Any other part reaching the top while this editor is open triggers a warning and a
			// return to this editor.
			if(!partRef.getId().equals(AbstractionMasterDetailEditor.ID)) {
				
			
			
			MessageDialog.openWarning(getSite().getShell(),
					"Stop", 
					
					MessageFormat.format("{0} cannot be accessed while an HIS Record is being edited.",
						partRef.getPartName()));
			
			// asyncExec defers the switch until the current event has finished. The editor is
			// looked up again because it may have closed in the meantime.
			Display.getDefault().asyncExec(new Runnable() {
				public void run() {
					IWorkbenchPage page = lcManager.getActivePage();
					IEditorPart ep = page.findEditor(getEditorInput());
					if (ep == null) {
						return;
					}
					lcManager.getActivePage().bringToTop(ep);
					ep.setFocus();
				}
				
		    });
			
			}
			}
			
	

		public void partClosed(IWorkbenchPartReference partRef) {
			// The row lock is released only when this editor closes, and only when it belongs to
			// the current user.
			if (partRef.getPart(false) == AbstractionMasterDetailEditor.this) {
				User currentUser = (User) session.getAttribute("USER");
				// The lock is looked up by topic id, the table name "topic" and the current user's
				// id.
				LockTable currentLock = LockTableUtil.getRowLockLockForUser(getTopic().getId(), "topic", currentUser.getId());
				
				// if there is a lock on it and the lock is for me .. delete it
				if (currentLock != null && currentLock.getUserId().equals(currentUser.getId())) {
					LockTableUtil.delete(currentLock);
				}
			}
			LifecycleManager lcManager = UiPlugin.getDefault().getLifecycleManager();
			// Runs for every closing part with this editor's ID, unlike the lock release above,
			// which only runs for this instance.
			if(partRef.getId().equals(AbstractionMasterDetailEditor.ID)) {
			
				lcManager.removePartListener(partListener);
				if(lcManager != null) {
					IWorkbenchPage iwp = lcManager.getActivePage();
					if(iwp != null)
						AbstractionMasterDetailEditor.this.showMenuItems(true, lcManager);
		
					// The open list only ever holds the fixed title, so the counter is 0 or 1. At
					// 0, with 508 on, the accessible action set is shown again.
					substractFromOpenArray();
					if (getOpenCounter() == 0 && StringUtils.equals((String) session.getAttribute("enable508features"), Boolean.TRUE.toString())) {
						 lcManager.showActionSet("cart.admin.accessible.actionset");
						 
					}
				}

			}
			
		}
		
	
		
		public void partDeactivated(IWorkbenchPartReference partRef) {
		}
	
		/**
		 * Opening any editor with this ID shows the action sets, adds this editor's entry to the
		 * open list and hides the accessible action set. partClosed shows that set again.
		 */
		public void partOpened(IWorkbenchPartReference partRef) {
			
			LifecycleManager lcManager = UiPlugin.getDefault().getLifecycleManager();

			
			if(partRef.getId().equals(AbstractionMasterDetailEditor.ID)) {
				
				if(lcManager != null) {
					IWorkbenchPage iwp = lcManager.getActivePage();
					if(iwp != null) {
						showMenuItems(true, lcManager);
					}
				
					addToOpenArray();
					partRef.getPage().hideActionSet("cart.admin.accessible.actionset");
				}
			
			}
		}
	
		public void partHidden(IWorkbenchPartReference partRef) {
		}
	
		public void partVisible(IWorkbenchPartReference partRef) {
		}
	
		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
	
		/**
		 * Detaches this listener from the lifecycle manager. The editor's dispose also calls this
		 * after its own removal.
		 */
		public void dispose() {
			
			LifecycleManager lcManager = UiPlugin.getDefault()
			.getLifecycleManager();
			
			lcManager.removePartListener(this);
			
			
		}
	
		}
	    
	    private void removeVutButton(){
	    	  // The file menu comes from the RCP session map under FILE_MENU. Matching items are
	    	  // hidden, collected and removed after the scan, and the same id is then looked for
	    	  // on the editor toolbar.
	    	  Map<String, Object> session = (Map<String, Object>)RCPSessionManager.newInstance()
	          .getCurrentSession();
	         
	      MenuManager mm = (MenuManager)session.get("FILE_MENU");
	      
	      IContributionItem[] items = mm.getItems();
	      
	      List<IContributionItem> itemsToRemove = new ArrayList<IContributionItem>();
	      
	      for(IContributionItem item : items){
	    	
	    	  if ( 
	    			  item.getId() != null && 
	    			  item.getId().equals("cart.cdac.cdacabstractor.manager.abstractor.cdac.vut.dataentry.master.detail.editor")){
	        	
	        	  item.setVisible(false);
	        	  item.update();
	        	  itemsToRemove.add(item);
	        	  
	          }
	      }
	      
	      for(IContributionItem item :itemsToRemove){
	    	  mm.remove(item);
	      }
	      
	      mm.update();
	     
	      /**
	       * now the tool bar
	       */
	      IActionBars actionBars = getEditorSite().getActionBars();
	      IToolBarManager mgr = actionBars.getToolBarManager();
	      IContributionItem[] items2 = mgr.getItems();
	      for(IContributionItem item : items2){
	    	
	    	  if ( 
	    			  item.getId() != null && 
	    			  item.getId().equals("cart.cdac.cdacabstractor.manager.abstractor.cdac.vut.dataentry.master.detail.editor")){
	        	
	        	  item.setVisible(false);
	        	  item.update();
	        	  itemsToRemove.add(item);
	        	  
	          }
	      }
	      
	      for(IContributionItem item :itemsToRemove){
	    	  mgr.remove(item);
	      }
	     
	      
	    }
	    
	        
	    /**
	     * The same six action sets are hidden through the active page or shown through the
	     * lifecycle manager.
	     */
	    private void showMenuItems(boolean show, LifecycleManager lcManager) {
			if(!show) { // remove all menu options minus the editor's save option
				lcManager.getActivePage().hideActionSet("com.eldano.hospice.topic.ui.abstraction.actionset");
				lcManager.getActivePage().hideActionSet("cart.admin.actionSet");
				lcManager.getActivePage().hideActionSet("cart.report1.actionSet");
				lcManager.getActivePage().hideActionSet("cart.admin.changeArchiveFileLocationSet");
				lcManager.getActivePage().hideActionSet("cart.importexport.actionSet");
				lcManager.getActivePage().hideActionSet("cart.grouper.actionSet");
			}
			else {  // show all menu options minus the editor's save option
				lcManager.showActionSet("com.eldano.hospice.topic.ui.abstraction.actionset");
				lcManager.showActionSet("cart.admin.actionSet");
				lcManager.showActionSet("cart.report1.actionSet");
				lcManager.showActionSet("cart.admin.changeArchiveFileLocationSet");
				lcManager.showActionSet("cart.importexport.actionSet");
				lcManager.showActionSet("cart.grouper.actionSet");
			}
	}
	

		
	    private void addToOpenArray() {
	    	// Adds the fixed title once, creating and storing the list on first use, so repeated
	    	// opens never duplicate the entry.
	    	if (session.getAttribute("openEditors") != null) {
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
				if (!list.contains(title )) {
					list.add(title);
					session.setAttribute("openEditors", list);
				}
	    	}else {
	    		ArrayList<String> list = new ArrayList<String>();
	    		list.add(title);
	    		session.setAttribute("openEditors", list);
	    	}
	    }
	    
        private void substractFromOpenArray() {
	    	// Removes the title if present. When no list exists yet, an empty one is stored so
	    	// later reads find a list.
	    	if (session.getAttribute("openEditors") != null) {
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
				if (list.contains(title )) {
					list.remove(title);
				    session.setAttribute("openEditors", list);
				}
				
				
	    	}else {
	    		ArrayList<String> list = new ArrayList<String>();
	    		session.setAttribute("openEditors", list);
	    	}
	    }
	    
	    private int getOpenCounter() {
	    	// Reports presence, not a count: a list of 3 entries returns 1, and an empty or
	    	// missing list returns 0.
	    	if (session.getAttribute("openEditors") != null) {
				@SuppressWarnings("unchecked")
				ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
				if (list.size() > 0 )return 1; else return 0;
        	}else{
        		return 0;
        	}
	    	
	    }
	    
	    /* 508Accessible */
	    public void removeAccessible(){
	      // Uses the same scan as removeVutButton for the accessible view-only data-entry item,
	      // then hides the accessible action set on this editor's page.
	      Map<String, Object> session = (Map<String, Object>)RCPSessionManager.newInstance()
	          .getCurrentSession();
	         
	      MenuManager mm = (MenuManager)session.get("FILE_MENU");
	      
	      IContributionItem[] items = mm.getItems();
	      
	      List<IContributionItem> itemsToRemove = new ArrayList<IContributionItem>();
	      
	      for(IContributionItem item : items){
	    	
	    	  if ( 
	    			  item.getId() != null && 
	    			  item.getId().equals("cart.cdac.admin.cdacabstractor.manager.abstractor.ui.accessible.patient.viewonly.dataentry.action")){
	        	
	        	  item.setVisible(false);
	        	  item.update();
	        	  itemsToRemove.add(item);
	        	  
	          }
	      }
	      
	      for(IContributionItem item :itemsToRemove){
	    	  mm.remove(item);
	      }
	      
	      mm.update();
	     
	      /**
	       * now the tool bar
	       */
	      IActionBars actionBars = getEditorSite().getActionBars();
	      IToolBarManager mgr = actionBars.getToolBarManager();
	      IContributionItem[] items2 = mgr.getItems();
	      for(IContributionItem item : items2){
	    	
	    	  if ( 
	    			  item.getId() != null && 
	    			  item.getId().equals("cart.cdac.admin.cdacabstractor.manager.abstractor.ui.accessible.patient.viewonly.dataentry.action")){
	        	
	        	  item.setVisible(false);
	        	  item.update();
	        	  itemsToRemove.add(item);
	        	  
	          }
	      }
	      
	      for(IContributionItem item :itemsToRemove){
	    	  mgr.remove(item);
	      }
	      
	      getSite().getPage().hideActionSet("cart.admin.accessible.actionset");
	     
	    }
}

/*
 * Builds an Eclipse editor that searches records through a role-aware search form, lists the
 * TopicLT results in a table, and sets the action buttons from the current selection. Editing or
 * viewing loads the full Topic by id and checks that its measure set is integrated. For an
 * exported record the user may first derive a correction, inactivation, discharge or copy.
 * openAssessment then handles row locks, admin-data checks and the outdated prompt before it opens
 * the detail editor. Deletion writes one audit row per record and deletes the records inside a
 * ProgressMonitorDialog. The perspective's session carries the user, the client flag and the
 * view-only state, and listeners on three managers keep the shown rows in step with saved changes.
 */
package com.eldano.hospice.topic.ui.edit.editors;

import com.eldano.app.APPPlugin;
import com.eldano.app.PluginResourceManager;
import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.admin.util.ProviderContentAndLabelProvider;
import com.eldano.hospice.commons.lock.util.LockTableUtil;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.LockTableDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.LockTable;
import com.eldano.hospice.dao.dt.Measure;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.dao.util.ResidentMap;
import com.eldano.hospice.search.criteria.adapter.abstraction.TopicNameLazyStructuredContentAdapter;
import com.eldano.hospice.search.searchutil.AssessmentTopicLTSearchFormQueryBuilderAndEncryptedResultsFilter;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.IAbstractionManager;
import com.eldano.hospice.topic.admin.ui.internal.AdminManagerFactory;
import com.eldano.hospice.topic.admin.ui.internal.PatientManager;
import com.eldano.hospice.topic.admin.ui.internal.ProviderManager;
import com.eldano.hospice.topic.impl.AbstractionManager;
import com.eldano.hospice.topic.ui.Messages;
import com.eldano.hospice.topic.ui.dialog.CorrectionInactivationDialog;
import com.eldano.hospice.topic.ui.dialog.ModifyStatusDialog;
import com.eldano.hospice.topic.ui.dialog.SignatureLinesNumberAssessmentSearchDialog;
import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditorInput;
import com.eldano.hospice.topic.ui.state.AbstractionStatus;
import com.eldano.hospice.topic.ui.state.StateEngineException;
import com.eldano.hospice.topic.ui.util.CARTTopicUtil;
import com.eldano.hospice.topic.ui.util.TopicUtil;
import com.eldano.hospice.topic.ui.wizard.CaseWizard;
import com.eldano.hospice.topic.ui.wizard.CaseWizardDialog;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IPartListener2;
import org.eclipse.ui.IWorkbenchPartReference;
import org.eclipse.ui.IWorkbenchWizard;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.part.EditorPart;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.paging.model.PagingModel;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.rcp.session.RCPSessionManager;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.search.ui.forms.SearchArea;
import org.ifmc.qms.search.ui.util.SearchEvent;
import org.ifmc.qms.search.ui.util.SearchListener;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.service.exceptions.ServiceException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.parts.LifecycleManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.forms.DefaultFormContainer;
import org.ifmc.qms.ui.forms.DefaultFormPage;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.model.attribute.adapter.LazyStructuredContentAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.StructuredContentAdapter;
import org.ifmc.qms.ui.util.TableSorter;
import org.ifmc.qms.ui.util.TableViewerModel;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * Editor part with no saveable state: isDirty and isSaveAsAllowed always return false and both
 * save methods are empty. createPartControl builds the whole UI, and dispose unhooks the manager
 * listeners and the part listener that it registered.
 */
public class AbstractionEditor  extends EditorPart 
{
	
	/**
	 * Part id that PartListener compares against, so only editors with this id update the shared
	 * open-editor list and the accessibility action set.
	 */
	public final static String ABS_SEACRH_EDITOR_ID = "com.eldano.app.topic.ui.edit.editors.abstractioneditor";

	
	/*
	 * Button ids
	 */	
	private final int EDIT_ABS = 0;
	/**
	 * ButtonSelectionListener switches on these ids, which the buttons carry as data; each must
	 * stay distinct so that a click maps to exactly one action.
	 */
	private final int DELETE_ABS = 1;
	private final int EDIT_ABS_INFO = 3;
	private final int MODIFY_STATUS = 4;
	private final int COPY_FOR_REAB = 5;
	private final int VIEW_ONLY = 6;
	private final int UNLCOK_ROW = 8;
	
	/**
	 * Column headings and search labels are read from the message bundle once per instance;
	 * createTable and the label provider compare against these same strings, e.g. column 11 is
	 * only filled when its heading equals ROW_LOCKED.
	 */
	private final String FIRST_NAME = Messages.getString("AbstractionEditor.FirstName.label");
	private final String LAST_NAME = Messages.getString("AbstractionEditor.LastName.label");
	private final String EXPORT_DATE = Messages.getString("AbstractionEditor.ExportDate.label");
	private final String TOPIC = Messages.getString("AbstractionEditor.Topic.label");
	private final String ABSTRACTION_STATUS = Messages.getString("AbstractionEditor.Status.label");
	private final String PROVIDER = Messages.getString("AbstractionEditor.Provider.label");
	private final String ABSTRACTOR_ID = Messages.getString("AbstractionEditor.Abstractor.label");
	private final String ABSTRACTION_DATE = Messages.getString("AbstractionEditor.AbstractionDate.label");
	private final String VERSION = Messages.getString("AbstractionEditor.Version.label");
	private final String DISCHARGE_DATE = Messages.getString("AbstractionEditor.DischargeDate.label");
	private final String ROW_LOCKED = Messages.getString("AbstractionEditor.RowLocked.label");
	private final String TARGET_DATE = Messages.getString("AbstractionEditor.TargetDate.label");
	/**
	 * Headings in table order, filled once by createTable; AbstractionTableLabelProvider indexes
	 * into it by column position.
	 */
	private List<String> columns = new ArrayList<String>(12);
	
	/**
	 * Static, so every editor instance shares it. Each isLocked(TopicLT) call overwrites it with
	 * "" for no lock, "Multiple" for more than one lock, or the single lock's user id, and
	 * updateButtonState reads whatever the latest call left.
	 */
	private static String lockedUsers;
	
	/*
	 * GUI Elements
	 */
	private TableViewer viewer;	
	/**
	 * One listener serves all action buttons and dispatches on the id held in each button's data;
	 * dispose detaches it and then drops the reference.
	 */
	private ButtonSelectionListener btnSelListener = new ButtonSelectionListener();
	private IStatusLineManager statusMgr;

	protected Button editAbstractionInfoBtn;
	protected Button editAbstractionBtn;
	
	protected Button deleteAbstractionBtn;
	protected Button unlockRowBtn;
	protected Button modifyAbstractionStatusBtn;
	protected Button createReabBtn;
	protected Button viewOnlyBtn;
	/**
	 * Mirrors the View Only check box. It starts from the session's tempViewOnly value and, while
	 * true, stops the delete button from being enabled and keeps preprocessing out of
	 * openAssessment.
	 */
	private boolean viewOnly = false;
	protected SearchArea sa;

	/**
	 * Replaced by every search; stays null until the first search completes, and dispose checks
	 * for that.
	 */
	private AbstractionTableModel absTableModel;
	/**
	 * Read from the session in createPartControl before any form is built, because the search
	 * criteria, abstractor list and button set all depend on this user's roles.
	 */
	private User loggedInUser = null;
	private IAbstractionManager am = AbstractionManager.getInstance();
	private PartListener partListener;
	/**
	 * Key this editor uses in the session's openEditors list; every instance uses the same text,
	 * so the list holds it at most once.
	 */
	private String title = "HIS Record Search";
	
	/**
	 * Session flag read at start-up. When true, the table gets an extra row-lock column,
	 * openAssessment creates and checks row locks, deletion removes lock rows, and system admins
	 * get the Unlock Row button.
	 */
	private boolean client;
	
    /**
     * Set only when the accessibility features are on, as the listener that names the edit button
     * for screen readers.
     */
    protected AccessibleListener editAbstractionBtnAccessibleListener;

	//Writes audit entries for deleted records.
	private AuditTableDAO auditTableDAO = new AuditTableDAO();
	/**
	 * True only while createModification opens its new record, so openAssessment skips the
	 * correction-count rules that choose which admin checks to run.
	 */
	private boolean correction = false;
	/**
	 * True only while createCopy opens its new record, so openAssessment skips all preprocessing
	 * for the copy.
	 */
	private boolean copy = false;
	
	/**
	 * Order matters here: the session values and the user must be read before the forms are built,
	 * and the widgets must exist before the actions and listeners are attached.
	 */
	@Override
	public void createPartControl(Composite parent) {
		//Do a quick check to see if 508 features are enabled.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// Only the exact text "true" turns the accessibility features on; any other value,
		// including a missing attribute, removes the accessibility action from the File menu and
		// toolbar.
		String enable508 = (String)session.getAttribute("enable508features");
		
		if(!StringUtils.equals(enable508,Boolean.TRUE.toString())){
			removeAccessible();
		}

		// Read before the forms are created, because createTable and createButtons branch on it.
		client = (Boolean) session.getAttribute("client");
		
		//Grab the logged in user for future use within the system.
		loggedInUser = (User)session.getAttribute("USER");
		
		// Search form first, result table second; both read loggedInUser and client, which are set
		// above.
		DefaultFormContainer parentContainer = new DefaultFormContainer();
		parentContainer.addForm(createSearchForm());
		parentContainer.addForm(createTableForm());
	    DefaultFormPage formPage = new DefaultFormPage(parentContainer);
	    formPage.setTitle(Messages.getString("AbstractionEditor.ResultPane.title"));
	    // The table and buttons exist only after createControl, so makeActions and
	    // hookupListeners, which use the viewer and the search area, must come after it.
	    formPage.createControl(parent);					
		makeActions();		
		hookupListeners();
		/*
		 * Track opening and closing of this editor.
		 */
		partListener = new PartListener();
		// Registered on the page so that this editor's own opening and closing are seen; dispose
		// removes it again.
		getSite().getPage().addPartListener(partListener);

	}
	

	/**
	 * Caches the status line manager that updateStatusLine writes to; with an empty selection the
	 * first message shows a count of 0.
	 */
	private void makeActions() 
	{
		statusMgr = getEditorSite().getActionBars().getStatusLineManager();
		// Update the status line right now to indicate none are selected
	   updateStatusLine();
	}
		
	/**
	 * Labels come from JFace LabelProvider.getText, which uses the element's toString, so status
	 * values appear as their raw strings.
	 */
	private LabelProvider createStatusLabelProvider() {
		return new LabelProvider() {
			public String getText(Object element) {
				return super.getText(element);
			}
		};
	}
	
	/**
	 * Content for the abstractor criterion, chosen by role in this order: CDAC abstractors and
	 * system admins see every abstractor id, Data Entry users see the ids for their own provider,
	 * and any other user gets an empty list.
	 */
	private IStructuredContentProvider getCartAbstractorsProvider()
	{
		return new LazyStructuredContentAdapter() {
			@Override
			protected Object[] getElementsRaw(Object inputElement) 
			{					
				/*
				 * Abstractor ids visible to the logged in user
				 */
				Object[] abstractors;
				
				if (AdminUtil.isTheUserCDACAbstractor(loggedInUser) || AdminUtil.isUserSystemAdmin(loggedInUser))
				{
					abstractors = am.getAllCARTAbstractorIDs().toArray();
				}
				else if (AdminUtil.userHasRole(loggedInUser, "Data Entry"))
				{					
					abstractors = am.getAbstractorIDsForTheProvider(loggedInUser.getProvider().getId()).toArray();
				} else if (AdminUtil.userHasRole(loggedInUser, "Data Entry"))
				{
					abstractors = new String[]{loggedInUser.getId()};
				} 
			
				else
				{
					abstractors = new String[0];
				}
				return abstractors;
			}					
		};
	}

	/**
	 * Builds the criteria for the search area: name, date and correction-number fields for
	 * everyone, followed by the role-specific fields that addCriteriaBasedOnUserType appends. The
	 * SearchArea is kept in sa so that hookupListeners can attach the search listener.
	 */
	private IForm createSearchForm()
	{
		sa = new SearchArea(true);
		List<SearchCriteria> criteria = new ArrayList<SearchCriteria>();
		
		criteria.add( new SearchCriteria ( "firstName", FIRST_NAME, 
				Operator.alphaValues(), 
				new StructuredContentAdapter(), 
				null, 
				4));
				
		criteria.add( new SearchCriteria ( "lastName", LAST_NAME, 
				Operator.alphaValues(), 				
				new StructuredContentAdapter(), 
				null,
				4));
		
		criteria.add( new SearchCriteria (  "targetDate", TARGET_DATE, Operator.numValues(), new StructuredContentAdapter(), null, 3));
		
		criteria.add( new SearchCriteria ( "exportDate", EXPORT_DATE, 
				Operator.numValues(), 
				new StructuredContentAdapter(), 
				null, 
				3));
	
		// Topic names come from a lazy adapter, and only equality or inequality can be chosen,
		// unlike the text and date fields above.
		criteria.add( new SearchCriteria ( "name", TOPIC, 
				new Operator[] { Operator.EQ, Operator.NE }, 
				new TopicNameLazyStructuredContentAdapter(), 
				new LabelProvider(),
				2 ));
		
		criteria.add(new SearchCriteria ("abstractionDate", ABSTRACTION_DATE, 
				Operator.numValues(), 
				new StructuredContentAdapter(), 
				null,
				3));
		
		criteria.add(new SearchCriteria ("correctionNum", "Correction Number", 
				Operator.numValues(),
				new StructuredContentAdapter(), 
				null, 
				4));
	
		
		criteria.add( new SearchCriteria ("dischargeDate", DISCHARGE_DATE,
				Operator.numValues(), 
				new StructuredContentAdapter(), 
				null,
				3));
		

		// The role-dependent criteria are appended after the common fields.
		addCriteriaBasedOnUserType(criteria);
				
		sa.getSearchForm().setSearchCriteria(criteria.toArray( new SearchCriteria[0] ) );		
		sa.getSearchForm().setHeadingText(Messages.getString("AbstractionEditor.SearchForm.title") + " (Alt+&T)");
		return sa;
	}
		
	/**
	 * Adds the provider, abstractor and status criteria that fit the
	 * logged in user's role.
	 * 
	 * @param criteria
	 */
	
	private void addCriteriaBasedOnUserType(List<SearchCriteria> criteria)
	{
		// System admins get provider, abstractor and status criteria; CDAC users who are not
		// system admins get provider and status; everyone else gets abstractor and status, using
		// getAbStatusProvider instead of getAdjAbStatusProvider.
		if ( AdminUtil.isUserSystemAdmin(loggedInUser) )
		{
			// One instance serves as both the content provider and the label provider for the
			// provider criterion.
			ProviderContentAndLabelProvider pclp = new ProviderContentAndLabelProvider();
			criteria.add( new SearchCriteria("Provider", PROVIDER, 
											new Operator[] { Operator.EQ, Operator.NE }, 
											pclp, 
											pclp,
											2));
			
			     criteria.add( new SearchCriteria("abstractor", ABSTRACTOR_ID, 
				Operator.alphaValues(), 
				getCartAbstractorsProvider(), 
				new LabelProvider(),
				2));
			
			 criteria.add( new SearchCriteria("status", ABSTRACTION_STATUS, 
					 new Operator[] { Operator.EQ, Operator.NE },
					 getAdjAbStatusProvider(), 
					 createStatusLabelProvider(),
					 2));
		
		}
		else if ( AdminUtil.isTheUserCDAC() )
		{
			ProviderContentAndLabelProvider pclp = new ProviderContentAndLabelProvider();
			criteria.add( new SearchCriteria("Provider", PROVIDER, 
											new Operator[] { Operator.EQ, Operator.NE }, 
											pclp, 
											pclp,
											2));
			criteria.add( new SearchCriteria("status", ABSTRACTION_STATUS,
					new Operator[] { Operator.EQ, Operator.NE }, 
					getAdjAbStatusProvider(),
					createStatusLabelProvider(),
					2));
				
		}
		else
		{	
			    criteria.add( new SearchCriteria("abstractor", ABSTRACTOR_ID, 
			    Operator.alphaValues(), 
			    getCartAbstractorsProvider(), 
			    new LabelProvider(),
			    2));
				
				criteria.add( new SearchCriteria("status", ABSTRACTION_STATUS, 
				new Operator[] { Operator.EQ, Operator.NE },
				getAbStatusProvider(), 
				createStatusLabelProvider(),
				2));
			
		}	
	}

	
	
	/**
	 * @return content provider for the abstraction status values
	 */
	
	public IStructuredContentProvider getAbStatusProvider()
	{
		// Copies the AbstractionStatus values into a new String array each time the adapter asks
		// for elements.
		return new LazyStructuredContentAdapter() {
			@Override
			protected Object[] getElementsRaw(Object inputElement) 
			{
				Collection<String> retStatus = new ArrayList<String>();;
				Collection<String> abStatuses = getAbstractionStatus(); 
				for (String s : abStatuses){
					retStatus.add(s);
				}
				
				return retStatus.toArray(new String[0]);
			
			}
		};
	}
	
	/**
	 * Returns the same status values as getAbStatusProvider; addCriteriaBasedOnUserType uses this
	 * one for system admins and CDAC users.
	 */
	public IStructuredContentProvider getAdjAbStatusProvider() {
		return new LazyStructuredContentAdapter() {
			@Override
			protected Object[] getElementsRaw(Object inputElement) 
			{					
				Collection<String> retStatus = new ArrayList<String>();;
				Collection<String> abStatuses = getAbstractionStatus(); 
				for (String s : abStatuses){
					retStatus.add(s);
				}
				
				return retStatus.toArray(new String[0]);						
			}		
		};
	}

	
	/**
	 * The client area holds the table above a three-column button row, built by createTable and
	 * createButtons when the form's control is created; the form fills the remaining space in both
	 * directions.
	 */
	private IForm createTableForm() {
		IForm form = new DefaultForm() {
			public Control createClientArea(Composite parent, IWidgetSettings settings) 
			{
				Composite comp = WidgetToolkit.createComposite(parent, SWT.NONE, 1);
				GridLayout gridLayout = new GridLayout(1, true);
				comp.setLayout(gridLayout);
				settings.setupControl(comp);
				createTable(comp, settings);				
				Composite buttonComposite = WidgetToolkit.createComposite(comp, SWT.NONE, 3);
				buttonComposite.setBackground(comp.getBackground());
				createButtons(buttonComposite, settings);				
				return comp;
			}			
		};
		
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	  	((DefaultForm)form).setLayoutData(gridData);
		return form;
	}
	

	
	private void createTable(Composite parent, IWidgetSettings settings) 
	{
		// Client users get a twelfth Row Locked column. The order of both lists must match the
		// column indexes in AbstractionTableLabelProvider, e.g. index 6 is the status and index 10
		// the version.
		if (client)
		{
			columns.addAll(Arrays.asList(new String[] {
					LAST_NAME, FIRST_NAME, TARGET_DATE, "Correction Number", "Reason for HIS Record",
					TOPIC, ABSTRACTION_STATUS,
					PROVIDER, ABSTRACTOR_ID, EXPORT_DATE, VERSION, ROW_LOCKED
					}));
		}
		else 
		{
			columns.addAll(Arrays.asList(new String[] {
					LAST_NAME, FIRST_NAME, TARGET_DATE, "Correction Number", "Reason for HIS Record",
					TOPIC, ABSTRACTION_STATUS,
					PROVIDER, ABSTRACTOR_ID, EXPORT_DATE, VERSION
					}));			
		}

		/*
		 *  set up the table
		 */		
		int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER;
		
		viewer =  WidgetToolkit.createTableViewer(parent, columns.toArray(new String[columns.size()]),
     	   style, 125, true); 		
		settings.setupControl(viewer.getTable());
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
	  	viewer.getTable().setLayoutData(gridData);		
	  	WidgetToolkit.setTableColumnWidth(viewer);
		viewer.setContentProvider(new AbstractionTableContentProvider());		
		viewer.setLabelProvider(new AbstractionTableLabelProvider());
		viewer.setSorter(new TableSorter());
		//Adding Support for 508 Users
	    viewer.getTable().getAccessible().addAccessibleListener(new AccessibleAdapter(){
			public void getName(AccessibleEvent e)
			{
				super.getName(e);
			    String s508 = "";
			    if(viewer.getTable().getItemCount()==0)
			    {
			        s508 = "H I S search results list is empty.";
			    }
			    else
			    {
			    	try{
			    		TableItem item = viewer.getTable().getItem(viewer.getTable().getSelectionIndex());
			    		s508 = AdminUtil.getTable508Message("H I S search results List", viewer.getTable(), item);
			    	}
			    	catch(Exception e1)
			    	{
			    		s508 = "H I S search results list.";
			    	}
			    }
			    
			    e.result = s508;
			}
	    });
	}

	
    private void hookupListeners() 
    {
		// Searches started from the form run through sl, which replaces the table input.
		sa.getSearchForm().addSearchListener( sl );
			
		// Every selection change recomputes the button states, which queries the lock table for
		// the selected rows, and then updates the selected-count message.
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) 
			{
					updateButtonState();
					updateStatusLine();								    
 			}			
		});		
		// A double-click follows the same path as the Edit button.
		viewer.addDoubleClickListener(new IDoubleClickListener() {
            public void doubleClick(DoubleClickEvent event) 
            {
            	launchAbstraction();
            }
        });
        
        /*
         * The Delete key deletes the selected records.
         */
        
        viewer.getTable().addKeyListener(new KeyListener() {

			public void keyPressed(KeyEvent e) {
				
			}

			// Acts on key release, and only when the Delete button exists and is enabled and
			// visible, so the key obeys the same role, export and lock rules as the button.
			public void keyReleased(KeyEvent e) {
				if(e.keyCode==127){
					if(deleteAbstractionBtn!=null && deleteAbstractionBtn.isEnabled() && deleteAbstractionBtn.isVisible()){
						deleteAbstractions();
					}
				}
			}
        
        	
        });
        
        // tableUpdater is registered with three managers; unhookListeners must remove it from the
        // same three, or a closed editor would keep receiving change events.
        AbstractionManager.getInstance().addListener( tableUpdater);
       	AdminManager.getInstance().addListener( tableUpdater);
 		AdminUtil.getProviderManager().addListener( tableUpdater);
	}	
	
    
    private void unhookListeners()
    {
    	// Skipped once dispose has set tableUpdater to null.
    	if(tableUpdater!=null)
    	{
    		AbstractionManager.getInstance().removeListener( tableUpdater );
    		AdminManager.getInstance().removeListener( tableUpdater );
    		AdminUtil.getProviderManager().removeListener( tableUpdater );
    	}
    }
	
	/**
	 * Lays out three composites in the button row: a left one with Create Sample for CDAC system
	 * admins, a middle one with the status, edit and view-only controls, and a right one with
	 * Delete and Unlock Row. Buttons that a role does not get stay null, and the later code checks
	 * for null before using them.
	 */
	private void createButtons(Composite parent, IWidgetSettings settings) 
	{		
		
		Composite sampleComposite = new Composite(parent, settings.getStyle("Composite.Style"));
		settings.setupControl(sampleComposite);
		GridData gridData = new GridData(32, SWT.BOTTOM, true, false);
		sampleComposite.setLayoutData(gridData);
		
		GridLayout gridLayout = new GridLayout(1,true);
		sampleComposite.setLayout(gridLayout);
				
		// Create Sample needs a user who is both CDAC and a system admin.
		if(AdminUtil.isTheUserCDAC() && AdminUtil.isUserSystemAdmin(loggedInUser)) {
			
			createReabBtn = WidgetToolkit.createButton(sampleComposite, COPY_FOR_REAB, "Create Sample",
				btnSelListener, 16777224, settings);
			
		}
		
		Composite middleComposite = new Composite(parent, settings.getStyle("Composite.Style"));
		settings.setupControl(middleComposite);
		gridData = new GridData(SWT.CENTER, SWT.BOTTOM, true, false);
		middleComposite.setLayoutData(gridData);
		
		// The middle grid starts with zero columns and gains one per control added, so its
		// controls share one row; e.g. a CDAC user who is not view-only gets the modify status
		// button, the edit button and the check box, which makes three columns.
		gridLayout = new GridLayout(0,false);
		
		if ( AdminUtil.isTheUserCDAC() ) {
			modifyAbstractionStatusBtn = WidgetToolkit.createButton(middleComposite,
				 MODIFY_STATUS,
				 Messages.getString("AbstractionEditor.ModifyStatus.label"), //$NON-NLS-1$
				 btnSelListener, 16777224, settings);
			gridLayout.numColumns++;
		} 
		
		// Users who are view-only by role always get a View button in place of Edit, and no View
		// Only check box.
		if ( !(DataModelUtil.isUserViewOnly()) )
		{
			editAbstractionBtn = WidgetToolkit.createButton(middleComposite,
	  			 EDIT_ABS,
	  			 Messages.getString("AbstractionEditor.Edit.label"), //$NON-NLS-1$
	  			 btnSelListener, 16777224, settings);
			gridLayout.numColumns++;

		}
		else {
			
			editAbstractionBtn = WidgetToolkit.createButton(middleComposite,
		  			 EDIT_ABS,
		  			 Messages.getString("AbstractionEditor.View.label"), //$NON-NLS-1$
		  			 btnSelListener, 16777224, settings);
			gridLayout.numColumns++;

			editAbstractionBtn.setToolTipText("View Only HIS Record");
		}
		
        /*
         * For 508: Add Accessible listener for edit assessment
         */
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// The edit button gets its spoken name only when the accessibility features are on, using
		// the same check as createPartControl.
		String enable508 = (String)session.getAttribute("enable508features");
		if(StringUtils.equals(enable508, Boolean.TRUE.toString()))
		{
			editAbstractionBtnAccessibleListener = new AccessibleAdapter(){
				
				public void getName(AccessibleEvent event){
					event.result = "Use this button to edit the selected HIS Record.";
				}
			};
			editAbstractionBtn.getAccessible().addAccessibleListener(editAbstractionBtnAccessibleListener);
		}
		
		if ( !(DataModelUtil.isUserViewOnly()) ) 
		{
			
			// The check box is offered only to users who are not view-only by role; it flips a
			// session flag and leaves their roles unchanged.
			viewOnlyBtn = WidgetToolkit.createCheckBox(middleComposite, 
					VIEW_ONLY, 
					Messages.getString("AbstractionEditor.ViewOnly.label"), 16777224);
			viewOnlyBtn.setToolTipText("Read Only HIS Record");
			
			// Restores the earlier choice from the session, so a reopened editor starts in the
			// same mode.
			viewOnly = checkTempViewOnly();
			viewOnlyBtn.setSelection(viewOnly);	
			
			if (viewOnly)
			{
				session.setAttribute("tempViewOnly", "true");
				
				editAbstractionBtn.setText("Vi&ew HIS Record");
				editAbstractionBtn.setToolTipText("View Only HIS Record");
			}
			
			viewOnlyBtn.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetSelected(SelectionEvent e) 
				{
					// The field is toggled instead of being read from the widget, which relies on
					// the two starting in step; the setSelection call above ensures that.
					viewOnly = !viewOnly;
					
					if (viewOnly)
					{
						session.setAttribute("tempViewOnly", "true");
						
						editAbstractionBtn.setText("Vi&ew HIS Record");
						editAbstractionBtn.setToolTipText("View Only HIS Record");
					}
					else
					{
						// Writing "false" here turns the mode off; launchAbstraction only ever
						// writes "true".
						session.setAttribute("tempViewOnly", "false");

						editAbstractionBtn.setText("&Edit HIS Record");
						editAbstractionBtn.setToolTipText("Edit HIS Record");
					}
					
					updateButtonState();
					
				}

				@Override
				public void widgetDefaultSelected(SelectionEvent e) {
					
				}
				
			});		
			gridLayout.numColumns++;
		}
			
		// The layout is applied only after all controls are counted, so numColumns matches the
		// number of controls created.
		middleComposite.setLayout(gridLayout);
				
		// CDAC abstractors and role view-only users get an empty right composite, so they have no
		// Delete or Unlock Row button.
		if ( AdminUtil.isTheUserCDACAbstractor(loggedInUser) || AdminUtil.isTheUserViewOnly(loggedInUser) ) {
			
			Composite rightComposite = new Composite(parent, settings.getStyle("Composite.Style"));
			settings.setupControl(rightComposite);
			gridData = new GridData(16777224, SWT.BOTTOM, true, false);
			rightComposite.setLayoutData(gridData);
			
			gridLayout = new GridLayout(1,true);
			rightComposite.setLayout(gridLayout);
			gridLayout.numColumns++;
			gridLayout.numColumns++;


		}
		else {
			
			Composite rightComposite = new Composite(parent, settings.getStyle("Composite.Style"));
			settings.setupControl(rightComposite);
			gridData = new GridData(16777224, SWT.BOTTOM, true, false);
			rightComposite.setLayoutData(gridData);
			
			gridLayout = new GridLayout(1,true);
			rightComposite.setLayout(gridLayout);

			// Delete is created only for users who are none of CDAC abstractor, data entry or
			// view-only.
			if ( !(AdminUtil.isTheUserCDACAbstractor(loggedInUser)) && 
			!(AdminUtil.isTheUserDataEntry(loggedInUser)) && !(AdminUtil.isTheUserViewOnly(loggedInUser)) )
			{
	 			deleteAbstractionBtn = WidgetToolkit.createButton(rightComposite, 
	 					DELETE_ABS,
	 					Messages.getString("AbstractionEditor.Delete.label"), //$NON-NLS-1$
	 					btnSelListener, 16777224, settings);	
			}
			// Unlock Row needs a system admin in client mode, the only mode in which
			// openAssessment creates row locks and deleteAbstractions removes them.
			if(AdminUtil.isUserSystemAdmin(loggedInUser)&&(client)) { 
				unlockRowBtn = WidgetToolkit.createButton(rightComposite, 
	 					UNLCOK_ROW,
	 					Messages.getString("AbstractionEditor.UnlockRow.label"), //$NON-NLS-1$
	 					btnSelListener, 16777224, settings);
				gridLayout.numColumns++;
			}

		}
		// Sets the initial enabled state; with no selection, only the View Only check box is left
		// enabled.
		updateButtonState();
	}

	/**
	 * True only when the session's tempViewOnly attribute is exactly "true"; a missing attribute
	 * or any other value gives false.
	 */
	private boolean checkTempViewOnly() {
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		String tempViewOnlyRole = (String)session.getAttribute("tempViewOnly");
		
		if (tempViewOnlyRole != null)
		{
			if (tempViewOnlyRole.equals("true"))
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		return false;
	}

	/**
	 * Dispatches on the Integer held in the clicked button's data, which must be one of the id
	 * constants; any other id falls to the default and does nothing.
	 */
	class ButtonSelectionListener extends SelectionAdapter 
	{
		public void widgetSelected(SelectionEvent e) 
		{
				Button b = (Button)e.widget;
				switch ( ((Integer)b.getData()).intValue() ) 
				{
					case EDIT_ABS:
						{
							launchAbstraction();
						}          			
						break;
					case DELETE_ABS:
						{
							
							deleteAbstractions();	
						}
						break;
					// While the session is in temporary view-only mode, EDIT_ABS_INFO opens the
					// record instead of the wizard.
					case EDIT_ABS_INFO:
		            	{
		            		if (DataModelUtil.isUserTempViewOnly())
		            		{
		            		  launchAbstraction();
		            		}
		            		else
		            		{
		            		  startWizard(CaseWizard.class);
		            		}
		            	}
						break;	
					case MODIFY_STATUS:
		            	{
		            		launchModifyStatus();
		
		            	}
						break;	
					case UNLCOK_ROW:
					{
						unlockRow();
					}
					break;
					
					default:
						break;
				}
		}
	}

	/**
	 * Checks the first selected row the way launchAbstraction does (integrated measure set,
	 * exported-record handling, then existence) before it opens the wizard class on the current
	 * selection; every failure goes to ExceptionHandler.
	 */
	private void startWizard(Class wizardClass)
	{
		try 
		{
			if ( (viewer.getTable().getSelectionCount()) <= 0 ) 
			{
				return;
			}
			
			// Only the first selected row is checked, although the whole selection is passed to
			// the wizard.
			IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
			TopicLT cd = (TopicLT)ssel.getFirstElement();
			
			/*
			 * Make sure the measure set for this record has been integrated.
			 */
			if (ProjectUtils.findTopicInProject(cd.getName(), cd.getVersion()) == null &&
				ProjectUtils.findTopicInWorkspaceProject(APPPlugin.appName(), cd.getName(), cd.getVersion()) == null) 
			{
				MessageDialog.openInformation(getSite().getShell(), 
					"Measure Set Does Not Exist",
					"The measure set for this selected record has not been integrated.");
				return;
			}			
						
			if (processExportedAssessment(cd)) 
			{
				return;
			}				
			

			if (topicStillExists(cd))
			{
				// The wizard is created by reflection, so the class needs an accessible
				// no-argument constructor; any failure lands in the catch below.
				IWorkbenchWizard wizard = (IWorkbenchWizard)wizardClass.newInstance();
				wizard.init(PlatformUI.getWorkbench(), (StructuredSelection)viewer.getSelection());			
				CaseWizardDialog dialog = new CaseWizardDialog(getSite().getShell(), wizard);			
				dialog.open();
				
			}		
			else
			{
				MessageDialog.openInformation(getSite().getShell(), 
							"Record No Longer Exists",
							"The selected record has been removed by another user.");
				return;
			}
		}
		catch(Exception e)
		{
			ExceptionHandler.handleException(e, false);
		}
	}
	
	/**
	 * Asks for confirmation, then opens ModifyStatusDialog on the full Topic for the first
	 * selected row; a locked row, or one no longer in the database, gets a message instead.
	 */
	private void launchModifyStatus()
	{
		Shell activeShell = getSite().getWorkbenchWindow().getShell();
		Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
		Cursor currentCursor = activeShell.getCursor(); 
		try 
		{				
			IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
			
			if ( ssel == null || ssel.isEmpty() )
			{
				return;
			}
				
			String title = Messages.getString("AbstractionEditor.ConfirmModifyStatus.title"); //$NON-NLS-1$
			
			TopicLT cd = (TopicLT)ssel.getFirstElement();
			if (topicStillExists(cd))
			{			
				// isLocked also updates the shared lockedUsers value as a side effect.
				boolean locked = isLocked(cd);
				if(!locked) 
				{
					// The confirmation names the patient and the formatted admit date, which
					// becomes an empty string when the admit date is null.
					String message = MessageFormat.format(Messages.getString("AbstractionEditor.ConfirmModifyStatus.message"), //$NON-NLS-1$
						cd.getPatient().getFirstName(),
						cd.getPatient().getLastName(),
						getFormattedDate(cd.getAdmitDate()));
	
					if ( MessageDialog.openConfirm( getSite().getShell(), title, message) )								
					{
						ModifyStatusDialog d = new ModifyStatusDialog();					
						Topic topic;
						TopicLT lt = (TopicLT)ssel.getFirstElement();
						
						try 
						{
							topic = convertToTopic(lt);	
							d.setModel(topic);
							d.open(activeShell);
						}		
						catch (org.ifmc.qms.hibernate.HibernateException he)
						{
							ExceptionHandler.handleException(he, true);
						}
					}
						
					return;
				}
				else
				{
					MessageDialog.openError( getSite().getShell(), "Abstraction Locked", "The selected abstraction is currently locked for adjudication and cannot be modified.");				
				}
			}
			else
			{
				MessageDialog.openInformation(getSite().getShell(), 
						"Record No Longer Exists",
						"The selected record has been removed by another user.");
				return;
			}
			
		}			
		catch (Exception he)
		{  
			ExceptionHandler.handleException(he, true);
		}
		finally 
		{
			// Runs on every exit, including the early returns: the cursor created here is disposed
			// and the shell's previous cursor is put back.
			waitCursor.dispose();
			activeShell.setCursor(currentCursor);
		}
	}

	/**
	 * Opens the first selected record. It stops on an empty selection, on a measure set found in
	 * neither the project nor the workspace, on a record deleted by another user, or when
	 * exported-record handling says to stop; otherwise it loads the full Topic and hands it to
	 * openAssessment.
	 */
	private void launchAbstraction( ) 
	{		
		if ( (viewer.getSelection()).isEmpty()) {
			return;
		}	
		
		// Only ever writes "true"; the check box listener is what turns view-only off.
		if (viewOnly)
		{
			ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
			session.setAttribute("tempViewOnly", "true");
		}
		
	    Shell activeShell = getSite().getWorkbenchWindow().getShell();
	    Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
	    Cursor currentCursor = activeShell.getCursor();    
		try 
		{			
	    	// The wait cursor stays on until the finally block, covering the database lookups and
	    	// the opening of the editor.
	    	activeShell.setCursor( waitCursor );
	    	
	    	TopicLT abs = (TopicLT)((StructuredSelection)viewer.getSelection()).getFirstElement();  

			/*
			 * Make sure the measure set for this record has been integrated.
			 */
	    	if (ProjectUtils.findTopicInProject(abs.getName(), abs.getVersion()) == null &&
	    		ProjectUtils.findTopicInWorkspaceProject(APPPlugin.appName(), abs.getName(), abs.getVersion()) == null) 
	    	{
	    		MessageDialog.openInformation(getSite().getShell(), 
	    			"Measure Set Does Not Exist",
	    			"The measure set for this selected record has not been integrated.");
	    		return;
	    	}
	    	
			if (topicStillExists(abs))
			{
					
				if (processExportedAssessment(abs)) 
				{
					return;
				}
			
				ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
				// The provider's state code is stored as visibleState before the record is loaded
				// and opened; the derived-record builders store it the same way.
				session.setAttribute("visibleState", abs.getPatient().getProvider().getFacilityStateCode()); //$NON-NLS-1$ //$NON-NLS-2$
			
				//The TopicLT is converted to a full topic here.
				Topic topic = convertToTopic(abs);
				openAssessment(topic);
			}
			
			else 
			{
				MessageDialog.openInformation(getSite().getShell(), 
											"Record No Longer Exists",
											"The selected record has been removed by another user.");
				return;
			}
		} 
		catch (org.ifmc.qms.hibernate.HibernateException he) 
		{
			ExceptionHandler.handleException(he, true);
		}
		finally 
		{
			waitCursor.dispose();
			activeShell.setCursor(currentCursor);			
		}
	}

	
	/**
	 * Recomputes every button from the current selection. All buttons are disabled first;
	 * single-row actions are enabled only when exactly one row is selected; the delete rule then
	 * applies to any non-empty selection. Lock checks hit the lock table, so each call can cost
	 * one query per selected row.
	 */
	protected void updateButtonState() 
	{
		disableAllButtons();		
		
	    StructuredSelection selection = (StructuredSelection)viewer.getSelection();
	    // Stops at the first locked row, so lockedUsers then holds that row's owner; with no
	    // locked row it holds "" from the last row checked, and an empty selection leaves it
	    // unchanged.
	    boolean anyLocked = isLocked(selection.toArray(), false);
		
		if (selection.size() == 1) 
		{
	        editAbstractionBtn.setEnabled( true );
	        // Inactivation rows never enable the info button; for CDAC users the button is also
	        // disabled while the row is locked.
	        if (editAbstractionInfoBtn!=null && !editAbstractionInfoBtn.isDisposed() && !((TopicLT) selection.getFirstElement()).getName().equals("XX-Inactivation") ) 
	        {
	        	editAbstractionInfoBtn.setEnabled( true );
				if ( AdminUtil.isTheUserCDAC() )
				{
					editAbstractionInfoBtn.setEnabled(!isLocked((TopicLT)selection.getFirstElement()));
				}
	        }
	        if (modifyAbstractionStatusBtn!=null && !modifyAbstractionStatusBtn.isDisposed() && AdminUtil.isTheUserCDAC() ) 
	        {				
	        	modifyAbstractionStatusBtn.setEnabled(!isLocked((TopicLT)selection.getFirstElement()));
	        }
			if((anyLocked) ) 
			{
				TopicLT topiclt = (TopicLT)((StructuredSelection)viewer.getSelection()).getFirstElement();
				
				// Relabels the row when its shown lock owner is stale and the lock belongs to
				// someone else, e.g. a row showing "" that is locked by "u2" becomes "u2".
				// reselectRow calls back into this method, and on that pass the label already
				// equals lockedUsers, so the recursion stops.
				if((topiclt.getRowLocked() == null) || (topiclt.getRowLocked().equals("")) || !(topiclt.getRowLocked().equals(lockedUsers))) 
				{
				    if(!lockedUsers.equals(loggedInUser.getId())) 
					{
					    topiclt.setRowLocked(lockedUsers);
					    reselectRow(topiclt);
				    }
				}
			}
			/*
			 * System admins may unlock a locked row.
			 */			
			if(AdminUtil.isUserSystemAdmin(loggedInUser)&&(anyLocked)) 
			{
				if(unlockRowBtn!=null)
					unlockRowBtn.setEnabled(true);
			}
			
			// The reverse case: an unlocked row that still shows an owner is cleared and
			// refreshed, and the next pass finds "" and stops.
			if ((!anyLocked)) 
			{
				if(!((TopicLT)selection.getFirstElement()).getRowLocked().equals("")) 
				{
					TopicLT topiclt = (TopicLT)((StructuredSelection)viewer.getSelection()).getFirstElement();
					topiclt.setRowLocked("");
					reselectRow(topiclt);
				}
			}
		}
		

		/*
		 * Now set the general buttons that involve more than one selections
		 */

		if ( selection.size() > 0 ) 
		{
            // Exported rows block deletion outright. Otherwise delete is enabled only when no row
            // is locked and view-only is off, and never for CDAC abstractors; e.g. two rows, one
            // of them locked and neither exported, leave delete disabled by disableAllButtons.
            boolean anyExported = isExported( selection.toArray() );
			if ( anyExported &&  (deleteAbstractionBtn!=null && !deleteAbstractionBtn.isDisposed()) ) 
			{
				deleteAbstractionBtn.setEnabled( false);				
			} 
			else if (!anyLocked && !viewOnly && (deleteAbstractionBtn!=null && !deleteAbstractionBtn.isDisposed()) ) 
			{					
				deleteAbstractionBtn.setEnabled(!AdminUtil.isTheUserCDACAbstractor(loggedInUser));
			}
			
			// Temporary view-only mode overrides the single-row rule above and disables the info
			// button again.
			if (DataModelUtil.isUserTempViewOnly() && editAbstractionInfoBtn!=null && !editAbstractionInfoBtn.isDisposed())
			{
				editAbstractionInfoBtn.setEnabled( false );
			}
		}
		
	}
	
    /**
     * Resets every existing button to disabled except the View Only check box, which is always
     * left enabled; only editAbstractionBtn is used without a null check, because createButtons
     * creates it in both of its branches.
     */
    private void disableAllButtons() {
    	editAbstractionBtn.setEnabled( false );

    	if (editAbstractionInfoBtn!=null && !editAbstractionInfoBtn.isDisposed()) {
    		editAbstractionInfoBtn.setEnabled( false );
    	}
		if (deleteAbstractionBtn!=null && !deleteAbstractionBtn.isDisposed()) {
			deleteAbstractionBtn.setEnabled( false );
		}
		if (unlockRowBtn!=null && !unlockRowBtn.isDisposed()) {
			unlockRowBtn.setEnabled( false );	
		}	        
		if (createReabBtn!=null && !createReabBtn.isDisposed()) {
			createReabBtn.setEnabled( false );
		}
		if (modifyAbstractionStatusBtn!=null && !modifyAbstractionStatusBtn.isDisposed()) 
        {
        	modifyAbstractionStatusBtn.setEnabled( false );
        }
		if (viewOnlyBtn!=null && !viewOnlyBtn.isDisposed()) 
		{
			viewOnlyBtn.setEnabled( true );
		}
	}


    /**
     * Exact, case-sensitive comparison with "EXPORTED".
     */
    private boolean isExported( TopicLT lt ) 
    {
		boolean isExported = (lt.getStatus()).equals("EXPORTED");   
		return isExported;
	}

    /**
     * Looks up the row's locks in the lock table under the "topic" key. Any lock counts, including
     * one held by the logged-in user, and the owner text is left in lockedUsers.
     */
    private boolean isLocked( TopicLT lt ) 
    {
		boolean isLocked = false;
		LockTableUtil ltu = new LockTableUtil();
		List<LockTable> rowLocks = ltu.getRowLocks(lt.getId(),"topic");
		// Reset before the lookup so that an unlocked row never leaves an earlier owner behind.
		lockedUsers = "";
		if(rowLocks!= null && rowLocks.size() > 0) 
		{
			if(rowLocks.size() > 1) 
			{
				lockedUsers="Multiple";
			}
			else if(rowLocks.size() == 1) 
			{
				LockTable lockTable = (LockTable)rowLocks.get(0);			
				lockedUsers = lockTable.getUserId();				
			}			
			isLocked = true;
			return isLocked;
			
		}
		return isLocked;
	}

    
    /**
     * True as soon as any row is exported; an empty array gives false.
     */
    private boolean isExported(Object[] lts) {
		for ( Object o : lts ) {
			boolean isExported = isExported( (TopicLT)o );
			if ( isExported ) 
			{
				return true;
			}
		}
		return false;
	}
	
    
    /**
     * With all set, the result is true only when every row is locked; otherwise it is true when
     * any row is. The loop returns early, so for an empty array the result is the value of all,
     * e.g. false for updateButtonState's call.
     */
    private boolean isLocked(Object[] lts, boolean all) {
		for ( Object o : lts ) {
			boolean locked = isLocked( (TopicLT)o );
			if ( all ) 
			{ 
				if ( !locked )
				{
					return false;
				}
			}
			else if ( locked )
			{
				return true;
			}
		}
		return all;
	}

	private void updateStatusLine() {
	    StructuredSelection sel = (StructuredSelection)viewer.getSelection();
		String replaceString = Messages.getString("AbstractionEditor.CurrentSelection.messageformat"); //$NON-NLS-1$
		// The count is turned into a string first, e.g. "3" for three selected rows, and then
		// placed into the message pattern.
		String messageString = MessageFormat.format(replaceString, Integer.toString(sel.size()));
		statusMgr.setMessage(messageString);
	}
	
	/**
	 * Deletes the selected records after validation and confirmation. Full Topics are loaded and
	 * row locks removed on the UI thread; a ProgressMonitorDialog then runs the audit writes and
	 * the delete. On success the rows leave the table model, and a summary message follows.
	 */
	private void deleteAbstractions() {
		
		IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
		
		if ( ssel == null || ssel.isEmpty() ) {
			return;
		}
		
		HashMap<String,String> deletemessage = new HashMap<String,String>();		
		// Saved before the dialogs so the summary message at the end can use it.
		int size = ssel.size();
		
		deleteAbstractionErrorCheckAndMessageSetup(ssel, deletemessage);	
		// Nothing was set up when the selection cannot be deleted.
		if ( deletemessage.isEmpty() ) {
			return;
		}
		String[] buttons = { "&Ok", "&Cancel" };
		// Button index 0 is Ok and the default, so any other result, including closing the dialog,
		// cancels the deletion.
		MessageDialog d = new MessageDialog(getSite().getShell(), deletemessage.get("title"), null, deletemessage.get("message"), MessageDialog.QUESTION, buttons, 0);
		int confirm = d.open();
		deletemessage.clear();	
		if ( confirm!=0 ) {
			return;
		}
		// Both arrays are filled in selection order by the same loop, so index i of each refers to
		// the same record.
		final Topic[] selectedTopics = new Topic[(ssel.size())];
		final TopicLT[] selectedTopicsLT = new TopicLT[ssel.size()];
		// These flags only choose the summary text; when several record types are deleted
		// together, discharge takes priority over admission, and admission over inactivation.
		boolean deleteingADischargeRec = false;
		boolean deleteingAnAdmissionRec = false;
		boolean deleteingAnInactivationRec = false;
		int index=0;
		try 
		{	
			LockTableDAO locktableDAO = new LockTableDAO();
			for (Iterator<TopicLT> it=(ssel.iterator()); it.hasNext(); ) 
			{
				TopicLT topicLT = (TopicLT)it.next();
				selectedTopicsLT[index] = topicLT;
				// Each row is reloaded as a full Topic, one query per row, because TopicDAO.delete
				// below receives the Topic array.
				final Topic topic = convertToTopic(topicLT);
				selectedTopics[index++] = topic;
				
				/*
				 * Special handling for a Discharge Delete
				 */
				if(topicLT.getName().contains("HD-HART Discharge")){
						deleteingADischargeRec=true;
				}
				/*
				 * Special handling for a Admit Delete
				 */
				else if(topicLT.getName().contains("HA-HART Admission")){
					deleteingAnAdmissionRec = true;
				}
				else if(topicLT.getName().contains("XX-HART Inactivation")){
					deleteingAnInactivationRec = true;
				}
				/*
				 * Remove the row lock
				 */
				if(client){
					// Lock rows are found by the record id and deleted here, in client mode only,
					// before the progress dialog runs the deletion.
					LockTable lk = (LockTable)locktableDAO.find(topicLT.getId());
					if(lk!=null){
						locktableDAO.delete(lk);
					}	
				}
			}
			final PagingForm pf = sa.getSearchForm().getPagingForm();
			final PagingModel pm = pf.getPagingModel();
			IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress()
			{
				@Override
				public void run(IProgressMonitor monitor) 
					throws InvocationTargetException, InterruptedException
				{
					try
					{
						int size = selectedTopics.length;
						monitor.beginTask(Messages.getString("AbstractionEditor.DeleteTask.title") , size);
						for (Topic t : selectedTopics)
						{
							// One audit row per record: event "D", table "assessment", the record
							// id as key and the current time.
							User currentUser = AdminUtil.getLoggedInUser();
							AuditTable audit = new AuditTable();
							audit.setAtUpdatedUser(currentUser.getId());
							audit.setAtTable("assessment");
							audit.setAtTableKey(t.getId());
							Calendar cal = Calendar.getInstance();
							audit.setAtUpdatedDate(cal.getTime());
							audit.setAtEvent("D");
							auditTableDAO.save(audit);

						}
						// All records go to the DAO in a single delete call after every audit row
						// has been written.
						TopicDAO td = new TopicDAO();
						td.delete(selectedTopics);

						monitor.worked(1);							

						// A deletion counts as user activity for the login timeout.
						LoginTimeOutManager.newInstance().updateLastActivityTime();
						
						// The paging total drops by the number deleted, e.g. 40 found and 3
						// deleted leaves 37, so the result text set in the finally block reflects
						// the removal.
						pm.setTotalRecords(pm.getTotalRecords() - size);
					} 
					catch(Exception e) 
					{
						// Wrapping the failure lets dialog.run rethrow it on the UI thread as an
						// InvocationTargetException.
						throw new InvocationTargetException(e);
					}
					finally 
					{
						monitor.done();
					}
				}
			};
			
	        Shell activeShell = getSite().getWorkbenchWindow().getShell();
	        ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);		
	        try 
	        {
	            // Runs the task forked with no cancel button; the table rows are removed only if
	            // the task completes without throwing.
	            dialog.run(true, false, runnableWithProgress);
	            absTableModel.removeAll(selectedTopicsLT);
			} 
	        catch (InvocationTargetException e) 
	        {
	            ExceptionHandler.handleException(e, true);
	            // A failed delete returns here, so no summary appears; an interrupt falls through
	            // and still shows it.
	            return;
	        } 
	        catch (InterruptedException e) 
	        {
	            ExceptionHandler.handleException(e, false);
	        } 
	        finally 
	        {	
				pf.setResultText();
	        }
		} 
		catch (org.ifmc.qms.hibernate.HibernateException he) 
		{
			ExceptionHandler.handleException(he, true);
		}
		
		String deleteMessage = "";
		
		// A single record is named by patient and admit date; several give a count, e.g. 3 gives
		// "3 HIS Records" and the title "Delete 3 HIS Records".
		if(size==1){
			TopicLT cd = (TopicLT)ssel.getFirstElement();
			deleteMessage = MessageFormat.format(Messages.getString("AbstractionEditor.508SingleDelete.messageformat"), //$NON-NLS-1$
			cd.getPatient().getFirstName(),
			cd.getPatient().getLastName(),
			getFormattedDate(cd.getAdmitDate()));
		}else{
			deleteMessage = MessageFormat.format("{0} HIS Records", size);
		}
		
		String deleteMessageTitle = "Delete " + deleteMessage;
		/*
		 * Special Message for Discharge and Admission
		 */
		if(deleteingADischargeRec){
			deleteMessage = "The Discharge HIS Record data for "+deleteMessage+" has been deleted.";
		}else if(deleteingAnAdmissionRec){
			deleteMessage = "The Admission HIS Record data for "+deleteMessage+" has been deleted.";
		}else if(deleteingAnInactivationRec){
			deleteMessage = "The Inactivation HIS Record data for "+deleteMessage+" Deleted.";
		}
		String[] okButtons =  {"OK"};
		final MessageDialog md = new MessageDialog(getSite().getShell(), deleteMessageTitle, null, deleteMessage, MessageDialog.INFORMATION, okButtons, 0);
	 	// Opened under a busy indicator; MessageDialog.open blocks until the user dismisses it.
	 	BusyIndicator.showWhile(getSite().getShell().getDisplay(), new Runnable()
		 	{
			public void run()
		 		{		 			
		 			md.open();
		 		}
		 	});
	}

	/**
	 * Fills deletemessage with a title and a message only when the selection may be deleted; on a
	 * locked or hidden row it shows an error and leaves the map empty, which deleteAbstractions
	 * takes as the signal to stop.
	 */
	private void deleteAbstractionErrorCheckAndMessageSetup(IStructuredSelection ssel, HashMap<String, String> deletemessage) {
		// With several rows, each is checked in turn, and the first locked or hidden one stops the
		// whole deletion; e.g. five rows with the third locked show one error and delete none.
		if ( ssel.size() != 1 ) {
			for (Iterator<TopicLT> it=(ssel.iterator()); it.hasNext(); ) {
				TopicLT lt = (TopicLT)it.next();
				boolean locked = isLocked(lt);
				if(locked) 
				{
					MessageDialog.openError( getSite().getShell(), "Abstractions Locked", "At least one of the selected abstractions is currently locked and cannot be modified.");					
					return;
				}
				else if(lt.getPatient().getHideResident() != 0) {
					MessageDialog.openError( getSite().getShell(),
							Messages.getString("AbstractionEditor.CannotDeleteHiddenRecords.title"), //$NON-NLS-1$
							Messages.getString("AbstractionEditor.CannotDeleteHiddenRecords.message")); //$NON-NLS-1$
					return;
				}
			}
			deletemessage.put("title", Messages.getString("AbstractionEditor.ConfirmMultipleDelete.title")); //$NON-NLS-1$
			deletemessage.put("message", MessageFormat.format(Messages.getString("AbstractionEditor.ConfirmMultipleDelete.messageformat"), //$NON-NLS-1$
					ssel.size()));
			
			return;
		}
		TopicLT cd = (TopicLT)ssel.getFirstElement();
		boolean locked = isLocked(cd);
		if(locked) 
		{
			MessageDialog.openError( getSite().getShell(), "Abstraction Locked", "The selected abstraction is currently locked and cannot be modified.");			
			return;
		}
		else 
			if(cd.getPatient().getHideResident() != 0) {
			MessageDialog.openError( getSite().getShell(),
				Messages.getString("AbstractionEditor.CannotDeleteHiddenRecord.title"), //$NON-NLS-1$
				Messages.getString("AbstractionEditor.CannotDeleteHiddenRecord.message")); //$NON-NLS-1$
			return;
			}	
		// A single row is confirmed by full name and formatted target date, whereas the summary
		// after deletion uses the admit date.
		deletemessage.put("title", Messages.getString("AbstractionEditor.ConfirmSingleDelete.title")); //$NON-NLS-1$
		deletemessage.put("message", MessageFormat.format(Messages.getString("AbstractionEditor.ConfirmSingleDelete.messageformat"),
		  	cd.getPatient().getFullName(),
		  	getFormattedDate(cd.getTargetDate())));
		
	}

	/**
	 * Search Listener
	 */
	SearchListener sl = new SearchListener() {
		// Runs a search: it validates the user's criteria, adds role restrictions and runs the
		// query under a wait cursor. It then replaces the table input with the results, which stay
		// null when the query finds nothing or fails with an unexpected error.
		public void searchPerformed(SearchEvent event)
		{ 
			StopWatch sw = new StopWatch();
			sw.start();
			
			SearchCriteria[] criterias = event.getSearchCriteria();
			
			// This first builder only validates the criteria as the user entered them; the query
			// itself uses a second builder created after the role restrictions are appended.
			AssessmentTopicLTSearchFormQueryBuilderAndEncryptedResultsFilter atsfqberf = new AssessmentTopicLTSearchFormQueryBuilderAndEncryptedResultsFilter(criterias, sa);
			if (!atsfqberf.isValidSearchCriteria(criterias))
			{
				return;
			}
			
			Shell activeShell = getSite().getWorkbenchWindow().getShell();
		    Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
		    Cursor currentCursor = activeShell.getCursor();
		    
    		activeShell.setCursor( waitCursor );
			
			List<TopicLT> results = null;			
			try 
			{
				List<SearchCriteria> cList = new ArrayList<SearchCriteria>();
				cList.addAll(Arrays.asList(criterias));

				// System admins search everything. CDAC users are limited to rows whose abstractor
				// is themselves or "SYSTEM", Data Entry and View Only users to their own provider,
				// and anyone else to rows they abstracted.
				if ( !AdminUtil.isUserSystemAdmin(loggedInUser) )
				{				
					if ( AdminUtil.isTheUserCDAC() ) 
					{										
						
						String[] ids = {loggedInUser.getId(),"SYSTEM"};
						SearchCriteria sc = new SearchCriteria();
						sc.setFieldName("abstractor");
						sc.setOp(Operator.EQ);
						sc.setValue(ids);
						cList.add(sc);
					}
					
					else if (AdminUtil.userHasRole(loggedInUser, "Data Entry") )
					{			
						
						SearchCriteria sc = new SearchCriteria();
						sc.setFieldName("provider");
						sc.setOp(Operator.EQ);
						sc.setValue(loggedInUser.getProvider());
						cList.add(sc);
					} else if (AdminUtil.userHasRole(loggedInUser, "View Only"))
					{
						
						SearchCriteria sc = new SearchCriteria();
						sc.setFieldName("provider");
						sc.setOp(Operator.EQ);
						sc.setValue(loggedInUser.getProvider());
						cList.add(sc);
					}	
				
					else
					{
						SearchCriteria sc = new SearchCriteria();
						sc.setFieldName("abstractor");
						sc.setOp(Operator.EQ);
						sc.setValue(loggedInUser.getId());
						cList.add(sc);
					}
				}
					
                atsfqberf = new AssessmentTopicLTSearchFormQueryBuilderAndEncryptedResultsFilter(cList.toArray(new SearchCriteria[cList.size()]),sa);
				
                try 
				{
					// An IndexOutOfBoundsException from the query means no match; results stay
					// null, and AbstractionTableModel shows null as an empty table.
					results = (List<TopicLT>)atsfqberf.start(activeShell);
				} 
				catch (InvocationTargetException e2) 
				{
					ExceptionHandler.handleException(e2, true);
					// These failures return before the table is touched, so the previous results
					// stay visible.
					return;
				} 
				catch (IndexOutOfBoundsException e)
				{  
					/* this means no match */ 
				}
				catch (InterruptedException e4) 
				{
					e4.printStackTrace();
					return;
				}  
			}			
			catch(OutOfMemoryError e)
			{
				// Out-of-memory and other errors fall through to the lines below, so the table is
				// reset from the null results.
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Search Error", "Out of memory.  Please refine your search.");
			}
			catch(Exception e) 
			{
				ExceptionHandler.handleException(e, false);
			}				
			finally 
			{
				// Restores the cursor before the new input is set, whatever happened above.
				activeShell.setCursor(currentCursor);
			    if (waitCursor != null && !waitCursor.isDisposed()) 
			    {
			    	waitCursor.dispose();
			    }
		    }
			

			
			// A new model per search; setInput makes the viewer read its rows through
			// AbstractionTableContentProvider.
			absTableModel = new AbstractionTableModel(results);
			viewer.setInput( absTableModel );
			// setFocus selects the first row when nothing is selected, which in turn refreshes the
			// buttons.
			setFocus();	
			
			results = null;
			
		    sw.stop();
		    // Elapsed milliseconds go to standard output.
		    System.out.println("Search time: " + sw.getTime());
		}
		public void refreshResults(Collection<?> results) 
		{
			
		}
	};
	
	/**
	 * Keeps the shown rows in step with saved changes. A Topic change from AbstractionManager is
	 * copied into the row with the same id, and a Provider change from the provider manager into
	 * every row whose patient has that provider.
	 */
	PropertyChangeListener tableUpdater = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent event) 
		{

			AbstractionTableModel input = (AbstractionTableModel)viewer.getInput();
			// No search has run yet, so there are no rows to refresh.
			if ( input == null ) 
			{
				return;
			} 
			
			final List<TopicLT> elementsToUpdate =  new ArrayList<TopicLT>();			
			if ( event.getSource() == AbstractionManager.getInstance() )  
			{
				// Only the first row with a matching id is updated; the loop stops there.
				Topic topic = (Topic)event.getNewValue();			
				for (TopicLT topicLT : input.getCartAbstractions() ) 				
				{
					if (topicLT.getId().equals(topic.getId()))
					{				
						copyTopic(topic, topicLT);	
						elementsToUpdate.add(topicLT);
						break;
					}
				}
				
			} 
			else if ( event.getSource() == AdminUtil.getProviderManager() ) 
			{
				Provider p = (Provider)event.getNewValue();
				// The old value, when given, is the key that rows are matched on; otherwise the
				// new provider's id is used. E.g. an old value of "P1" matches rows whose provider
				// id is "P1", whatever id p now has.
				String key = (String)event.getOldValue();
				if ( key == null ) 
				{
					key = p.getId();
				}
				for (TopicLT topicLT : input.getCartAbstractions() ) 
				{
					if (topicLT.getPatient().getProvider() != null && topicLT.getPatient().getProvider().getId().equals(key))
					{ 
						copyProvider(p, (Provider)topicLT.getPatient().getProvider() );
						elementsToUpdate.add(topicLT);
					}
				}
				
			} 
			
			// Events from AdminManager or any other source leave the list empty, so only the
			// button state is refreshed; the work is posted with asyncExec to run on the display
			// thread.
			getSite().getShell().getDisplay().asyncExec( new Runnable() {
				public void run() 
				{
					viewer.update(elementsToUpdate.toArray(), null);
					updateButtonState();
				} });			
		}
	};
	
	/**
	 * Copies the listed fields from the saved Topic into the row; the row lock text, export date
	 * and reason for the record keep their old values.
	 */
	private void copyTopic(Topic src, TopicLT des)
	{
		des.setId(src.getId());
		des.setName(src.getName());
		des.setAbstractor(src.getAbstractor());
		des.setPatient(src.getPatient());
		des.setStatus(src.getStatus());
		des.setVersion(src.getVersion());
		des.setAbstractionDate(src.getAbstractionDate());
		des.setAdmitDate(src.getAdmitDate());
		des.setDischargeDate(src.getDischargeDate());
		des.setPatient(src.getPatient());
		des.setCorrectionNum(src.getCorrectionNum());
		des.setTargetDate(src.getTargetDate());
	}
	
	/**
	 * Copies the facility name, address lines, city, zip, state code and national provider id into
	 * the row's provider object.
	 */
	private void copyProvider(Provider src, Provider des)
	{
		/*
		 * An assessment may have no provider.
		 */
		if ( src == null ) 
		{
			return;
		}
		
		des.setFacilityAddress1(src.getFacilityAddress1());
		des.setFacilityAddress2(src.getFacilityAddress2());
		des.setFacilityCity(src.getFacilityCity());
		des.setFacilityZipCode(src.getFacilityZipCode());
		des.setFacilityStateCode(src.getFacilityStateCode());
		des.setFacilityName(src.getFacilityName());
		des.setFacilityNationalProviderId(src.getFacilityNationalProviderId());
	}

	public void doSave(IProgressMonitor monitor) 
	{
		
	}

	public void doSaveAs() 
	{
		
	}

	/**
	 * Only records the site and the input; createPartControl creates all the widgets later.
	 */
	public void init(IEditorSite site, IEditorInput input)
		throws PartInitException 
	{				
		setSite(site);
		setInput(input);
	}

	/**
	 * Always clean, so the workbench never prompts to save this editor, and setFocus always takes
	 * its selection branch.
	 */
	public boolean isDirty() 
	{
		return false;
	}

	public boolean isSaveAsAllowed() 
	{
		return false;
	}
	
	/**
	 * Removes the manager listeners and the part listener, then drops the widget references. Each
	 * button is disposed only if it exists and is not already disposed, and the table model is
	 * cleared last.
	 */
	@Override
	public void dispose() 
	{
		super.dispose();
		unhookListeners();
		if (partListener != null)
		{
			getSite().getPage().removePartListener(partListener);
			partListener = null;
		}
	
		// With tableUpdater null, a second unhookListeners call does nothing.
		tableUpdater = null;
		viewer = null;

		statusMgr = null;
		
		if (editAbstractionInfoBtn!=null && !editAbstractionInfoBtn.isDisposed())
		{
			editAbstractionInfoBtn.removeSelectionListener(btnSelListener);
			editAbstractionInfoBtn.dispose();
		}
		editAbstractionInfoBtn = null;
		
		if (createReabBtn!=null && !createReabBtn.isDisposed())
		{
			createReabBtn.removeSelectionListener(btnSelListener);
			createReabBtn.dispose();
		}
		createReabBtn = null;	
		
		if (editAbstractionBtn!=null && !editAbstractionBtn.isDisposed())
		{
			editAbstractionBtn.removeSelectionListener(btnSelListener);
	        editAbstractionBtn.getAccessible().removeAccessibleListener(editAbstractionBtnAccessibleListener);
			editAbstractionBtn.dispose();
		}
		editAbstractionBtn = null;	    
	    


		if (deleteAbstractionBtn!=null && !deleteAbstractionBtn.isDisposed()) 
		{
			deleteAbstractionBtn.removeSelectionListener(btnSelListener);			
			deleteAbstractionBtn.dispose();
		}
		deleteAbstractionBtn = null;
		
		if ( viewOnlyBtn != null && !viewOnlyBtn.isDisposed() )
		{
			viewOnlyBtn.removeSelectionListener(btnSelListener);			
			viewOnlyBtn.dispose();
		}	
		viewOnlyBtn = null;	
		if (modifyAbstractionStatusBtn!=null && !modifyAbstractionStatusBtn.isDisposed())
        {
        	modifyAbstractionStatusBtn.removeSelectionListener(btnSelListener);
        	modifyAbstractionStatusBtn.dispose();
        }
        modifyAbstractionStatusBtn = null;

		btnSelListener = null;

	    if ( sa != null )
        {
        	sa.dispose();
    		sa = null;
    		
        }
	    
	    if ( absTableModel != null )
        {
	    	absTableModel.clear();
		    absTableModel = null;
        }
	}

	/**
	 * Formats the date as month-day-year with dashes through DateUtils; a null date gives "", so
	 * blank table cells and blank message parts stay empty.
	 */
	private String getFormattedDate(Date date) 
	{
		if ( date != null )
		{
			return DateUtils.getDate(date, "MM-dd-yyyy");
		}
		return "";
	}

	/**
	 * Focuses the table under a busy indicator. When another part has left a patient in the
	 * session under patientAssessmentLookup, it also runs a search for that patient's records.
	 */
	public void setFocus() 
	{

		BusyIndicator.showWhile(getSite().getShell().getDisplay(), new Runnable()
		{	
			
			public void run() 
			{			
				// Does nothing when called before the table exists or after dispose.
				if ( (viewer == null ) || (viewer.getTable().isDisposed()))
				{
					return;
				}
				
				if ( !isDirty() ) 
				{
					ISelection iAmSelected = viewer.getSelection();
					if ( (iAmSelected == null) || (iAmSelected.isEmpty()) ) 
					{
						viewer.getTable().setFocus();
						// With no selection, the first row is selected; on an empty table,
						// select(0) selects nothing. setSelection with reveal then fires the
						// selection listeners, which refresh the buttons and the status line.
						viewer.getTable().select(0);	
						viewer.setSelection(viewer.getSelection(), true);					
					}
					else
					{
						viewer.getTable().setFocus();						
					}
				}
			}
		});	
		if ( (sa != null ) && (sa.getSearchForm() != null ) && (sa.getSearchForm().getPagingForm() != null) )
		{
			ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
			Patient pat = (Patient)session.getAttribute("patientAssessmentLookup");
			if ( (pat != null) )
			{
				// The attribute is cleared before searching, so it triggers only one search.
				session.setAttribute("patientAssessmentLookup", null);
				triggerSearch(pat);
			}
		}
		
	}
	
	/**
	 * Searches for one patient by passing a single patient-equals criterion straight to sl,
	 * without going through the form; the event's second argument is true only for patients whose
	 * hideResident is 1.
	 */
	private void triggerSearch(Patient pat)
	{
		SearchCriteria patIdCriteria = new SearchCriteria();
		patIdCriteria.setFieldName( "patient" );
		patIdCriteria.setValue(pat );
		patIdCriteria.setOp( Operator.EQ );
		
		SearchCriteria[] criteria = new SearchCriteria[1];
		criteria[0] = patIdCriteria;
		SearchEvent se = new SearchEvent(criteria, false);
		if (pat.getHideResident() == 1)
		{
			se = new SearchEvent(criteria, true);
		}
		sl.searchPerformed(se);
		sa.getSearchForm().getPagingForm().setResultText();
	}
	/*
	 * Table Stuff
	 */
	public class AbstractionTableModel {

		/**
		 * Holds the current search results; a search that finds nothing or fails leaves this null,
		 * which getCartAbstractions and clear allow for.
		 */
		private List<TopicLT> cartAbstractionList = new ArrayList<TopicLT>();

		public AbstractionTableModel(List<TopicLT> cartAbstractions) 
		{
			this.cartAbstractionList = cartAbstractions;
		}
		
		
		/**
		 * A null list gives an empty array, so the viewer shows no rows.
		 */
		public TopicLT[] getCartAbstractions() 
		{
			if (cartAbstractionList == null)
			{
				return new TopicLT[0];
			}
			return cartAbstractionList.toArray( new TopicLT[cartAbstractionList.size()] );
		}
		
		
		/**
		 * The list and the viewer are changed together, so the model and the table stay in step.
		 */
		public void remove( TopicLT cartAbs ) 
		{
			cartAbstractionList.remove( cartAbs );
			viewer.remove(cartAbs);
		}

		public void removeAll( Object[] cartAbs ) 
		{
			// Removal matches by equals through Arrays.asList, and the same array is then removed
			// from the viewer.
			cartAbstractionList.removeAll( Arrays.asList(cartAbs) );
			viewer.remove(cartAbs);
		}
		
		
		public void clear() 
		{
			if (cartAbstractionList != null )
			{
				cartAbstractionList.clear();
			}	
		}	
	
	}

	/**
	 * Expects the AbstractionTableModel that searchPerformed sets as input, and returns a fresh
	 * array of its rows.
	 */
	public class AbstractionTableContentProvider extends TableViewerModel 
	{
		public Object[] getElements(Object inputElement) 
		{
			return ((AbstractionTableModel)inputElement).getCartAbstractions();				
		}
		
	}

	/**
	 * Supplies column text only, because images and fonts are always null; column indexes follow
	 * the columns list built in createTable.
	 */
	class AbstractionTableLabelProvider extends LabelProvider
			implements ITableLabelProvider, ITableFontProvider
	{

		
		FontRegistry registry;
		private final String LOCKED_FONT = "locked-abstraction-font";
		
		public AbstractionTableLabelProvider()
		{
			// A bold font is registered under LOCKED_FONT in a registry that this provider owns.
			registry = new FontRegistry();
			registry.put(LOCKED_FONT, new FontData[] {new FontData("Arial", 9, SWT.BOLD)});

		}
		
		@Override
		public Image getColumnImage(Object element, int columnIndex)
		{
			return null;
		}

		@Override
		public Font getFont(Object element, int columnIndex)
		{
				return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex)
		{						
			String result = null;
			TopicLT topic = (TopicLT)element;

			// Each case matches a heading position from createTable, e.g. case 3 is Correction
			// Number and case 8 the abstractor.
			switch (columnIndex) {
				  case 0: 
				  {
					  result = topic.getPatient().getLastName();
					  break;
				  }
				  case 1:
				  {
					  result = topic.getPatient().getFirstName();
					  break;
				  }
				  case 2:
				  {
					  result = getFormattedDate(topic.getTargetDate());
					  break;
				  }
				  case 3:
				  {
					  result = topic.getCorrectionNum();
					  break;
				  }
				  case 4:
				  {
					  result = topic.getReasonForRecord();
					  break;
				  }

				  case 5: 
				  {
					  result = topic.getName();
					  break;
				  }
				  case 6: 
				  {
					  result = topic.getStatus();
					  break;
				  }
				  case 7: 
				  {
					  /*
					   * Display Facility, Facility ID, and State Code.
					   */
					  
					  if(topic.getPatient().getProvider() != null) 
					  {
						  // Rows without a provider leave the cell blank; otherwise the cell joins
						  // name, id and state, e.g. "Oak - 1234(MD)".
						  StringBuilder sb = new StringBuilder();
						  sb.append(topic.getPatient().getProvider().getFacilityName()).append(" - ")
								.append(topic.getPatient().getProvider().getFacilityId()).append("(")
								.append(topic.getPatient().getProvider().getFacilityStateCode()).append(")").toString();

						  result = sb.toString();
					  }
					  break;
				  }
				  case 8: 
				  {
					  result = topic.getAbstractor();
					  break;
				  }
				  case 9: 
				  {				  
					  result = getFormattedDate(topic.getExportDate());
					  break;
				  }
				  case 10:
				  {
					  result = topic.getVersion();
					  break;
				  }
				  case 11:
				  {
					  // Filled only when the twelfth heading is Row Locked, which happens only in
					  // client mode.
					  if(((String) columns.get(columnIndex))
							.equals(ROW_LOCKED)){
						result = topic.getRowLocked(); 
					  }
					  break;
				  }

          }
			// Null values become "", so the viewer never receives null text.
			if ( result == null )
			{
				result = "";
			}
			return result;
		}
		
	}
	
	/**
	 * Loads the full Topic for a row by its id through TopicDAO; every action that changes or
	 * opens a record works on this loaded object, not on the row.
	 */
	private Topic convertToTopic(TopicLT lt) throws org.ifmc.qms.hibernate.SearchException
	{
		TopicDAO topicDao = new TopicDAO();
		Topic t =  (Topic)(topicDao.find(lt.getId()));
		return t;
	}	
	
	/**
	 * Counts the records that have the row's id, so a record that another user removed after the
	 * search gives false.
	 */
	private boolean topicStillExists(TopicLT lt) throws org.ifmc.qms.hibernate.SearchException
	{
		TopicDAO tdao = new TopicDAO();
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("id", lt.getId()));
		if(tdao.count(q) > 0) 
		{
			return true;
		}
		return false;
	}
	
	/**
	 * Source for both status content providers.
	 */
	public Collection<String> getAbstractionStatus()
	{
		return  AbstractionStatus.getStatus();
	}
	/*
	 * Lets the user choose what to do with an exported record.
	 * Returns true when the caller should not open the selected record.
	 */
	private boolean processExportedAssessment(TopicLT t) 
	{		
		// resetStatus is set to "false" on every call, so a choice made for an earlier record
		// cannot carry over; only the action 4 branch sets it back to "true" for openAssessment.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		session.setAttribute("resetStatus", "false");
		
		// Rows that are not exported return false at once, so the caller opens them normally.
		if (t.getStatus().equals("EXPORTED"))
		{
			// View-only users, whether by role or temporarily, open exported rows directly without
			// the dialog.
			if ( DataModelUtil.isUserViewOnly() || DataModelUtil.isUserTempViewOnly())
			{
				return false;
			}
			
			CorrectionInactivationDialog d = new CorrectionInactivationDialog();
			boolean answer = true;					
			Topic topic;
			try 
			{				
				topic = convertToTopic(t);
				d.setModel(topic);
				// A cancelled dialog returns true, so the caller opens nothing.
				if ( d.open(getSite().getShell()) ) 
				{
					int action = d.getAction();
					switch (action) 
					{
						// Action 3 creates an inactivation, 2 a correction, 5 a discharge and 6 a
						// copy. Each opens its new record itself and returns true; for 3, 2 and 5
						// the exported row then leaves the list.
						case 3:
						{
							try 
							{
								answer = createInactivation(topic);
								if ( answer )
								{
									removeOldFromList();
								}
								return answer;
							}
							catch (Exception e)
							{
								String errorMessage = e.getMessage();
								MessageDialog.openInformation(getSite().getShell(),
									"Inactivation aborted.", errorMessage); //$NON-NLS-1$
								
								// The limit error or any other failure is shown with its message,
								// and the open stops.
								return true;
							}
						}
			            case 2:
						{
			               	try 
			            	{
			            		answer = createModification(topic);
			            		if( answer )
			            		{
			            			removeOldFromList();
								}
								return answer;							
							} 
			            	catch (Exception e1) 
							{
								String errorMessage = e1.getMessage();
								MessageDialog.openInformation(getSite().getShell(),
										"Correction aborted.", errorMessage); //$NON-NLS-1$
							
								return true;
							} 
						}
			            case 5:
						{
			            	answer = createDischarge(topic);
			            	if ( answer )
			            	{
			            		removeOldFromList();
			            	}
			            	return answer;								
						}
			            
			            case 6:
			            {

			            	answer = createCopy(topic);
		            		return answer;								
						}
			            
						// Action 1 switches this editor into view-only mode and lets the caller
						// open the exported row in that mode.
						case 1:
						{
							session.setAttribute("tempViewOnly", "true");
							viewOnly = true;
							// Role view-only users returned earlier, and only they lack the check
							// box, so the check box exists here.
							viewOnlyBtn.setSelection(true);
							viewOnlyBtn.pack();
							return false;								
						}
						// Action 4 opens the exported row with resetStatus "true", which makes
						// openAssessment run both the provider and patient checks unless a nonzero
						// correction number turns the provider check off.
						case 4:
						{
							session.setAttribute("resetStatus", "true");
							return false;								
						}						
						default:
							MessageDialog.openInformation(getSite().getShell(),
									"HIS Record Exported", "Action " + action +" has not been implemented.");							
							return true;
					}
				}
				return true;
			}
			catch (org.ifmc.qms.hibernate.HibernateException he)
			{  
				ExceptionHandler.handleException(he, true);
				return true;
			}
		}	
		return false;
	}
	
	/**
	 * Creates and saves a discharge record derived from the given one, named "HD-HART Discharge"
	 * with correction number "00", and opens it; it returns true on every path, including when the
	 * topic resources cannot be loaded.
	 */
	private boolean createDischarge(Topic topic)
	{
		
		Shell activeShell = getSite().getWorkbenchWindow().getShell();
	    Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
	    Cursor currentCursor = activeShell.getCursor();
	    
		Topic newTopic = new Topic();		
		Set<Answer> answers = new HashSet<Answer>();    				
		setUpNewTopic(newTopic, topic, "HD-HART Discharge", "DISCHARGE", "00", answers);
		
		// origId always points at the first record of a chain, because a record with no origId is
		// itself the root; e.g. correcting A gives B with origId A, and correcting B gives C whose
		// origId is still A.
		if(topic.getOrigId() == null) 
    	{
			newTopic.setOrigId(topic.getId());
    	}
     	else
     	{
     		newTopic.setOrigId(topic.getOrigId());
     	}
		
		Properties xx = new Properties();	

		PluginResourceManager prm = new PluginResourceManager(); 						
		// The time period is looked up by the new record's target date, and its start and end
		// dates select which topic resources load.
		TimePeriod tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topic.getName(), newTopic.getTargetDate());
		QMSProjectResources qr = null;
		
		try 
		{
			qr = (QMSProjectResources)prm.loadTopicResources(topic.getName(), ((XMLCalendar)tp.getStartDate()).getDate(), ((XMLCalendar)tp.getEndDate()).getDate());
		}
		catch (Exception e1) {
			ExceptionHandler.handleException(e1, true);
			waitCursor.dispose();
			return true;			
		}	
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		session.setAttribute("visibleState", topic.getPatient().getProvider().getFacilityStateCode());
		
		org.ifmc.qms.topic.Topic tt = qr.getTopic();			

		// Only the categories and questions that DataModelUtil leaves visible are walked; each
		// answer option is stored under "question:answer", e.g. question "A" with answer "1" gives
		// the key "A:1".
		List<Category> el = DataModelUtil.hideCategories(tt);
		
		for(Iterator<Category> it = el.iterator(); it.hasNext(); ) 
		{
			Category cat = it.next();
			List<Question> q = DataModelUtil.hideQuestions(cat);
			for(Iterator<Question> ques = q.iterator(); ques.hasNext(); )  
			{
				Question qs = ques.next();
				EList<org.ifmc.qms.datamodel.Answer> ansList = qs.getAnswer();						
				for (Iterator<org.ifmc.qms.datamodel.Answer> iAnswer = ansList.iterator(); iAnswer.hasNext(); )
				{
					org.ifmc.qms.datamodel.Answer answr = iAnswer.next();
					xx.setProperty(qs.getName() + ":" + answr.getName(), answr.getDescription());					
				}							
			}
		}
		
			
		TopicDAO tdao = new TopicDAO();
		try
		{
			tdao.save(newTopic);
		}
		catch(org.ifmc.qms.hibernate.PersistenceException e)
		{
			// A save failure is reported, and the record is still opened.
			ExceptionHandler.handleException(e, true);
		}
		// The correction field is passed as the read-only flag; it is true only while
		// createModification opens its own record.
		openAssessment(newTopic, correction);
		activeShell.setCursor(currentCursor);
		waitCursor.dispose();
		return true;

	}

	
	/**
	 * Creates a correction: after offering patient-data updates, it copies the record with the
	 * next two-digit correction number and an A0050 answer of "2", saves the copy and opens it. It
	 * throws InterruptedException with a user message once 99 corrections exist.
	 */
	private boolean createModification(Topic topic) throws java.lang.InterruptedException
	{		
		try
		{
			// Only patient changes are checked here, not provider ones; failures in the check are
			// printed and the correction goes ahead.
			int response = checkForAdminChanges(topic, false, true) ;
			if (response == 0)
			{
				return true;	
			}
		} catch (org.ifmc.qms.hibernate.HibernateException e2) {
			e2.printStackTrace();		
		} catch (Exception e2) 	{
			e2.printStackTrace();			
		}
		
		Shell activeShell = getSite().getWorkbenchWindow().getShell();
	    Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
	    Cursor currentCursor = activeShell.getCursor();
	    
		Topic newTopic = new Topic();		
		Set<Answer> answers = new HashSet<Answer>();    				
		
		// The next number is zero-padded to two digits, e.g. "07" becomes "08" and "09" becomes
		// "10"; "99" would give "100", which is refused. A correction number that is not numeric
		// makes parseInt throw.
		String seq = (new Integer(Integer.parseInt(topic.getCorrectionNum())+1)).toString();
		if(seq.length() == 1) 
		{
			seq = "0" + seq;
		} 
		
		if(seq.equals("100")) 
		{
			waitCursor.dispose();
			throw new java.lang.InterruptedException("The number of correction requests is limited to 99.");
		}
		
		
		// For MODIFICATION the answer copy drops A0050 and every code starting with "X", so the
		// A0050 answer added next is the only one.
		setUpNewTopic(newTopic, topic, topic.getName(), "MODIFICATION", seq, answers);
		
		if(topic.getOrigId() == null) 
    	{
			newTopic.setOrigId(topic.getId());
    	}
     	else
     	{
     		newTopic.setOrigId(topic.getOrigId());
     	}

		
		Answer a = new Answer();
		a.setDescription("2. Modify existing record");
		a.setName("2");
		a.setQuestionCode("A0050");
		a.setRowId(0);
		answers.add(a);		
		newTopic.setAnswers(answers);
			
		Properties xx = new Properties();	

		PluginResourceManager prm = new PluginResourceManager(); 						
		TimePeriod tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topic.getName(), newTopic.getTargetDate());
		QMSProjectResources qr = null;
		
		try 
		{
			qr = (QMSProjectResources)prm.loadTopicResources(topic.getName(), ((XMLCalendar)tp.getStartDate()).getDate(), ((XMLCalendar)tp.getEndDate()).getDate());
		}
		catch (Exception e1) {
			ExceptionHandler.handleException(e1, true);
			waitCursor.dispose();
			return true;			
		}	
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		session.setAttribute("visibleState", topic.getPatient().getProvider().getFacilityStateCode());
		
		org.ifmc.qms.topic.Topic tt = qr.getTopic();			

		List<Category> el = DataModelUtil.hideCategories(tt);
		
		for(Iterator<Category> it = el.iterator(); it.hasNext(); ) 
		{
			Category cat = it.next();
			List<Question> q = DataModelUtil.hideQuestions(cat);
			for(Iterator<Question> ques = q.iterator(); ques.hasNext(); )  
			{
				Question qs = ques.next();
				EList<org.ifmc.qms.datamodel.Answer> ansList = qs.getAnswer();						
				for (Iterator<org.ifmc.qms.datamodel.Answer> iAnswer = ansList.iterator(); iAnswer.hasNext(); )
				{
					org.ifmc.qms.datamodel.Answer answr = iAnswer.next();
					xx.setProperty(qs.getName() + ":" + answr.getName(), answr.getDescription());					
				}							
			}
		}
		
		a = new Answer();
		a.setDescription(newTopic.getCorrectionNum());
		a.setName(newTopic.getCorrectionNum());
		a.setQuestionCode("CORRECTION_NUMBER");
		a.setRowId(0);
		answers.add(a);
			
		
		TopicDAO tdao = new TopicDAO();
		try
		{
			tdao.save(newTopic);
		}
		catch(org.ifmc.qms.hibernate.PersistenceException e)
		{
			ExceptionHandler.handleException(e, true);
		}
		// While correction is true, openAssessment skips its correction-count rules. With
		// resetStatus "false" from processExportedAssessment, that leaves both checks off, so the
		// patient check above is not repeated.
		this.correction = true;
		openAssessment(newTopic);
		activeShell.setCursor(currentCursor);
		waitCursor.dispose();
		this.correction = false;
		return true;
	}
	
	/**
	 * Builds an "XX-HART Inactivation" record from the given one. The history is copied and
	 * applied to the patient, the discharge and signature-date answers are carried over, A0050 is
	 * answered "3" and the correction number is advanced. It saves and opens the new record and
	 * returns true, or throws when 99 corrections already exist.
	 */
	private boolean createInactivation(Topic topic) throws java.lang.InterruptedException  
	{	
		Set<AssessmentDetermination> adSet = topic.getAssessmentDetermination();			
		Set<AssessmentHistory> ahSet = topic.getAssessmentHistory();
		Topic t = new Topic();
		Set<Measure> measures = new HashSet<Measure>();
		Set<Answer> answers = new HashSet<Answer>();    			
		
		Patient assessedPatient = topic.getPatient();
		Set<AssessmentHistory> ahs = new HashSet<AssessmentHistory>();
				
		for (Iterator<AssessmentHistory> copyAH = ahSet.iterator(); copyAH.hasNext(); )
		{
			AssessmentHistory ah = copyAH.next();	
			String questionCode = ah.getQuestionCode();						
  			AssessmentHistory newAH = new AssessmentHistory();
			newAH.setDescription(ah.getDescription());
			newAH.setName(ah.getName());
			newAH.setQuestionCode(questionCode);
			ahs.add(newAH);		
			// Each copied history entry is also written onto the patient through ResidentMap, and
			// the resulting patient becomes the new record's patient.
			assessedPatient = ResidentMap.setPatientValueWithAssessmentHist(assessedPatient, newAH);
		}

		t.setAssessmentHistory(ahs);
		t.setPatient(assessedPatient);
		t.setAbstractionDate(new Date());
		t.setAbstractor(this.loggedInUser.getId());
		t.setAdmitDate(topic.getAdmitDate());
		t.setCreateDate(new Date());
		t.setCreateUser(this.loggedInUser.getId());
		
		String dischargeDateStr="";
		String recordCompletionSignatureDateStr="";
		//Grab the Discharge Date from the topic being copied.
		
		Set<Answer> originalAnswers = topic.getAnswers();
		
		// Only A0270 and Z0500B are carried over from the original answers; if either appears more
		// than once, the last one the iteration reaches wins.
		for(Iterator<Answer> iterator = originalAnswers.iterator(); iterator.hasNext();){
			Answer answer = iterator.next();
			
			if(answer.getQuestionCode().equals("A0270")){
				dischargeDateStr = answer.getName();
			}else if (answer.getQuestionCode().equals("Z0500B")){
				recordCompletionSignatureDateStr = answer.getName();
			}
			
		}
		
		Date dischargeDate = null;
		
		// The string starts as "", so parsing is always attempted; an empty or malformed value
		// throws inside the try, and the discharge date stays unset.
		if(dischargeDateStr != null){
			try{
			  dischargeDate = new SimpleDateFormat("MM-dd-yyyy").parse(dischargeDateStr);
			  t.setDischargeDate(dischargeDate);	
			}catch(Exception e){
				// An unparsable discharge date is left unset.
			}
		}
		
		
		if(topic.getOrigId() == null) 
    	{
			t.setOrigId(topic.getId());
    	}
     	else
     	{
     		t.setOrigId(topic.getOrigId());
     	}
	
		
		t.setName("XX-HART Inactivation");
		t.setStatus("IN_USE");
		t.setVersion(topic.getVersion());
		t.setTargetDate(topic.getTargetDate());
		t.setTopicMeasure("XX");
		
		// Same padding rule as createModification, e.g. "00" becomes "01"; nothing has been saved
		// when the limit check throws.
		String seq = (new Integer(Integer.parseInt(topic.getCorrectionNum())+1)).toString();
		if(seq.length() == 1) {
			seq = "0" + seq;
		} 
		
		if(seq.equals("100")) 
		{
			throw new java.lang.InterruptedException("An inactivation cannot be performed on an HIS Record with 99 corrections.");
		}
		
		t.setCorrectionNum(seq);
			
		Measure m = new Measure();
		m.setName("XX");
		measures.add(m);
		t.setMeasures(measures);
		
		Answer a = new Answer();
		a.setDescription("3. Inactivate existing record");
		a.setName("3");
		String question = "A0050";	
		a.setQuestionCode(question);
		a.setRowId(0);
		answers.add(a);		
		
		Properties xx = new Properties();	
	
		PluginResourceManager prm = new PluginResourceManager();
		// The inactivation's time period is looked up with the version, where the other record
		// types use the target date.
		TimePeriod tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), 
			"XX-HART Inactivation", t.getVersion());
		QMSProjectResources qr = null;
		
		try {
			qr = (QMSProjectResources)prm.loadTopicResources("XX-HART Inactivation", ((XMLCalendar)tp.getStartDate()).getDate(),
				((XMLCalendar)tp.getEndDate()).getDate());
		} 
		catch (Exception e1) 
		{
			ExceptionHandler.handleException(e1, true);
			// Returns true without saving when the resources cannot be loaded, so
			// processExportedAssessment still removes the exported row from the list.
			return true;			
		}	
		
		// Unlike the other builders, this walks every category and question, not only the visible
		// ones.
		org.ifmc.qms.topic.Topic tt = qr.getTopic();			
		EList<Category> el = tt.getCategory();
		
		for(Iterator<Category> it = el.iterator(); it.hasNext(); ) 
		{
			Category cat = it.next();
			EList<Question> q = cat.getQuestion();
			for(Iterator<Question> ques = q.iterator(); ques.hasNext(); )  
			{
				Question qs = ques.next();
				EList<org.ifmc.qms.datamodel.Answer> ansList = qs.getAnswer();	
				
				for (Iterator<org.ifmc.qms.datamodel.Answer> iAnswer = ansList.iterator(); iAnswer.hasNext(); )
				{
					org.ifmc.qms.datamodel.Answer answr = iAnswer.next();
					xx.setProperty(qs.getName() + ":" + answr.getName(), answr.getDescription());					
				}							
			}
		}
			
		
		a = new Answer();
		a.setDescription(t.getCorrectionNum());
		a.setName(t.getCorrectionNum());
		a.setQuestionCode("CORRECTION_NUM");
		a.setRowId(0);
		answers.add(a);
		
		// Add the discharge Date to the new Topic.
		a = new Answer();
		a.setDescription(dischargeDateStr);
		a.setName(dischargeDateStr);
		a.setQuestionCode("A0270");
		a.setRowId(0);
		answers.add(a);
		
		// Add the record completion signature date to the new Topic.
		a = new Answer();
		a.setDescription(recordCompletionSignatureDateStr);
		a.setName(recordCompletionSignatureDateStr);
		a.setQuestionCode("Z0500B");
		a.setRowId(0);
		answers.add(a);

		// Every determination is copied, and an ASMNTTYPE entry naming the inactivation is added.
		Set<AssessmentDetermination> ads = new HashSet<AssessmentDetermination>();;		
		
		for (Iterator<AssessmentDetermination> copyAD = adSet.iterator(); copyAD.hasNext(); )
		{
  			AssessmentDetermination ad = copyAD.next();
			AssessmentDetermination newAD = new AssessmentDetermination();
			newAD.setName(ad.getName());
			newAD.setDescription(ad.getDescription());
			newAD.setQuestionCode(ad.getQuestionCode());
			ads.add(newAD);			
		}
		
		AssessmentDetermination newAD = new AssessmentDetermination();
		newAD.setName("XX-HART Inactivation");
		newAD.setDescription("XX-HART Inactivation");
		newAD.setQuestionCode("ASMNTTYPE");
		ads.add(newAD);		
		t.setAssessmentDetermination(ads);
		
		
		// The "XX" measure makes openAssessment skip preprocessing for this record.
		t.setTopicMeasure("XX");
		t.setAnswers(answers);
		
		TopicDAO tdao = new TopicDAO();
		try
		{
			tdao.save(t);
		}
		catch(org.ifmc.qms.hibernate.PersistenceException e)
		{
			ExceptionHandler.handleException(e, true);
		}
		
		openAssessment(t);
		return true;
	}
	
	/**
	 * Creates a copy with correction number "00" from the newest record for the same patient and
	 * target date, offers provider and patient updates, and saves and opens the copy; the exported
	 * row stays in the list.
	 */
	private boolean createCopy(Topic topicToCopy){
		
		//Find the original topic associated with this copy event.
		TopicDAO tdao = new TopicDAO();
		Set<Answer> answers = new HashSet<Answer>();    
		// An A0250 value of "09" makes the query below look for discharge records; any other
		// value, including "" when A0250 is absent, looks for admission records.
		String assessmentType = getAssDeterValue(topicToCopy, "A0250");

		String originalTopicId = "";
		
		try {

			CriteriaQuery q = new CriteriaQuery();

			q.add(Restrictions.eq("patient", topicToCopy.getPatient() ) );
			
			q.add( Restrictions.eq("targetDate", topicToCopy.getTargetDate() ) );

			
			if (assessmentType.equalsIgnoreCase("09")) {
				q.add(Restrictions.eq("name","HD-HART Discharge"));
			} else {
				q.add(Restrictions.eq("name","HA-HART Admission"));
			}

			// Sorting correctionNum in descending order puts the latest correction first; the
			// two-digit padding keeps string order numeric, e.g. "10" sorts above "09".
			q.add( Order.dec("correctionNum") );
			List<Topic> topics = tdao.find( q );
			
			if( !topics.isEmpty() ) {
				originalTopicId = ((Topic) topics.get( 0 )).getId();
			}
			
		}
		catch (Exception e) 
		{	

		}
		Topic topic = null;
		// When no record matches, or the query or the lookup by id fails, the record being copied
		// is used itself.
		if (originalTopicId != null && StringUtils.isNotBlank(originalTopicId)){
			try {
				topic = ((Topic) tdao.find(originalTopicId));
			}catch (org.ifmc.qms.hibernate.SearchException e){
				topic = topicToCopy;
			}
		}else {
			topic = topicToCopy;
		}
		
		try {
			// Both the provider check and the patient check run on the chosen record before it is
			// copied.
			int response = checkForAdminChanges(topic, true, true) ;
			if (response == 0)
			{
				return true;	
			}
		} catch (org.ifmc.qms.hibernate.HibernateException e2) {
			e2.printStackTrace();		
		} catch (Exception e2) 	{
			e2.printStackTrace();			
		}
		
		Shell activeShell = getSite().getWorkbenchWindow().getShell();
	    Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
	    Cursor currentCursor = activeShell.getCursor();
	    
		Topic newTopic = new Topic();		

		// No origId is set on a copy, unlike discharges and corrections.
		setUpNewTopic(newTopic, topic, topic.getName(), "COPY", "00", answers);
		
		Properties xx = new Properties();	

		PluginResourceManager prm = new PluginResourceManager(); 						
		TimePeriod tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topic.getName(), newTopic.getTargetDate());
		QMSProjectResources qr = null;
		
		try 
		{
			qr = (QMSProjectResources)prm.loadTopicResources(topic.getName(), ((XMLCalendar)tp.getStartDate()).getDate(), ((XMLCalendar)tp.getEndDate()).getDate());
		}
		catch (Exception e1) {
			ExceptionHandler.handleException(e1, true);
			waitCursor.dispose();
			return true;			
		}	
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		session.setAttribute("visibleState", topic.getPatient().getProvider().getFacilityStateCode());
		
		org.ifmc.qms.topic.Topic tt = qr.getTopic();			

		List<Category> el = DataModelUtil.hideCategories(tt);
		
		for(Iterator<Category> it = el.iterator(); it.hasNext(); ) 
		{
			Category cat = it.next();
			List<Question> q = DataModelUtil.hideQuestions(cat);
			for(Iterator<Question> ques = q.iterator(); ques.hasNext(); )  
			{
				Question qs = ques.next();
				EList<org.ifmc.qms.datamodel.Answer> ansList = qs.getAnswer();						
				for (Iterator<org.ifmc.qms.datamodel.Answer> iAnswer = ansList.iterator(); iAnswer.hasNext(); )
				{
					org.ifmc.qms.datamodel.Answer answr = iAnswer.next();
					xx.setProperty(qs.getName() + ":" + answr.getName(), answr.getDescription());					
				}							
			}
		}
		
			
		try
		{
			tdao.save(newTopic);
		}
		catch(org.ifmc.qms.hibernate.PersistenceException e)
		{
			ExceptionHandler.handleException(e, true);
		}
		// While copy is true, openAssessment skips preprocessing for the new record.
		this.copy = true;
		openAssessment(newTopic);
		activeShell.setCursor(currentCursor);
		waitCursor.dispose();
		this.copy = false;
		return true;
	}
	
	/**
	 * Opens the record with readOnly false, so the session's tempViewOnly value is left as it is.
	 */
	private void openAssessment(Topic topic )
	{
		boolean readOnly = false;
		
		openAssessment(topic, readOnly);
	}
	
	/**
	 * Prepares and opens a full record in the detail editor. It marks old records OUTDATED and
	 * puts the form data and request model in the session. It then takes or checks the row lock in
	 * client mode, runs the admin-data checks, asks before opening an outdated record, and finally
	 * opens AbstractionMasterDetailEditor. A readOnly call sets tempViewOnly to "true" and
	 * restores the earlier value in finally, even after an early return.
	 */
	private void openAssessment(Topic topic, boolean readOnly)
	{
		ModuleManagerFactory.getInstance().clearManagers();
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		boolean tempview = false;
		// A missing value is saved as "false", so the finally block always has a value to restore.
		String originaltempViewOnlyState = (String)session.getAttribute("tempViewOnly");
		if (originaltempViewOnlyState == null)
		{
			originaltempViewOnlyState = "false";
		}	      

		/*
		 * Records whose target date is 731 days or more in the past
		 * are marked as outdated.
		 */		
		if (topic.getTargetDate() != null)
		{
			Date date = new Date();			  
			long diff = date.getTime() - topic.getTargetDate().getTime();		        
			// Whole days are counted with truncation, e.g. a gap of 730 days and 23 hours counts
			// as 730.
			long converteddiff = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
			if (converteddiff >= 731)
			{		
				topic.setStatus("OUTDATED");
				TopicDAO topicDAO = new TopicDAO();
				try 
				{
					topicDAO.save(topic);
				} 
				catch (PersistenceException e) 
				{
					e.printStackTrace();
				}				
				// The change is announced through AbstractionManager, whose listeners include
				// tableUpdater, so the row's shown status can refresh; a save failure is only
				// printed.
				AbstractionManager.getInstance().firePropertyChange(topic);
			}
		}
			  

		try 
		{
 
			Map<String, FormData> valueMap = new HashMap<String, FormData>();
			
			/*
			 * Temporarily set tempViewOnly so that the case workspace is aware and will open this assessment correctly
			 * roles should still be intact.
			 */
			if (readOnly)
			{
			   session.setAttribute("tempViewOnly", "true");
			}
			
			CARTTopicRequest model = CARTTopicUtil.createCARTTopicRequest(topic);
			
			TopicUtil.populateFormFields(topic, valueMap,topic.getAssessmentDetermination());
			// Form field values built from the determinations go into the session under
			// AssessmentDetermination before the editor opens.
			session.setAttribute("AssessmentDetermination", valueMap);
			String abstractor = topic.getAbstractor();
			
			// CDAC users take over records that have no abstractor or whose abstractor is an
			// application-role user; the new abstractor and date are set on the object here.
			if ( AdminUtil.isTheUserCDAC() && ( (abstractor == null) 
					|| AdminUtil.isUserApplicationRole(CommonManager.newInstance().findUserByBusinessId(abstractor))))
			{
				abstractor = this.loggedInUser.getId();
				topic.setAbstractor(abstractor);
				topic.setAbstractionDate(new Date());
			}

			User currentUser = (User)session.getAttribute("USER");
			
			/*
			 * Handle row locks.
			 */
			if(client){	
				// Client mode only. With no lock, a new lock is created for the current user.
				// Exactly one lock held by the current user lets the record open. One lock held by
				// someone else, or more than one lock, stops with an error.
				LockTableUtil ltu = new LockTableUtil();
				List<LockTable> rowLocks = ltu.getRowLocks(topic.getId(),"topic");
				
				boolean lockedByCurrentUser = false;
				String lockedUser = "";
				boolean locked =false;
				if(rowLocks != null && rowLocks.size() > 0){
					locked = true;
					for(LockTable lk : rowLocks){
						if(lk.getUserId().equals(currentUser.getId())){
							lockedByCurrentUser = true;
						}else{
							lockedUser = lk.getUserId();
						}
					}
				}
				/*
				 * Build Error Message for if the row is locked.
				 */
				if(locked){
					if(rowLocks.size() == 1){
						if(!lockedByCurrentUser){
							Shell activeShell = getSite().getWorkbenchWindow().getShell();
							MessageBox messageBoxErr = new MessageBox(activeShell,SWT.ICON_ERROR);
							messageBoxErr.setText("HIS Record Locked!");				
							messageBoxErr.setMessage("HIS Record has been locked by: " + lockedUser);
							messageBoxErr.open();
							return;
						}
					}else{		
						Shell activeShell = getSite().getWorkbenchWindow().getShell();
						MessageBox messageBoxErr = new MessageBox(activeShell,SWT.ICON_ERROR);
						messageBoxErr.setText("HIS Record Locked!");				
						messageBoxErr.setMessage("HIS Record has been locked by multiple users: " + LockTableUtil.getFormattedUserLocks(rowLocks));
						messageBoxErr.open();
						return;
					}					
				}else{
					ltu.createLock("topic", topic.getId(), currentUser.getId());
				}
			}

			// Read before the editor opens; processExportedAssessment sets this value for exported
			// records.
			Object resetStatus = session.getAttribute("resetStatus");
			try 
			{	

				session.setAttribute("CURRENT_MODULE", model);
				String numCorrections = topic.getCorrectionNum();
				int corrections = 0;
				try
				{
					// The correction number as an int, with a null or non-numeric value counted as
					// 0.
					corrections = (new Integer(numCorrections)).intValue();
				}
				catch(Exception e)
				{
					corrections = 0;
				}
				/* 
				 * Make sure pre-process does not run for view only assessments, inactivations or copies
				 */
				if (!AdminUtil.isTheUserViewOnly(this.loggedInUser) && !viewOnly && !topic.getTopicMeasure().equals("XX") && !copy)
				{
					// Preprocessing is skipped for role view-only users, the View Only check box,
					// inactivations with measure XX, and copies.
					boolean fac = false;
					boolean pat = false;
					// Example: resetStatus "true" with correction number "02", outside a
					// correction run, gives fac false and pat true, because the correction-count
					// rule overrides the reset; "00" gives both true. An OUTDATED status then
					// turns fac off in every case.
					if (resetStatus != null && resetStatus.toString().equalsIgnoreCase("true"))
					{
						fac = true;
						pat = true;
					}
					
					if (!correction)
					{
						if (corrections <= 0)
						{
							fac = true;
							pat = true;
						}
						else
						{
							fac = false;
							pat = true;
						}
					}
					
					if(topic.getStatus().equals("OUTDATED"))
					{
						fac = false;
					}					
					
					if((fac == true) || (pat==true)) 
					{
						if (checkForAdminChanges(topic, fac, pat) == 0)
						{
							return;
						}							
					}				

				}
								
				// Rereads the session flag, so temporary view-only set by the check box or by a
				// readOnly call skips the outdated prompt.
				tempview = checkTempViewOnly();
				if ( (topic.getStatus().equals("OUTDATED")) && (!tempview) && !(AdminUtil.isTheUserViewOnly(this.loggedInUser)))
				{
					String questionStr = "Target Date";
					Date targetDate = topic.getTargetDate();
					if (targetDate != null)
					{
						questionStr = targetDate.toString();
					}
					String message = questionStr + " is greater than 24-months old.  Would you like to continue and open this HIS record?";  

					String[] buttons = { "Y&es", "N&o" };					

					MessageDialog d = new MessageDialog(getEditorSite().getShell(),
							"Outdated Record", null, message, MessageDialog.QUESTION, buttons, 0);
					int rc2 = d.open();
					// Index 1 is No, and choosing it leaves the record unopened; Yes is index 0
					// and the default.
					if (rc2 == 1) 
					{
						return;
					}					
				}
					
	            TopicManager moduleTopicManager = (TopicManager)ModuleManagerFactory.getInstance().getModuleManager(model);
	            
                CARTTopicUtil.launchAbstractionWithCorrectState(model, moduleTopicManager, true, false, true, true, topic.getVersion());

                
                // Set just before the detail editor opens, once the request model is already
                // stored under CURRENT_MODULE.
                session.setAttribute("openingAssessment", true);							
					
		        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().openEditor(new AbstractionMasterDetailEditorInput(model), "org.ifmc.cart.topic.master.detail.ui.AbstractionMasterDetailEditor"); 
			} 	
			catch (org.eclipse.ui.PartInitException e) 
			{	
				ExceptionHandler.handleException(e, true);				
			}			
			catch (StateEngineException e) 
			{
				ExceptionHandler.handleException(e, true);	
			}			
			catch(ServiceException e) 
			{ 
				ExceptionHandler.handleException(e, true);
			}			
		}
		catch (org.ifmc.qms.hibernate.HibernateException he)
		{  
			ExceptionHandler.handleException(he, true);
		}
		catch(Throwable t) 
		{
		    // Any other failure, errors included, is logged with the record id instead of being
		    // shown to the user.
		    String msg = MessageFormat.format(
		        "Unknown error in pre-process before opening assessment id {0}.", topic.getId());
		    LogUtils.log(
		        msg, getClass().getPackage().getName(), t);
		}
		finally 
		{
			if (readOnly)
			{
			   //switch it back
		       session.setAttribute("tempViewOnly", originaltempViewOnlyState);							
			}
		}
	}
	
	/**
	 * Offers to update the assessment history with changed provider and patient data.
	 * 
	 * @param topic
	 * @param facCheck
	 * @param patCheck
	 * @throws HibernateException
	 * @throws Exception
	 */
	private int checkForAdminChanges(Topic topic, boolean facCheck, boolean patCheck) throws HibernateException, Exception
	{				
		// Facility differences are compared first and patient differences second, each only when
		// its flag is set; the manager offers each non-empty set of changes to the user through
		// its own dialog.
		ProviderManager provManager = AdminManagerFactory.getProviderManager();
		PatientManager patManager = AdminManagerFactory.getPatientManager();
		// Falls back to the active workbench window's shell when this site's window has none.
		Shell activeShell = getSite().getWorkbenchWindow().getShell() != null ? getSite().getWorkbenchWindow().getShell() : 
			PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
		
		Set<AssessmentHistory> ahSet = topic.getAssessmentHistory();
		/*
		 * For newly converted data in the db.
		 */
		if ( ahSet.isEmpty() ) 
		{			
			// A record with no history gets one created first, so the comparisons below have data
			// to compare; they read the history from the topic again, not from ahSet.
			AdminManagerFactory.createAndSaveAssessmentHistoryCollection(topic);
		}
		
		// A TreeMap keeps the changed items sorted by key for the update dialogs.
		SortedMap<String,String[]> changedItems = new TreeMap<String,String[]>();
		if (facCheck){			
			changedItems.putAll(provManager.getChangedData((Provider)topic.getPatient().getProvider(),topic.getAssessmentHistory()));
			
			if ( !changedItems.isEmpty() ) 
			{
				int response;
				response = provManager.doUpdateAssessmentHistory(activeShell, topic, changedItems);
				if ( response == 0 ) 
				{
					changedItems.clear();
				}
			}
		}		
		
		// Cleared between the two checks, so the patient dialog never sees provider changes.
		changedItems.clear();		
		
		if (patCheck){			
			
			changedItems.putAll(patManager.getChangedData(topic.getPatient(), topic.getAssessmentHistory()));		
			if ( !changedItems.isEmpty() ) 
			{
				int response = patManager.doUpdateAssessmentHistory(activeShell, topic, changedItems);
				if ( response == 0 ) 
				{
					changedItems.clear();
				}
			}
		}
		
		changedItems.clear();
		
		// Exceptions from the managers propagate to the caller; a normal finish returns 2.
		return 2;
	}
	
	/**
	 * Removes the selected row from the model and the table after a derived record was created,
	 * only when exactly one row is selected, and then refreshes the paging result text.
	 */
	private void removeOldFromList()
	{
		IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
		if ( ssel == null || ssel.isEmpty() ) {
			return;
		}
		
		if (ssel.size() == 1)
		{
			final PagingForm pf = sa.getSearchForm().getPagingForm();
			TopicLT cd = (TopicLT)ssel.getFirstElement();
			final TopicLT[] selectedTopicsLT = new TopicLT[1];
			selectedTopicsLT[0]  = cd;
			absTableModel.removeAll(selectedTopicsLT);
			pf.setResultText();
		}
	}
		
	/**
	 * Opens the signature-lines print dialog for the current selection under a busy indicator;
	 * with nothing selected it shows a prompt instead. It returns 0 on both paths.
	 */
	public int generateAssessmentReport(){
		IStructuredSelection ssel = (IStructuredSelection)viewer.getSelection();
		if ( ssel == null || ssel.isEmpty() ) {
			MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
			String message = "Please select an HIS Record to print";
			mb.setText(getTitle());
			mb.setMessage(message);
			mb.open();
			return 0;
		}
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		String currentUserId = null;
		User currentUser = (User)session.getAttribute("USER");
		if(currentUser==null){
			// A session without a user passes "SYSTEM" as the user id.
			currentUserId = "SYSTEM";
		}else{
			currentUserId =currentUser.getId();
		}
		
	    final String userId = currentUserId;
		Shell activeShell = getSite().getWorkbenchWindow().getShell(); 
		
		final Shell parent = activeShell;

		
		BusyIndicator.showWhile(parent.getDisplay(), new Runnable()
		 	{
             	public void run()
              	{
             	    SignatureLinesNumberAssessmentSearchDialog dialog = new SignatureLinesNumberAssessmentSearchDialog(parent, userId, ssel);
             	    dialog.open();
               	}
            });	
		
		return 0;
	}
	
	/**
	 * Hides the accessibility action from the file menu and the toolbar.
	 */
	public void removeAccessible()
	{
		// The File menu manager comes from the RCP session under FILE_MENU; matching items are
		// hidden and updated before removal, and the menu is refreshed once afterwards.
		Map<String, Object> session = RCPSessionManager.newInstance().getCurrentSession();
		MenuManager mm = (MenuManager)session.get("FILE_MENU");
		IContributionItem[] items = mm.getItems();
		List<IContributionItem> itemsToRemove = new ArrayList<IContributionItem>();
		for (IContributionItem item : items)
		{
			if (item.getId() != null && item.getId().equals("cart.cdac.admin.cdacabstractor.manager.abstractor.ui.accessible.patient.viewonly.dataentry.action"))
			{
				item.setVisible(false);
				item.update();
				itemsToRemove.add(item);
			}
		}
		for (IContributionItem item : itemsToRemove)
		{
			mm.remove(item);
		}
		mm.update();
		
		// The same id is then hidden and removed from this editor site's toolbar.
		IActionBars actionBars = getEditorSite().getActionBars();
		IToolBarManager mgr = actionBars.getToolBarManager();
		IContributionItem[] toolBarItems = mgr.getItems();
		for (IContributionItem item : toolBarItems)
		{
			if (item.getId() != null && item.getId().equals("cart.cdac.admin.cdacabstractor.manager.abstractor.ui.accessible.patient.viewonly.dataentry.action"))
			{
				item.setVisible(false);
				item.update();
				itemsToRemove.add(item);
			}
		}
		for (IContributionItem item : itemsToRemove)
		{
			mgr.remove(item);
		}
	}
	
	/**
	 * PartListener
	 * Used to track parts closing and opening and remove menu items accordingly based on the existing open arrays.
	 */
	
	private class PartListener implements IPartListener2{


		public void partActivated(IWorkbenchPartReference partRef) {
		}

		public void partBroughtToTop(IWorkbenchPartReference partRef) {
		}

		/**
		 * Only parts with this editor's id count. Closing removes the shared title and may show
		 * the accessibility action set again; opening adds the title and hides the set.
		 */
		public void partClosed(IWorkbenchPartReference partRef) {
			if(partRef.getId().equals(ABS_SEACRH_EDITOR_ID)){
				substractFromOpenArray();
				showMenuItems(true, partRef);
			}
		}

		public void partDeactivated(IWorkbenchPartReference partRef) {
		}

		public void partOpened(IWorkbenchPartReference partRef) {
			if(partRef.getId().equals(ABS_SEACRH_EDITOR_ID)){
				addToOpenArray();
				showMenuItems(false, partRef);
			}
		}

		public void partHidden(IWorkbenchPartReference partRef) {
		}

		public void partVisible(IWorkbenchPartReference partRef) {
		}

		public void partInputChanged(IWorkbenchPartReference partRef) {
		}
	}
	
	/**
	 * 
	 * @param show - Show Menu Items or Not.
	 * 
	 * 
	 * showMenuItem
	 * Shows the 508 Menu.
	 */
	
	public void showMenuItems(boolean show, IWorkbenchPartReference partRef)
	{
		
		// With the accessibility features off, the action set is hidden whatever show says. With
		// them on, the set is hidden on open, and shown on close only once getOpenCounter reports
		// that no editor is left.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		boolean enable508 = StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"),Boolean.TRUE.toString());
		if(!enable508){
			partRef.getPage().hideActionSet("cart.admin.accessible.actionset");
			return;
		}
			
		
		if(!show){
			partRef.getPage().hideActionSet("cart.admin.accessible.actionset");
		}else if(this.getOpenCounter()==0){
			// Shown through LifecycleManager, not through partRef's page.
			new LifecycleManager().showActionSet("cart.admin.accessible.actionset");
		}
		
	}
	
	/**
	 * 
	 * Accessible Support
	 */
	public void accessiblelPopup()
	{
		// Shows the bundle's screen description in a message box with a single OK button on the
		// workbench window's shell.
		Shell activeShell = getSite().getWorkbenchWindow().getShell();
		
		String screenText = Messages.getString("AbstractionEditor.Search.508ScreenDescription");
		MessageBox mb = new MessageBox(activeShell, SWT.ICON_QUESTION | SWT.OK);
		mb.setMessage(screenText);
		mb.setText("HIS Record Search Screen");
		mb.open();
	}

	/**
	 * 
	 * addToOpenArray
	 * Adds this window as an open window.
	 * 
	 */
	
	private void addToOpenArray()
	{
		//add to the open array
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// Adds the title only if it is absent, so repeated opens keep one entry; a missing list is
		// created holding just this title.
		if(session.getAttribute("openEditors")!= null){
			ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
			if(!list.contains(this.title)){
				list.add(this.title);
				session.setAttribute("openEditors",list);
			}
		}else{
			ArrayList<String> list = new ArrayList<String>();
			list.add(this.title);
			session.setAttribute("openEditors", list);
		}
		
	}
	
	/**
	 * 
	 * substractFromOpenArray
	 * Removes this window as an open window.
	 * 
	 */
	
	private void substractFromOpenArray()
	{
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// A missing list is replaced by an empty one, so later calls find a list.
		if(session.getAttribute("openEditors")!= null){
			ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
			if(list.contains(this.title)){
				list.remove(this.title);
				session.setAttribute("openEditors",list);
			}
		}else{
			ArrayList<String> list = new ArrayList<String>();
			session.setAttribute("openEditors", list);
		}
	}
	
	/**
	 * 
	 * getOpenCounter
	 * @return 1 if any editor is recorded as open, otherwise 0.
	 * 
	 */
	
	private int getOpenCounter()
	{
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// Reports 1 for any non-empty list rather than the number of entries, and 0 when the list
		// is empty or absent.
		if(session.getAttribute("openEditors")!= null){
			ArrayList<String> list = (ArrayList<String>)session.getAttribute("openEditors");
			if(list.size() > 0){
				return 1;
			}
			return 0;
		}else{
			return 0;
		}
	}
	
	/**
	 * 
	 * @param topicLT
	 * 
	 * reselectRow
	 * Refreshes the row so its lock state is shown.
	 */
	private void reselectRow(TopicLT topicLT){
		// Refreshes only this row's labels and then recomputes the buttons, which is how the lock
		// changes made in updateButtonState and unlockRow become visible; the call re-enters
		// updateButtonState.
		final List<TopicLT> elementsToUpdate =  new ArrayList<TopicLT>();
		elementsToUpdate.add(topicLT);
		viewer.update(elementsToUpdate.toArray(), null);
		updateButtonState();
	}
	
	/**
	 * UnlockRow
	 * Removes all locks on the selected row.
	 */
	
	private void unlockRow(){
		
		// Deletes every lock on the first selected row, whoever holds it, clears the row's lock
		// text and refreshes the row; a row with no locks only gets an information message.
		Shell activeShell = getSite().getWorkbenchWindow().getShell();
		if ( (viewer.getSelection()).isEmpty()) {
			return;
		}	
	    Cursor currentCursor = activeShell.getCursor();
		Cursor waitCursor = new Cursor(activeShell.getDisplay(), SWT.CURSOR_WAIT);
		try 
		{			
			TopicLT topiclt = (TopicLT)((StructuredSelection)viewer.getSelection()).getFirstElement();		
			String id = topiclt.getId();
			LockTableDAO lockTableDAO = new LockTableDAO();
			LockTableUtil ltu = new LockTableUtil();
			
			List<LockTable> locks = ltu.getRowLocks(id,"topic");
			
			if(locks==null || locks.size() == 0){
				MessageBox mb = new MessageBox(this.getSite().getShell(),SWT.ICON_INFORMATION|SWT.OK);
				String message = "HIS Record not locked";
				mb.setText(message);
				mb.setMessage(message);
				mb.open();
				return;
			}
			
			if ((locks != null )) 
			{
			    // The label is cleared before the deletes, so the refresh that follows shows the
			    // row unlocked.
			    topiclt.setRowLocked("");  
			    for(LockTable lock : locks){
			    	lockTableDAO.delete(lock);
			    }
			    
				reselectRow(topiclt);	
				
				/*
				 * Alert Users of Change
				 */
				
				MessageBox mb = new MessageBox(this.getSite().getShell(),SWT.ICON_INFORMATION|SWT.OK);
				String message = "HIS Record unlocked";
				mb.setText(message);
				mb.setMessage(message);
				mb.open();
				
				return;
			}			
		}
		catch (org.ifmc.qms.hibernate.HibernateException he)
		{  
			ExceptionHandler.handleException(he, true);
			DataModelUtil.printStackTrace(he);
		}
		finally 
		{
			waitCursor.dispose();
			activeShell.setCursor(currentCursor);			
		}
	}
	
	
	/**
	 * Fills a new record from an existing one: fresh abstraction and create dates, the logged-in
	 * user as abstractor and creator, the given name, status IN_USE and the given correction
	 * number, plus new copies of history, determinations, answers and measures.
	 */
	private void setUpNewTopic(Topic newTopic, Topic topic, String name, String assessmenttype, String correctionNum, Set<Answer> answers)
	{
		newTopic.setAbstractionDate(new Date());
		
		newTopic.setAbstractor(this.loggedInUser.getId());
			
		newTopic.setAdmitDate(topic.getAdmitDate());
		newTopic.setDischargeDate(topic.getDischargeDate());
		newTopic.setCreateDate(new Date());
		newTopic.setCreateUser(this.loggedInUser.getId());
		newTopic.setDischargeDate(topic.getDischargeDate());
		// The name is set before createMeasureCopySet, which derives the measure from it.
		newTopic.setName(name);
		newTopic.setStatus("IN_USE");
		newTopic.setTopicMeasure(topic.getTopicMeasure());
		newTopic.setVersion(topic.getVersion());
		
		newTopic.setTargetDate(topic.getTargetDate());
		newTopic.setPatient(topic.getPatient());			
		newTopic.setCorrectionNum(correctionNum);	
				
		newTopic.setAssessmentHistory(createAssessmentHistoryCopySet(topic));
		newTopic.setAssessmentDetermination(createAssessmentDeterminationCopySet(topic, assessmenttype));
		newTopic.setAnswers(createAnswerCopySet(topic, assessmenttype, answers));
		newTopic.setMeasures(createMeasureCopySet(topic, newTopic));
		
	}


	/**
	 * Copies the description, name and question code of each history entry into new objects, so
	 * the new record holds no history entry of the old one.
	 */
	public Set<AssessmentHistory> createAssessmentHistoryCopySet(Topic topic)
	{
		Set<AssessmentHistory> ahSet = topic.getAssessmentHistory();
		Set<AssessmentHistory> ahs = new HashSet<AssessmentHistory>();
				
		for (Iterator<AssessmentHistory> copyAH = ahSet.iterator(); copyAH.hasNext(); )
		{
			AssessmentHistory ah = copyAH.next();								
			AssessmentHistory newAH = new AssessmentHistory();
			newAH.setDescription(ah.getDescription());
			newAH.setName(ah.getName());
			newAH.setQuestionCode(ah.getQuestionCode());
			ahs.add(newAH);		
		}	
		return ahs;
	}
	
	
	/**
	 * Copies each determination; for DISCHARGE the ASMNTTYPE entry is renamed "HD-HART Discharge",
	 * and every other entry keeps its name and description.
	 */
	public Set<AssessmentDetermination> createAssessmentDeterminationCopySet(Topic topic, String assessmenttype)
	{
		Set<AssessmentDetermination> adSet = topic.getAssessmentDetermination();			
		Set<AssessmentDetermination> ads = new HashSet<AssessmentDetermination>();;		
		
		for (Iterator<AssessmentDetermination> copyAD = adSet.iterator(); copyAD.hasNext(); )
		{
  			AssessmentDetermination ad = copyAD.next();
			AssessmentDetermination newAD = new AssessmentDetermination();
			if (assessmenttype.equalsIgnoreCase("DISCHARGE") && ad.getQuestionCode().equals("ASMNTTYPE")) {
				newAD.setName("HD-HART Discharge");
				newAD.setDescription("HD-HART Discharge");
			} else {
				newAD.setName(ad.getName());
				newAD.setDescription(ad.getDescription());
			}
			newAD.setQuestionCode(ad.getQuestionCode());
			ads.add(newAD);			
		}		
		return ads;
	}

	/**
	 * Adds copies into the caller's set and returns that set. For COPY and other types, every
	 * answer except A0050 is copied; for DISCHARGE and MODIFICATION, codes starting with "X" are
	 * also left out, e.g. "X0100" is copied for a COPY but not for a correction.
	 */
	public Set<Answer> createAnswerCopySet(Topic topic, String assessmenttype, Set<Answer> answers)
	{
		Set<Answer> origAnswers = topic.getAnswers();
		
		for(Iterator<Answer> copyAnswer = origAnswers.iterator(); copyAnswer.hasNext(); ){
			Answer origA = copyAnswer.next();
			
			if ((!assessmenttype.equalsIgnoreCase("DISCHARGE") && !assessmenttype.equalsIgnoreCase("MODIFICATION") && !(origA.getQuestionCode().equals("A0050"))) || 
				((assessmenttype.equalsIgnoreCase("DISCHARGE") || assessmenttype.equalsIgnoreCase("MODIFICATION")) && !(origA.getQuestionCode().startsWith("X") || origA.getQuestionCode().equals("A0050")))){
		
				Answer a = new Answer();
				a.setDescription(origA.getDescription());
				a.setName(origA.getName());
				a.setParentQuestionCode(origA.getParentQuestionCode());
				a.setQuestionCode(origA.getQuestionCode());			
				a.setRowId(origA.getRowId());
				answers.add(a);			
			}
		}
		return answers;
	}

	
	/**
	 * The measure name is the first three characters of the new record's name, e.g. "HD-HART
	 * Discharge" gives "HD-"; a name shorter than three characters makes substring throw.
	 */
	public Set<Measure> createMeasureCopySet(Topic topic, Topic newTopic)
	{
		Set<Measure> measures = new HashSet<Measure>();
		Measure m = new Measure();
		m.setName(newTopic.getName().substring(0, 3));
		measures.add(m);
    	return measures;
	}
	
	
	/**
	 * Returns the name of the first determination with the given question code, or "" when there
	 * is none.
	 */
	private String getAssDeterValue(Topic topic, String question)
	{
		for(Iterator answer = topic.getAssessmentDetermination().iterator(); answer.hasNext();)
		{
			AssessmentDetermination answr = (AssessmentDetermination)answer.next();
			if(answr.getQuestionCode().equals(question)){
				return answr.getName();						
			}
		}
		return "";
	}

	
}

/*
 * Builds the master side of a form-based topic editor and runs its report actions. The master part
 * stacks a navigator tree section, an edits section and a print button, and registers both viewers
 * with the plugin's selection and state synchronizers. A details page keyed by the current model's
 * class shows the selected topic. The two report methods find the topic id through the current
 * module request's topic DAO and the user through the perspective session. From that they either
 * build a JasperReports error report from the edit viewer's errors or open a signature-lines
 * dialog.
 */
package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.ReportAssessmentErrors;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.report.jreports.jrimpl.AssessmentErrorsReportJRDataSource;
import com.eldano.hospice.report.util.ReportUtil;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.Messages;
import com.eldano.hospice.topic.ui.dialog.SignatureLinesNumberDialog;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.FontRegistry;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.forms.DetailsPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.MasterDetailsBlock;
import org.eclipse.ui.forms.SectionPart;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.datamodel.impl.CategoryImpl;
import org.ifmc.qms.datamodel.impl.QuestionImpl;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.report.ui.dialog.MultipleReportDialog;
import org.ifmc.qms.report.ui.views.ReportViewerModel;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.ui.TopicUIPlugin;
import org.ifmc.qms.topic.ui.parts.TreeTopicViewer;
import org.ifmc.qms.topic.ui.view.EditViewer;
import org.ifmc.qms.topic.ui.view.NavigatorViewer;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

public class AbstractionMasterDetailBlock extends MasterDetailsBlock {

	/**
	 * Set only in registerPages; null until the forms framework calls it.
	 */
	private AbstractionDetailPage detailPage;
	private IEditorPart editorPart;
	private TreeTopicViewer viewer;
	/**
	 * Kept from createMasterPart so the tree listener can forward selections to the form.
	 */
	private IManagedForm managedForm;
	private SectionPart spart;
	private EditViewer editViewer;	
	protected Button deleteAbstractionBtn;
	
	/**
	 *	@return the editViewer
	 */
	public EditViewer getEditViewer() {
		return editViewer;
	}

	/**
	 * Forwards a selection to the managed form only when its first element is a Topic, which lets
	 * the details part pick the page registered for that class. The listener is attached in
	 * createMasterPart and detached in createContent right after the initial selection.
	 */
	private ISelectionChangedListener treeSelectionChangedListener = new ISelectionChangedListener() {
		public void selectionChanged(SelectionChangedEvent event) {
			if (((StructuredSelection)event.getSelection()).getFirstElement() instanceof Topic) {
				managedForm.fireSelectionChanged(spart,event.getSelection());
			}
		}
	};

	
	/**
	 * @param editorPart
	 */
	public AbstractionMasterDetailBlock(IEditorPart editorPart) {
		this.editorPart = editorPart;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.MasterDetailsBlock#createMasterPart(org.eclipse.ui.forms.IManagedForm, org.eclipse.swt.widgets.Composite)
	 */
	protected void createMasterPart(IManagedForm managedForm, Composite parent) {
		this.managedForm = managedForm;
		FormToolkit toolkit = managedForm.getToolkit();
		Composite client = toolkit.createComposite(parent, SWT.WRAP);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 2;
		client.setLayout(layout);
		toolkit.adapt(client,false,false);
		
		// Get the dimensions of the screen for sizing
		int height = (int)(0.8 * PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getBounds().height);
		int navHeight = height/3;
		// Set up layout information for Navigator section
		Section section = toolkit.createSection(client,
				Section.DESCRIPTION | Section.TITLE_BAR);
		section.setLayout(new TableWrapLayout());
		section.setText("&Navigator (Alt + N)");
		GridData gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.widthHint = 300;
		  //using screen dimensions
	    gd.heightHint = height - navHeight;
		section.setLayoutData(gd);

		viewer = new NavigatorViewer(section, editorPart);
		Composite navigatorClient = viewer.createPartControl(section);
		toolkit.adapt(navigatorClient,false,false);
		section.setClient(navigatorClient);
		spart = new SectionPart(section);
		managedForm.addPart(spart);
		viewer.addSelectionChangedListener(treeSelectionChangedListener);
		
		// Gives screen readers a spoken name for the tree. The name is built fresh on each request
		// from the current first selected item.
		viewer.getTreeViewer().getControl().getAccessible().addAccessibleListener(new AccessibleAdapter() {

	           @Override
	           public void getName(AccessibleEvent event) {
	        	   // Build the description text for the screen reader
	        	   String s508 = "Section navigator.  To expand items, use the right or left arrow key. To move between items, and press the up or down arrow key.  Press enter to transfer to the selected question.  ";
	        	   Tree tree = viewer.getTreeViewer().getTree();		

					TreeItem[] selection = tree.getSelection();
					if (selection.length == 0) {
						event.result = s508;
						return;
					}
					TreeItem item = selection[0];

					//gather text details;
					String itemText = item.getText();
					// A trailing colon is dropped and a period added when missing, so "Age:" is
					// read as "The item selected is Age.  ".
					if(itemText.endsWith(":"))
						itemText = itemText.substring(0,itemText.length()-1);

					s508 += "The item selected is "  + (itemText.endsWith(".") ? itemText : itemText + ".  ");

					// Question items also report whether they are required. That is true only when
					// the required value's name equals "true" in any case.
					if(item.getData() instanceof QuestionImpl  || item.getData() instanceof Question ){
						final Question data = (Question)item.getData();
	
						s508 += (data.getRequired().getName().equalsIgnoreCase("true") ? "This field is required.  " : "This field is not required.  ");
					}else if(item.getData() instanceof CategoryImpl || item.getData() instanceof Category){
						s508 += "This is a category header.  ";
					}
	        	   event.result = s508;
	           }


		    });
		
		

		Section editSection = toolkit.createSection(client,
				Section.DESCRIPTION | Section.TITLE_BAR);
		editSection.setLayout(new TableWrapLayout());
		editSection.setText("&Edits (Alt + E)");
		editSection.setDescription("! Error Edit\n# Warning Edit\n? Informational Edit");
		// The button is added to the client composite after the edits section is created, so it is
		// laid out as a third grid row.
		Button button = toolkit.createButton(client,"Prin&t Error Report",SWT.PUSH);
        button.addSelectionListener(new SelectionAdapter(){

            public void widgetSelected(SelectionEvent e) {
            	
            	int rc = generateErrorReport();	
            	// A non-zero code comes back only when no topic id could be found. Failures inside
            	// the report build are handled within that private method instead.
            	if ( rc != 0 ) {
            		LogUtils.log("Error creating report!", "error" );			
            	}
            }
           
        });

    	// Creates and installs a registry only if JFace has none.
    	FontRegistry fr = JFaceResources.getFontRegistry();
	    if ( fr == null ) {
	    	fr = new FontRegistry();
	    	JFaceResources.setFontRegistry(fr);
	    }
	
	    // The bold font is registered once under "Assessment Bold", built from the default font's
	    // first FontData with SWT.BOLD. Later blocks reuse the registry entry rather than creating
	    // another font.
	    Font bold = fr.get("Assessment Bold");
	    if ( bold == null ) {
	    	Font defaultFont = JFaceResources.getDefaultFont();
	    	FontData fd = defaultFont.getFontData()[0]; 
	    	fr.put("Assessment Bold",new FontData[] {new FontData( fd.getName(), fd.getHeight(), SWT.BOLD) } );
	    	bold = fr.get("Assessment Bold");
	    }
		editSection.getDescriptionControl().setFont(bold);

		gd = new GridData(GridData.FILL, GridData.FILL, true, true);
		gd.widthHint = 300;
		  //using screen dimensions
	    gd.heightHint = navHeight - 20;
		editSection.setLayoutData(gd);

		editViewer = new EditViewer(editSection, editorPart);
		Composite editClient = editViewer.createPartControl(editSection);
		toolkit.adapt(editClient,false,false);
		editSection.setClient(editClient);
	    SectionPart editpart = new SectionPart(editSection);
	       managedForm.addPart(editpart);
	}
	

	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.MasterDetailsBlock#createContent(org.eclipse.ui.forms.IManagedForm)
	 */
	public void createContent(IManagedForm managedForm) {
		// The superclass builds the sash, so sashForm exists only after this call. It also calls
		// createMasterPart and registerPages.
		super.createContent(managedForm);
		// Gives the master one third of the width and the details two thirds.
		sashForm.setWeights(new int [] {1, 2});
		// Needs at least one tree item, or getItem(0) throws. The listener still attached at this
		// point forwards the first item to the details page when it is a Topic.
		viewer.setSelection(new StructuredSelection(viewer.getTreeViewer().getTree().getItem(0).getData()));
		TopicUIPlugin.getDefault().getSelectionSynchronizer().addViewer(viewer);
		TopicUIPlugin.getDefault().getStateSynchronizer().addViewer(viewer);
		// Once removed, tree selections no longer reach the managed form through this listener, so
		// later changes travel through the synchronizers registered around this line.
		viewer.removeSelectionChangedListener(treeSelectionChangedListener);
		// On each tree selection, narrows the selection to its first item.
		viewer.getTreeViewer().getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
	        	   Tree tree = viewer.getTreeViewer().getTree();		

				// take the first selected item
				TreeItem item = tree.getSelection()[0];

				tree.setSelection(item);
				
			}
		       
		});
		TopicUIPlugin.getDefault().getSelectionSynchronizer().addViewer(editViewer);
		TopicUIPlugin.getDefault().getStateSynchronizer().addViewer(editViewer);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.MasterDetailsBlock#dispose()
	 */
	public void dispose() {
		// Undoes the registrations from createMasterPart and createContent. Afterwards getViewer
		// and getEditViewer return null.
		viewer.removeSelectionChangedListener(treeSelectionChangedListener);
		TopicUIPlugin.getDefault().getSelectionSynchronizer().removeViewer(viewer);
		TopicUIPlugin.getDefault().getStateSynchronizer().removeViewer(viewer);
		viewer = null;
		TopicUIPlugin.getDefault().getSelectionSynchronizer().removeViewer(editViewer);
		TopicUIPlugin.getDefault().getStateSynchronizer().removeViewer(editViewer);
		editViewer = null;
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.MasterDetailsBlock#createToolBarActions(org.eclipse.ui.forms.IManagedForm)
	 */
	protected void createToolBarActions(IManagedForm managedForm) {
	}

	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.forms.MasterDetailsBlock#registerPages(org.eclipse.ui.forms.DetailsPart)
	 */
	protected void registerPages(DetailsPart detailsPart) {
		// The page is keyed by the runtime class of the current module's model. The details part
		// shows it for selections of that exact class.
		detailPage = new AbstractionDetailPage(editorPart);
		TopicManager tm = (TopicManager)ModuleManagerFactory.getInstance().getCurrentModuleManagerFor(ModuleUtil.getCurrentModuleRequest());
		Topic topic = tm.getModel();
		detailsPart.registerPage(topic.getClass(),detailPage);
	}
	
	public AbstractionDetailPage getDetailPage() {
		return detailPage;
	}
	
	public TreeTopicViewer getViewer() {
		return viewer;
	}

    /**
     * Returns -1 only when a model is present but the module request does not lead to a hospice
     * Topic DAO. The method returns 0 when there is no manager or model, in which case nothing is
     * generated.
     */
    public int generateErrorReport() {

		TopicManager mm = (TopicManager)ModuleManagerFactory.getInstance().getCurrentModuleManagerFor(ModuleUtil.getCurrentModuleRequest());
		// "xxx" marks that no topic id was found. It stays in place unless the request is a
		// CARTTopicRequest whose DAO is a hospice Topic.
		String topicId = "xxx";
		if ( mm != null && mm.getModel() != null ) {
        	if ( mm.getModuleRequest() instanceof CARTTopicRequest ) {
        	    CARTTopicRequest ctq = (CARTTopicRequest)mm.getModuleRequest();
        	    if ( ctq.getTopicDAO() instanceof com.eldano.hospice.dao.dt.Topic ) {
        	    	com.eldano.hospice.dao.dt.Topic topic = (com.eldano.hospice.dao.dt.Topic)ctq.getTopicDAO();
        	    	topicId = topic.getId();
        	    }
        	}
	        String currentUserId = null;

        	if ( topicId.equals("xxx") ) {
        		LogUtils.log("Could not get current HIS Record for HIS Record error report generation", "error" );
            	return -1;
        	}
        	ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        	User currentUser = (User)session.getAttribute("USER");
        	// Without a USER attribute in the session, the report is attributed to "SYSTEM".
        	if ( currentUser == null ) {
        		currentUserId = "SYSTEM";
        	} else {
        		currentUserId = currentUser.getId();
        	}
        	
        	ArrayList<ValidationError> errors = editViewer.getEditErrors();
        	// A null error list skips the report silently. An empty list still produces a report.
        	if ( errors != null ) {
        		generateErrorReport(currentUserId,topicId,errors);
        	}

        }
        return 0;
    }
    
    /**
     * Saves any pending question edits first, so the dialog works with stored data. A wait cursor
     * covers the lookup, and the previous cursor is restored on both return paths.
     */
    public int generateAssessmentReport() {
    	final Shell activeShell = editorPart.getSite().getShell(); 

    	if ( detailPage.getQuestionPage().isDirty() ) {
    		detailPage.getQuestionPage().doSave();
    	}
    	
		Cursor waitCursor = new Cursor(activeShell.getDisplay(),SWT.CURSOR_WAIT);
		Cursor currentCursor = activeShell.getCursor();
		activeShell.setCursor(waitCursor);
    	
		TopicManager mm = (TopicManager)ModuleManagerFactory.getInstance().getCurrentModuleManagerFor(ModuleUtil.getCurrentModuleRequest());
		String topicId = "xxx";
		if ( mm != null && mm.getModel() != null ) {
        	if ( mm.getModuleRequest() instanceof CARTTopicRequest ) {
        	    CARTTopicRequest ctq = (CARTTopicRequest)mm.getModuleRequest();
        	    if ( ctq.getTopicDAO() instanceof com.eldano.hospice.dao.dt.Topic ) {
        	    	com.eldano.hospice.dao.dt.Topic topic = (com.eldano.hospice.dao.dt.Topic)ctq.getTopicDAO();
        	    	topicId = topic.getId();
        	    }
        	}
	        String currentUserId = null;

        	if ( topicId.equals("xxx") ) {
        		LogUtils.log("Could not get current assessment for assessment error report generation", "error" );
        		// The wait cursor is a native resource, so it is disposed before the early return,
        		// as it is at the end.
        		waitCursor.dispose();
        		activeShell.setCursor(currentCursor);
            	return -1;
        	}
        	ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        	User currentUser = (User)session.getAttribute("USER");
        	if ( currentUser == null ) {
        		currentUserId = "SYSTEM";
        	} else {
        		currentUserId = currentUser.getId();
        	}
        	
        	generateAssessmentReport(currentUserId,topicId);
        }
        waitCursor.dispose();
        activeShell.setCursor(currentCursor);
        return 0;
    }
	
	/**
	 * Returns -1 after any exception while building or opening the report, once the exception has
	 * been handled and its stack trace logged. It returns 0 otherwise.
	 */
	private int generateErrorReport(String userId, String topicId, ArrayList<ValidationError> errors ) {
		try {

			List<ReportAssessmentErrors> reportAssessmentErrorsList = new ArrayList<ReportAssessmentErrors>();
			
			// With no errors, a single placeholder row carrying a "no errors" message and severity
			// 0 goes into the passed list itself, so the report never comes out empty.
			if (errors.size() == 0) {
				ValidationError error = new ValidationError("");
				error.setCode("");
				error.setItem("");
				error.setMessage("No errors were found for this HIS Record.");
				error.setSeverity(0);
				errors.add(error);
			}
			for (ValidationError vError : errors) {
				ReportAssessmentErrors assessmentError = new ReportAssessmentErrors();
				assessmentError.setErrorMessage(vError.getMessage());
				assessmentError.setUserId(userId);
				assessmentError.setErrorNumber(vError.getCode());
				assessmentError.setQuestionCode(vError.getItem());
				// Severity is stored as text, so 2 becomes "2".
				assessmentError.setSeverity(new Integer(vError.getSeverity())
						.toString());
				assessmentError.setTopicId(topicId);

				reportAssessmentErrorsList.add(assessmentError);
			}

			TopicDAO topicDAO = new TopicDAO();
			// The report header is read from the stored topic found again by id, not from the
			// in-memory model.
			com.eldano.hospice.dao.dt.Topic t = (com.eldano.hospice.dao.dt.Topic)topicDAO.find(topicId);

			// Generate the Report
			String reportTitle = MessageFormat.format(
					"{0} - {1} {2}",
					new Object[] {
							t.getTopicMeasure(),
							t.getPatient().getAssessmentTitleName(),
							DateUtils.getDate(t.getAbstractionDate(), "MM-dd-yyyy") });

			Map<String, Object> map = new HashMap<String,Object>(6);
			map.put("ReportTitle", reportTitle);
			map.put("TOPIC_ID", topicId);
			// The user id is wrapped in single quotes, so SYSTEM is passed as 'SYSTEM'.
			map.put("USER_ID", "'" + userId + "'");
			map.put("Errors", reportAssessmentErrorsList);
			
 			Patient patient = t.getPatient();
			
 			String birthDay = "";
 			// If formatting throws, the birth date stays empty. Otherwise its dashes become
 			// slashes, so 01-02-1950 becomes 01/02/1950.
 			try {
 			  birthDay = BirthdateUtil.getDisplayFormattedDateString(patient.getBirthDate(), patient.getBirthDateSubmitCode());
 			} catch (Exception e) {
 			}
 			birthDay = birthDay.replaceAll("-", "/");
 			map.put("BIRTH_DT", birthDay);
 			
			ReportViewerModel reportModel = new ReportViewerModel();
			reportModel.setParameterMap(map);
			reportModel
					.setCompleteReportName("platform:/plugin/com.eldano.hospice.report/reports/assessment_errors_report.jasper");
			reportModel.setPartName(reportTitle);
			// The data source receives the same map, including the Errors list, that is used as
			// the report parameters.
			reportModel.setJrDataSource(new AssessmentErrorsReportJRDataSource(map));
			reportModel.setSessionFactory(ReportUtil.getSessionFactory());

			// Uses the dialog instance returned by getReportDialog, replaces its model, opens it
			// and then moves focus to its shell.
			MultipleReportDialog dialog = MultipleReportDialog
					.getReportDialog();
			dialog.setReportModel(reportModel);
			dialog.open();
			dialog.getShell().setFocus();

		} catch (Exception e) {
			ExceptionHandler.handleException(e, false);
			LogUtils.log(Arrays.toString(e.getStackTrace()), "error");
			return -1;
		}
		return 0;
	}
	
	private int generateAssessmentReport(final String userId, final String topicId) {
		final Shell parent = editorPart.getSite().getShell();	
		// BusyIndicator runs the runnable on the calling UI thread and shows a busy cursor while
		// it runs.
		BusyIndicator.showWhile(parent.getDisplay(),new Runnable() {
			public void run() {
				SignatureLinesNumberDialog numberDialog = new SignatureLinesNumberDialog(parent, userId, topicId);
		    	numberDialog.open();
			}
		});
		return 0;
	}
	
	   /**
	    * Shows the screen description text from the message bundle in a modal box with an OK
	    * button, for screen-reader users.
	    */
	   public void accessiblelPopup(){
		   final Shell activeShell = editorPart.getSite().getShell(); 

	    	String screenText = Messages.getString("AbstractionMasterDetailBlock.Assessment.508ScreenDescription");
			
			MessageBox mb = new MessageBox(activeShell, SWT.OK | SWT.ICON_QUESTION);
			mb.setMessage(screenText);
			mb.setText("HIS Record Screen");
			mb.open();
			
		}

}

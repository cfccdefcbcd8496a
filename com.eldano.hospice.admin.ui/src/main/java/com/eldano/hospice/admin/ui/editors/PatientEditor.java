/*
 * Runs the patient administration editor. A search area at the top fills a table of patients.
 * Forms on the right, built from the question categories of the "Patient" model, edit the selected
 * row. Selecting a row copies it into resident and originalPatient, takes a row lock when client
 * is set, and loads the fields through ResidentMap. doSave works the other way: it checks locks,
 * the payor and accessibility dialogs, field rules and resident matching, then saves through
 * AdminManager and updates the table model. Search results, the current patient, the provider map
 * and list, and the editors keyed by question name are fields shared by the search listener, the
 * form builders and the save and delete paths.
 */
package com.eldano.hospice.admin.ui.editors;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.admin.impl.ProviderManager;
import com.eldano.hospice.admin.ui.Messages;
import com.eldano.hospice.admin.ui.util.lock.ResidentLockTableUtil;
import com.eldano.hospice.admin.ui.wizard.DeletePatientModel;
import com.eldano.hospice.admin.ui.wizard.DeletePatientWizard;
import com.eldano.hospice.admin.ui.wizard.ExportedPatientActionWizard;
import com.eldano.hospice.admin.ui.wizard.ExportedPatientModel;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.admin.util.ProviderContentAndLabelProvider;
import com.eldano.hospice.commons.lock.util.LockTableUtil;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.LockTableDAO;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.TopicLTDAO;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.LockTable;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.ResidentMap;
import com.eldano.hospice.search.criteria.adapter.patient.PatientSearchResultAdapter;
import com.eldano.hospice.search.engine.AbstractionQueryBuilder;
import com.eldano.hospice.search.engine.PatientQueryBuilder;
import com.eldano.hospice.search.searchutil.PatientEditorPatientSearchFormQueryBuilderAndEncryptedResultsFilter;
import com.eldano.hospice.topic.ui.actions.AbstractionSearchEditorAction;
import com.eldano.hospice.topic.ui.model.ComboValueDesc;
import com.eldano.hospice.topic.ui.wizard.CaseWizard;
import com.eldano.hospice.topic.ui.wizard.CaseWizardDialog;
import com.eldano.qutf.admin.model.patient.IPatient;
import com.eldano.qutf.residentmatch.checker.ResidentMatch;
import com.eldano.qutf.residentmatch.checker.ResidentMatchResult;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.StopWatch;
import org.eldano.qutf.ui.forms.NonExpandableForm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.Accessible;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.accessibility.AccessibleListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.admin.editors.AbstractAdminEditor;
import org.ifmc.qms.admin.editors.AdminListModel;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.utils.NumberUtils;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.search.ui.forms.SearchArea;
import org.ifmc.qms.search.ui.util.SearchEvent;
import org.ifmc.qms.search.ui.util.SearchListener;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.forms.editors.ListValueAdapter;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.ScrolledFormContainer;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SimplePropertyEditorFactory;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.util.TableSorter;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class PatientEditor extends AbstractAdminEditor

{
  public static final String PATIENT_EDITOR_ID ="org.ifmc.cart.admin.ui.editors.patientEditor";

  /**
   * Questions of the category whose right form is being built. RightForm.createClientArea sets
   * this together with detailType just before calling createRightFormEditors, which reads both, so
   * forms must be built one at a time.
   */
  private EList<Question> qForCat2;

  /**
   * Heading of the right form being built. A heading starting with "Actions" makes
   * createRightFormEditors build the button area instead of question editors.
   */
  private String detailType;
  private final String helpFormat = "/html/Patient/element/{0}.htm";
  /**
   * Search area created in createTopForm. The search listener hands it to the query builder, and
   * saves and provider changes refresh its paging form.
   */
  private SearchArea sa;

  private static final int RECORDS_PER_PAGE = 100;

  /**
   * Birth date as displayed for the selected row, set on selection change and updated by doSave
   * when A0900 changes. The field is static, so every instance of this editor shares one value.
   */
  private static String originalBirthDate = "";
  /**
   * Submit code that doSave remembers before it recomputes the birth date, so the resident can get
   * it back when validation fails. It is reset to null after being restored.
   */
  private String originalBirthSubmitCode = null;

  private Button newAbs;
  private Button deletePatientButton;
  private Button addPatientButton;
  private Button unlockRecordButton;
  private Button viewAssessmentsButton;

  /**
   * Used by the provider listener to build the display name a saved provider shows in the FAC_ID
   * combo.
   */
  private final ProviderManager providerManager = AdminManager.getProviderManager();

  protected AccessibleListener accessibleListener;

  /**
   * Writes the "D" audit row inside the delete runnable of deletePatient.
   */
  private AuditTableDAO auditTableDAO = new AuditTableDAO();
  /**
   * Filled lazily by getLoggedInUser. The search listener reads this field directly, so it relies
   * on init having run getProviderList, which calls getLoggedInUser first.
   */
  private User loggedInUser = null;

  /**
   * Used only by patientWasMoved to find matching patients at another facility.
   */
  private final PatientDAO resDao = new PatientDAO();

  /**
   * Patient being edited. It is set from the table selection, is null while a new entry is typed
   * (initializePersistanceObject), and is replaced by the object returned from save.
   */
  private Patient resident;
  /**
   * Row as it was when selected. It points to the same object as resident at selection time, is
   * unlocked when the selection moves or a new entry starts, and gives the original provider in
   * savePatientAbstractionsConfirmation.
   */
  private Patient originalPatient;
  private AdminListModel residentModel;
  /**
   * Display names offered by the FAC_ID combo through ComboBoxAdapter. getProviderList rebuilds it
   * from providerMap.
   */
  private List<String> providerList;
  /**
   * Maps a provider display name to the id passed to getProvidersWithId when the FAC_ID combo
   * value is turned back into a Provider.
   */
  private HashMap<String,String> providerMap = new HashMap<String,String>();
  /**
   * Rows shown in the table. searchPerformed replaces the list and setTableViewerInput wraps it in
   * a new AdminListModel.
   */
  private Collection<Patient> results = new ArrayList<Patient>();
  /**
   * Editors keyed by question name, filled while the right forms are built. A second pass over
   * this map then sets the maximum length and the accessible description of every editor.
   */
  private Map<String, IPropertyEditor> cntrls = new HashMap<String,IPropertyEditor>();

  /**
   * One shared listener instance, used by the editors of the default display branch. The list-type
   * branches each create their own.
   */
  private PropertyEditorChangeListener pcecl = new PropertyEditorChangeListener();
  /**
   * Messages that validateErrorMessage appends, one per line, when the race, hide, Medicare or
   * Medicaid checks fail.
   */
  private String raceMessage = Messages.getString("PatientEditor.Race.errorMessage");
  private String hideResidentMessage = Messages.getString("PatientEditor.HidePatientInvalid.errorMessage");
  private String medicareMessage = Messages.getString("PatientEditor.MedicareNumberInvalid.errorMessage");
  private String medicaidMessage = Messages.getString("PatientEditor.MedicaidNumberInvalid.errorMessage");

  private Collection<Patient> sortPatientList(Collection<Patient> patCol){
	    List<Patient> lp = new ArrayList<Patient>(patCol);
	    Collections.sort(lp, Patient.PatientNameComparator);
	    return lp;
	  }


  /**
   * Combo adapter for the FAC_ID question. When created with the field name "Provider", its list
   * content is the current providerList. For any other field name, getElements returns null.
   */
  private class ComboBoxAdapter extends DefaultComboBoxValueAdapter
  {
    private String fieldName=null;

    public ComboBoxAdapter(String fieldName)
    {
      this.fieldName=fieldName;
    }

    @SuppressWarnings("unchecked")
    protected IListContentProvider createListContentProvider(Object object)
    {
      return new DefaultAttributeListContentProvider()
      {
    	@Override
        public Object[] getElements(Object inputElement)
        {
          String[] items=null;
          if (fieldName.equals("Provider")){
	      items = (String[]) providerList.toArray(new String[providerList.size()]);
          }
          return items;
        }
      };
    }
  }

  /**
   * Handles each search submitted from the search form. It empties the table, adds role-based
   * restrictions to the submitted criteria, runs the query under a wait cursor and then shows the
   * results.
   */
  @SuppressWarnings("unchecked")
  SearchListener sl = new SearchListener(){


    @SuppressWarnings("deprecation")
    public void searchPerformed(SearchEvent event)
    {
      SearchCriteria[] criteria = event.getSearchCriteria();
      //start a stopwatch
      StopWatch sw = new StopWatch();
      sw.start();

      Shell shell = getSite().getWorkbenchWindow().getShell();
      Cursor origCursor  = shell.getCursor();
      Cursor waitCursor  = new Cursor(shell.getDisplay(), SWT.CURSOR_WAIT);

      // The table is emptied before the query runs, so rows from the previous search are gone even
      // when the query is invalid, interrupted or fails.
      results = new ArrayList<Patient>();
      AdminListModel model = new AdminListModel(results);
      setResidentModel(model);
      getTableViewer().setInput(model);

      if (results.size()>0){
        getTableViewer().getTable().select(0);
        getTableViewer().setSelection(getTableViewer().getSelection(), true);
      }
      // Wait cursor for the duration of the query. The finally block below puts back the original
      // cursor and disposes this one on every path out of the try.
      shell.setCursor(waitCursor);

      try{

        // The submitted criteria are copied so role restrictions can be added. System
        // administrators search with no extra restriction.
        List<SearchCriteria> cList = new ArrayList<SearchCriteria>();
        cList.addAll(Arrays.asList(criteria));
        if (!AdminUtil.isUserSystemAdmin(loggedInUser)) {
          // For these users the abstractor criterion gets two values: the user's id and "SYSTEM".
          if (AdminUtil.isTheUserCDAC()) {
            String[] ids = {loggedInUser.getId(),"SYSTEM"};
            SearchCriteria sc = new SearchCriteria();
            sc.setFieldName("abstractor");
            sc.setOp(Operator.EQ);
            sc.setValue(ids);
            cList.add(sc);
          }
          else if (AdminUtil.userHasRole(loggedInUser, "Data Entry")){
            SearchCriteria sc = new SearchCriteria();
            sc.setFieldName("provider");
            sc.setOp(Operator.EQ);
            sc.setValue(loggedInUser.getProvider());
            cList.add(sc);
          } else if (AdminUtil.userHasRole(loggedInUser, "View Only")){
            SearchCriteria sc = new SearchCriteria();
            sc.setFieldName("provider");
            sc.setOp(Operator.EQ);
            sc.setValue(loggedInUser.getProvider());
            cList.add(sc);
          } else  {
            SearchCriteria sc = new SearchCriteria();
            sc.setFieldName("abstractor");
            sc.setOp(Operator.EQ);
            sc.setValue(loggedInUser.getId());
            cList.add(sc);
          }
        }


        try
        {
          // The filter receives the combined criteria, but validity is judged on the criteria as
          // submitted. Returning on invalid criteria still runs the finally block, but it skips
          // setTableViewerInput, so the emptied table stays empty.
          final PatientEditorPatientSearchFormQueryBuilderAndEncryptedResultsFilter pepsfqberf = 
        	  new PatientEditorPatientSearchFormQueryBuilderAndEncryptedResultsFilter( cList.toArray(new SearchCriteria[cList.size()]),sa);
          
          if (pepsfqberf.isValidSearchCriteria(criteria)) {
            results = (Collection<Patient>) pepsfqberf.start(shell);
          } else {
            return;
          }
          
        } catch (InvocationTargetException e)
        {
          ExceptionHandler.handleException(e, true);
          return;
        } catch (IndexOutOfBoundsException e){
          ExceptionHandler.handleException(e, true);
        }
        catch (InterruptedException ie)
        {
          ie.printStackTrace();
          return;
        }
      } catch(OutOfMemoryError e){
        MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Search Error", "Out of memory.  Please refine your search.");
      } catch(Exception e){
        ExceptionHandler.handleException(e, false);
      } finally{
        shell.setCursor(origCursor);
        if( waitCursor != null && !waitCursor.isDisposed() ){
          waitCursor.dispose();
        }
      }

      // StopWatch.getTime gives milliseconds, so the printed value is the search time in
      // milliseconds.
      sw.stop();
      System.out.println("Search time: "+sw.getTime());

      // Puts the new results into the table, selecting and revealing the first row, then returns
      // focus to the editor.
      setTableViewerInput();
      setFocus();
    }

    public void refreshResults(Collection<?> results)
    {
    }
  };  // end sc

  /**
   * Builds the search area from ResidentMap with the provider content and label provider, and
   * registers sl so that each submitted search reaches searchPerformed.
   */
  @Override
public IForm createTopForm()
  {
    ProviderContentAndLabelProvider pclp = new ProviderContentAndLabelProvider();
    this.sa = ResidentMap.loadSearchArea(pclp);
    this.sa.getSearchForm().addSearchListener(this.sl);
    return sa;
  }

  /**
   * Called once per RightForm, with detailType and qForCat2 already set by that form. Question
   * categories get one editor per question. The "Actions" form gets the button area instead.
   */
  @Override
public Control createRightFormEditors(Composite parent, IWidgetSettings iwidgetsettings) {
    // The shared accessible listener is created and attached to the workbench shells only on the
    // first call. Each later call attaches it only to its own parent. dispose removes it from the
    // shells.
    if (accessibleListener == null) {
    accessibleListener = new AccessibleAdapter() {
      @Override
      public void getName(AccessibleEvent event) {
      }
    };
    getSite().getShell().getAccessible().addAccessibleListener(accessibleListener);
    getSite().getPart().getSite().getShell().getAccessible().addAccessibleListener(accessibleListener);
    }
    parent.getAccessible().addAccessibleListener(accessibleListener);

    // Two-column grid. For each editor, the control at index 1 of getControls gets the width hint.
    Composite comp = new Composite(parent, iwidgetsettings.getStyle("Composite.Style"));
    iwidgetsettings.setupControl(comp);
    GridLayout gridLayout = new GridLayout();
    gridLayout.numColumns = 2;
    comp.setLayout(gridLayout);


    ISession session = SessionManager.newInstance().getSession(
    PerspectiveUtils.getCurrentPerspectiveId());
    User currentUser = (User)session.getAttribute("USER");

    SimplePropertyEditorFactory factory = new SimplePropertyEditorFactory();

    // Any heading not starting with "Actions" is a question category, whose questions come from
    // qForCat2.
    if(!detailType.startsWith("Actions"))
    {
    	try {
	       EList<Question> q=qForCat2;
	           
	      for (Iterator<Question> ques = q.iterator();ques.hasNext();)
	      {
	    	  
	        final Question question = ques.next();
	        // The HIDE_PT question gets an editor only for system administrators.
	        // validateHideResident allows for its absence.
	        if (question.getName().equals("HIDE_PT") && !AdminUtil.isUserSystemAdmin(currentUser)) {
	          continue;
	        }
	        String n = question.getName();
	        // d is the label, with "*" for required questions. assi is the accessible name. For
	        // example, a required question described "Gender" gives the label "Gender*" and the
	        // accessible name "Gender required field".
	        String d = question.getDescription() + (question.getRequired().equals(Decision.TRUE)?"*":"");
	        String assi = StringUtils.trimToEmpty(question.getDescription()+(question.getRequired().equals(Decision.TRUE)?" required field":""));

	        final Display display = question.getDisplayType();
	        // check the display type to create the component
	        if (display==null)
	        {
	          continue;

	        }

	         EList<Answer> ans=  question.getAnswer();

	         // answer values offered by the combo
	         List<ComboValueDesc> l = new ArrayList<ComboValueDesc>();
	         for ( Iterator<Answer> iterator = ans.iterator(); iterator.hasNext();)
	         {
	           Answer answer =  iterator.next();
	           String an=answer.getName();
	           String aDesc = answer.getDescription();
	           l.add(new ComboValueDesc(an,aDesc));
	         }
	         // Display types 1 and 15 both use a ListValueAdapter whose store does nothing. They
	         // differ only in that type 15 logs a layout failure instead of letting it reach the
	         // outer catch.
	         if (display.getValue()==1)
	         {
	              IModelPropertyEditorAdapter input = new ListValueAdapter()
	              {
	                public void store()
	                {
	                }

	              };
	              input.setModelObject(question);
	              PropertyEditor pe = (PropertyEditor)factory.createEditor(iwidgetsettings, display.getValue(), d, input, false, question);
	              pe.setRequired(Decision.TRUE.equals(question.getRequired()));
	              pe.setLabelText(d);
	              pe.getFieldEditor(parent);
	              Control[] peCtl = pe.getFieldEditor(comp).getControls(comp);
	              GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
	              gridData.widthHint = 72;
	              peCtl[1].setLayoutData(gridData);
	              pe.getInput().addValueChangeListener(new PropertyEditorChangeListener());
              // The editor is kept under the question name so the pass after the loop, and lookups
              // such as getEditor("A1400"), can reach it.
              registerValidator(n, pe, validationListener);
	             cntrls.put(n,pe);

	         }
	         else if (display.getValue()== 15)
	         {
	              IModelPropertyEditorAdapter input = new ListValueAdapter()
	              {
	                public void store()
	                {
	                }

	              };
	              input.setModelObject(question);
	              PropertyEditor pe = (PropertyEditor)factory.createEditor(iwidgetsettings, display.getValue(), d, input, false, question);
	              pe.setRequired(Decision.TRUE.equals(question.getRequired()));
	              pe.setLabelText(d);
	              pe.getFieldEditor(parent);
	              try
	              {
		              Control[] peCtl = pe.getFieldEditor(comp).getControls(comp);
		              GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		              gridData.widthHint = 72;
		              peCtl[1].setLayoutData(gridData);
	              } catch (Exception e)
	              {
	                LogUtils.log(e.getMessage(),"KH",e);
	              }
	              pe.getInput().addValueChangeListener(new PropertyEditorChangeListener());
                registerValidator(n, pe, validationListener);
	             cntrls.put(n,pe);

	         }
	         else
	         {
	           // Combo adapter for the other display types. Items are the answers collected in l,
	           // and getValue turns the selection back into an answer name.
	           IModelPropertyEditorAdapter input = new DefaultComboBoxValueAdapter()
	            {

	              /* (non-Javadoc)
	               * @see org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter#getValue()
	               */
	              public Object getValue()
	              {
	                // A ComboValueDesc selection gives its value directly. Otherwise the selected
	                // text is compared with each answer description, and the first match returns
	                // that answer's name. With no match, the raw value is returned.
	                Object o=super.getValue();
	                if (o instanceof ComboValueDesc){
	                  ComboValueDesc comboDesc = (ComboValueDesc)o;
	                  if (comboDesc!=null){
	                    return comboDesc.getValue();
	                  }
	                }
	                Question q = (Question)getQuestion();
	                if (q!=null){
	                  EList<Answer> a=  q.getAnswer();
	                  for (Iterator<Answer> ans = a.iterator(); ans.hasNext();)
	                  {
	                    Answer answer = ans.next();
	                    String an=answer.getName();
	                    String aDesc = answer.getDescription();
	                    if (aDesc.equals(o.toString())){
	                      return an;
	                    }
	                  }
	                }
	                return o;
	              }
	              /* (non-Javadoc)
	               * @see org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter#createLabelProvider()
	               */
	              protected ILabelProvider createLabelProvider()
	              {
	                // Labels ComboValueDesc items with their toString text. Other items use the
	                // default label.
	                return new LabelProvider()
	                {
	                  @Override
					public String getText(Object element)
	                  {
	                    if (element instanceof ComboValueDesc){
	                      ComboValueDesc cvd = (ComboValueDesc)element;
	                      return cvd.toString();
	                    }
	                    return super.getText(element);
	                  }
	                };
	              }

	              /* (non-Javadoc)
	               * @see org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter#createListContentProvider(java.lang.Object)
	               */
	              protected IListContentProvider createListContentProvider(Object object)
	              {
	                // Returns the answers collected in l, whatever input the combo is given.
	                return new DefaultAttributeListContentProvider()
	                {
	                  @Override
					public Object[] getElements(Object inputElement)
	                  {
	                    Object[] answers = l.toArray();

	                    return answers;
	                  }

	                };
	              }
	            };
	            input.setModelObject(question);
	            // FAC_ID gets a ComboBoxEditor fed by ComboBoxAdapter("Provider"), so its items
	            // are providerList rather than the question's answers. It is enabled only when the
	            // question's Enable is TRUE and is given a wider hint of 145.
	            if (n.equals("FAC_ID")){
   		          ComboBoxEditor providerComboEditor = new ComboBoxEditor(iwidgetsettings);
   			        // add the question
   			        providerComboEditor.setQuestion(question);
   			        providerComboEditor.setLabelText(d);
   			        providerComboEditor.setRequired(question.getRequired().equals(Decision.TRUE));
   			        providerComboEditor.setInput(new ComboBoxAdapter("Provider"));
                  ComboBoxFieldEditor providerComboFieldEditor = (ComboBoxFieldEditor)providerComboEditor.getFieldEditor(comp);
                  providerComboFieldEditor.setEnabled(question.getEnable().equals(Decision.TRUE));
                  providerComboFieldEditor.setDropDown(true);
                  Control[] providerComboEditorCtl = providerComboFieldEditor.getControls(comp);
                  GridData gridDataf = new GridData(GridData.FILL_HORIZONTAL);
                  gridDataf.widthHint = 145;
                  String accessibleDescription = StringUtils.trimToEmpty(question.getDescription()+(question.getRequired().equals(Decision.TRUE)?" required field":""));
                  providerComboEditorCtl[1].setLayoutData(gridDataf);
                  // Two accessible listeners report the same text (accessibleDescription and assi
                  // are built the same way): one on the field editor, and one on the combo
                  // control, which also prints it.
                  AccessibleListener providerAccessibleListener = new AccessibleAdapter() {
                    @Override
                    public void getName(AccessibleEvent event) {
                      event.result = accessibleDescription;
                    }
                  };
                  providerComboFieldEditor.setAccessibleListener(providerAccessibleListener);
                  providerComboFieldEditor.getAccessible().addAccessibleListener(providerAccessibleListener);
                  Accessible accessible = providerComboEditorCtl[1].getAccessible();
                  accessible.addAccessibleListener(new AccessibleAdapter()
                  {

                    @Override
                    public void getName(AccessibleEvent e)
                    {
                      super.getName(e);
                      e.result = assi;
                      System.out.println("Accessible: " + assi );
                    }
                  });
				  providerComboEditor.getInput().addValueChangeListener(new PropertyEditorChangeListener());
                registerValidator(n, providerComboEditor, validationListener);
                 cntrls.put(n,providerComboEditor);

	            }
	            else{
		          // Display types other than 1 and 15, and every question other than FAC_ID, get
		          // their editor from the factory.
		          PropertyEditor pe = (PropertyEditor)factory.createEditor(iwidgetsettings, display.getValue(), d, input, false, question);
		          pe.setRequired(question.getRequired().equals(Decision.TRUE));
		          // Trimming is turned off so values keep their spaces. validateMedicareNumber and
		          // validateMedicaidNumber look for values made only of spaces.
		          if (pe instanceof StringEditor){
			        StringEditor se = (StringEditor)pe;
			        se.setEnableTrim(false);
		          }
		          try
		          {
		              QMSFieldEditor fieldEditor =pe.getFieldEditor(parent);
		              setAccessibleDesc(fieldEditor);
		              // The maximum length applies only when the question's value is a whole
		              // number. For example, "10" limits the field to 10 characters, while a blank
		              // or non-numeric value leaves it unlimited.
		              if (question.getMaxLength()!=null && StringUtils.isNotBlank(question.getMaxLength()) && NumberUtils.isNumericInteger(question.getMaxLength())){
		                  fieldEditor.setMaxLength(new Integer(question.getMaxLength()));
		              }
		              if (fieldEditor instanceof ComboBoxFieldEditor){
		                ComboBoxFieldEditor combo = (ComboBoxFieldEditor)fieldEditor;
		                combo.setDropDown(true);
		              }
		              Control[] peCtl = fieldEditor.getControls(comp);
		              GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		              // SSN fields get a width hint of 75. Every other field gets 72.
		              if (fieldEditor instanceof SSNFieldEditor){
		                gridData.widthHint = 75;
		              } else {
		                gridData.widthHint = 72;
		              }
		              peCtl[1].setLayoutData(gridData);
		              
		              Accessible accessible = peCtl[1].getAccessible();
			            accessible.addAccessibleListener(new AccessibleAdapter()
		                {

		                  @Override
		                  public void getName(AccessibleEvent e)
		                  {
		                    e.result = assi;
		                  }
		                });
		          }
		          catch (NullPointerException npe){
		            ;//do nothing
		          }
		          pe.getInput().addValueChangeListener(pcecl);
                registerValidator(n, pe, validationListener);
	            cntrls.put(n,pe);
	          }

	         }
	      }
	     // Second pass over every registered editor, FAC_ID and the list types included. It
	     // applies the numeric maximum length and the accessible description, which the list-type
	     // branches did not set when they were built.
	     Set<String> keys = cntrls.keySet();
	     for (Iterator<String> iterator = keys.iterator(); iterator.hasNext();) 
	     {
	    	String questionName = iterator.next();
	    	PropertyEditor editor = (PropertyEditor)cntrls.get(questionName);
	    	QMSFieldEditor fieldlEditor = editor.getFieldEditor(null);
	    	Question question = (Question)editor.getQuestion();
            if (question.getMaxLength()!=null && StringUtils.isNotBlank(question.getMaxLength()) && NumberUtils.isNumericInteger(question.getMaxLength())){
                fieldlEditor.setMaxLength(new Integer(question.getMaxLength()));
            }
	    	setAccessibleDesc(fieldlEditor);
	     }
	      
    	}catch(Exception ex)
    	{
    	    // Any failure while building the editors is reported and logged. The composite is
    	    // returned with whatever editors were created before it.
    	    ExceptionHandler.handleException(ex,true);
    	    LogUtils.log( ex.toString(), "KH");
    	}
    
    } else {
    	// The Actions form gets its buttons unless isTheUserCDACAbstractor is true for the
    	// logged-in user. In that case createBottomForm adds no Actions form either.
    	if (!AdminUtil.isTheUserCDACAbstractor(AdminUtil.getLoggedInUser())) {
	    	// create buttons in this area
	    	createButtonArea(comp, iwidgetsettings);
    	}
    }

     return comp;
  }

  /**
   * Builds the accessible description from the message key "Patient508." plus the upper-cased
   * question name, then adds a length sentence and a required sentence. For example, a required
   * question with maximum length "12" gets its message followed by " This field has a max length
   * of 12. This is a required field."
   */
  private void setAccessibleDesc(QMSFieldEditor qmsFieldEditor) {
  	String qName = qmsFieldEditor.getQuestion().getName();
  	String msg508 = Messages.getString("Patient508."+qName.toUpperCase());
  	if (qmsFieldEditor.getQuestion().getMaxLength() != null && qmsFieldEditor.getQuestion().getMaxLength().length() > 0) {
  		msg508 = msg508+" This field has a max length of "+qmsFieldEditor.getQuestion().getMaxLength()+".";
  	}
  	if (qmsFieldEditor.getQuestion().getRequired() == Decision.TRUE) {
  		msg508 = msg508+" This is a required field.";
  	}
  	
  	qmsFieldEditor.setAccessibleDescription(msg508);
  }
  
  /**
   * Adds the action buttons in one column. Add Patient is always enabled. Add Abstraction, View
   * Assessments and Delete start disabled until refreshConsumerButtons sees exactly one selected
   * row. Data Entry users get no Delete or Unlock button, and Unlock appears only when client is
   * set and the user is a system administrator.
   */
  public void createButtonArea(Composite parent, IWidgetSettings settings){


	Composite buttonComp = new Composite(parent, settings.getStyle("Composite.Style"));
	settings.setupControl(buttonComp);
	GridLayout gridLayout = new GridLayout();
	gridLayout.numColumns = 1;
	gridLayout.marginLeft = 0;
	gridLayout.marginRight = 0;
	buttonComp.setLayout(gridLayout);
	GridData gd = new GridData(1);
	gd.horizontalIndent = -2;
	buttonComp.setLayoutData(gd);


	// One GridData instance is set on every button, so a change to it affects all of them.
	GridData gridData = new GridData(1);
	gridData.horizontalIndent = -2;
	gridData.widthHint = 100;

	newAbs = new Button(buttonComp, settings.getStyle("Button.Style"));
	settings.setupControl(newAbs);
	newAbs.setText(Messages.getString("PatientEditor.AddAbstraction.label"));
	newAbs.setLayoutData(gridData);
	newAbs.setEnabled(false);
	// Handles unsaved edits before starting the wizard. 0 saves, 1 throws the edits away by
	// reloading the selected row, and any other answer leaves the editor unchanged without opening
	// the wizard.
	newAbs.addSelectionListener(new SelectionAdapter(){
      @Override
	public void widgetSelected(SelectionEvent e) {
        // check dirty state and save if necessary
        if (isDirty()){
          switch (showDirtyConfirmDialog())
          {
            case 0:
              // save selected, save the current state and continue
              ProgressMonitorDialog pmd = new ProgressMonitorDialog(getEditorSite().getShell());
              // doSave marks the monitor canceled whenever it stops without saving. That stops the
              // wizard here too.
              doSave(pmd.getProgressMonitor());
              if (pmd.getProgressMonitor().isCanceled()){
                return;
              }
              break;

            case 1:
              // discard the changes and reload the selected row
              if (getTableViewer().getTable().getSelectionCount()>0){
                IStructuredSelection ssel = (IStructuredSelection) getTableViewer().getSelection();
                final Patient resident = (Patient) ssel.getFirstElement();
                reselectRow(resident);
                setDirty(false);
              }
              break;

            default:
              // return without clearing, leave everything as is
              return;
          }
        }

		// startWizard checks its own selection and runs the field validation again before opening
		// the case wizard.
		startWizard();
	  } // end widgetSelected
	}); // end adapter

	addPatientButton = new Button(buttonComp, settings.getStyle("Button.Style"));
	settings.setupControl(addPatientButton);
	addPatientButton.setText(Messages.getString("PatientEditor.AddPatient.label"));
	addPatientButton.setLayoutData(gridData);
	addPatientButton.addSelectionListener(new SelectionAdapter(){
      @Override
	public void widgetSelected(SelectionEvent e) {
		createNew();
	  } 
	});

	viewAssessmentsButton = new Button(buttonComp, settings.getStyle("Button.Style"));
	settings.setupControl(viewAssessmentsButton);
	viewAssessmentsButton.setText(Messages.getString("PatientEditor.ViewAssessments.label"));
	viewAssessmentsButton.setLayoutData(gridData);
	viewAssessmentsButton.setEnabled(false);
	viewAssessmentsButton.addSelectionListener(new SelectionAdapter(){
      @Override
	public void widgetSelected(SelectionEvent e) {
		viewAssessments();
	  } // end widgetSelected
	}); // end adapter

    ISession session = SessionManager.newInstance().getSession(
       PerspectiveUtils.getCurrentPerspectiveId());
    User currentUser = (User)session.getAttribute("USER");
	if (AdminUtil.userHasRole(currentUser, "Data Entry")){
	  return;
	}
	deletePatientButton = new Button(buttonComp, settings.getStyle("Button.Style"));
	settings.setupControl(deletePatientButton);
	deletePatientButton.setText(Messages.getString("PatientEditor.DeletePatient.label"));
	deletePatientButton.setLayoutData(gridData);
	deletePatientButton.setEnabled(false);
	deletePatientButton.addSelectionListener(new SelectionAdapter(){
      @Override
	public void widgetSelected(SelectionEvent e) {
		deletePatient();
	  } // end widgetSelected
	}); // end adapter
	

	if (client && AdminUtil.isUserSystemAdmin(currentUser)) {
		unlockRecordButton = new Button(buttonComp, settings.getStyle("Button.Style"));
		settings.setupControl(unlockRecordButton);
		unlockRecordButton.setText(Messages.getString("PatientEditor.UnlockRow.label"));
		unlockRecordButton.setLayoutData(gridData);
		unlockRecordButton.setEnabled(false);
		unlockRecordButton.addSelectionListener(new SelectionAdapter(){
	      @Override
		public void widgetSelected(SelectionEvent e) {
	        // Removes the lock on the current patient, then updates the Unlock button's state for
	        // that row.
	        ResidentLockTableUtil rltu = new ResidentLockTableUtil();
	        rltu.doRecordUnlock(getResident());
	        rltu.refreshUnlockRowButton(getTableViewer(), unlockRecordButton, resident);
	      } // end widgetSelected
		});
	}

  } // end createButtonArea

  /**
   * Deletes the selected patient. Patients that have assessments are sent to DeletePatientWizard
   * instead. Others are confirmed, given a "D" audit row, unlocked when client is set and deleted
   * in a forked progress dialog. Only after a successful delete is the row removed from the table
   * model.
   */
  private void deletePatient(){
	  int delete508Result = 0;
	  ISession session = SessionManager.newInstance().getSession(
      				PerspectiveUtils.getCurrentPerspectiveId());
	  boolean enable508 = StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"), Boolean.TRUE.toString());
	  try{
		  IStructuredSelection selection = (IStructuredSelection)getTableViewer().getSelection();
		  
		  if(selection==null || selection.isEmpty()){
			  MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getShell(), 
					  "Delete Patient", "Please choose a patient to delete." );
					return;
		  }
		  
		  final Patient patient = (Patient)selection.getFirstElement();
		  
		  // isLocked checks the resident field rather than the selected row, and shows the lock
		  // owner when someone else holds the lock.
		  if (client && isLocked()) {
			  return;
		  }
		  
		  DeletePatientModel m = new DeletePatientModel();
		  //find patient assessments
		  List<TopicLT> topicLTs = new ArrayList<TopicLT>();
			// If the assessment query fails, the error is reported and topicLTs stays empty, so
			// the patient goes on to the plain confirmation.
			try{
				IQuery query = new AbstractionQueryBuilder().existingAbs(patient, null); 
				TopicLTDAO tltdao = new TopicLTDAO();
				topicLTs = tltdao.find(query);
			}catch (Exception e){
				ExceptionHandler.handleException(e, false);
			}
			// When any assessment exists, the wizard handles the patient and this method returns
			// without deleting anything itself.
			if (!topicLTs.isEmpty()){
				m.setTopicLT(topicLTs);
				m.setPatient(patient);
				DeletePatientWizard w = new DeletePatientWizard();
				w.setModel(m);
				WizardDialog d = new WizardDialog(getSite().getShell(), w);
				d.open();
				
				return;
			}



			// With the enable508features session flag on, the dialog's result 2 or -1 stops the
			// delete and any other result counts as confirmed. After the delete, 0 closes the
			// window and other results show delete508Message.
			if(enable508){
				delete508Result = delete508Dialog();
				if(delete508Result == 2 || delete508Result == -1 ){
					return;
				}
			}
			// Without that flag, only the OK button of the message box confirms the delete.
			if(!enable508){
				MessageBox mb = new MessageBox(getSite().getShell(),SWT.ICON_QUESTION | 
					SWT.OK | SWT.CANCEL);
				mb.setMessage("Are you sure you wish to delete this Patient?");
				mb.setText("Delete Patient?");
				int rc = mb.open();
				if (rc==SWT.OK){
					m.setConfirmed(true);
				}
			} else{
				m.setConfirmed(true);
			}
			
			
			if (!m.isConfirmed()){
				return;
			}

			//put in auditTable table
			  IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress(){
			  		// Runs on a worker thread. It writes the audit row (table "patient", event
			  		// "D", current user and time), removes the row lock when client is set, then
			  		// deletes the patient. Any failure becomes an InvocationTargetException so
			  		// that dialog.run reports it.
			  		public void run(IProgressMonitor monitor)
			  			throws InvocationTargetException, InterruptedException {
					try{
					  monitor.beginTask(Messages.getString("PatientEditor.DeletePatientProgressMessage"), 1);
					  User currentUser = AdminUtil.getLoggedInUser();
					  AuditTable audit = new AuditTable();
					  audit.setAtUpdatedUser(currentUser.getId());
					  audit.setAtTable("patient");
					  audit.setAtTableKey(patient.getId());
					  Calendar cal = Calendar.getInstance();
					  audit.setAtUpdatedDate(cal.getTime());
					  audit.setAtEvent("D");
					  auditTableDAO.save(audit);
					  
					  if (client) {
						  LockTableDAO ltDao = new LockTableDAO();
						  LockTable lt = (LockTable)ltDao.find(patient.getId());
						  if (lt != null) {
							  ltDao.delete(new LockTable[]{lt});
						  }
					  }
					  
					  //delete
					  PatientDAO ptDAO = new PatientDAO();
					  ptDAO.delete(new Patient[] {patient});
					  monitor.worked(1);
					} catch (Exception e)
					{
					  throw new InvocationTargetException(e);
					} finally
					{
					  monitor.done();
					}
				  }
				};
				Shell activeShell = getSite().getWorkbenchWindow().getShell();
				ProgressMonitorDialog dialog = new ProgressMonitorDialog(activeShell);
				try{
				  // The delete runs forked and cannot be cancelled. Errors inside it are passed on
				  // to dialog.run, which reports them.
				  dialog.run(true,false,runnableWithProgress);
				  // The row leaves the table model only when the delete succeeded.
				  getResidentModel().removeObject(patient);
				}catch (InvocationTargetException e){
				  ExceptionHandler.handleException(e,true);
				}catch (InterruptedException e){
				  ExceptionHandler.handleException(e,false);
				}
	  } catch (Exception e)
        {
            ExceptionHandler.handleException(e,true);
            LogUtils.log("Not able to delete data.","org.ifmc.qms.admin",e);
            return;
        }
		if(enable508){
			if(delete508Result == 0){
				closeWindow();
			}else{
				delete508Message();
			}
		}
	  
  }
 
  /**
   * Opens the assessment search for the selected patient, which is first stored in the session
   * under "patientAssessmentLookup". With no selection it does nothing.
   */
  private void viewAssessments(){
	 ISession session = SessionManager.newInstance().getSession(
     				PerspectiveUtils.getCurrentPerspectiveId());
	 IStructuredSelection selection = (IStructuredSelection)getTableViewer().getSelection();
		if(selection==null || selection.isEmpty()){
			return;
		}
	 final Patient patient = (Patient)selection.getFirstElement();
	 IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
	 AbstractionSearchEditorAction bea = new AbstractionSearchEditorAction();
	 session.setAttribute("patientAssessmentLookup", patient);
	 bea.init(window);
	 bea.run(null);

  }
	
  /**
   * Titles the form page. A double-click on a row opens the case wizard directly, without the
   * unsaved-changes dialog that the Add Abstraction button shows.
   */
  @Override
public void createPartControl(Composite parent) {
    super.createPartControl(parent);
    this.getFormPage().setTitle("Patient Information");
    this.getTableViewer().addDoubleClickListener(new IDoubleClickListener(){
      public void doubleClick(DoubleClickEvent event){
        startWizard();
      } // end doubleClick
    });  
  } // end createPartControl

  /**
   * Add Abstraction, Delete and View Assessments are enabled only when exactly one row is
   * selected. A button that was never created, or has been disposed, is skipped, and the Unlock
   * button is left alone.
   */
  @Override
public void refreshConsumerButtons()
  {    
    if (this.getTableViewer() != null){
	  StructuredSelection ss = (StructuredSelection)this.getTableViewer().getSelection();
	  if (newAbs!=null){
	    newAbs.setEnabled(ss.size()==1);
	  }
	  if (deletePatientButton!=null && !deletePatientButton.isDisposed()){
		deletePatientButton.setEnabled(ss.size()==1);
	  }
	  if(viewAssessmentsButton!=null && !viewAssessmentsButton.isDisposed()){
		 viewAssessmentsButton.setEnabled(ss.size()==1);
	  }    	

    }
  } // end refreshConsumerButton
  
  /**
   * Opens the case wizard for the selected patient. The session attribute "visibleState" gets the
   * provider's facility state code, or null when the patient has no provider. Any field or custom
   * validation error is shown instead, and no wizard opens.
   */
  private void startWizard(){
      ISession session = SessionManager.newInstance().getSession(
    			PerspectiveUtils.getCurrentPerspectiveId());
	   	
	  if (this.getTableViewer().getTable().getSelectionCount()>0){
	      IStructuredSelection ssel = (IStructuredSelection) getTableViewer().getSelection();
	      Patient resident = (Patient)ssel.getFirstElement();
	      session.setAttribute("visibleState", resident.getProvider() != null ? resident.getProvider().getFacilityStateCode() : null);
	      String error = validateFields();
	      error = validateErrorMessage(error);
	      if (error != null) {
		    openError(error);
		    return;
	       }
	    final	CaseWizard wiz = new CaseWizard();
	    	wiz.init(PlatformUI.getWorkbench(), (StructuredSelection)getTableViewer().getSelection());
	    CaseWizardDialog dialog =
	      new CaseWizardDialog(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), wiz);
	  	dialog.open();
	  }else{
	      MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(),
	        "Error(s)", MessageFormat.format(Messages.getString("AdminUI.select_error"),"Patient")  );
	  	
	  }
	  
	  
  }

  
  
  /**
   * Sorting is turned off while the new model is set and then turned back on. The first row, if
   * any, is selected, and setSelection(..., true) scrolls it into view.
   */
  @Override
public void setTableViewerInput()
  {
    ((TableSorter)getTableViewer().getSorter()).preventSort=true;
    AdminListModel model = new AdminListModel(results);
    setResidentModel(model);
    getTableViewer().setInput(model);
    ((TableSorter)getTableViewer().getSorter()).preventSort=false;
    if (results.size()>0){
      getTableViewer().getTable().select(0);
      getTableViewer().setSelection(getTableViewer().getSelection(), true);
    }
  }

  @Override
public String[] getTableColumnsNames()
  {
    return ResidentMap.getTableColumnNames();
  }

  /**
   * Builds a cell's text from ResidentMap.getDesc. Multiple-choice values are joined with commas,
   * leaving out not-assessed choices: [A, B not assessed, C] gives "A,C". Column 8 reformats the
   * MM-dd-yyyy birth date into the pattern for the patient's submit code. Column 13 shows "name -
   * facility id(state)".
   */
  @Override
public String getTableColumnText(Object element, int columnIndex)
  {
    String result ="";
    Object o = null;
    Patient resident = (Patient)element;
    o = ResidentMap.getDesc(resident,columnIndex,true);

    if (o instanceof ChoiceLight[]){
        final ChoiceLight[] value = (ChoiceLight[])o;

        boolean firstTime = true;
        for (final ChoiceLight c : value)
        {
          if (!c.isNotAssessed()){
           if (!firstTime){
              result+=","+c.getName();
          } else {
            result = c.getName();
          }
          firstTime = false;
          }
        }
    } else
      if (columnIndex == 8) {
        try {
          // A birth date that cannot be parsed leaves the cell empty.
          result = BirthdateUtil.getFormattedDateString(o.toString(), "MM-dd-yyyy", BirthdateUtil.getDisplayDatePattern(resident.getBirthDateSubmitCode()));
        } catch (ParseException e) {}
    } else
    if (columnIndex==13){
      StringBuilder sb = new StringBuilder();
	  // The provider text appears only when the provider, its facility id and its state code are
	  // all present. Otherwise the cell is empty.
	  if(resident != null && resident.getProvider()!=null && resident.getProvider().getFacilityId()!=null && resident.getProvider().getFacilityStateCode()!=null) { 
	    sb.append(resident.getProvider().getFacilityName()).append(" - ").append(resident.getProvider().getFacilityId()).append("(")
          	  .append(resident.getProvider().getFacilityStateCode()).append(")").toString();
	  }
      result = sb.toString();
    }
    else {
      result  = o.toString();
    }
    return result;
  }
  
  /**
   * Copies the editor values into the given patient and saves it through AdminManager, returning
   * the saved object. On any exception it logs, shows an error unless forceAutoSaveAll is set, and
   * returns null. Callers in doSave treat null as a failed save.
   */
  public Patient save(Patient resident)
  {
     Patient savedResidentObj = null;
    try{
     if (resident.getProvider()==null){
            collectUserEnteredData(resident);
    	      savedResidentObj = AdminManager.getInstance().savePatient(resident, null);
     } else {
            String oldFac = resident.getProvider().getFacilityId();
            collectUserEnteredData(resident);
            Boolean movingFacilities = !oldFac.equalsIgnoreCase(resident.getProvider().getFacilityId());
            
    	    // Looks up every topic whose patient has this patient's id, to decide whether a change
    	    // of facility must create a new row.
    	    CriteriaQuery cq = new CriteriaQuery();
    	    cq.add(new Alias("patient","pat"));
    	    cq.add(Restrictions.eq("pat.id",resident.getId()));
    	    TopicDAO td = new TopicDAO();
    	    List<Topic> patientTopics = td.find(cq);
            
            collectUserEnteredData(resident);
            
            // A facility change, compared without case, for a patient who has topics clears the id
            // so the save creates a new patient record. The unique id keeps the old record's id
            // when it had none. For example, a patient with id P1, no unique id and two topics,
            // moved to another facility, is saved with unique id P1 and a new id.
            if (movingFacilities && patientTopics.size() > 0) { // changing facilities with assessments
            	if (resident.getUniqueId() != null) {
                	resident.setUniqueId(resident.getUniqueId());
                } else {
                	resident.setUniqueId(resident.getId()); 
                }
            	
            	resident.setId(null);
            	savedResidentObj = AdminManager.getInstance().savePatient(resident, null);
            } else {
            	savedResidentObj = AdminManager.getInstance().savePatient(resident, null);
            }
     }
    } catch (Exception e) {
      ISession session = SessionManager.newInstance().getSession(
	    				PerspectiveUtils.getCurrentPerspectiveId());
	  boolean forceAutoSaveAll = (StringUtils.equalsIgnoreCase((String) session.getAttribute("forceAutoSaveAll"), Boolean.TRUE.toString()) ? true : false);
	  String msg = Messages.getString("PatientEditor.UnableToSave.message");
		msg = msg + " " + e.getLocalizedMessage(); 
      LogUtils.log("Not able to save data.",this.getClass().getName(),e);
      if(!forceAutoSaveAll){
    	  MessageDialog.openError(getSite().getShell(),Messages.getString("PatientEditor.PatientSave.message"),msg);
      }
    }
    return savedResidentObj;
  }

  /**
   * Runs the inherited validation and then drops every error whose code is "03980001". All other
   * errors are returned unchanged.
   */
  @Override
protected List<ValidationError> doValidate(Map<String, FormData> fieldMap) throws ExpressionEngineException
  {
    List<ValidationError> errors = super.doValidate(fieldMap);
    
    // drop errors with code 03980001
    List<ValidationError> removeErrors = new ArrayList<ValidationError>();
    
    for (ValidationError error:errors){
    	if(error.getCode().equals("03980001"))
    		removeErrors.add(error);
    }
    errors.removeAll(removeErrors);

    return errors;
  }

  /**
   * Saves the edited patient, stopping at the first check that fails. The order is: forced
   * auto-save, row lock, payor option K, accessibility dialog, field and custom validation,
   * resident matching, then the save itself. A new patient is created and added to the table. An
   * existing one may need administrator confirmation, and a move with assessments saves a clone.
   * Every stop without saving after the checks begin marks the monitor canceled so callers such as
   * the Add Abstraction button can tell.
   */
  public void doSave(IProgressMonitor monitor)
  {
	  
	  int rc=0;
	  boolean patientMoved = false;
	  ISession session = SessionManager.newInstance().getSession(
      				PerspectiveUtils.getCurrentPerspectiveId());
      boolean forceAutoSaveAll = StringUtils.equalsIgnoreCase((String) session.getAttribute("forceAutoSaveAll"), Boolean.TRUE.toString());
      
      // While forceAutoSaveAll is set, doSave returns at once and saves nothing.
      if (forceAutoSaveAll) {
    	  return;
      }
	  
	  boolean enable508 = StringUtils.equalsIgnoreCase((String) session.getAttribute("enable508features"), Boolean.TRUE.toString());

      if (client) {
	      // A patient locked by another user has its on-screen fields reset to the saved data.
	      // Otherwise the current user takes the lock if nobody holds it.
	      if (isLocked()) {
	    	  refreshGUIWithSavedData(resident); // revert the on-screen fields
	    	  return; // if there is lock
	      }
	      ResidentLockTableUtil rltu = new ResidentLockTableUtil();
	      rltu.doRecordLockIfNotLocked(resident);
      }
	  
      int optionKResult;


      // Only button index 1 (Cancel) of the option K warning cancels the save.
      if (a1400KAndAnotherOptionSelected()) {
    	  optionKResult = a1400OptionKPopup();
    	  if (optionKResult == 1) {
    		  monitor.setCanceled(true);
    		  return;
    	  }
      }
      
      // With enable508features on, result 2 cancels through the monitor and -1 returns quietly.
      // Any other value continues and is checked again at the end, where 0 closes the window.
      if(enable508 && !forceAutoSaveAll){
    	  rc = save508Dialog();
    	  if(rc==2){
    		  monitor.setCanceled(true);
    		  return;
    	  }
    	  else if(rc == -1){
    		  return;
    	  }
      }
   
    try {
      setSaving(true);

        // The custom race, hide, Medicare and Medicaid checks run only when field validation found
        // nothing, so the two sets of messages are never shown together.
        String error = validateFields();
        if (error == null) {
          error = validateErrorMessage(error);
        }
        
        if (this.resident != null) { 
          if (this.resident.getBirthDateSubmitCode() != null) {
            originalBirthSubmitCode = this.resident.getBirthDateSubmitCode();
          }
        }

        // When A0900 holds a date that differs from the remembered one, the remembered date and
        // the resident's submit code follow the new value. The error branch below puts both back,
        // so a failed save does not leave the new date remembered.
        String newBirthDate = getStringValue(getEditor("A0900"));
        String previousBirthDate = originalBirthDate;
        if (!StringUtils.isBlank(newBirthDate) && !StringUtils.isBlank(originalBirthDate)) {
        	if (!newBirthDate.equals(originalBirthDate)) {
			        setOriginalBirthDate(newBirthDate);
			        if (this.resident != null) {
			          this.resident.setBirthDateSubmitCode(getBirthSubmitCode());
			        }
        	}
        }
        int orignallyHidden = 0;
        
        if (error != null) {
          setOriginalBirthDate(previousBirthDate);
          if (originalBirthSubmitCode != null) {
            if (this.resident != null) {
              this.resident.setBirthDateSubmitCode(originalBirthSubmitCode);
            }
            originalBirthSubmitCode = null;
          }
          if(!forceAutoSaveAll){
        	  openError(error);
          }
          monitor.setCanceled(true);
          return;
        }


        // newRes holds only the values typed on screen, plus the current patient's id. It drives
        // the resident matching, the move check and the hidden-flag audit, but it is not what gets
        // saved.
        Patient newRes = new Patient();

        newRes = collectUserEnteredData(newRes);
        Patient curResident = getResident();
        if (curResident != null) {
          orignallyHidden = curResident.getHideResident();
        	newRes.setId(curResident.getId());
        }

        // The submit code is computed from the A0900 value so the matching compares birth dates at
        // the precision that was entered.
        String changedToBirthDate = (String) ((PropertyEditor)validationMap.get("A0900")).getValue();
        BirthdateUtil bU = new BirthdateUtil();
        bU.calcBirthDate(changedToBirthDate);
        String submitCodeForCritMatch = bU.getBirthdateSubmitCode();
        newRes.setBirthDateSubmitCode(submitCodeForCritMatch);
  
        // A new patient is matched with the standard rules and an existing one with the enhanced
        // rules. Any match shows a dialog and cancels the save.
        if (getResident() == null) {
          if (residentMatchCriteria(newRes, enable508)) {
  		  	monitor.setCanceled(true);
  		  	return;
  	    }
        } else {
          if (residentMatchCriteriaEnhanced(newRes, enable508)) {
            monitor.setCanceled(true);
            return;
          }
        }
        
        if (patientWasMoved(newRes)) {
          patientMoved = true;
        }
       

        // A new entry gets a fresh patient from AdminManager, with the submit code of the entered
        // birth date.
        if (getResident() == null) {
          Patient resident = AdminManager.getInstance().createNewPatient();
          setResident(resident);
          resident.setBirthDateSubmitCode(getBirthSubmitCode());
        }
        // A patient without an id is saved as a new row, added to the model, selected and sorted
        // on columns 0 and 1, and the paging form is refreshed.
        if (getResident().getId() == null) {
          Patient residentToSave = getResident();
          Patient savedResident = save(residentToSave);
          if (savedResident == null) {
            monitor.setCanceled(true);
            return;
          }
          setResident(savedResident);
          getResidentModel().addObject(getResident());
          reselectRow(getResident());
          ArrayList<Integer> columnSortList = new ArrayList<Integer>();
          columnSortList.add(Integer.valueOf(0));
          columnSortList.add(Integer.valueOf(1));
          ((TableSorter)getTableViewer().getSorter()).doSort(columnSortList, 1);
          sa.getSearchForm().getPagingForm().refreshPagingForm(false);


       } else {


         // Kept so that a failed save can put back the patient that was being edited.
         Patient beforeSave = this.resident;
         // For system administrators, a change of provider with assessments needs the confirmation
         // wizard. Declining cancels, clears the dirty flag and reloads the row, throwing away the
         // edits.
         if (AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser())) {
            //confirm change provider
            boolean savePatientAbstractionsConfirmed = savePatientAbstractionsConfirmation();
            if (!savePatientAbstractionsConfirmed) {
            	monitor.setCanceled(true);
            	// reselect row
            	// refresh GUI
 	          setDirty(false);
	          reselectRow(this.resident);
	          

              return;
            }

           // A patient moved to another facility who has assessments is saved as a clone, which is
           // added to the model as a new row. Without assessments the patient is saved in place. A
           // successful move always ends with the "patient moved" message.
           if (patientMoved){
        	   // a patient with assessments is saved as a clone under the selected provider
        	   AbstractionQueryBuilder aqb = new AbstractionQueryBuilder();
        	   IQuery q = aqb.findAssessmentsByPatient(this.resident);
        	   TopicDAO tDao= new TopicDAO();
        	   int assessmentCnt = tDao.count(q);
        	   
        	   if (assessmentCnt>0){
            	   Patient clonedPatient = (Patient) this.resident.clone();
            	   clonedPatient.setProvider(this.resident.getProvider());
            	   this.resident = save(clonedPatient);
            	   if (this.resident != null) {
            		   getResidentModel().addObject(this.resident);
            	   }
            	   List<Integer> columnSorts = new ArrayList<Integer>();
                   columnSorts.add(Integer.valueOf(0));
                   columnSorts.add(Integer.valueOf(1));
                   ((TableSorter)getTableViewer().getSorter()).doSort((ArrayList<Integer>)columnSorts, 0);
            	   // add new model row and sort
        	   }
            	   else {
					this.resident=save(this.resident);
				}
        	   if (this.resident == null) {
        		   this.resident = beforeSave;
        		   monitor.setCanceled(true);
        		   return;
        	   }
        	   
				// msg "patient moved success"
				MessageDialog md = new MessageDialog(getSite().getShell(), 
						Messages.getString("PatientEditor.confirmPatientMove.title"),
						null, MessageFormat.format(Messages.getString("PatientEditor.patientMovedSuccess.message"), newRes.getFullName()),
						(enable508?MessageDialog.NONE:MessageDialog.INFORMATION),
								new String[] {JFaceResources.getString("ok")}, 0);
				md.open();
			   
          } else {
        	  if(!forceAutoSaveAll){
        		  this.resident=save(this.resident);
        	  }
          }
         } else {
           if (!forceAutoSaveAll){
        	   this.resident=save(this.resident);
           }
         }


       // A null result means save failed and has already reported it, so the previous patient is
       // restored and the save canceled.
       if (this.resident == null) {
         this.resident = beforeSave;
         monitor.setCanceled(true);
         return;
       }
       residentModel.objectChanged(this.resident);
      	  
       reselectRow(this.resident);
        }
        
        // Hiding a patient (flag changing to 1) or showing one again (1 to 0) adds a "U" audit row
        // to the "assessment" table for each of the patient's topics, all with the same time
        // stamp.
        if ((orignallyHidden!=1 && newRes.getHideResident()==1) || (orignallyHidden==1 && newRes.getHideResident()==0)){
	          try
	          {
	        	  Date now = new Date();
	    		  TopicDAO tDAO = new TopicDAO();
	    		  CriteriaQuery cq = new CriteriaQuery();
	    		  cq.add(new Alias("patient","pat"));
	    		  cq.add(Restrictions.eq("pat.id",newRes.getId()));
	    		  List<Topic> patientTopics = tDAO.find(cq);
	    		  for (Topic topic : patientTopics){
		    		   AuditTable auditAssessment = new AuditTable();
		   			   auditAssessment.setAtEvent("U");
		   			   auditAssessment.setAtTable("assessment");
		   			   auditAssessment.setAtTableKey(topic.getId());
		   			   auditAssessment.setAtUpdatedDate(now);
		   			   auditAssessment.setAtUpdatedUser(AdminUtil.getLoggedInUser().getId());
		   			   
		   			   AuditTableDAO atd = new AuditTableDAO();
		   			   atd.save(auditAssessment);
	    		  }
	          } catch (Exception e) {
	        	  // assessment audit failures are reported
	        	  ExceptionHandler.handleException(e,true);
	          }
        }
        // Reached only when the patient was saved, so the edits now match the stored patient.
        setDirty(false);

      }
      catch (Exception e)
      {
        ExceptionHandler.handleException(e,true);
        LogUtils.log(e.getMessage(),"error",e);

        LogUtils.log("Not able to save data.","org.ifmc.qms.admin",e);
        return;
      }
    // Runs only when the whole save went through, since every failure path above returns first.
    if(enable508 && !forceAutoSaveAll){
		if(rc==0){
			closeWindow();
		} else if (!patientMoved) {
			// do not display a 2nd message
			save508Message();
		}
	}
}

/**
 * Returns the index of the button pressed: 0 for Continue Saving, 1 for Cancel.
 */
public int a1400OptionKPopup() {
	String message = "You have selected K 'No Payor Source' along with another Payor option.  Are you sure you want to continue saving this Patient?";
	String[] buttons = new String[]{"Continue &Saving", "&Cancel"};
	MessageDialog d = new MessageDialog(getEditorSite().getShell(), "Warning", null, message, MessageDialog.QUESTION, buttons, 0);
	return d.open();
}

/**
 * True only when A1400 holds at least one choice whose text starts with "K" and at least one that
 * does not. For example, K together with A gives true, and K alone gives false. A value that is
 * not a choice array gives false.
 */
private boolean a1400KAndAnotherOptionSelected() {
	PropertyEditor payorInfoCntl = getEditor("A1400");
	Object payorInfo = payorInfoCntl.getValue();
	if (payorInfo instanceof ChoiceLight[]) {
		ChoiceLight[] raceValues = (ChoiceLight[])payorInfo;
		boolean containsK = false;
		boolean containsNonK = false;
		for (ChoiceLight race:raceValues) {
			if (race.toString().startsWith("K")) {
				containsK = true;
			} else {
				containsNonK = true;
			}
		}
		
		if (containsK && containsNonK) {
			return true;
		}
		return false;
	}
	return false;
}

/**
 * Searches for matching patients at a different facility, keeps only those whose last and first
 * names also match, and reports whether any remain.
 */
private boolean patientWasMoved(Patient newRes) throws HibernateException, SearchException {
	  IQuery query = new PatientQueryBuilder().residentMatchedFacilityChanged(newRes);
	  List<Patient> movedResults = this.resDao.find(query);
	  PatientSearchResultAdapter psra = new PatientSearchResultAdapter();
	  psra.applyResidentMatchCriteriaLastAndFirstNames(newRes, movedResults);
      int numMatched = movedResults.size();
      if (numMatched > 0) {
		return true; 
	  }
      
      return false;
}


/**
 * Matches an existing patient against stored patients using the enhanced lookup. On a match, the
 * dialog text comes from keys built with the match number. For example, match 3 reads
 * "PatientEditor.PatientExists.matchCriteria3.criteriaSetNumber" and
 * "...matchCriteria3.Enhanced.items".
 */
private boolean residentMatchCriteriaEnhanced(Patient newRes, boolean enable508) throws SearchException, HibernateException {
  // new matching criteria
   ResidentMatch rm = new ResidentMatch();
   PatientDAO patientDAO = new PatientDAO();
   ProviderDAO providerDAO = new ProviderDAO();
   Map<String, Set<IPatient>> patientMap = new HashMap<String, Set<IPatient>>();
   patientMap = rm.findPatientsForResidentMatch(patientDAO, providerDAO, newRes, patientMap, true); // enhanced
   ResidentMatchResult result = rm.residentMatchCriteria(patientMap, newRes);
  StrBuilder matchedCriteria = new StrBuilder();
  if (result.isMatched()) {
	  populateResidentMatchMessage(Messages.getString("PatientEditor.PatientExists.matchCriteria"+result.getResidentMatchNumber()+".criteriaSetNumber"),
			  Messages.getString("PatientEditor.PatientExists.matchCriteria"+result.getResidentMatchNumber()+".Enhanced.items"), matchedCriteria);

	  MessageDialog md = new MessageDialog(getSite().getShell(), Messages.getString("PatientEditor.DuplicatePatient.message"), null,
			  MessageFormat.format(Messages.getString("PatientEditor.PatientExists.message"), newRes.getFirstName() + " " + newRes.getLastName(), matchedCriteria.toString()),
			  (enable508?MessageDialog.NONE:MessageDialog.ERROR), 
              new String[] {JFaceResources.getString("ok")}, 0);
      md.open();
      return true;
  }
	return false;
}

/**
 * Same as residentMatchCriteriaEnhanced for a new patient, but using the standard lookup and the
 * ".items" message key without ".Enhanced".
 */
private boolean residentMatchCriteria(Patient newRes, boolean enable508) throws SearchException, HibernateException {
  // new matching criteria
   ResidentMatch rm = new ResidentMatch();
   PatientDAO patientDAO = new PatientDAO();
   ProviderDAO providerDAO = new ProviderDAO();
   Map<String, Set<IPatient>> patientMap = new HashMap<String, Set<IPatient>>();
   patientMap = rm.findPatientsForResidentMatch(patientDAO, providerDAO, newRes, patientMap, false);
   ResidentMatchResult result = rm.residentMatchCriteria(patientMap, newRes);
  StrBuilder matchedCriteria = new StrBuilder();
  if (result.isMatched()) {
	  populateResidentMatchMessage(Messages.getString("PatientEditor.PatientExists.matchCriteria"+result.getResidentMatchNumber()+".criteriaSetNumber"),
			  Messages.getString("PatientEditor.PatientExists.matchCriteria"+result.getResidentMatchNumber()+".items"), matchedCriteria);

	  MessageDialog md = new MessageDialog(getSite().getShell(), Messages.getString("PatientEditor.DuplicatePatient.message"), null,
			  MessageFormat.format(Messages.getString("PatientEditor.PatientExists.message"), newRes.getFirstName() + " " + newRes.getLastName(), matchedCriteria.toString()),
			  (enable508?MessageDialog.NONE:MessageDialog.ERROR), 
              new String[] {JFaceResources.getString("ok")}, 0);
      md.open();
      return true;
  }
	return false;
}

  /**
   * Clears the builder so it holds only "<criteria set> <matched items>".
   */
  private void populateResidentMatchMessage(String criteriaSetNumberFragment, String criteriaMatchMessageFragment, StrBuilder sb) {
		sb.clear();
		sb.append(criteriaSetNumberFragment).append(" ").append(criteriaMatchMessageFragment);
  }

/**
 * Decides whether a save that changes the provider may go ahead. It returns true when nothing is
 * selected, when the patient has no topics, when the provider is unchanged, or when an exception
 * is reported. It returns false after an error if any topic is neither EXPORTED nor OUTDATED, and
 * false when the wizard is not confirmed.
 */
private boolean savePatientAbstractionsConfirmation() throws org.ifmc.qms.hibernate.SearchException {
	IStructuredSelection selection = (IStructuredSelection)getTableViewer().getSelection();
	
	try{
		if(selection!=null && !selection.isEmpty()){
			Patient patient = (Patient)selection.getFirstElement();
			ExportedPatientModel m = new ExportedPatientModel();
 			m.setPatient(patient);
 		    TopicDAO dao = new TopicDAO();
 		    CriteriaQuery q = new CriteriaQuery();
			q.add(Restrictions.eq("patient.id", patient.getId()));
			
			List<Topic> topics = null;
			topics = (List<Topic>)dao.find(q);
			if(!topics.isEmpty()){
				Provider selectedProvider = getSelectedProvider();
				Provider patientProvider = (Provider)originalPatient.getProvider();
				if (selectedProvider != null && patientProvider != null && !selectedProvider.getId().equals(patientProvider.getId())) {
					// check for those incomplete topics
					for (int i = 0; i < topics.size(); i++) {
						if (!topics.get(i).getStatus().equals("EXPORTED") && !topics.get(i).getStatus().equals("OUTDATED")) {
							MessageDialog.openError(getSite().getShell(),Messages.getString("PatientEditor.PatientHasNonExportedOrIncompleteAssessments.message"),
							"All HIS Records associated with this Patient must be in either an OUTDATED or EXPORTED status.  Please review these records and set the status to a status mentioned previously.");
			    			return false;
						}
					}
					ExportedPatientActionWizard w = new ExportedPatientActionWizard(Messages.getString("PatientEditor.ConfirmSaveProvider.title"),
							Messages.getString("PatientEditor.save_patient_provider.question"));
	 		        w.setModel(m);
			        WizardDialog d = new WizardDialog(getSite().getShell(),w);
			      	d.open();
			      	if (m.isConfirmed()) {
			      		return true;
			      	} else {
			      		return false;
			      	}
				} else {
					return true;
				}
			}
		}
	}catch (Exception e){
		ExceptionHandler.handleException(e,false);
	}

	return true;
}
  /**
   * Clean-up listeners and controls
   */

  @Override
public void dispose(){
	// Releases every lock the logged-in user holds, then removes the accessible and provider
	// listeners and disposes the buttons.
	if (client) {
	  ResidentLockTableUtil rltu = new ResidentLockTableUtil();
	  rltu.doRecordUnlockForLoggedInUser();
	}
	
    if (accessibleListener != null && !getSite().getShell().isDisposed()) {
      getSite().getShell().getAccessible().removeAccessibleListener(accessibleListener);
      getSite().getPart().getSite().getShell().getAccessible().removeAccessibleListener(accessibleListener);
    }
    super.dispose();
    AdminManager.getInstance().removeListener(providerComboBoxListener);
    AdminUtil.getProviderManager().removeListener(providerComboBoxListener);
    
    if (unlockRecordButton != null && !unlockRecordButton.isDisposed()) {
      unlockRecordButton.dispose();
      unlockRecordButton = null;
    }
    if (deletePatientButton!=null && !deletePatientButton.isDisposed()){
      deletePatientButton.dispose();
      deletePatientButton = null;
    }
    if(viewAssessmentsButton!=null && !viewAssessmentsButton.isDisposed()){
    	viewAssessmentsButton.dispose();
    	viewAssessmentsButton = null;
    }
    if(addPatientButton!=null && !addPatientButton.isDisposed()){
    	addPatientButton.dispose();
    	addPatientButton = null;
    }
	
    if (newAbs!=null && !newAbs.isDisposed()){
      newAbs.dispose();
      newAbs = null;
    }
    
  } // end dispose

  /**
   * <p>
   * Method called from IDE when the file is opened.
   * </p>
   *
   * @see org.eclipse.ui.part.EditorPart#init(org.eclipse.ui.IEditorSite,
   *      org.eclipse.ui.IEditorInput)
   * @param site
   * @param input
   * @throws PartInitException
   */
  @Override
public void init(IEditorSite site, IEditorInput input) throws PartInitException {
    // Loads the provider list and subscribes to provider changes before any form is built, so the
    // FAC_ID combo has items. Any failure becomes a PartInitException.
    super.init(site, input);
    try {
      getProviderList();
      AdminManager.getInstance().addListener(providerComboBoxListener);
      AdminUtil.getProviderManager().addListener(providerComboBoxListener);
    } catch (Throwable t) {
      throw new PartInitException("Unable to initialize Editor", t);
    }

  }

  /**
   * System administrators get every provider's display name. Other users get only their own
   * provider's. The combo list is then rebuilt from that map.
   */
  public void getProviderList() throws org.ifmc.qms.hibernate.SearchException{
    User u = getLoggedInUser();
    
    if(AdminUtil.isUserSystemAdmin(u)){
    	providerMap = AdminUtil.getAllDisplayProviderNames();
    } else{
    	providerList = new ArrayList<String>(1); 
    	providerMap = AdminUtil.getDisplayProviderName(u.getProvider());
    }
    
    providerList = AdminUtil.createProviderList(providerMap);
  }
  
  /**
   * Reads the USER session attribute on the first call only. Later calls return the cached user.
   */
  public User getLoggedInUser(){
    if (loggedInUser == null) {
      ISession session = SessionManager.newInstance().getSession(
      PerspectiveUtils.getCurrentPerspectiveId());
      loggedInUser = (User)session.getAttribute("USER");
    }  
    return loggedInUser;
  }
  
  /**
   * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#createBottomForm()
   */
  @Override
public IForm createBottomForm()
  {
    super.createBottomForm();

    ScrolledFormContainer formContainer = new ScrolledFormContainer();
    getSplitFormContainer().setRightForm(formContainer);

    Project p = ProjectUtils.getProject();

    Model model = null;
    EList<org.ifmc.qms.project.Model> m = p.getModel();
    Iterator<org.ifmc.qms.project.Model> iter = m.iterator();
    org.ifmc.qms.project.Model mod = null;
    while  (iter.hasNext())
    {
      org.ifmc.qms.project.Model candidate = iter.next();
      if (candidate.getName().equals("Patient"))
      {
        mod = candidate;
        break;
      }
    }
    
    PluginResourceManager prm = new PluginResourceManager();
    model = prm.loadModel(mod);
    
    
    if (model!=null)
    {
      EList<Category> el = model.getCategory();
      Iterator<Category> it = el.iterator();
      while  (it.hasNext())
      {
        Category cat  = (Category) it.next();
        RightForm rightForm = new RightForm(cat.getDescription(),cat.getQuestion());
        formContainer.addForm(rightForm);
      }
    }

    if (!AdminUtil.isTheUserCDACAbstractor(AdminUtil.getLoggedInUser())) {
	    RightForm rightForm = new RightForm("Actions", null);
	    formContainer.addForm(rightForm);
    }
    
    createRightForms(formContainer);

    return this.getSplitFormContainer();
  }

  /**
   * Form for one category. Building its client area copies its heading and questions into the
   * editor's shared fields, so each form must finish building before the next starts.
   */
  public class RightForm extends NonExpandableForm
  {
    private EList<Question> qForCat;

    public RightForm(String headingText, EList<Question> q)
    {
      setHeadingText(headingText);
      qForCat=q;
    }
    protected Control createClientArea(Composite parent, IWidgetSettings iwidgetsettings)
    {
      detailType = this.getHeadingText();
      qForCat2 = qForCat;
      return createRightFormEditors(parent, iwidgetsettings);
    }
  }


  /**
   * When the selection moves, the lock this user held on the previous row is released, the new row
   * becomes both resident and originalPatient and, when client is set, is locked. Its display
   * birth date is remembered for doSave, and its saved data fill the fields.
   */
  @Override
public void refreshDataOnSelectionChanged(SelectionChangedEvent event)
  {
	if (client && this.originalPatient != null) {
		ResidentLockTableUtil rltu = new ResidentLockTableUtil();
		if (rltu.isLockedByCurrentUser(this.originalPatient)) {
		  rltu.doRecordUnlock(this.originalPatient);
	    }
	    rltu.refreshUnlockRowButton(getTableViewer(), unlockRecordButton, this.originalPatient);
    }
    IStructuredSelection ssel = (IStructuredSelection) event.getSelection();
    
    this.resident = (Patient)ssel.getFirstElement();
    this.originalPatient = (Patient)ssel.getFirstElement();
    if (client && resident != null) {
      // lock the new selection and refresh button state on that currently selected row
	  ResidentLockTableUtil rltu = new ResidentLockTableUtil();
	  rltu.doRecordLockIfNotLocked(this.resident);
      rltu.refreshUnlockRowButton(getTableViewer(), unlockRecordButton, this.resident);
    }
    String displayBirthDate = null;
    try {
      displayBirthDate = new String(BirthdateUtil.getDisplayFormattedDateString(resident.getBirthDate(), resident.getBirthDateSubmitCode()));
    } catch (ParseException e) {
      LogUtils.log(MessageFormat.format("Unable to parse birthdate {0}.", resident.getBirthDate()), this.getClass().getPackage().getName(), e);
      ExceptionHandler.handleException(e,false);
    }
    setOriginalBirthDate(displayBirthDate);
    refreshGUIWithSavedData(this.resident);
    setDirty(false);
 } // end refreshDataOnSelectionChanged

  /**
   * Fills the editors from the patient through ResidentMap and clears the dirty flag, so loading
   * data never counts as an edit.
   */
  @SuppressWarnings("unchecked")
public void refreshGUIWithSavedData(Object obj)
  {
	  Patient resident = (Patient) obj;
    
    ResidentMap.refreshGUIWithSavedData(resident, validationMap);

    setDirty(false);
  }
  
  /**
   * Starts a new entry. If there are unsaved edits that the user does not confirm discarding, the
   * previous row is selected again. Otherwise the fields are cleared while the new flag is set,
   * locks on the previous patient are released, focus moves to FAC_ID and resident becomes null,
   * so doSave creates a new patient.
   */
  @SuppressWarnings("unchecked")
  @Override
public void createNew()
  {
    // Check if the data is dirty
    if (isDirty() && !dirtyConfirmation() ) {
      getTableViewer().getTable().setSelection(getLastSelectedRow());
      return;
    }

    setNewFlag(true);
    closeValidator();
    clear();
    getTableViewer().getTable().deselectAll();
    if (client) {
	    // unlock the previously selected records
	    ResidentLockTableUtil rltu = new ResidentLockTableUtil();
	    if (originalPatient != null) {
    	  rltu.doRecordUnlock(originalPatient);
	    }
	    if (getResident() != null) {
	      rltu.doRecordUnlock(getResident());
	    }
	    rltu.refreshUnlockRowButton(getTableViewer(), unlockRecordButton, this.resident);
    }
    // focus the facility/provider field
    getEditor("FAC_ID").getFieldEditor(null).setFocus();
    initializePersistanceObject();
    refreshConsumerButtons();
    
    setNewFlag(false);
   }

  public void initializePersistanceObject(){
    this.resident = null;
  }
    
  /* (non-Javadoc)
   * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#collectUserEnteredData(java.lang.Object)
   */
  @SuppressWarnings("unchecked")
  @Override
public Patient collectUserEnteredData(Object obj) throws Exception
  {
    
      Patient resident = (Patient) obj;
      
      
      ResidentMap.collectUserEnteredData(resident, validationMap);
 
      //handle provider lookups
      Collection<Provider> providers = AdminManager.getInstance().getProvidersWithId(providerMap.get(this.getStringValue(getEditor("FAC_ID"))));

      Provider p = null;
      if (!providers.isEmpty()){
        p = (Provider) providers.iterator().next();
      }
      
      resident.setProvider(p);

      return resident;
   
  }
  public Patient getResident() {
    return resident;
  }
  public void setResident(Patient resident) {
    this.resident = resident;
  }

  public AdminListModel getResidentModel() {
    return residentModel;
  }

  public void setResidentModel(AdminListModel residentModel) {
    this.residentModel = residentModel;
  }
  
  public void setProviderList(List<String> providerList) {
    this.providerList = providerList;
  }
 
  /**
   * Reacts to a provider change. The old value is the provider's id, or null for a new provider. A
   * new provider only refreshes the paging form. For an existing one, every table row with that
   * provider id, compared without case, gets the new object. In both cases the combo items are
   * rebuilt, and the selection is set to the saved provider when it was the one changed, or kept
   * otherwise.
   */
  public PropertyChangeListener providerComboBoxListener = new PropertyChangeListener() {
    public void propertyChange(PropertyChangeEvent event) {
        if (StringUtils.equalsIgnoreCase("PROVIDER", event.getPropertyName()) || event.getNewValue() instanceof Provider){
          if (getTableViewer() == null) {
            return;
          }
          
          Provider p = (Provider)event.getNewValue();
          String provDbId = (String)event.getOldValue();
          if (provDbId == null){
        	  sa.getSearchForm().getPagingForm().refreshPagingForm(false);
          }
          if (provDbId != null) {
	          List<Patient> changedResidents = new ArrayList<Patient>();
	          Patient resident = null;
	          for (int i = 0; i < getTableViewer().getTable().getItemCount(); i++) {
	            resident = (Patient)getTableViewer().getElementAt(i);
	            if (resident.getProvider() != null && StringUtils.equalsIgnoreCase(resident.getProvider().getId(), provDbId)) {
	              resident.setProvider(p);
	              changedResidents.add(resident);
	            }
	          }
	          getTableViewer().update(changedResidents.toArray(), null);
          }  
          ComboBoxEditor pEditor=(ComboBoxEditor)getEditor("FAC_ID");
          
          String selItem = (String)pEditor.getValue();
          
          try {
            getProviderList();
          } catch (Exception he) {
            ExceptionHandler.handleException(he, true);
          }

          // remember if GUI is dirty then set it back
          boolean checkIsDirtyReset = isDirty();
          ComboBoxFieldEditor providerComboFieldEditor = (ComboBoxFieldEditor)pEditor.getFieldEditor(null);
          providerComboFieldEditor.getComboField().setItems(providerComboFieldEditor.getItems());

          // if this provider was selected, set the value to the newly save provider; else set the value back from before
          if (provDbId != null && StringUtils.equalsIgnoreCase(provDbId, p.getId())) {
          pEditor.setValue(providerManager.getDisplayProviderName(p.getFacilityName(),p.getFacilityId(),p.getFacilityStateCode()));
          } else {
        	pEditor.setValue((String)selItem);
          }
          // The editor was clean before the combo was refilled, so it is made clean again, and the
          // change of items does not count as an edit.
          if (!checkIsDirtyReset) {
            setDirty(checkIsDirtyReset);
          }
        }
    }// end propertychange
  };// end property change listener
  
  /**
   * Validation rules come from the "patient" validator.
   */
  @Override
protected FormValidator getFormvalidator()  throws ExpressionEngineException
  {
     return FormValidatorFactory.createValidator("patient");
  }

  /* (non-Javadoc)
   * @see org.ifmc.qms.admin.editors.AbstractAdminEditor#delete()
   */
  @Override
public void delete()
  {
	ISession session = SessionManager.newInstance().getSession(
 			PerspectiveUtils.getCurrentPerspectiveId());
		User currentUser = (User)session.getAttribute("USER");
		if (AdminUtil.userHasRole(currentUser, "Data Entry")){
			return;
		}
	  if (client && isLocked()) {
			return;
	  }
	  
	  if(isDirty()){
		  MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getShell(), 
				  "Delete Patient", "This record is currently not saved.  Please save before deleting." );
				return;
	  }
	  deletePatient();
  }

  /**
   * The submit code of the birth date entered in A0900: how much of the date was given.
   */
  private String getBirthSubmitCode() {
    BirthdateUtil bU = new BirthdateUtil();
    bU.calcBirthDate(getStringValue(getEditor("A0900")));
    return bU.getBirthdateSubmitCode();
  }

  /**
   * Static, so it sets the birth date remembered by every instance.
   */
  public static void setOriginalBirthDate(String originalBirthDate) {
      PatientEditor.originalBirthDate = originalBirthDate;
  }
  
  public class PropertyEditorChangeListener implements PropertyChangeListener {
	  @Override
	  public void propertyChange(PropertyChangeEvent pce) {
	    pce.getOldValue();
	    pce.getNewValue();
	  }
  }

  /**
   * Resolves the FAC_ID display name to a Provider, as collectUserEnteredData does. A lookup error
   * is logged and gives null.
   */
  private Provider getSelectedProvider() {
		  Collection<Provider> providers = new ArrayList<Provider>();
	    try{
	      providers = AdminManager.getInstance().getProvidersWithId(providerMap.get(this.getStringValue(getEditor("FAC_ID"))));
	    } catch (HibernateException e) {
	      LogUtils.log("HibernateException:" + e.getMessage(), "KH", e);
	    }
	  
	    Provider p = null;
	    if (!providers.isEmpty()){
	      p = (Provider) providers.iterator().next();
	    }
	    return p;
  }
  
  /**
   * A race answer that includes not-assessed choices passes only when every choice is not assessed
   * and the number of choices equals the question's answer count. For example, 6 answers with 6
   * not-assessed choices passes, while 2 choices of which one is not assessed fails. Answers with
   * no not-assessed choice always pass.
   */
  private boolean validateRace() {
	PropertyEditor A1000Cntl = getEditor("A1000");
	Object displayRace = A1000Cntl.getValue();
	Question question = A1000Cntl.getQuestion();
	if (displayRace instanceof ChoiceLight[]) {
		final ChoiceLight[] raceValues = (ChoiceLight[])displayRace;
		boolean anyNA = false;
		boolean anyNotNA = false;
		for (final ChoiceLight race : raceValues)
		{
		  if (race.isNotAssessed()) {
			anyNA = true;  
		  } else {
			anyNotNA = true;
		  }
		}
		
		// let it pass if all were checked
		if (anyNA && ((question.getAnswer().size() != raceValues.length) || anyNotNA)) {
			return false;
		}
		return true;
	}
	return true;
  }
  
  /**
   * Counts the patient's assessments that are neither EXPORTED nor OUTDATED. It passes when there
   * is no current patient, no such assessment, or no HIDE_PT editor. Otherwise it fails only when
   * HIDE_PT is "1", so a patient with open assessments cannot be hidden.
   */
  private boolean validateHideResident() {
	if (resident == null) {
		return true;
	}
	TopicLTDAO topicLTDao = new TopicLTDAO();
    CriteriaQuery q = new CriteriaQuery();
    q.add(Restrictions.eq("patient.id", resident.getId()));
    q.add(Restrictions.ne("status", "EXPORTED"));
    q.add(Restrictions.ne("status", "OUTDATED"));
    Integer nonExportedAssessments = 0;
	try {
		// A count failure is reported and leaves the count at 0, so the check passes.
		nonExportedAssessments = topicLTDao.count(q);
	} catch (org.ifmc.qms.hibernate.SearchException e) {
		ExceptionHandler.handleException(e,false);
	}
	if (nonExportedAssessments == 0) {
		return true;
	}
	
	if (getEditor("HIDE_PT") == null) {
		return true;
	}
	Object hideResident = (getEditor("HIDE_PT")).getValue();
	// a patient with non exported assessments cannot be hidden
	if (nonExportedAssessments > 0) {
		if (hideResident.toString().equals("1")) {
			return false;  
		}
		return true;
	} else {
		return false;
	}
  }
  
  /**
   * Fails only for a value made only of spaces, such as "   ". An empty value or a missing editor
   * passes.
   */
  private boolean validateMedicareNumber() {
	PropertyEditor medicareNumber = getEditor("A0600B");
	if (medicareNumber!=null && medicareNumber.getValue().toString().length()>0){
		if (medicareNumber.getValue().toString().trim().length()==0){
			return false;
		}
	}
	return true;
  }
  
  /**
   * Same rule as validateMedicareNumber, applied to A0700.
   */
  private boolean validateMedicaidNumber() {
	PropertyEditor medicaidNumber = getEditor("A0700");
	if (medicaidNumber!=null && medicaidNumber.getValue().toString().length()>0){
		if (medicaidNumber.getValue().toString().trim().length()==0){
			return false; 
		}
	}
	return true;
  }
 
  /**
   * Shows the screen description for the Patient Administration Screen in a message box with OK
   * only.
   */
  @Override
public void accessiblelPopup(){
    String screenText = Messages.getString("PatientEditor.508ScreenDescription");
    MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK);
    mb.setMessage(screenText);
    mb.setText("Patient Administration Screen");
    mb.open();
  }
  
  private String validateSearchCriteria(SearchCriteria[] criteria) {
	String msg = "";
	
	for (int i=0;i<criteria.length; i++){
      SearchCriteria sc = criteria[i];
      String fieldName = sc.getFieldName();
      if (fieldName.equalsIgnoreCase("birthdate")) {
    	if (!DateUtils.isValidDate(sc.getValue().toString(), "MM-dd-yyyy")) {
		  msg += "Invalid Date: ["+sc.getValue().toString()+"].\nDate must be in MM-DD-YYYY format and year must be greater than or equal to 1850.\n";
    	}
      }
    }

	return msg;
  }
  
  /**
   * Adds each failing custom check's message to error, on a new line. For example, a null error
   * with the race and Medicare checks failing gives the race message, a newline, then the Medicare
   * message. null means every check passed.
   */
  private String validateErrorMessage(String error) {
	if (!validateRace()) {
	  if (error != null) {
		error += "\n"+raceMessage;
	  } else {
	    error = raceMessage;
	  }
	}
	if (!validateHideResident()) {
	  if (error != null) {
		error += "\n"+hideResidentMessage;
	  } else {
	    error = hideResidentMessage;
	  }
	}
	if (!validateMedicareNumber()) {
	  if (error != null) {
		error += "\n"+medicareMessage;
	  } else {
	    error = medicareMessage;
	  }
	}
	if (!validateMedicaidNumber()) {
	  if (error != null) {
		error += "\n"+medicaidMessage;
	  } else {
	    error = medicaidMessage;
	  }
	}
	return error;
  }
  
  /**
   * True only when client is set, the patient has been saved, it is locked, and the first lock row
   * belongs to someone other than the logged-in user (compared without case). In that case a
   * dialog names the lock owner. A lock held by the same user gives false.
   */
  private boolean isLocked() {
	if (client) {
		if ((resident != null) && (resident.getId() != null)) {
		  ResidentLockTableUtil rltu = new ResidentLockTableUtil();
		  if (rltu.isLocked(resident)) {
			String lockedUser = "";
			LockTableUtil ltu = new LockTableUtil();
			List<LockTable> rowLocks = ltu.getRowLocks(resident.getId(), "patient");
			if (rowLocks != null && !rowLocks.isEmpty()) {
				LockTable lockTable = rowLocks.get(0);
				lockedUser = lockTable.getUserId();
				if (!StringUtils.equalsIgnoreCase(lockedUser, AdminUtil.getLoggedInUser().getId())) {
			      ISession session = SessionManager.newInstance().getCurrentSession();
                  boolean enable508features = (session != null ? StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"), Boolean.TRUE.toString()) : false);
				  MessageDialog md = new MessageDialog(getSite().getShell(), Messages.getString("PatientEditor.RowLock.label"), null,
						  MessageFormat.format(Messages.getString("PatientEditor.RowLockByUser.message"), lockedUser),
                      (enable508features?MessageDialog.NONE:MessageDialog.ERROR),            
                      new String[] {JFaceResources.getString("ok")}, 0);
                      md.open();
				  return true;
				}
			}
		  }
		}
    }
	return false;
  }
  
}

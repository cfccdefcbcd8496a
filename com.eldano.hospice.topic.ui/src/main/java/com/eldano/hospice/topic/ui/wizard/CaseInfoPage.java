/*
 * Builds and drives the wizard page where a hospice assessment's case information is entered. It
 * loads a question model from the project, creates one editor per question keyed by question code,
 * and in search-edit mode fills those editors from a stored topic's determinations. A change to
 * the assessment type or the dates runs pcl, which enables or clears the discharge date, drops the
 * matched records and re-runs isPageComplete. That check requires every enabled field and a
 * derived measure set ("HA" or "HD" from A0250) before it searches the database for existing
 * records and sets the request mode to ADD or EDIT. validatePage runs the assessment, demographic,
 * preference and topic-question validators in turn, and save turns the editor values into
 * AssessmentDetermination arrays per question code. State shared by these steps lives in fields
 * such as cntrls, questions, abs, topic and calculatedMeasureSet, so the client area must be built
 * before any of them runs.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.app.PluginResourceManager;
import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.editors.FormEditorFactory;
import com.eldano.hospice.topic.ui.model.ComboValueDesc;
import com.eldano.hospice.topic.ui.state.CARTTopicViewHandler;
import com.eldano.hospice.topic.ui.util.CARTFormValidationUtil;
import com.eldano.hospice.topic.ui.util.CARTTopicUtil;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.birthdate.BirthdateSubmitCode;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.EditResult;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.data.DataTypes.Type;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.state.result.EditError;
import org.ifmc.qms.topic.ui.command.TopicCommandStack;
import org.ifmc.qms.topic.ui.command.TopicEditingDomain;
import org.ifmc.qms.topic.ui.forms.editors.FormEditorValueAdapterFactory;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.DisplayTextFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SimplePropertyEditorFactory;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.ui.widget.WhiteSettings;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.ifmc.qms.util.PropertiesUtil;
import org.ifmc.qms.view.handlers.formvalidation.FormValidationAdapter;

public class CaseInfoPage extends CaseWizardPage implements ICaseInfoPage {

    /**
     * Appended to the accessible description of every date field built here, so assistive
     * technology announces the expected input format.
     */
    private String dateDesc = "The date should be in the format of two digit month, then two digit day followed by the four digit year. "
            + "Dashes or slashes are not needed.";

    /**
     * Passed to DataModelUtil to get the name of the assessment XML model; createClientArea and
     * validatePage both derive that name from it, so they load the same model.
     */
    private String hospiceDataSpecVersion = "1.0";

    /**
     * Maps the text before the first dash of each topic name in the target date's time frame to
     * the full topic name; calcMeasureSet rebuilds it only when a target date is found.
     */
    private Properties assessmentTypeDesc;

    /**
     * Last result of calcMeasureSet: "HA", "HD", or "--" for none; read through
     * getCalculatedMeasureSet.
     */
    private String calculatedMeasureSet = "--";
    /**
     * Stays null except in search-edit mode, where load sets it to the stored topic name and
     * calcMeasureSet rejects any derived type whose topic name differs from it.
     */
    private String originalMeasureSet = null;

    /**
     * Editor for each question code, filled in createClientArea and read by the completeness
     * check, the validations and save.
     */
    private Map<String, IPropertyEditor> cntrls = new HashMap<String, IPropertyEditor>();

    /**
     * Model question for each code, used to map between answer names and answer descriptions.
     */
    private Map<String, Question> questions = new HashMap<String, Question>();

    /**
     * Determinations of the stored topic, set only by load in search-edit mode.
     */
    private Set<AssessmentDetermination> assessmentDetermination;

    /**
     * Built anew by save: one array per question code, with one entry per checkbox choice or a
     * single entry otherwise.
     */
    private Map<String, AssessmentDetermination[]> assDeters;

    private Composite mainPanel;

    private IWidgetSettings settings = new WhiteSettings();

    private SimplePropertyEditorFactory factory = new SimplePropertyEditorFactory();

    private DateEditor admitDateEditor;

    private DateEditor dischargeDateEditor;

    private StringEditor topicEditor;

    /**
     * admitDate and dischargeDate are read from the date fields by searchAbs and save;
     * allowNewAssessment queries by admitDate.
     */
    private Date admitDate;

    private Date dischargeDate;

    /**
     * Set to the current time by save.
     */
    private Date abstractionDate;

    /**
     * Topic name derived by calcMeasureSet; save reads the editor text into it first.
     */
    private String topic;

    /**
     * Format used to show stored dates in load and in the search-edit preference checks.
     */
    private SimpleDateFormat defaultDateFormat = new SimpleDateFormat(
            "MM-dd-yyyy");

    /**
     * Stored topic being edited, set by load in search-edit mode.
     */
    private Topic cartAbstraction;

    /**
     * Existing records that match the case, found by searchAbs; pcl resets it to an empty array so
     * the next completeness check searches again.
     */
    private Topic[] abs;

    /**
     * Names of the records in abs, rebuilt by searchAbs.
     */
    private ArrayList<String> absTopics;

    boolean admitDateComplete = false;
    boolean abstractionDateComplete = false;
    boolean dischargeDateComplete = false;
    boolean topicComplete = false;
    boolean abstractorComplete = false;

    /**
     * Read from the session in init and returned by getAbstractor.
     */
    private User loggedInUser = null;

    /**
     * Date that selects the time frame for the topic lookup; set by calcMeasureSet.
     */
    private Date targetDate = null;
    /**
     * Set from the request in validatePage; getPatient returns it.
     */
    private Patient patient = null;

    private FormEditorValueAdapterFactory adapterFactory = null;
    protected TopicEditingDomain editingDomain;
    protected FormEditorFactory editorFactory;

    /**
     * Shared value-change listener on the admit and discharge inputs, the drop-down combos, and
     * the date editors made by createFieldEditor. A new value whose text contains "Discharge"
     * enables the discharge date field, and one containing "Admission" disables and empties it.
     * Every change then drops the matched records and marks the topic validated, so isPageComplete
     * recomputes the measure set and searches again.
     */
    private PropertyChangeListener pcl = new PropertyChangeListener() {
        public void propertyChange(PropertyChangeEvent evt) {
            Object change = evt.getNewValue();
            String changeStr = change.toString();
            IPropertyEditor ipe = cntrls.get("A0270");
            if (ipe != null) {
                QMSFieldEditor fieldEditor = ipe.getFieldEditor(null);

                if (changeStr.contains("Discharge")) {
                    fieldEditor.setEnabled(true);
                } else if (changeStr.contains("Admission")) {
                    fieldEditor.setEnabled(false);
                    fieldEditor.clearOutContents();
                }
            }

            setAbs(new Topic[0]);
            topicValidated = true;
            setPageComplete(isPageComplete());
        }
    };

    /**
     * Passes the title to the superclass and also sets it as the page title.
     */
    protected CaseInfoPage(String pageTitle) {
        super(pageTitle);
        this.setTitle(pageTitle);
    }

    @Override
    protected void init() {
        // Reads the logged-in user from the session of the current perspective; getAbstractor, and
        // through it createDemographicDataMap, depend on this having run.
        ISession session = SessionManager.newInstance().getSession(
                PerspectiveUtils.getCurrentPerspectiveId());
        loggedInUser = (User) session
                .getAttribute("USER");
    }

    /**
     * Returns true when any record in abs has the same abstraction date as the topic being edited;
     * Date.equals compares to the millisecond.
     */
    private boolean isCurrentAb() {
        Topic currentTopic = (Topic) this.getModel().getTopicDAO();
        Date currAbDate = currentTopic.getAbstractionDate();
        for (int k = 0; k < abs.length; k++) {
            Topic ab = abs[k];
            Date abDate = ab.getAbstractionDate();
            if (abDate.equals(currAbDate)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The only page returned is the search page, and only when the request is in EDIT mode after
     * matching records were found. A CDAC user, an unvalidated topic, ADD mode and search-edit
     * mode all yield null.
     */
    public IWizardPage getNextPage() {
    	if(AdminUtil.isTheUserCDAC() == true) {
    		return null;
    	}
    	
        IWizardPage page = null;
        if (topicValidated) {
            if (getModel().getMode() != null
                    && getModel().getMode().equals(
                            CARTTopicRequest.Mode.SEARCH_EDIT)) {
                // With no match, the topic being edited becomes the single entry, so later steps
                // have a record to work on.
                if (abs.length == 0) {
                    abs = new Topic[1];
                    abs[0] = (Topic) this.getModel().getTopicDAO();
                }
                // check that the AB being edited is the Current AB
                else if (!isCurrentAb()) {
                    String message = "An HIS Record already exists with this HIS Record date.";
                  
                    openError(message);
                    return null;
                }
            } else if (abs.length > 0) {
                // Hands every matched record to the request; setMode has already switched to EDIT,
                // because abs is non-empty.
                this.getModel().setAllCartAbstraction(abs);
                if (getModel().getMode().equals(CARTTopicRequest.Mode.EDIT)) {
                    page = ((CaseWizard) getWizard()).caseSearchPage;
                }
            }

        }
        return page;
    }

    @Override
    public boolean canFlipToNextPage() {
        return super.canFlipToNextPage();
    }



    /**
     * Parses the admit date string as MM-dd-yyyy; a parse failure is printed and null is returned.
     */
    private Date getSelectedDate() {
        String selectedDateStr = getSelectedDateString();
        Date selectedDate = null;
        try {
            selectedDate = DateUtils.getDate(selectedDateStr, "MM-dd-yyyy");
        } catch (ParseException e) {
            DataModelUtil.printStackTrace(e);
        }
        return selectedDate;
    }

    /**
     * The admit date string is the date that every range check validates against.
     */
    private String getSelectedDateString() {
        String validDate = getAdmitDateStr();
        return validDate;
    }

    /**
     * Accepts any topic.
     */
    public boolean canDisplayMeasurePage(String selectedTopic) {
        return true;
    }

    /**
     * The panel fills its cell in both directions but takes only extra horizontal space.
     */
    protected void createClientArea(Composite parent) {
        mainPanel = createMainPanel(parent);
        mainPanel.setLayoutData(new GridData(GridData.FILL, GridData.FILL,
                true, false));

    }

    /**
     * Builds the content through CaseInfoForm, which calls back into the private createClientArea.
     */
    private Composite createMainPanel(Composite parent) {
        Composite main = WidgetToolkit.createComposite(parent, SWT.NULL, 1);
        CaseInfoForm form = new CaseInfoForm();
        form.createControl(main, settings);
        return main;

    }

    /**
     * When the check passes it also has side effects: it sets the session's view flags, searches
     * for matching records and sets the request mode. Every enabled field other than display text
     * must hold a non-blank value, and calcMeasureSet must derive a type other than "--".
     */
    public boolean isPageComplete() {
        Set<String> keys = cntrls.keySet();
        boolean allFieldsEntered = true;
        Iterator<String> iterator = keys.iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            IPropertyEditor ipe = cntrls.get(key);
            if (ipe != null) {
                QMSFieldEditor fieldEditor = ipe.getFieldEditor(null);
                if (fieldEditor.isEnabled()
                        && !(fieldEditor instanceof DisplayTextFieldEditor)) {
                    String value = ipe.getValue().toString();
                    if (fieldEditor instanceof DateFieldEditor) {
                        // an empty date field still shows its input mask
                        if (value == null || "  -  -    ".equals(value)
                                || "".equals(StringUtils.trim(value))) {
                            allFieldsEntered = false;
                        }
                    } else if (value == null
                            || "".equals(StringUtils.trim(value))) {
                        allFieldsEntered = false;
                    }
                }
            }
        }

        // calcMeasureSet also writes the topic editor and topic, so it runs on every check in
        // which all fields are entered.
        if (allFieldsEntered && !calcMeasureSet().equals("--")) {
            ISession session = SessionManager.newInstance().getSession(
                    PerspectiveUtils.getCurrentPerspectiveId());
            // Clears tempViewOnly and makes the provider's facility state the visible state in the
            // session.
            session.setAttribute("tempViewOnly", "false");
            session.setAttribute("visibleState", getModel().getPatient()
                    .getProvider().getFacilityStateCode());
            searchAbs();
            return true;
        }
        // A failed check empties the topic editor, so no stale type is shown.
        topicEditor.setValue("");
        return false;
    }

    /**
     * Form that hands its client area to the enclosing page, so the controls it builds end up in
     * cntrls.
     */
    class CaseInfoForm extends DefaultForm {

        protected Control createClientArea(Composite parent,
                IWidgetSettings settings) {

            return CaseInfoPage.this.createClientArea(parent, settings);
        }

    }

    /**
     * Builds one editor per question of the assessment model and registers it in cntrls and
     * questions under the question name. A0220 and A0270 get date editors, and the discharge
     * editor starts disabled. Other questions get either a drop-down combo (display value 2) or
     * the editor the factory made. Any exception while building is printed and the build stops at
     * that point, but load and hookupListeners still run.
     */
    private Composite createClientArea(Composite parent,
            IWidgetSettings settings) {
        Composite main = WidgetToolkit.createComposite(parent, 10, 2);

        Label note = new Label(main, settings.getStyle("Label.Style"));
        String description = "* = Required";
        note.setText(description);
        GridData labelGridData = new GridData(GridData.CENTER, GridData.END, true,
                false);
        // The required-field note spans both grid columns.
        labelGridData.horizontalSpan = 2;
        note.setLayoutData(labelGridData);

        Project p = ProjectUtils.getProject();
        Model model = null;

        EList<org.ifmc.qms.project.Model> m = p.getModel();
        Iterator<org.ifmc.qms.project.Model> iter = m.iterator();
        org.ifmc.qms.project.Model mod = null;
        String assessmentXML = DataModelUtil
                .getAssessmentDeterminationXMLName(getHospiceDataSpecVersion());
        while (iter.hasNext()) {
            org.ifmc.qms.project.Model candidate = iter.next();
            // If no project model has this name, mod stays null and so does the model.
            if (candidate.getName().equals(assessmentXML)) {
                mod = candidate;
                break;
            }
        }
        PluginResourceManager prm = new PluginResourceManager();
        model = prm.loadModel(mod);

        // The editing domain and the adapter factory refer to each other, so the domain is set on
        // the factory after both exist.
        try {
            adapterFactory = new FormEditorValueAdapterFactory();
            editorFactory = new FormEditorFactory(adapterFactory);
            editingDomain = new TopicEditingDomain(adapterFactory,
                    new TopicCommandStack());
            adapterFactory.setEditingDomain(editingDomain);

            // Holds the derived topic name; it is not one of the question editors and so is not in
            // cntrls.
            topicEditor = new StringEditor(settings);
            topicEditor.setLabelText("Admission");
            topicEditor.setRequired(false);

            if (model != null) {
                EList<Category> el = model.getCategory();
                Iterator<Category> it = el.iterator();

                while (it.hasNext()) {
                    Category cat = it.next();
                    EList<Question> q = cat.getQuestion();
                    Iterator<Question> ques = q.iterator();
                    while (ques.hasNext()) {
                        final Question question = ques.next();
                        String n = (question.getName());
                        questions.put(n, question);

                        Display display = question.getDisplayType();
                        // Required questions get a trailing asterisk, matching the "* = Required"
                        // note.
                        String d = question.getDescription()
                                + (question.getRequired().equals(Decision.TRUE) ? "*"
                                        : "");

                        int displayValue = display.getValue();

                        Display displayType = question.getDisplayType();

                        DefaultValueAdapter adapter = adapterFactory
                                .createEditorAdapterWizard(question,
                                        displayType, false);
                        PropertyEditor pe = factory.createEditor(settings,
                                displayValue, d, adapter, false, question);
                        // Every editor is marked required, whatever the model says.
                        pe.setRequired(true);

                        if (n.equals("A0220")) {
                            admitDateEditor = (DateEditor) pe;
                            DateFieldEditor fe = (DateFieldEditor) admitDateEditor
                                    .getFieldEditor(main);
                            // Both date fields use validate strategy 1 and carry the date format
                            // hint in their accessible description.
                            fe.setValidateStrategy(1);
                            fe.getControls(main);
                            fe.setQuestion(question);
                            fe.setAccessibleDescription(d + dateDesc);
                            cntrls.put(n, admitDateEditor);
                            continue;
                        } else if (n.equals("A0270")) {
                            dischargeDateEditor = (DateEditor) pe;
                            DateFieldEditor fe = (DateFieldEditor) dischargeDateEditor
                                    .getFieldEditor(main);
                            fe.setValidateStrategy(1);
                            fe.getControls(main);
                            fe.setQuestion(question);
                            fe.setAccessibleDescription(d + dateDesc);
                            // The discharge date starts disabled; pcl enables it once the type
                            // becomes a discharge.
                            fe.setEnabled(false, parent);
                            final Text textField = fe.getTextField();
                            textField.addListener(SWT.KeyUp, new Listener() {
                                public void handleEvent(Event e) {

                                    // Fires when eight digits are in the field, as in a complete
                                    // MM-dd-yyyy entry once spaces and dashes are removed. Focus
                                    // moves to the admit date and back, so the discharge field
                                    // loses and regains focus. The caret is then put after the
                                    // text with spaces removed, so a full entry of 10 characters
                                    // puts it at 10.
                                    if (textField.getText()
                                            .replace(" ", "")
                                            .replace("-", "").length() == 8) {
                                        DateFieldEditor fe = (DateFieldEditor) admitDateEditor
                                                .getFieldEditor(main);
                                        Text f = fe.getTextField();
                                        f.setFocus();

                                        fe = (DateFieldEditor) dischargeDateEditor
                                                .getFieldEditor(main);
                                        f = fe.getTextField();
                                        f.setFocus();

                                        textField.setSelection(textField.getText().replace(" ", "").length());
                                    }

                                }

                            });

                            cntrls.put(n, dischargeDateEditor);
                            continue;
                        } else {
                            // Each answer becomes a ComboValueDesc pairing its name with its
                            // description, in model order.
                            EList<Answer> a = question.getAnswer();
                            Iterator<Answer> ans = a.iterator();
                            final List<ComboValueDesc> comboValDescs = new ArrayList<ComboValueDesc>();

                            while (ans.hasNext()) {
                                Answer answer = ans.next();
                                String an = answer.getName();
                                String aDesc = answer.getDescription();
                                comboValDescs.add(new ComboValueDesc(an, aDesc));
                            }

                            // Adapter that reports an answer name rather than what the combo
                            // shows. A ComboValueDesc gives its value, a description string is
                            // mapped back to the answer with that description, and anything
                            // unmatched is returned unchanged.
                            IModelPropertyEditorAdapter input = new DefaultComboBoxValueAdapter() {
                                public Object getValue() {
                                    Object o = super.getValue();

                                    if (o instanceof ComboValueDesc) {
                                        ComboValueDesc comboDesc = (ComboValueDesc) o;

                                        if (comboDesc != null) {
                                            return comboDesc.getValue();
                                        }
                                    }

                                    Question q = this.getQuestion();

                                    if (q != null) {
                                        EList<Answer> a = q.getAnswer();
                                        Iterator<Answer> ans = a.iterator();

                                        while (ans.hasNext()) {
                                            Answer answer = ans.next();
                                            String an = answer.getName();
                                            String aDesc = answer
                                                    .getDescription();
                                            if (aDesc.equals(o)) {
                                                return an;
                                            }
                                        }
                                    }
                                    return o;
                                }

                                // Labels come from ComboValueDesc.toString; other elements use the
                                // default label.
                                protected ILabelProvider createLabelProvider() {
                                    return new LabelProvider() {
                                        public String getText(Object element) {
                                            if (element instanceof ComboValueDesc) {
                                                ComboValueDesc cvd = (ComboValueDesc) element;
                                                return cvd.toString();
                                            }
                                            return super.getText(element);
                                        }

                                    };
                                }

                                @Override
                                protected IListContentProvider createListContentProvider(
                                        Object object) {
                                    // The list offers the answers captured above, whatever input
                                    // element is passed.
                                    return new DefaultAttributeListContentProvider() {
                                        @Override
                                        public Object[] getElements(
                                                Object inputElement) {
                                            Object[] answers = comboValDescs
                                                    .toArray();
                                            return answers;
                                        }

                                    };
                                }

                            };
                            input.setModelObject(question);
                            // Display value 2 gets a drop-down combo bound to the adapter above
                            // and to pcl; any other display value goes through createFieldEditor
                            // without that adapter.
                            if (display.getValue() == 2) {
                                pe.setInput(input);
                                ComboBoxEditor cbe = (ComboBoxEditor) pe;
                                ComboBoxFieldEditor fe = (ComboBoxFieldEditor) cbe.getFieldEditor(main);
                                fe.setDropDown(true);

                                fe.getControls(main);
                                fe.setQuestion(question);
                                cntrls.put(n, cbe);
                                IModelPropertyEditorAdapter input1 = cbe
                                        .getInput();
                                input1.addValueChangeListener(pcl);
                                continue;
                            } else {
                                ISession session = SessionManager
                                        .newInstance()
                                        .getSession(
                                                PerspectiveUtils
                                                        .getCurrentPerspectiveId());
                                // 508 features are on only when the session attribute is the text
                                // "true", ignoring case.
                                boolean enable508features = StringUtils
                                        .equalsIgnoreCase(
                                                (String) session
                                                        .getAttribute("enable508features"),
                                                Boolean.TRUE.toString());

                                createFieldEditor(pe, main, enable508features,
                                        question);
                                cntrls.put(n, pe);
                                continue;
                            }

                        }

                    }
                }
            }

        } catch (Exception e) {
            DataModelUtil.printStackTrace(e);
        }

        // load needs the editors in cntrls, and hookupListeners needs admitDateEditor and
        // dischargeDateEditor, so both run after the build.
        load();
        hookupListeners();

        return main;

    }

    /**
     * Runs after load, so pcl is added to the date inputs only once their stored values have been
     * set.
     */
    private void hookupListeners() {

        IModelPropertyEditorAdapter input = admitDateEditor.getInput();
        input.addValueChangeListener(pcl);

        input = dischargeDateEditor.getInput();
        input.addValueChangeListener(pcl);

    }

    /**
     * Only in search-edit mode, fills the page from the stored topic: the admit date, a read-only
     * topic name, and each stored determination whose question has an editor. Questions with a
     * display value other than 1 show the stored description when the question has no answers;
     * otherwise they show the description of the answer whose name matches. Checkbox editors
     * holding a ChoiceLight array get one more selected choice per determination, so two stored
     * choices for one code give a two-element array after two passes. Every mode ends with
     * abstractionDateComplete set.
     */
    private void load() {
        if (getModel().getMode() != null
                && getModel().getMode().equals(CARTTopicRequest.Mode.SEARCH_EDIT)) {
            cartAbstraction = (Topic) this.getModel().getTopicDAO();

            admitDateEditor.setValue((defaultDateFormat.format(cartAbstraction
                    .getAdmitDate())));
            admitDateComplete = true;

       		// Kept so calcMeasureSet can refuse a type whose topic name differs from the stored
       		// one.
       		originalMeasureSet = cartAbstraction.getName();
       		LogUtils.log("Loading Measure Set: " + originalMeasureSet , "KH");
       		
       		topicEditor.setValue(cartAbstraction.getName());
       		topicEditor.getFieldEditor(null).setEditable(false);
       		
       		topic = cartAbstraction.getName();
       		topicComplete = true;
        
            assessmentDetermination = cartAbstraction
                    .getAssessmentDetermination();

            Iterator<AssessmentDetermination> assDeter = assessmentDetermination
                    .iterator();
            while (assDeter.hasNext()) {
                AssessmentDetermination ad = assDeter.next();

                IPropertyEditor ipe = cntrls.get(ad.getQuestionCode());
                if (ipe != null) {
                    Question question = questions.get(ad.getQuestionCode());
                    EList<Answer> answers = question.getAnswer();
                    if (question.getDisplayType().getValue() != 1) {
                        if (answers.size() == 0) {
                            ipe.setValue(ad.getDescription());
                        }
                        for (int i = 0; i < answers.size(); i++) {
                            Answer answer = answers.get(i);
                            if (answer.getName().equals(ad.getName())) {
                                ipe.setValue(answer.getDescription());
                                // Setting i to the size ends the loop after the first match.
                                i = answers.size();
                            }
                        }
                    } else {
                        LogUtils.log(
                                "checkbox: " + question.getName(), "KH");
                        Object o = ipe.getValue();
                        if (o instanceof ChoiceLight[]) {
                            ChoiceLight[] light = (ChoiceLight[]) o;
                            ChoiceLight[] choice = new ChoiceLight[light.length + 1];
                            LogUtils.log(
                                    "ChoiceLight[] length: " + light.length,
                                    "KH");
                            for (int i = 0; i < light.length; i++) {
                                LogUtils.log("light: " + light[i].getName() + " - " + ad.getName() + " - " + ad.getDescription(), "KH");
                                choice[i] = light[i];
                            }
                            // The stored description becomes the choice's name. A stored name
                            // ending in "|NA" also marks the choice not assessed, matching how
                            // validatePage and save write that suffix.
                            choice[light.length] = new ChoiceLight(
                                    ad.getDescription());
                            choice[light.length].setSelected(true);
                            if(ad.getName().endsWith("|NA")) {
                            	LogUtils.log("light: " + choice[light.length].getName() + " - " + ad.getName() + " - " + ad.getDescription(), "KH");
                            	choice[light.length].setNotAssessed(true);
                            }
                            ipe.setValue(choice);
                        }
                    }

                    // View-only and temporary view-only users see the loaded values as read-only.
                    if (DataModelUtil.isUserViewOnly()
                            || DataModelUtil.isUserTempViewOnly()) {
                        ipe.getFieldEditor(null).setEditable(false);
                    }

                    LogUtils.log(ad.getQuestionCode() + " - " + ad.getName() + " - " + ad.getDescription(), "KH");
                    
                }
            }
            
        }

        abstractionDateComplete = true;
    }

    public Map<String, IPropertyEditor> getCntrls() {
        return this.cntrls;
    }

    public Map<String, Question> getQuestions() {
        return this.questions;
    }

    public Map<String, AssessmentDetermination[]> getAssDeters() {
        return this.assDeters;
    }

    /**
     * Derives the assessment type from A0250: "01" gives "HA", any other value gives "HD", and
     * without an A0250 editor the type stays "--". The type selects the target date, A0220 for HA
     * and A0270 for HD, and that date's time frame supplies the topic names. The type falls back
     * to "--" when no topic matches, or when editing and the name differs from the stored one. In
     * those cases the topic editor and topic are set to null.
     */
    public String calcMeasureSet() {
    	String ms = "--";
    	String desc = null;
    	
        try {
            Properties p = new Properties();

            Set<String> keySet = questions.keySet();
            Iterator<String> questionCodes = keySet.iterator();

            while (questionCodes.hasNext()) {
                String questionCode = questionCodes.next();
                IPropertyEditor ipe = cntrls.get(questionCode);
                if (ipe != null) {
                    String name = (String) ipe.getValue().toString();
                    if (name != null) {
                        if(questionCode.equals("A0250")) {
                             if (name.equals("01")) {
                                ms = "HA";
                           	} else {
                                ms = "HD";
                            }
                        }
                        p.setProperty(questionCode, name);
                    }
                }
            }

            // map each assessment type prefix to the full topic name of the
            // time frame that contains the target date
            targetDate = calcTargetDate(ms);
            // With no target date, the properties built by an earlier call are kept.
            if(targetDate != null) {
            	assessmentTypeDesc = new Properties();
            	TimePeriod tp = ProjectUtils.findTimeFrameForDate(targetDate);
            	
            	if(tp != null) {
	            	List<org.ifmc.qms.project.Topic> topics = tp.getTopic();
	
	            	Iterator<org.ifmc.qms.project.Topic> iter = topics.iterator();
	            	while(iter.hasNext()) {
	            		org.ifmc.qms.project.Topic topic = iter.next();
	            		String topicName = topic.getName();
	            		// Only names with a dash after the first character count. The key is the
	            		// trimmed text before the first dash, so a topic named "HA - Example" maps
	            		// "HA" to "HA - Example".
	            		if(topicName.indexOf('-') > 0) {
	            			String key = topicName.substring(0, topicName.indexOf('-')).trim();
	            			assessmentTypeDesc.setProperty(key, topicName);
	            		}
	            	}
            	}
            }
            
            desc = null;
            	
        	if(!ms.equals("--")) {
        		// the description may be null if the user hasn't been assigned that topic
            	desc = (assessmentTypeDesc != null) ? assessmentTypeDesc.getProperty(ms) : null;
        		
            	// the only way originalMeasureSet is not null is if we are editing an existing assessment
            	// so we have to appropriately error if the date and measure set don't match
        		if(originalMeasureSet != null) {
            		if(!originalMeasureSet.equals(desc)) {
            			ms = "--";
            			desc = null;
            		}
            	} 
        	}
        		
           	if(!ms.equals("--") && desc == null) {
            	// this means that we have valid assessment type but the user doesn't have this assessment type assigned to them
           		LogUtils.log("Valid HIS Record type: " + ms + 
            			" but HIS Record type is not assigned to this provider", "KH");
           		if (assessmentTypeDesc != null) {
           		LogUtils.log("number of topics in properties is: " + assessmentTypeDesc.size(), "pvw");
           		Set<Object> keys = assessmentTypeDesc.keySet();

           		for(Object o : keys) {
           			if (o instanceof String) {
           				LogUtils.log("Topic properties key: " + o.toString(), "pvw");
           			}
           		}
           		}
           		ms = "--";
            }

        	// Stored even when an earlier step forced "--"; an exception skips this step and
        	// leaves the previous value.
        	calculatedMeasureSet = ms;
            topicEditor.setValue(desc);
            this.topic = desc;
            LogUtils.log("HIS Record Type: " + desc, "KH");

        } catch (Exception e) {
            LogUtils.log("Exception: " + e.getMessage()  , "KH", e);
        }
        
        return ms;

    }

    
    /**
     * Returns the admit date for "HA" and the discharge date for "HD", parsed as MM-dd-yyyy. Any
     * other type, an empty field, the bare mask or a parse failure gives null.
     */
    public Date calcTargetDate(String ascType) {
		String targetDateStr = "";
		if(ascType.equals("HA")) {
			targetDateStr = this.getValueFromMap("A0220");
		} else if(ascType.equals("HD")) {
			targetDateStr = this.getValueFromMap("A0270");
		}
		
		if(targetDateStr.equals("")) {
			return null;
		} else if(targetDateStr.equals("  -  -    ")) {
			return null;
		}
		
        SimpleDateFormat sdf = new SimpleDateFormat ("MM-dd-yyyy");
        try {
			Date targetDate = sdf.parse(targetDateStr);
			return targetDate;
		} catch (ParseException e) {
			DataModelUtil.printStackTrace(e);
		}
		
		return null;
	}
    
    
    public String getCalculatedMeasureSet() {
        return calculatedMeasureSet;
    }

    /**
     * Clears the preferences model's initialized flag before each validation through the
     * superclass.
     */
    protected String validateFields(Map<String, FormData> fieldMap) {
        getPreferencesModel().setInitialized(false);
        return super.validateFields(fieldMap);

    }

    /**
     * Runs four validations in order: the assessment form, the demographic fields, the topic
     * preferences and the topic questions. It returns the messages when an assessment error has
     * severity above 1, "WARN" when the user cancels the warning dialog, or an expression
     * exception's text. Otherwise it returns null and leaves the outcome in topicValidated. Only
     * enabled editors are sent to the validators.
     */
    public String validatePage() {

        // first validate the hospice assessment form
        String assessmentXML = DataModelUtil
                .getAssessmentDeterminationXMLName(getHospiceDataSpecVersion());
        FormValidationAdapter fvaAssessment = new FormValidationAdapter(
                assessmentXML);
        Map<String, FormData> assessmentFieldMap = new HashMap<String, FormData>();

        Set<String> keySet = questions.keySet();
        Iterator<String> questionCodes = keySet.iterator();

        while (questionCodes.hasNext()) {
            String questionCode = questionCodes.next();
            Question question = questions.get(questionCode);
            IPropertyEditor ipe = cntrls.get(questionCode);
            if (ipe != null && ipe.getFieldEditor(null).isEnabled()) {
                Object o = ipe.getValue();
                // Checkbox answers become a list of the answer names of the selected choices, each
                // with "|NA" when not assessed; a choice whose name matches no answer description
                // is left out.
                if (o instanceof ChoiceLight[]) {
                    ChoiceLight[] cl = (ChoiceLight[]) o;
                    List<String> dl = new ArrayList<String>();
                    for (ChoiceLight c : cl) {
                        EList<Answer> answers = question.getAnswer();
                        if (c.isSelected()) {
                            for (int i = 0; i < answers.size(); i++) {
                                Answer answer = answers.get(i);
                                if (answer.getDescription()
                                        .equals(c.getName())) {
                                    dl.add(answer.getName() + (c.isNotAssessed() ? "|NA" : ""));
                                    i = answers.size();
                                }
                            }
                        }
                    }

                    assessmentFieldMap.put(questionCode, new FormData(
                            new SingleData(dl, Type.List)));
                } else {
                    String name = (String) ipe.getValue().toString();
                    if (name == null) {
                        LogUtils.log("ERROR: name is null for "
                                + questionCode, "KH");
                    }
                    // Display values 3, 17, 18, 19 and 8 are sent as dates, and all others as
                    // strings.
                    if (question.getDisplayType().getValue() == 3
                            || question.getDisplayType().getValue() == 18
                            || question.getDisplayType().getValue() == 19
                            || question.getDisplayType().getValue() == 17
                            || question.getDisplayType().getValue() == 8) {

                        assessmentFieldMap.put(questionCode, new FormData(
                                new SingleData(name, Type.Date)));

                    } else {
                        assessmentFieldMap.put(questionCode, new FormData(
                                new SingleData(name, Type.String)));
                    }

                }

            }
        }

		patient = this.getModel().getPatient();
        
		Provider provider = (Provider) this.getModel().getPatient().getProvider();
		
		String bdateStr = "";
		try {
			// A birth date that fails to parse is sent as an empty string.
			bdateStr = BirthdateUtil.getDisplayFormattedDateString(this.getModel().getPatient().getBirthDate(), BirthdateSubmitCode.FULL_DATE.getValue());
		} catch (ParseException e) {
			LogUtils.log("Could not parse patient birth date for A0900: " + e.getMessage(), "pvw");
		}
		assessmentFieldMap.put("A0900", new FormData(
                new SingleData(bdateStr, Type.Date)));
		
		// FAC_NAME is also sent, taken from the patient's provider.
		assessmentFieldMap.put("FAC_NAME", new FormData(
                new SingleData(provider.getFacilityName(), Type.String)));
		
        String replaceMsg = "{0} {1}";
        boolean stopMessage = false, forInnerLoop = false;
        StringBuffer sb = new StringBuffer();
        try {

        	// Editors of the fields the validator flagged are marked in error, even when their
        	// messages are later filtered out.
        	List<ValidationError> valErrors = fvaAssessment.doValidate(assessmentFieldMap);
        	
        	// set the error fields
        	ArrayList<String> errorFields = fvaAssessment.getErrorFields();
        	Iterator<String> it = errorFields.iterator();
        	while(it.hasNext()) {
        		String fieldName = it.next();
                IPropertyEditor ipe = cntrls.get(fieldName);
                if (ipe != null) {
                   ipe.getFieldEditor(null).onError();
                }
        	}
        	
            if (valErrors != null) {
                LogUtils.log("ERRORs: " , "KH");
                // When the NoFuture property is "true", errors whose message mentions "current
                // date" are left out.
                boolean allowFuture = (Boolean.parseBoolean(PropertiesUtil.getProperty("NoFuture", "false")));
                
                Iterator<ValidationError> ite = valErrors.iterator();
                while (ite.hasNext()) {
                    ValidationError error = ite.next();

                    //if allowFuture is true then
                    //we don't report future date errors
                    if(!(error.getMessage().contains("current date") && allowFuture)) {
	                    // Severity above 1 makes the messages blocking.
	                    if (error.getSeverity() > 1) {
	                        stopMessage = true;
	                    }
	                    if (forInnerLoop) {
	                        sb.append("\n");
	                    }
	                    LogUtils.log("ERROR: " + error.getCode() + " - " + error.getMessage(), "KH");
	                    sb.append(MessageFormat.format(replaceMsg,
	                            error.getCode(), error.getMessage()));
	                    forInnerLoop = true;
                    }
                }

            }
            if (StringUtils.isNotEmpty(sb.toString())) {
                if (stopMessage) {
                    return sb.toString();
                } else {
                	// Non-blocking messages need the user's consent; once given, they are cleared
                	// so later steps do not show them again.
                	boolean rtnValue = MessageDialog.openConfirm(
                            this.getShell(), "Errors", sb.toString() );
                    if(!rtnValue) {
                    	return "WARN";
                    }
                    
                    // this will clear out all messages, so we'll know the user has been alerted
                    sb = new StringBuffer();
                }
            }

        } catch (ExpressionEngineException e) {
            DataModelUtil.printStackTrace(e);
            return e.toString();
        }

        // stopMessage is false at this point, since a blocking message has already returned above,
        // so demographic errors alone reach the user as a confirmable warning.
        Map<String, FormData> fieldMap = createDemographicDataMap();

        FormValidationAdapter fvaPatient = new FormValidationAdapter("Patient");
        Map<String, FormData> pateintFieldMap = new HashMap<String, FormData>();	
  		// validate patient info
        bdateStr = "";
		try {
			bdateStr = BirthdateUtil.getDisplayFormattedDateString(this.getModel().getPatient().getBirthDate(), BirthdateSubmitCode.FULL_DATE.getValue());
		} catch (ParseException e) {
			LogUtils.log("Could not parse patient birth date for A0900: " + e.getMessage(), "pvw");
		}
  		pateintFieldMap.put("A0900", new FormData(
                  new SingleData(bdateStr, Type.Date)));
  		// The patient validator gets the birth date as A0900 and is closed once the preference
  		// checks are done.
  		fvaPatient.applyData(pateintFieldMap);		   
        
        String error = validateFields(fieldMap);
        
        if (StringUtils.isNotEmpty(error)) {
        	StringTokenizer stk = new StringTokenizer(error, "\n");
        	// a lone 03950031 message does not stop the save
            if((stk.countTokens() == 1)  && StringUtils.contains(error, "03950031")) {
                stopMessage = false;
            } 
            
        	sb.append(error);
            sb.append("\n");
            error = null;
        }
        
        // Any preference error makes the combined messages blocking.
        error = validateTopicPreferences(fieldMap);
        if (StringUtils.isNotEmpty(error)) {
        	stopMessage = true;
            sb.append(error);
            sb.append("\n");
        }

        CARTFormValidationUtil.closeValidator(fvaPatient);
        
        // The collected messages and the blocking flag go to validateTopicQuestions, which shows
        // them.
        topicValidated = validateTopicQuestions(sb.toString(), stopMessage, assessmentFieldMap);
        return null;
    	
    }

    /**
     * Collects the values the demographic validation needs: the admit date (also sent as VALID_DT
     * and VALID_DT_RANGE), the topic editor's text, the abstractor's termination date, and the
     * topics gathered by searchAbs. With no logged-in user, the termination date stays null.
     */
    private Map<String, FormData> createDemographicDataMap() {
        Map<String, FormData> fieldMap = new HashMap<String, FormData>();
        fieldMap.put("AdmitDate", new FormData(new SingleData(
                getAdmitDateStr(), Type.Date)));
        fieldMap.put("TOPIC", new FormData(new SingleData(
                getStringValue(topicEditor), Type.String)));

        // populate required preferences to validate with
        Date terminationDate = null;
        if (getAbstractor() != null) {
            terminationDate = getAbstractor().getTerminationDate();
        }
        fieldMap.put("USER_TERMINATION_DATE", new FormData(new SingleData(
                DateUtils.getDate(terminationDate, "MM-dd-yyyy"), Type.Date)));

        String validDate = getSelectedDateString();
        fieldMap.put("VALID_DT_RANGE", new FormData(new SingleData(validDate,
                Type.Date)));
        fieldMap.put("VALID_DT", new FormData(new SingleData(validDate,
                Type.Date)));
        fieldMap.put("SELECTED_TOPICS", new FormData(new SingleData(
                getPreferencesModel().getTopics(), Type.List)));
        return fieldMap;

    }

    /**
     * When the model already has a topic, its stored determinations are validated with every skip
     * pattern turned off. These are the saved values, not the page's. Without a topic,
     * assessmentFieldMap is kept in the session under "AssessmentDetermination". The result is
     * false after a blocking error, the user's choice after a warning, true when there are no
     * messages, and false when an exception occurs.
     */
    private boolean validateTopicQuestions(String dateErrors,
            boolean stopMessage, Map<String, FormData> assessmentFieldMap) {
        TopicManager moduleTopicManager = null;
        TopicViewHandler tvh = null;
        CARTTopicViewHandler cartTVH = null;
        CARTTopicRequest model = null;
        try {
            Topic topic = (Topic) this.getModel().getTopicDAO();
            EditError valErrors = new EditError();

            if (topic != null) {
                LogUtils.log("validateTopicQuestions: " + dateErrors + " "
                        + stopMessage, "KH");
                ISession session = SessionManager.newInstance().getSession(
                        PerspectiveUtils.getCurrentPerspectiveId());
                model = CARTTopicUtil.createCARTTopicRequest(topic);
                session.setAttribute("CURRENT_MODULE", model);
                moduleTopicManager = (TopicManager) ModuleManagerFactory.getInstance()
                        .getModuleManager(model);
                tvh = new TopicViewHandler(moduleTopicManager);

                tvh.load();
                cartTVH = new CARTTopicViewHandler(tvh);

                // initialize validators
                FormValidationAdapter fvaAbstraction = CARTFormValidationUtil
                        .initializeDemographicExpressionService(moduleTopicManager
                                .getModel().getDemographic());
                FormValidationAdapter fvaPatient = CARTFormValidationUtil
                        .initializePatientExpressionService(topic.getPatient());

                // override any skip patterns, we will just validate ALL of the
                // questions
                cartTVH.skipAll();

                String birthDate = BirthdateUtil
                        .getDisplayFormattedDateString(
                            	topic.getPatient().getBirthDate(),
                            	BirthdateSubmitCode.FULL_DATE.getValue());
                String ssn = topic.getPatient().getSocialSecurityNumber();
                String medicareNo = topic.getPatient().getMedicareNumber();
                String correctionNum = topic.getCorrectionNum();
                        
                // A topic with no correction number is validated as "00".
                if(correctionNum == null) {
                	correctionNum = "00";
                }
                
                Set<AssessmentDetermination> assDeter = topic
                        .getAssessmentDetermination();
                        
                Map<String, List<ValidationError>> topicErrors = cartTVH
                        .validateTopicFields(assDeter, birthDate,
                                getAdmitDateStr(), null, getTopic(), ssn, medicareNo, correctionNum, false); 

                // Each question's errors become one EditResult keyed by that question.
                for (String key : topicErrors.keySet()) {
                    EditResult result = new EditResult(topicErrors.get(key));
                    valErrors.add(key, result);
                }
                cartTVH.clearErrorsFromContext();
     
                CARTFormValidationUtil.closeValidator(fvaAbstraction);

                CARTFormValidationUtil.closeValidator(fvaPatient);
            } else {
                // simply save the assessment field map object, as it will be
                // used later to populate the topic when created
                ISession session = SessionManager.newInstance().getSession(
                        PerspectiveUtils.getCurrentPerspectiveId());
                session.setAttribute("AssessmentDetermination",
                        assessmentFieldMap);

            }

            String replaceMsg = "{0} {1}";

            StringBuffer sb = new StringBuffer(0);
            boolean forInnerLoop = false;
            // Without date errors the incoming blocking flag is dropped, so only the topic's own
            // errors decide.
            if (StringUtils.isNotEmpty(dateErrors)) {
                sb.append(dateErrors);

            } else {
                stopMessage = false;
            }

            if (valErrors != null) {
                for (String key : valErrors.getQuestions()) {

                    List<ValidationError> valError = valErrors
                            .getErrorListFor(key);
                    Iterator<ValidationError> ite = valError.iterator();
                    while (ite.hasNext()) {
                        ValidationError error = ite.next();
                        // Here severity 1 already blocks, unlike validatePage, where only severity
                        // above 1 does.
                        if (error.getSeverity() >= 1) {
                            stopMessage = true;
                        }
                        if (forInnerLoop) {
                            sb.append("\n");
                        }
                        sb.append(MessageFormat.format(replaceMsg, error
                                .getCode(), error.getMessage()));
                        forInnerLoop = true;
                    }
                }
            }

            if (StringUtils.isNotEmpty(sb.toString())) {
                if (stopMessage) {
                	MessageDialog.openError(this.getShell(), "Errors",
                            sb.toString());
                	return false;
                } else {
                    // show message
                    boolean rtnValue = MessageDialog.openConfirm(
                            this.getShell(), "Errors", sb.toString());
                	return rtnValue;
                }
            }
            return true;
        } catch (Exception te) {
            ExceptionHandler.handleException(te, true);
            DataModelUtil.printStackTrace(te);
            return false;
        } finally {

                cartTVH = null;
                tvh = null;
                moduleTopicManager = null;
                // The module manager is stopped for the request whether validation succeeded,
                // failed or threw.
                ModuleManagerFactory.getInstance().stopModuleManager(model);
        } 

    }

    /**
     * Looks for existing records only when abs is empty, so a reset by pcl is what makes it search
     * again. It reads both dates and asks allowNewAssessment, passing "discharge" when a discharge
     * date is set. When a new record is not allowed, it loads the patient's records with this
     * admit date and topic name. It then rebuilds the preference topics from the matches plus the
     * topic editor's value and sets the mode: one match gives EDIT, none gives ADD.
     */
    private void searchAbs() {

        if (abs == null || abs.length == 0) {
            // admitDate must be set before allowNewAssessment, which queries by it.
            admitDate = ((DateFieldEditor) admitDateEditor.getFieldEditor(null))
                    .getDate();


            dischargeDate = ((DateFieldEditor) dischargeDateEditor.getFieldEditor(null))
            .getDate();

	    	boolean allowNewAssessment = false;
	        if(this.dischargeDate != null) {
	        	allowNewAssessment = allowNewAssessment("discharge");
	        } else {
	        	allowNewAssessment = allowNewAssessment("admission");
	        }
	
	        
	        if(allowNewAssessment == false && admitDate != null) {
	            TopicDAO dao = new TopicDAO();
	            try {
	            	PatientDAO pDao = new PatientDAO();
	                Patient patient = (Patient) pDao.find(this.getModel().getPatient().getId());	
                
	                CriteriaQuery cq = new CriteriaQuery();
	                cq.add(Restrictions.eq("patient", patient));
	                cq.add(Restrictions.eq("admitDate", admitDate));
	                // topic is the name calcMeasureSet derived, so only records of the same type
	                // match.
	                cq.add(Restrictions.eq("name", topic));
	                cq.add(Order.dec("name"));
	                List<Topic> topics = dao.find(cq);		  	
	                abs = topics.toArray(new Topic[topics.size()]);
		  	
	            } catch (HibernateException e) {
	                DataModelUtil.printStackTrace(e);
	                ExceptionHandler.handleException(e, false);
	            }
	        }
        }

        // Preference topics are rebuilt from scratch on each search, so earlier matches do not
        // linger.
        getPreferencesModel().setTopics(new ArrayList<String>());
        absTopics = new ArrayList<String>(abs.length);
        for (Topic topic : abs) {
            String topicName = topic.getName();
            absTopics.add(topicName);
            getPreferencesModel().addTopic(topicName);
        }

        // The current topic is added last, after the matched ones.
        getPreferencesModel().addTopic(getStringValue(topicEditor));
        setMode();

    }
    
    
    /**
     * Finds the patient's records with the current admitDate and keeps those whose A0250
     * description contains "Discharge" or "Admission", matching assessmentType. With no such
     * record, a new one is allowed. Otherwise an odd count gives false. With an even count, each
     * record's inactivations decide and the last one checked wins: two records whose inactivations
     * are EXPORTED and then not exported give false. A database error gives false.
     */
    private boolean allowNewAssessment(String assessmentType) {
		boolean allowNewAssessment = false;
		try {
			Topic[] topicList = null;
			ArrayList<Topic> similarTopics = new ArrayList<Topic>();
			
          	PatientDAO pDao = new PatientDAO();
            Patient patient = (Patient) pDao.find(this.getModel().getPatient().getId());
			
		    CriteriaQuery cq = new CriteriaQuery();
		    cq.add(Restrictions.eq("patient", patient));	   
		    cq.add(Restrictions.eq("admitDate", admitDate));	    	
	        cq.add(Order.dec("correctionNum"));
	        TopicDAO dao = new TopicDAO();
	        List<Topic> topics = dao.find(cq);		  	
	        topicList = topics.toArray(new Topic[topics.size()]);	
			
	        if(!topicList.equals(null)) {
				for (int i = 0 ; i<topicList.length;i++) {
                    Set<AssessmentDetermination> adSet = topicList[i].getAssessmentDetermination();
				    Iterator<AssessmentDetermination> adIter = adSet.iterator();
				    while(adIter.hasNext()) {
				    	AssessmentDetermination adItem = adIter.next();
	                    if(adItem.getQuestionCode().equalsIgnoreCase("A0250")) {
		                    if(adItem.getDescription().contains("Discharge") && assessmentType.equals("discharge")) {
		                    	similarTopics.add(topicList[i]);
		                    }
		                    else if(adItem.getDescription().contains("Admission") && assessmentType.equals("admission")) {
		                    	if(assessmentType.equals("admission")) {
		                    		similarTopics.add(topicList[i]);
		                    	}
		                    }
                    	}
				    }
	            }
				
				// num is the size of the whole list, so every record takes the same branch.
				if(similarTopics != null && similarTopics.size() > 0) {
					for (int i = 0; i<similarTopics.size(); i++) {
						int num = similarTopics.size();
						if(num % 2 == 0) {
							CriteriaQuery newcq = new CriteriaQuery();
							newcq.add(Restrictions.eq("patient", patient));	   
							newcq.add(Restrictions.eq("origId", similarTopics.get(i).getOrigId()));	
							newcq.add(Restrictions.eq("admitDate", admitDate));
				    		newcq.add(Restrictions.eq("name", "XX-HART Inactivation"));	 
				    		List<Topic> inactivations = dao.find(newcq);
				    		
				    		// Each inactivation overwrites the flag; a record with no inactivation
				    		// leaves the previous value.
				    		for (int j=0; j<inactivations.size();j++) {
				    			if(inactivations.get(j).getStatus().equalsIgnoreCase("EXPORTED")) {
				    				allowNewAssessment = true;
				    			} else {
				    				allowNewAssessment = false;
						    		}
						    	}
				    		} else {
				    			allowNewAssessment = false;
				    		}
				    	}
				    	
				    	return allowNewAssessment;
				    	} else {
				    		
				    		allowNewAssessment = true;	
				    		return allowNewAssessment;
			    		}
			    	}
			    } catch (HibernateException e) {
			        DataModelUtil.printStackTrace(e);
			        ExceptionHandler.handleException(e, false);
				}
				return allowNewAssessment;
    }


    
    /**
     * Ignores the map it is given and validates a new one holding the admit date as VALID_DT and
     * the topics gathered by searchAbs.
     */
    private String validateTopicAbs(Map<String, FormData> fieldMap) {
        fieldMap = new HashMap<String, FormData>();
        // populate required preferences to validate with

        String validDate = getSelectedDateString();
        fieldMap.put("VALID_DT", new FormData(new SingleData(validDate,
                Type.Date)));

        fieldMap.put("SELECTED_TOPICS", new FormData(new SingleData(
                getPreferencesModel().getTopics(), Type.List)));
        return validateFields(fieldMap);

    }

    /**
     * Ignores the incoming map and builds its own by mode. ADD checks the admit date and the
     * topic. Search-edit checks the topic against the stored discharge date, or the stored admit
     * date when there is none, and against the new admit date. Every other mode, such as EDIT,
     * returns null without validating. Search-edit needs cartAbstraction, which load sets.
     */
    private String validateTopicPreferences(Map<String, FormData> fieldMap) {
        fieldMap = new HashMap<String, FormData>();

        if (this.getModel().getMode().equals(CARTTopicRequest.Mode.ADD)) {
            String validDate = getSelectedDateString();
            fieldMap.put("VALID_DT", new FormData(new SingleData(validDate,
                    Type.Date)));
            fieldMap.put("VALID_DT_RANGE", new FormData(new SingleData(
                    validDate, Type.Date)));
            fieldMap.put("TOPIC", new FormData(new SingleData(getTopic(),
                    Type.String)));


        } else if (this.getModel().getMode()
                .equals(CARTTopicRequest.Mode.SEARCH_EDIT)) {
            // The stored discharge date is preferred; the stored admit date is used only when
            // there is no discharge date.
            Date temp = cartAbstraction.getDischargeDate();
            String validDate = null;
            if (temp == null) {
                temp = cartAbstraction.getAdmitDate();
            }
            String newValidDate = getSelectedDateString();
            validDate = defaultDateFormat.format(temp);
            fieldMap.put("CURRENT_TOPIC", new FormData(new SingleData(
                    getTopic(), Type.String)));
            fieldMap.put("VALID_CROSS_DISCHARGE_DT", new FormData(
                    new SingleData(validDate, Type.Date)));
            fieldMap.put("NEW_VALID_CROSS_DISCHARGE_DT", new FormData(
                    new SingleData(newValidDate, Type.Date)));
            return validateFields(fieldMap);
        } else {
            return null;
        }

        return validateFields(fieldMap);

    }

    /**
     * Search-edit mode is never changed; otherwise matched records make it EDIT and none make it
     * ADD.
     */
    private void setMode() {
        if (this.getModel().getMode().equals(CARTTopicRequest.Mode.SEARCH_EDIT)) {
            return;
        }

        if (abs.length > 0) {
            this.getModel().setMode(CARTTopicRequest.Mode.EDIT);
        } else {
            this.getModel().setMode(CARTTopicRequest.Mode.ADD);
        }
    }

    /**
     * Reads the dates, stamps the abstraction date with the current time, and turns each enabled
     * editor's value into determinations keyed by question code. A disabled or missing editor adds
     * nothing, except for ASMNTTYPE, which gets the topic as both name and description.
     * calcMeasureSet runs last, so topic afterwards holds the derived name rather than the editor
     * text read here.
     */
    public void save() {

        admitDate = ((DateFieldEditor) admitDateEditor.getFieldEditor(null))
                .getDate();

        Calendar currentDate = Calendar.getInstance();
        abstractionDate = currentDate.getTime();
        dischargeDate = ((DateFieldEditor) dischargeDateEditor.getFieldEditor(null))
        .getDate();
        getAbstractor();
        topic = getStringValue(topicEditor);
        
        assDeters = new HashMap<String, AssessmentDetermination[]>();
        Set<String> keySet = questions.keySet();
        Iterator<String> questionCodes = keySet.iterator();

        while (questionCodes.hasNext()) {
            String questionCode = questionCodes.next();
            Question question = questions.get(questionCode);
            AssessmentDetermination assDeter = new AssessmentDetermination();
            assDeter.setQuestionCode(questionCode);

            IPropertyEditor ipe = cntrls.get(questionCode);
            if (ipe != null && ipe.getFieldEditor(null).isEnabled()) {
                Object o = ipe.getValue();
                String name = null;
                String description = "";
                // Every choice in the array, selected or not, becomes its own determination. The
                // array for the code grows by one each time, so three choices give lengths 1, 2
                // and 3 and end holding all three.
                if (o instanceof ChoiceLight[]) {
                    ChoiceLight[] light = (ChoiceLight[]) o;
                    for (int i = 0; i < light.length; i++) {
                        assDeter = new AssessmentDetermination();
                        assDeter.setQuestionCode(questionCode);
                        // get rid of 'Not Assessed'
                        description = light[i].getName();
                        // A name such as "Example - not assessed" is stored as "Example"; the
                        // not-assessed state goes into the name as "|NA" instead.
                        if(description.endsWith(" - not assessed")) {
                        	description = description.substring(0, description.length() - " - not assessed".length());
                        }

                        assDeter.setDescription(description);
                        EList<Answer> answers = question.getAnswer();
                        for (int j = 0; j < answers.size(); j++) {
                            Answer answer = answers.get(j);
                            // The answer whose description matches supplies the name; setting j to
                            // the size ends the search.
                            if (answer.getDescription().equals(description)) {
                                name = answer.getName();
                                j = answers.size();
                            }
                        }
                        //append |NA
                        if(light[i].isNotAssessed()) {
                        	name = name + "|NA";
                        }
                        assDeter.setName(name);
                        AssessmentDetermination[] ada = assDeters
                                .get(questionCode);

                        if (ada != null) {
                            AssessmentDetermination[] newada = new AssessmentDetermination[ada.length + 1];
                            for (int j = 0; j < ada.length; j++) {
                                newada[j] = ada[j];
                            }
                            newada[ada.length] = assDeter;
                            ada = newada;
                        } else {
                            ada = new AssessmentDetermination[] { assDeter };
                        }

                        assDeters.put(questionCode, ada);
                    }

                } else {
                    name = ipe.getValue().toString();

                    assDeter.setQuestionCode(questionCode);
                    EList<Answer> answers = question.getAnswer();
                    // A question without answers stores the value as its own description; one with
                    // answers stores the matching answer's description, or an empty string when
                    // none matches.
                    if (answers.size() == 0) {
                        description = name;
                    }
                    for (int i = 0; i < answers.size(); i++) {
                        Answer answer = answers.get(i);
                        if (answer.getName().equals(name)) {
                            description = answer.getDescription();
                            i = answers.size();
                        }
                    }

                    if (name == null) {
                        LogUtils.log("ERROR name is null for " + questionCode
                                + " - " + description, "KH");
                    }

                    assDeter.setName(name);
                    assDeter.setDescription(description);

                    AssessmentDetermination[] ada = { assDeter };
                    assDeters.put(questionCode, ada);

                }
            }
            else if(questionCode.equals("ASMNTTYPE")) {
                assDeter.setQuestionCode(questionCode);
                assDeter.setName(this.topic);
   	            assDeter.setDescription(topic);

   	            AssessmentDetermination[] ada = { assDeter };
   	            assDeters.put(questionCode, ada);
            }
        }

        calcMeasureSet();
    }

    /**
     * Returns "" for a null editor, a null value or an empty date field, and the text otherwise.
     * Date editors compare trimmed text: the mask "  -  -    " trims to "-  -", which is also what
     * an empty field trims to, so an empty field gives "". Other editors return the value's text,
     * trimmed.
     */
    private String getStringValue(PropertyEditor editor) {
        String value = "";
        if (editor != null) {

            if (editor instanceof DateEditor) {

            	String edValue = ((DateFieldEditor) editor.getFieldEditor(null))
    				    .getStringValue();
    			
            	if("  -  -    ".trim().equals(edValue.trim())) {
            		return value;
            	} else {
            		return edValue;
            	}        
            } else {
               if (editor.getValue() != null) {
                 value = editor.getValue().toString().trim();
               }
            }
        }
        return value;
    }

    public Date getAbstractionDate() {
        return abstractionDate;

    }

    public User getAbstractor() {
        return this.loggedInUser;       
    }

    public Date getAdmitDate() {
        return admitDate;
    }



    /**
     * The admit date as typed, or "" when the field is empty.
     */
    public String getAdmitDateStr() {
        return getStringValue(admitDateEditor);
    }

    public Date getDischargeDate() {
        return dischargeDate;
    }



    public String getTopic() {
        return this.topic;
    }


    public Object[] getAbs() {
        return this.abs;
    }

    public String getHospiceDataSpecVersion() {
        return hospiceDataSpecVersion;
    }
    
    public Date getTargetDate() {
        return targetDate;
    }
    
    public void setTargetDate(Date targetDate) {
        this.targetDate = targetDate;
    }

	public void setAbs(Topic[] abs) {
		this.abs = abs;
	}


	/**
	 * Creates the controls for questions other than A0220, A0270 and display value 2 combos.
	 * Combos built here still become drop-downs, and date editors get validate strategy 1 plus
	 * pcl. The accessible description gets " Required Field." only when isSetRequired is false,
	 * and dates also get the format hint. The question is set both before and after the controls
	 * are created: first the editor's own, then the one given.
	 */
	private QMSFieldEditor createFieldEditor(PropertyEditor pe,
			Composite parent, boolean enable508, Question question) {
		QMSFieldEditor fieldEditor = pe.getFieldEditor(parent);
		fieldEditor.setEnable508(enable508);
	
	
		if (fieldEditor instanceof ComboBoxFieldEditor) {
			ComboBoxFieldEditor combo = (ComboBoxFieldEditor) fieldEditor;
			combo.setDropDown(true);
		} 
	
		String d = question.getDescription()
				+ (question.isSetRequired() ? "" : " Required Field.");
	
		boolean isDate = false;
		
		if (pe instanceof DateEditor) {
			DateEditor dateEditor = (DateEditor) pe;
			DateFieldEditor fe = (DateFieldEditor) dateEditor.getFieldEditor(parent);			
			fe.setValidateStrategy(1);
			pe.getInput().addValueChangeListener(pcl);
			isDate = true;
		}		
		
		fieldEditor.setQuestion(pe.getQuestion());
		fieldEditor.getControls(parent);
		fieldEditor.setQuestion(question);
		if (isDate) {
			fieldEditor.setAccessibleDescription(d + dateDesc);
		} else {
			fieldEditor.setAccessibleDescription(d);
		}
		return fieldEditor;
	}

	public Patient getPatient() {
		return patient;
	}

	public void setPatient(Patient patient) {
		this.patient = patient;
	}
	
	 /**
	  * Returns the editor's value as text, or "" when the code has no editor.
	  */
	 private String getValueFromMap(String fieldName) {
	        IPropertyEditor ipe = cntrls.get(fieldName);
	        String value = "";
	        if (ipe != null) {
	            value = (String) ipe.getValue().toString();
	        }
	        return value;
	    }
	 
}

/*
 * Administers facility records in an Eclipse editor that has a provider table and, beside it,
 * forms built from the categories of the project model named "Facility". The questions in each
 * category become property editors, which are stored in cntrls and registered for validation under
 * the question name. A category whose heading is "Facility Preferences" instead gets a time-period
 * combo and a checkbox tree of topics and their measures, backed by a ProviderPreferencesModel.
 * Selecting a table row loads the provider into the editors. doSave validates, checks for
 * duplicate facility id and state code pairs, saves through the provider manager and updates the
 * list model. delete refuses when users or patients reference the facility; otherwise it writes an
 * audit row and deletes inside a progress dialog.
 */
package com.eldano.hospice.admin.ui.editors;

import com.eldano.app.PluginResourceManager;
import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.admin.ui.Messages;
import com.eldano.hospice.admin.ui.model.ProviderPreferencesModel;
import com.eldano.hospice.admin.ui.model.ProviderPreferencesModel.SelectedMeasures;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.ProviderMap;
import com.eldano.hospice.topic.ui.model.ComboValueDesc;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.eldano.qutf.ui.forms.NonExpandableForm;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.IFontProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.admin.editors.AbstractAdminEditor;
import org.ifmc.qms.admin.editors.AdminListModel;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.utils.NumberUtils;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.module.util.TopicRule;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.forms.editors.ListValueAdapter;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.ScrolledFormContainer;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.IModelPropertyEditorAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IPropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.SimplePropertyEditorFactory;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * Relies on the base editor for validationMap, validationListener, getEditor, registerValidator
 * and the table viewer; this class supplies the facility forms, table columns, persistence and
 * delete rules.
 */
public class ProviderEditor extends AbstractAdminEditor {
	
	public static final String PROVIDER_EDITOR_ID = "org.ifmc.cart.admin.ui.editors.providereditor";
	private final String helpFormat = "/html/Facility/element/{0}.htm";
	
	/**
	 * @uml.property  name="viewOnly"
	 */
	boolean viewOnly = false;
	
	/**
	 * @uml.property  name="cartProviderModel"
	 */
	private AdminListModel cartProviderModel;		
	/**
	 * @uml.property  name="provider"
	 */
	private Provider provider;
	/**
	 * @uml.property  name="qForCat2"
	 */
	private EList<Question> qForCat2;		
	
	/**
	 * Heading text that sends a RightForm down the preferences branch of createRightFormEditors
	 * instead of the question-editor branch.
	 */
	private static final String PREFERENCES = "Facility Preferences";
	
	/**
	 * Heading of the RightForm whose client area is being built; RightForm.createClientArea sets
	 * it just before calling createRightFormEditors, which calls equals on it and so needs it
	 * non-null.
	 */
	private String detailType;
	
	/**
	 * Stays null unless the preferences branch ran for a system admin; validatePreferences,
	 * createNew and refreshGUIWithSavedData test it for null to skip all preferences work.
	 */
	private ProviderPreferencesModel providerPreferencesModel;		
	private CheckboxTreeViewer preferencesTreeViewer;			
	/**
	 * Text last read from the TIME_PERIOD combo by getSelectedTimePeriod.
	 */
	private String selTimePeriod = null;
	/**
	 * Question name to editor for every question editor built so far; it is shared across all
	 * RightForms, so the post-pass in createRightFormEditors revisits editors from earlier forms
	 * too.
	 */
	private Map<String,IPropertyEditor> cntrls = new HashMap<String,IPropertyEditor>();
	private final AuditTableDAO auditTableDAO = new AuditTableDAO();
	private final ProviderDAO provDao = new ProviderDAO();

	@Override
	public void init(IEditorSite site, IEditorInput input)
			throws PartInitException {
		super.init(site, input);
	}
	
	public Control createRightFormEditors(Composite parent, IWidgetSettings widgetSettings)  
	{
		Composite comp = new Composite(parent, widgetSettings.getStyle("Composite.Style"));
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		comp.setLayout(gridLayout);
		
		widgetSettings.setupControl(comp);
		
		// View-only state is read before any editor is created, because each editor receives
		// this.viewOnly when the factory builds it.
		setViewOnly(DataModelUtil.isUserViewOnly());

		// Question forms take this branch; the preferences branch below also needs a system admin
		// who is not a CDAC user.
		if (!detailType.equals(PREFERENCES)) {
			
			SimplePropertyEditorFactory factory = new SimplePropertyEditorFactory();
	
			try {
			
			// qForCat2 holds the questions of the RightForm currently building, as set in
			// RightForm.createClientArea.
			EList<Question> questions = qForCat2;
			
			Iterator<Question> ques = questions.iterator();
			
			while (ques.hasNext()) {				
				
				Question question = (Question) ques.next();
				String name = question.getName();
				// Required questions get a trailing star on their label; for example, a required
				// question described as Zip is labelled Zip*.
				String description = question.getDescription() + (question.getRequired().equals(Decision.TRUE) ? "*" : "");
				
				LogUtils.log(name + " - " + description, "KH");
				
				Display display = question.getDisplayType();
				
				EList<Answer> answerList = question.getAnswer();			
				Iterator<Answer> ans = answerList.iterator();
				// One list per question of answer name and description pairs; it is final so that
				// the anonymous list content provider below can return it as the combo's choices.
				final List<ComboValueDesc> comboValues = new ArrayList<ComboValueDesc>();
				while (ans.hasNext()) {
					Answer answer = (Answer) ans.next();
					String an = answer.getName();		
					String aDesc = answer.getDescription();
					comboValues.add( new ComboValueDesc(an, aDesc) );
				}
				
				// Display type value 1 gets a ListValueAdapter whose store and load do nothing;
				// every other display type goes through the combo-box adapter branch.
				if (display.getValue() == 1) {
					IModelPropertyEditorAdapter input = new ListValueAdapter() {
						public void store() {}
						public void load() {}
					};
					
					PropertyEditor pe = (PropertyEditor) factory.createEditor(widgetSettings, display.getValue(), description, input, this.viewOnly, question);
					pe.setQuestion(question);
					pe.setRequired(question.getRequired().equals(Decision.TRUE));
					pe.setLabelText(description);
					
					pe.getFieldEditor(parent);
					
					// Index 1 of the returned controls is given a fill layout with width hint 72;
					// any exception here or elsewhere in the loop lands in the catch below, which
					// stops the remaining questions while keeping the editors already in cntrls.
					Control[] peCtl = pe.getFieldEditor(comp).getControls(comp);
					GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
					gridData.widthHint = 72;
					peCtl[1].setLayoutData(gridData);
					
					pe.getInput().addValueChangeListener(new PropertyEditorChangeListener());
					// The name passed here is the key that getEditor later uses, for example
					// FAC_ID.
					registerValidator(name, pe, validationListener);
					
					cntrls.put(name, pe);
				} else {
					// getValue maps the shown description back to the answer name; with an answer
					// named Y described as Yes, a selected value of Yes returns Y, and a value
					// matching no description is returned unchanged.
					IModelPropertyEditorAdapter input = new DefaultComboBoxValueAdapter() {
						public Object getValue() {
							Object o = super.getValue();
							Question currentQuestion = (Question)this.getQuestion();
							if (currentQuestion != null)
							{
								EList<Answer> answerList = currentQuestion.getAnswer();			
								Iterator<Answer> ans = answerList.iterator();
								
								while (ans.hasNext()) {
									Answer answer = (Answer) ans.next();
									String an = answer.getName();		
									String aDesc = answer.getDescription();
									// The super value must be non-null when the question has
									// answers, because toString is called on it.
									if (aDesc.equals(o.toString()))
									{	
										return an;
									}
								}
							}
							return o;
						}
						
						// ComboValueDesc entries are shown by their toString; any other element
						// falls back to the default label text.
						protected ILabelProvider createLabelProvider() {
				            return new LabelProvider() {
				                @Override
								public String getText(Object element) {
				                    if (element instanceof ComboValueDesc) {
				                    	ComboValueDesc cvd = (ComboValueDesc) element;
				                        return cvd.toString();
				                    }
				                    return super.getText(element);
				                }
				            };
				        }
						
				    	// The input element is ignored; the choices are always this question's
				    	// comboValues list.
				    	protected IListContentProvider createListContentProvider(Object object) {
							return new DefaultAttributeListContentProvider() {
								public Object[] getElements(Object inputElement) {
									Object[] answers = comboValues.toArray();									
									return answers;
								}
							};
						}
					};
					
					
					// getValue above reads this question back through getQuestion and skips the
					// name mapping when it is null.
					input.setModelObject(question);
					
					PropertyEditor pe = null;
					
						pe = (PropertyEditor) factory.createEditor(widgetSettings, display.getValue(), description, input, this.viewOnly, question);
						
						pe.setRequired(question.getRequired().equals(Decision.TRUE));
					
					// String editors keep leading and trailing spaces; doSave trims only the
					// facility name, and only for an existing provider.
					if (pe instanceof StringEditor) {
						StringEditor se = (StringEditor) pe;
						se.setEnableTrim(false);
					}
					
					QMSFieldEditor fieldEditor = pe.getFieldEditor(parent);
					if (fieldEditor instanceof ComboBoxFieldEditor) {
						ComboBoxFieldEditor combo = (ComboBoxFieldEditor) fieldEditor;
						combo.setDropDown(true);
					}
					
					// In this branch view-only mode also disables the field editor; the
					// display-type-1 branch relies only on the flag passed to the factory.
					if (viewOnly) {
						fieldEditor.setEnabled(false);
					}
	
					Control[] peCtl = pe.getFieldEditor(comp).getControls(comp);
					GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
					gridData.widthHint = 72;
					peCtl[1].setLayoutData(gridData);
					
					pe.getInput().addValueChangeListener(new PropertyEditorChangeListener());
					registerValidator(name, pe, validationListener);
					cntrls.put(name, (PropertyEditor)pe);
					
				}
			}
			} catch (Exception e) {
				LogUtils.log("Exception in createRightFormEditors: " + e.getMessage(), "KH", e);
			}
			
			// A post-pass over all registered editors applies per-question settings;
			// getFieldEditor(null) is used to reach the field editor already created above.
			Set<String> keys = cntrls.keySet();
		    Iterator<String> iterator = keys.iterator();
		    while (iterator.hasNext()) {
		    	String questionName = iterator.next();
		    	PropertyEditor editor = (PropertyEditor) cntrls.get(questionName);
		    	QMSFieldEditor fieldlEditor = editor.getFieldEditor(null);
		    	
		    	if (questionName.equals("FAC_ID")) {
			    	// Data entry users cannot change the facility id of the record they see.
			    	if (AdminUtil.isTheUserDataEntry(AdminUtil.getLoggedInUser())) {
			    		fieldlEditor.setEditable(false);
			    	}
		    	}
		    	
		    	Question question = editor.getQuestion();
		    	// Max length is applied only when the question's value is an integer string; for
		    	// example, "12" limits input to 12 characters, while an empty or non-numeric value
		    	// leaves the editor's default.
		    	if ( (question.getMaxLength() != null) && (! question.getMaxLength().equals("")) ) {
		    		if (NumberUtils.isNumericInteger(question.getMaxLength())) {
		    			fieldlEditor.setMaxLength(new Integer(question.getMaxLength()).intValue());
		    		}
		    	}
		    	
		    	if (questionName.equals("A0100A")) {
		    		// Accessible descriptions append format rules directly after the question
		    		// description, with no separator, for screen readers.
		    		fieldlEditor.setAccessibleDescription( question.getDescription() + "This field must contain 10 numeric digits if answered." );
		    	} else if (questionName.equals("A0100B")) {
		    		fieldlEditor.setAccessibleDescription( question.getDescription() + "Required Field. Allowable characters are zero through nine, capital A through capital Z, or " + 
		    		"lower case A through lower case Z, with a max length of twelve." );
		    	} else if (questionName.equals("FAC_PHONE")) {
		    		fieldlEditor.setAccessibleDescription( question.getDescription() + "Allowable characters are 10 numeric characters 0 through 9.  Parenthesis and dashes are not needed. No spaces are allowed" );
		    	} else if (questionName.equals("FAC_EXTEN")) {
		    		fieldlEditor.setAccessibleDescription( question.getDescription() + "Allowable characters are 5 numeric characters 0 through 9.  No spaces are allowed." );
		    	} else if (questionName.equals("FAC_ZIP")) {
		    		fieldlEditor.setAccessibleDescription( question.getDescription() + "Allowable characters are 5 numeric characters 0 through 9. " );
		    	}
		    }
			return comp;
			
		} else if (!(AdminUtil.isTheUserCDAC()) && AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser()) 
				&& detailType.equals(PREFERENCES)) { 
			
			// Preferences branch: the parent fills the available space so that the tree added
			// below can grow.
			parent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
			
			providerPreferencesModel = new ProviderPreferencesModel();
			
			// The combo is registered as TIME_PERIOD so that getSelectedTimePeriod, createNew and
			// refreshGUIWithSavedData can reach it through getEditor.
			ComboBoxEditor timePeriodEditor = new ComboBoxEditor(widgetSettings);
			timePeriodEditor.setRequired(true);
			timePeriodEditor.setLabelText("Time Period*");
			timePeriodEditor.setInput(new TimePeriodComboBoxAdapter());
			
	    	ComboBoxFieldEditor timePeriodFieldEditor = (ComboBoxFieldEditor) timePeriodEditor.getFieldEditor(comp);
	    	timePeriodFieldEditor.setDropDown(true);
			
			Control[] timePeriodEditorCtl = timePeriodFieldEditor.getControls(comp);				
			timePeriodEditorCtl[1].setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
			// Changing the time period rebuilds the tree through TimeEditorPropChangeListener.
			timePeriodEditor.getInput().addValueChangeListener(new TimeEditorPropChangeListener());
			registerValidator("TIME_PERIOD", timePeriodEditor, validationListener);

			Label note = new Label(comp, widgetSettings.getStyle("Label.Style"));
			String message = "Please select HIS record types.";
			note.setText(message);
			widgetSettings.setupControl(note);
			
			GridData labelGridData = new GridData(GridData.BEGINNING, GridData.END, true, false);
			labelGridData.horizontalSpan = 2;
			note.setLayoutData(labelGridData);
			
			preferencesTreeViewer = new CheckboxTreeViewer(comp);
			GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);			
			gridData.horizontalSpan = 2;
			preferencesTreeViewer.getTree().setLayoutData(gridData);
			preferencesTreeViewer.setContentProvider(new PreferenceTreeContentProvider());
			preferencesTreeViewer.setLabelProvider(new PreferenceTreeLabelProvider());
			// Keeps topic and measure check states consistent with each other and mirrors them
			// into the model's SelectedMeasures.
			preferencesTreeViewer.addCheckStateListener(new ICheckStateListener() {

				public void checkStateChanged(CheckStateChangedEvent event) {
					
					// Any check change marks the editor dirty, even one reverted just below.
					setDirty(true);
					
					/*
					 * Add or remove the element that was checked or unchecked along with any children elements
					 */

					if (event.getElement() instanceof TopicRule) {

						TopicRule topicRule = (TopicRule) event.getElement();
						
						String parentTopic = providerPreferencesModel.getParent(topicRule);

						// If the parent for the TopicRule is not checked, then uncheck this TopicRule
						LogUtils.log("checkStateChanged: TopicRule: " + topicRule.getName() + " - " + topicRule.getDescription() + " parentTopic: " + parentTopic, "KH");
						// A measure cannot stay checked under an unchecked topic; this branch
						// still calls updateProviderSelectedMeasures with false, which creates an
						// empty SelectedMeasures entry when the topic has none for this version.
						if ( !preferencesTreeViewer.getChecked(parentTopic) ) {
							preferencesTreeViewer.setChecked(topicRule, false);
						}
						
						if (preferencesTreeViewer.getChecked(topicRule)) {
							updateProviderSelectedMeasures(parentTopic, topicRule, true);
						} else {
							updateProviderSelectedMeasures(parentTopic, topicRule, false);
						}
						
						// The topic is unchecked when none of its measures remain checked; for
						// example, with measures A and B where only A is checked, unchecking A
						// also unchecks the topic.
						List<TopicRule> topicMeasures = providerPreferencesModel.getMeasures(parentTopic);
						boolean isOtherTopicRuleChecked = false;
						for (TopicRule tr: topicMeasures) {
							if ( preferencesTreeViewer.getChecked(tr) ) {
								isOtherTopicRuleChecked = true;
								break;
							}
						}
						
						if ( !isOtherTopicRuleChecked ) {
							preferencesTreeViewer.setChecked(parentTopic, false);
						}
						
						return;
					}
					
					// Topic rows are plain strings. Checking a topic checks all its measures and
					// makes the SelectedMeasures entry for the selected time period's version name
					// every one of them, adding that entry if none exists. Unchecking removes each
					// name from the existing entry.
					boolean flag = false;
					if (event.getChecked()) {
						flag = true;
					} else {
						flag = false;
					}
					
					// Topic rows are the plain String keys of the tree input, so toString returns
					// the topic name.
					String selectedTopic = event.getElement().toString();
					
					List<TopicRule> measuresList = providerPreferencesModel.getMeasures(selectedTopic);
					
					if (measuresList != null) {
						List<String> initialMeasureList = new ArrayList<String>();
						
						for (Iterator iterator = measuresList.iterator(); iterator.hasNext();) {
							TopicRule topicRuleObj = (TopicRule) iterator.next();
							preferencesTreeViewer.setChecked(topicRuleObj, flag);
	
								if (!flag) {
									updateProviderSelectedMeasures(selectedTopic, topicRuleObj, false);
								} else {
									initialMeasureList.add(topicRuleObj.getName());
								}
							}
						
						if (flag) {						
							// Needs a selected time period; the tree has rows only after
							// refreshPreferencesTree found one.
							String version = getSelectedTimePeriod().getVersion().toString();
							List<String> existingMeasureList = null;
							for (SelectedMeasures selMes : providerPreferencesModel.getSelectedMeasures()) {
								if (selMes.getTopic().equals(selectedTopic) && selMes.getVersion().equals(version)) {
									existingMeasureList = selMes.getTopicRules();
									break;
								}
							}
							if (existingMeasureList != null) {
								// The existing list is cleared and refilled in place, so the
								// SelectedMeasures entry keeps the same list object.
								existingMeasureList.clear();
								existingMeasureList.addAll(initialMeasureList);
							} else {
								SelectedMeasures selectedMeasure = providerPreferencesModel.new SelectedMeasures(selectedTopic, initialMeasureList, version);
								providerPreferencesModel.addSelectedMeasures(selectedMeasure);
							}
						}
					}
				}
			});
			
			// Tabbing out of the tree runs preferences validation.
			preferencesTreeViewer.getTree().addTraverseListener(new PreferencesValidationListener());
		}
		
		// Reached by the preferences form when the user is not a qualifying admin, so that form
		// shows an empty composite and providerPreferencesModel stays null.
		return comp;
	}
	public boolean isViewOnly() {
		return viewOnly;
	}

	/**
	 * @param viewOnly
	 * @uml.property  name="viewOnly"
	 */
	public void setViewOnly(boolean viewOnly) {
		this.viewOnly = viewOnly;
	}
	// Validates the preferences when the user tabs out of the tree and
	// keeps the focus on the tree while there is an error
	protected class PreferencesValidationListener implements TraverseListener {

		/**
		 * Only Tab traversal validates; arrow keys and other traversals inside the tree pass
		 * through untouched.
		 */
		public void keyTraversed(TraverseEvent e) {
			// Don't trigger validation event until the tab key is pressed
			if (e.keyCode != SWT.TAB) {
				return;
			}
			String error = validatePreferences();
			if (error != null) {
				openError(error);
			}
			/*
			 * If there was an error, don't give up focus.
			 */
			e.doit = (error == null);
			if (!e.doit) {
				((Control) e.getSource()).setFocus();
			}
		}
	}

	/**
	 * Flattens the measure names of every SelectedMeasures entry, across all topics and versions,
	 * into one list under PROVIDER_PREFERENCES and validates it with the inherited
	 * validateFields(Map); entries [A, B] and [C] give [A, B, C]. Returns null when there is no
	 * preferences form.
	 */
	private String validatePreferences() {
		
		if (providerPreferencesModel == null) {
			return null;
		}
		
		Map<String, FormData> valueMap = new LinkedHashMap<String,FormData>();
		List<String> topicRules = new ArrayList<String>();
		
		for (SelectedMeasures sms : providerPreferencesModel.getSelectedMeasures()) {
			LogUtils.log("validatePreferences(): " + sms.getTopicRules().toString(), "KH");
			topicRules.addAll(sms.getTopicRules());
		}				
		
		valueMap.put("PROVIDER_PREFERENCES", new FormData(new SingleData(topicRules, DataTypes.Type.List)));
		
		return validateFields(valueMap);
	}
	
	/**
	 * Rebuilds the tree for the selected time period: setInput triggers inputChanged, which
	 * unchecks every topic, and then updatePreferenceTreeItems re-checks the saved selections.
	 * setInput must run first so that the viewer knows the elements being checked.
	 */
	private void refreshPreferencesTree() {		
		
		TimePeriod tp = getSelectedTimePeriod();

		// With no period selected the tree keeps its old input.
		if (tp == null) {
			return;
		}

		TreeMap<String, List<TopicRule>> input = providerPreferencesModel.getTopicMeasuresMap(tp);
		preferencesTreeViewer.setInput(input);
		updatePreferenceTreeItems();
		preferencesTreeViewer.expandAll();

		Tree tree = preferencesTreeViewer.getTree();
		// Scrolls to the first topic; the topic map for the period must be non-empty, or indexing
		// the first item throws.
		tree.showItem(tree.getItems()[0]);
		tree.getHorizontalBar().setMinimum(1);
}

	/**
	 * Checks each topic and measure saved for this provider under the current period's version,
	 * limited to the topics that belong to that period.
	 */
	private void updatePreferenceTreeItems() {
		
		if (provider == null)  { // New
			return;
		}
		
		// The period is non-null here because refreshPreferencesTree returns early when it is
		// null.
		TimePeriod tp = getSelectedTimePeriod();
		String version = tp.getVersion().toString();
		
		Collection<SelectedMeasures> selectedMeasuresList = providerPreferencesModel.getSelectedMeasures();
		if (selectedMeasuresList == null 
				|| selectedMeasuresList.isEmpty()) {
			return;
		}
		
		Collection<String> topicNames = ProjectUtils.getTopicsNamesForSelTimePer(tp);

		for (SelectedMeasures selMes : selectedMeasuresList) {
			if (selMes.getVersion().equals(version)
					&& topicNames.contains(selMes.getTopic())) {  
				
				// Entries with no measures leave their topic unchecked, which matches the rule
				// that a topic without checked measures is unchecked.
				if (selMes.getTopicRules().isEmpty()) {
					continue;
				}

				preferencesTreeViewer.setChecked(selMes.getTopic(), true);
				for (String selMeas : selMes.getTopicRules()) {
					TopicRule measureObj = providerPreferencesModel.getTopicRule(selMes.getTopic(), selMeas);
					// Saved names that no longer match a measure of the topic are skipped.
					if (measureObj != null) {
						preferencesTreeViewer.setChecked(measureObj, true);
					}
				}
			}
		}
	
	}	
	/**
	 * 
	 * Method to update the provider's selected preferences
	 * 
	 * @param topicName Topic name
	 * @param topicRuleObj Measure
	 * @param checked boolean indicator of whether the measure is checked or unchecked
	 */
	private void updateProviderSelectedMeasures(String topicName, TopicRule topicRuleObj, boolean checked) {
		
		// Finds the SelectedMeasures entry for this topic and version, creating and registering an
		// empty one when none exists, and then adds or removes the measure name; for topic T under
		// version 2 with no entry, checking measure M yields a new entry T, [M], 2.
		List<String> updatedMeasureList = null;	
		
		// Requires a time period to be selected in the combo.
		String version = getSelectedTimePeriod().getVersion().toString();
		
		for (SelectedMeasures selMes : providerPreferencesModel.getSelectedMeasures()) {
			if (selMes.getTopic().equals(topicName)
					&& (selMes.getVersion().equals(version))) {
				updatedMeasureList = selMes.getTopicRules();
				break;
			}
		}
		if (updatedMeasureList == null) { // No entries for Topic Name - create it
			updatedMeasureList = new ArrayList<String>();
			
			SelectedMeasures selectedMeasure = providerPreferencesModel.new SelectedMeasures(topicName, updatedMeasureList, version);
			providerPreferencesModel.addSelectedMeasures(selectedMeasure);
		}
		
		if (checked) {
			updatedMeasureList.add(topicRuleObj.getName());
		} else {
			updatedMeasureList.remove(topicRuleObj.getName());
		}
	}

	
	/**
	 * Returns the time period matching the entry selected in the time period combo box
	 */
	private TimePeriod getSelectedTimePeriod() {
		// Matches the combo text against comboBoxDisplayValue for each period from
		// getNTimePeriods(false); returns null when the combo is empty or nothing matches. Callers
		// that read the version dereference the result without checking.
		selTimePeriod = getStringValue(getEditor("TIME_PERIOD"));
		if (StringUtils.isNotEmpty(selTimePeriod)) {
			for (Iterator iterator = providerPreferencesModel.getNTimePeriods(false).iterator(); iterator
					.hasNext();) {
				TimePeriod tp = (TimePeriod) iterator.next();
				
				if (selTimePeriod.equals(providerPreferencesModel.comboBoxDisplayValue(tp))) { 
					return tp;
				}						
			}			
		}
		return null;
	}	
	
	/**
	 * The combo's choices are the model's getTimePeriodDisplay strings, the same strings that
	 * getSelectedTimePeriod matches and that createNew and refreshGUIWithSavedData select by index
	 * 0.
	 */
	public class TimePeriodComboBoxAdapter extends DefaultComboBoxValueAdapter {
		
		protected IListContentProvider createListContentProvider(Object object) {
			return new DefaultAttributeListContentProvider() {

				@Override
				public Object[] getElements(Object inputElement) {
					return providerPreferencesModel.getTimePeriodDisplay().toArray();
				}
			};
			
		}	
			
		
	}

	/**
	 * Runs the base change handling and then refreshes the tree; inEvent stops a nested
	 * propertyChange on this listener from starting a second refresh while one is running.
	 */
	public class TimeEditorPropChangeListener extends PropertyEditorChangeListener {

		boolean inEvent = false;

			public void propertyChange(PropertyChangeEvent pce) {
			super.propertyChange(pce);

			if (inEvent) {
				return;
			}
			inEvent = true;
			// The values are compared by reference, so two distinct but equal strings still cause
			// a refresh; no refresh happens before the tree viewer exists.
			if ((pce.getOldValue() != pce.getNewValue())
					&& (preferencesTreeViewer != null)) {				
							refreshPreferencesTree();
				}
			inEvent = false;
		}
	}

	// Content provider for the preferences tree
		public class PreferenceTreeContentProvider implements ITreeContentProvider {
			public void dispose() {
			}
			
			/**
			 * Topic names come back in the TreeMap's sorted key order.
			 */
			public Object[] getElements(Object inputElement) {
				return ((TreeMap)inputElement).keySet().toArray(); 
			}
			
			/**
			 * Every topic of the new input starts unchecked; updatePreferenceTreeItems re-checks
			 * the saved ones after setInput.
			 */
			public void inputChanged(Viewer viewer, Object oldInput,
					Object newInput) {
				
				if (newInput != null) {
					Set<String> topics = ((TreeMap)newInput).keySet();
					for (String t: topics) {
						LogUtils.log("inputChanged(): " + t, "KH");
						preferencesTreeViewer.setChecked(t, false);
					}					
				}
				
			}
			@SuppressWarnings("unchecked")
			public Object[] getChildren(Object parentElement) {				
				// Only topic strings have children, namely their measures from the model; measures
				// are leaves.
				if (parentElement instanceof String) {
					String topic = (String) parentElement;
					LogUtils.log("getChildren(): " + topic, "KH");
					return providerPreferencesModel.getMeasures(topic).toArray();
				}
				return null;
			}			
			
			public Object getParent(Object element) {
				if (element instanceof TopicRule) {
					LogUtils.log("getParent(): " + ((TopicRule)element).getName() + " - " + ((TopicRule)element).getDescription(), "KH");
					return providerPreferencesModel.getParent((TopicRule)element);
				}
				return null;
			}
			
			// Topic elements are parent elements
			public boolean hasChildren(Object element) {
				// Asks getChildren only for topic strings, so a TopicRule always reports no
				// children.
				Object[] obj = null;
				if (element instanceof String) {
					LogUtils.log("hasChildren(): " + element, "KH");
					obj = getChildren(element);
				}
				return obj == null ? false : obj.length > 0;
			}
		}

		@SuppressWarnings("restriction")
		public class PreferenceTreeLabelProvider extends LabelProvider implements IFontProvider {
			@Override
			public String getText(Object element) {
				if (element instanceof TopicRule) {
					TopicRule rule = (TopicRule) element;			
					// Measures show their name followed by their description; topics show their
					// own string.
					return rule.getName() + " " + rule.getDescription();
				}
				return super.getText(element);
			}

			/**
			 * Required measures are bold; null keeps the tree's default font.
			 */
			public Font getFont(Object element) {
				if ( (element instanceof TopicRule) 
						&& ((TopicRule)element).isRequired() ) {
					Font boldFont = JFaceResources.getFontRegistry().getBold(JFaceResources.DEFAULT_FONT);
					return boldFont;
				}				
				return null;
			}			
		}
		
	@Override
	public void createNew() {				
			// When the user declines to discard unsaved edits, the previous row is selected again
			// and nothing is cleared.
			if (isDirty()) {
				if (!dirtyConfirmation()) {
					// Go back to same row selected
					getTableViewer().getTable().setSelection(getLastSelectedRow());
					return;
				}
			}
			
			// The new flag is set only while the form is reset and cleared again at the end.
			setNewFlag(true);
			closeValidator();
			clear();
			getTableViewer().getTable().deselectAll();

			getEditor("FAC_ID").getFieldEditor(null).setFocus();
			// A null provider makes the next doSave create a new record.
			initializePersistanceObject();
			refreshConsumerButtons();
			
			// New records start with no selected measures and the first time period, which must
			// exist for index 0.
			if (providerPreferencesModel != null) {
				providerPreferencesModel.initializeSelectedMeasures(null);
				getEditor("TIME_PERIOD").setValue(providerPreferencesModel.getTimePeriodDisplay().get(0));
			}
			
			setNewFlag(false);
	}

	
	/**
	 * This is a callback that will allow us to create the viewer and initialize it.
	 */
	public void createPartControl(Composite parent) {
		// Calls the no-argument init, which loads the ProviderMap search area before the base
		// class builds the parts.
		init();
		
		super.createPartControl(parent);
		getFormPage().setTitle("Facility Information");
	}

	
	/**
	 * Loads the project model named Facility and adds one RightForm per category, in model order,
	 * headed by the category description; a category headed Facility Preferences gets the
	 * preferences form.
	 */
	public IForm createBottomForm() {
		super.createBottomForm();
		
		ScrolledFormContainer formContainer = new ScrolledFormContainer();
		getSplitFormContainer().setRightForm(formContainer);

		Project p = ProjectUtils.getProject();
		Model model = null;
		
		@SuppressWarnings("unchecked")
		
		EList<org.ifmc.qms.project.Model> m = p.getModel();
		
		Iterator iter = m.iterator();
		
		org.ifmc.qms.project.Model mod = null;
		
		while (iter.hasNext()) {
			mod = (org.ifmc.qms.project.Model) iter.next();
			if (mod.getName().equals("Facility")) {
				break;
			}
		}
		
		PluginResourceManager prm = new PluginResourceManager();
		model = prm.loadModel(mod);
		
		if (model != null) {
			
			EList<Category> el = model.getCategory();
			
			Iterator<Category> it = el.iterator();
			Category cat;
			
			while (it.hasNext()) {
				cat = (Category) it.next();
				RightForm rightForm1 = new ProviderEditor.RightForm(cat.getDescription(), cat.getQuestion());
				formContainer.addForm(rightForm1);
			}
		}
		
		createRightForms(formContainer);
		
		return getSplitFormContainer();
	}

	/**
	 * Copies editor values into the current provider and saves cartProvider through the provider
	 * manager, passing the id read before the copy; doSave passes that same provider object.
	 * Returns the saved provider, or null on failure.
	 */
	private Provider save(Provider cartProvider) {
		String oldKey = getProvider().getId();
		Shell shell = getSite().getWorkbenchWindow().getShell();
		Cursor currentCursor = shell.getCursor();
		// Shows a wait cursor for the save; the finally block restores the previous cursor and
		// disposes this one.
		Cursor waitCursor = new Cursor( shell.getDisplay(), SWT.CURSOR_WAIT );

		
		try {	
			shell.setCursor(waitCursor);
			
			collectUserEnteredData(getProvider());
			
			Provider cartProv = AdminManager.getProviderManager().save(cartProvider,oldKey);
			
			return cartProv;
		} catch (Exception e) {
			// disable error msg if user selected autoSaveAll
			ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
			boolean forceAutoSaveAll = StringUtils.equalsIgnoreCase((String)session.getAttribute("forceAutoSaveAll"), Boolean.TRUE.toString());
			
			if (!forceAutoSaveAll) {
				ExceptionHandler.handleException( e,true );
			}
			// On failure null is returned. The error dialog is shown only when the
			// session's forceAutoSaveAll is not true, ignoring case.
			return null;
		} finally {
			
			shell.setCursor(currentCursor);
			if (waitCursor != null) {
				if (!waitCursor.isDisposed()) {
					waitCursor.dispose();
					waitCursor = null;
				}
			}
		}

	}
	 /**
	  * Loads the ProviderMap search area; createPartControl calls it before building the parts.
	  */
	 protected void init() {
		 ProviderMap.loadSearchArea();
	 }
	   
	/**the method has been created for the duplicate facility check*/
	 public Provider duplicateFacilityCheck	(String facId,String stateCode) {
		 CriteriaQuery query = new CriteriaQuery();
			query.add(Restrictions.eq("facilityId", facId));
			query.add(Restrictions.eq("facilityStateCode", stateCode));

			List<Provider> duplicateProviders = null;
			try {
				duplicateProviders = provDao.find(query);
				if (duplicateProviders.isEmpty()) {
					return null;
				}
				return duplicateProviders.get(0);
			} catch (Exception e) {
				ExceptionHandler.handleException(e,true);
			}
			return null;
		}
	 
	 /**
	  * Joins the base errors and the preferences error with a newline; for example, X and Y give
	  * "X\nY". Returns null only when neither produced an error.
	  */
	 @Override
		protected String validateFields() {
			String errors = super.validateFields();
			
			String error = validatePreferences();
			if (StringUtils.isNotEmpty(error)) {
				if (errors == null) {
					errors = error;
				} else {
					errors = errors + "\n" + error;
				}
			}
			return errors;
		}
	 
	 /**
	  * Saves the form: an optional 508 prompt, validation, duplicate checks, then create or
	  * update, list refresh and reselection. Every early exit except the Escape-key case marks the
	  * monitor cancelled.
	  */
	 public void doSave(IProgressMonitor monitor){
			//check if the user wishes to use the 508 features.  Not necessary to prompt them this message if they just force auto save, because they don't see the message
			int rc = 0;
			ISession forceAutoSaveAllSession = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
			String forceAutoSaveAll = (String)forceAutoSaveAllSession.getAttribute("forceAutoSaveAll");
			String enable508 = (String)forceAutoSaveAllSession.getAttribute("enable508features");		

			// The 508 prompt appears only when enable508features is exactly "true" and
			// forceAutoSaveAll is not; a result of 2 cancels the save, and -1 returns without
			// cancelling the monitor.
			if (StringUtils.equals(enable508, Boolean.TRUE.toString()) && !StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString())){
				rc = save508Dialog();
				if (rc == 2) {//cancel
					monitor.setCanceled(true);
					return;
				} else if (rc == -1) {//escape key pressed
					return;
				}
			}
			
			try {		
				String error = validateFields();
				if(error!=null){
					openError(error);
					monitor.setCanceled(true);
					return;
				}
				
				String facId = getStringValue(getEditor("FAC_ID"));
				String stateCode = getStringValue(getEditor("STATE_CD"));
				ComboBoxFieldEditor stateCodeField = (ComboBoxFieldEditor) getEditor("STATE_CD").getFieldEditor(null);//state Code field
				
				// With no provider loaded, the id and state pair must be unused before a new
				// provider object is created and stored in the field.
				if(this.provider == null){
				Provider duplicateProvider = duplicateFacilityCheck(facId,stateCode);
				
				if(duplicateProvider != null){
					MessageDialog.openError(getSite().getShell(),"Duplicate Facility","This Facility already exists in the database.");
					monitor.setCanceled(true);
					
					stateCodeField.getComboField().setFocus();
					return;
				}
				Provider provider = AdminManager.getInstance().createNewProvider();
				setProvider(provider);

				}
				boolean newProvider = false;
				
				// A provider without an id has never been saved, so it is added to the list model
				// rather than updated.
				if(this.provider.getId() == null){
					newProvider = true;
				} else {
					
					String currentFacId = getProvider().getFacilityId();
					
					if(currentFacId == null){
						currentFacId = "";
					}
					// The duplicate check runs only when the key changes: the facility id is
					// compared ignoring case and the state code exactly. Changing ab1 to AB1 in
					// the same state skips the check, while changing only the state runs it.
					if (!currentFacId.equalsIgnoreCase(facId)) {
						
						Provider duplicateProvider = duplicateFacilityCheck(facId,stateCode);
    					
						if(duplicateProvider != null){
    						MessageDialog.openError(getSite().getShell(),"Duplicate Facility","This Facility already exists in the database.");
    						monitor.setCanceled(true);
    						stateCodeField.getComboField().setFocus();
    						return;
    					}
					} else {
						
						String providerStateCode = getProvider().getFacilityStateCode();
						if(providerStateCode == null){
							providerStateCode = "";
						}
						
						if(!providerStateCode.equals(stateCode)){
				
							Provider duplicateProvider = duplicateFacilityCheck(facId,stateCode);
	    					
							if(duplicateProvider != null){
	    						MessageDialog.openError(getSite().getShell(),"Duplicate Facility","This Facility already exists in the database.");
	    						monitor.setCanceled(true);
	    						stateCodeField.getComboField().setFocus();
	    						return;
	    					}
						}
					}
				}
		
		if (newProvider) {

			// This is the provider field, which setProvider filled above.
			Provider savedProvider = save(provider);
			if (savedProvider == null) {
				monitor.setCanceled(true);
				return;
			}
			provider = savedProvider;

			cartProviderModel.addObject(provider);
		} else {
			// Trim off leading/trailing white space before saving
			String facName = provider.getFacilityName().trim();
			provider.setFacilityName(facName);
				
			Provider savedProvider = save(provider);
			if (savedProvider == null) {
				monitor.setCanceled(true);
				return;
			}
			provider = savedProvider;
			
			cartProviderModel.objectChanged(provider);
		}
		
		// reselectRow and setDirty(false) are reached only after a successful save.
		reselectRow(provider);
		setDirty(false);
		
		} catch (Exception e) {
			// Save errors are logged and reported, and the save is cancelled. The editor stays dirty
			// and no 508 follow-up is shown.
			LogUtils.log("Not able to save data.", "com.eldano.hospice.admin.ui.editors", e);
			monitor.setCanceled(true);
			if (!StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString())) {
				ExceptionHandler.handleException( e,true );
			}
			return;
		}						
			
		if (StringUtils.equals(enable508, Boolean.TRUE.toString()) && !StringUtils.equals(forceAutoSaveAll, Boolean.TRUE.toString())){
			// After a successful save, a 508 result of 0 closes the window and any other result
			// shows the save message.
			if(rc == 0){
				closeWindow();	
			} else {
				save508Message();
			}
		}

	}
	 
	 	/**
	 	 * Marks the editor as holding no persisted record, so the next save creates one.
	 	 */
	 	public void initializePersistanceObject() {
			provider = null;
		}
		
		public void setTableViewerInput() {
			
			List<Provider> cartProvidersList = null;			
			
			// Data entry users see only their own facility, reloaded by id; everyone else sees all
			// providers. The list model is kept in cartProviderModel, which doSave and delete
			// update.
			if (AdminUtil.isTheUserDataEntry(AdminUtil.getLoggedInUser())) {
				User currentUser = AdminUtil.getLoggedInUser();
				Provider p = AdminUtil.getProviderManager().loadByProviderId(currentUser.getProvider().getId());
				cartProvidersList = new ArrayList<Provider>();
				cartProvidersList.add(p);
			} else {
				cartProvidersList = AdminUtil.getProviderManager()
						.retrieveAll();
			}
			cartProviderModel = new AdminListModel(cartProvidersList);
			getTableViewer().setInput(cartProviderModel);
		}
		
		public void refreshDataOnSelectionChanged(SelectionChangedEvent event) {
			IStructuredSelection ssel = (IStructuredSelection) event
			.getSelection();
			
			// The first selected element becomes the current provider; the editor is marked clean
			// after its data is loaded.
			provider = (Provider) ssel.getFirstElement();
			
			refreshGUIWithSavedData(provider);
			
			setDirty(false);
		}
		
		public String[] getTableColumnsNames() {
			String[] columns = ProviderMap.getTableColumnNames();
			return columns;
		}

		public String getTableColumnText(Object element, int columnIndex) {
			String result = "";	
			
			Provider provider = (Provider) element;
	
			// The cell text comes from ProviderMap for the given column index, using the same
			// column set that getTableColumnsNames returns.
			result = ProviderMap.getDesc(provider, columnIndex, true).toString();
	
			return result;
		}
	
	@Override
	public void dispose() {
		// Drops the references held by the editor before the base class disposes the rest.
		provider = null;		
		cartProviderModel = null;		
		qForCat2 = null;		
		detailType = null;		
		providerPreferencesModel = null;		
		preferencesTreeViewer = null;		
		selTimePeriod = null;		
		cntrls = null;
				
		super.dispose();
	}
	
		
	/**
	 * Holds one category's questions; createClientArea publishes its heading and questions into
	 * the shared editor fields and then builds through createRightFormEditors, so those fields
	 * reflect the form built last.
	 */
	public class RightForm extends NonExpandableForm {

		private EList<Question> qForCat;
	
		public RightForm(String headingText, EList<Question> q) {
			setHeadingText(headingText);
			qForCat = q;
		}
	
		protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
			detailType = getHeadingText();
			qForCat2 = qForCat;
			
			return createRightFormEditors(parent, widgetSettings);
		}
	}
		
	public void refreshGUIWithSavedData(Object obj) {
		Provider provider = (Provider) obj;
		
		// ProviderMap fills the registered editors from the provider through validationMap and
		// applies the view-only flag.
		ProviderMap.refreshGUIWithSavedData(provider, validationMap, isViewOnly());
		
		// Reloads the provider's saved measures and selects the first time period.
		if (providerPreferencesModel != null) {
			LogUtils.log("provider.getName(): " + provider.getFacilityName(), "org.ifmc.qms", 1);
			providerPreferencesModel.initializeSelectedMeasures(provider.getId());
			getEditor("TIME_PERIOD").setValue(providerPreferencesModel.getTimePeriodDisplay().get(0));
		}
	}
	
	public Provider collectUserEnteredData(Object obj) throws Exception {
		Provider provider = (Provider) obj;

		// Writes the values of the registered editors into the given provider and returns the same
		// object.
		ProviderMap.collectUserEnteredData(provider, validationMap);
		
		return provider;	
	}
	public Provider getProvider() {
		return provider;
	}
	
	public void setProvider(Provider provider) {
		this.provider = provider;
	}
 
	protected FormValidator getFormvalidator() throws ExpressionEngineException {
		// Validation rules come from the validator registered as facility.
		FormValidator validator = FormValidatorFactory.createValidator("facility");
		return validator;	
	}
	
	public void delete() {

		//remove the facility if there are no patients tied to it
		
		//check the user's role.  Exit now if user doesn't have the required role
		ISession roleSession = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// Users with the Data Entry role get no delete and no message.
		User currentUser = (User) roleSession.getAttribute("USER");
		if (AdminUtil.userHasRole(currentUser, "Data Entry"))
			return;
		
		//Check if the current record has been modified without being saved
		//if so alert user and don't proceed
		if (isDirty() ) {
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getShell(), "Delete Facility", "This record is currently not saved.  Please save before deleting.");
			return;
		}
		int rc2 = -1;
		
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		boolean enable508 = StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"), Boolean.TRUE.toString());
		// Nothing is deleted once the login session has timed out.
		if (LoginTimeOutManager.isSessionTimedOut()){
			return;
	}

		try {
			boolean confirm = false;
			
			IStructuredSelection selection = (IStructuredSelection)getTableViewer().getSelection();
			
			if ( (selection != null) && (!selection.isEmpty()) ) { 
				
				// A 508 dialog result of 2 or -1 stops the delete; 0 and 1 lead to the follow-up
				// messages at the end.
				if (enable508){
					rc2 = delete508Dialog();
					if(rc2 == 2 || rc2 == -1){
						return;
					}	
				}
				
				final Provider facility = (Provider) selection.getFirstElement();
				
				// See if there are any users or patients tied to this facility
				final UserDAO usersDao = new UserDAO();
				CriteriaQuery queryUser = new CriteriaQuery();
				queryUser.add(Restrictions.eq("provider.id", facility.getId()));
				int usersTiedToFacility = usersDao.count(queryUser);
				
				final PatientDAO PatientDao = new PatientDAO();
				CriteriaQuery queryPatient = new CriteriaQuery();
				queryPatient.add(Restrictions.eq("provider.id", facility.getId()));
				int residentsTiedToFacility = PatientDao.count(queryPatient);
				
				if ((residentsTiedToFacility == 0)  && (usersTiedToFacility == 0)){
					//Delete?
					MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_QUESTION | SWT.OK | SWT.CANCEL);
					mb.setMessage("Are you sure you wish to delete this facility?");
					mb.setText("Delete Facility?");
					int rc = mb.open();
					
					// 32 is the value of SWT.OK, so only OK confirms the delete.
					if (rc == 32) {
						confirm = true;
					}
				} 
				
				// Without confirmation the patient message takes priority over the user message,
				// and a count of -1 gives a generic failure; for example, patients 0 and users 3
				// show the active-user message, while two zero counts with Cancel pressed exit
				// silently.
				if (!confirm) {
					if (residentsTiedToFacility > 0)
					{
						MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mb.setMessage("Cannot delete a facility that is assigned to a patient.");
						mb.setText("Delete Facility?");
						mb.open();
						return;
					} else if (usersTiedToFacility > 0)
					{
						MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mb.setMessage("Cannot delete a facility that is assigned to an active user.");
						mb.setText("Delete Facility?");
						mb.open();
						return;
					} else if ((residentsTiedToFacility == (-1)) || (usersTiedToFacility == (-1)))
					{
						MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
						mb.setMessage("Unable to delete facility.");
						mb.setText("Delete Facility?");
						mb.open();
					}
				}
				
				if (!confirm) {return;	}
				
				// Saves an audit row with event D for the provider table and the facility id, then
				// deletes the facility; any failure is wrapped so that the dialog rethrows it to
				// the catch below.
				IRunnableWithProgress runnableWithProgress = new IRunnableWithProgress()
				{
					public void run(IProgressMonitor monitor) throws InvocationTargetException,
							InterruptedException
					{
						
						try {
							monitor.beginTask( "Deleting selected facility", 1 );
							User currentUser = AdminUtil.getLoggedInUser();
							AuditTable audit = new AuditTable();
							audit.setAtUpdatedUser(currentUser.getId());
							audit.setAtTable("provider");
							audit.setAtTableKey(facility.getId());
							Calendar cal = Calendar.getInstance();
							audit.setAtUpdatedDate(cal.getTime());
							audit.setAtEvent("D");
							auditTableDAO.save(audit);
							
							provDao.delete(facility);
							
							monitor.worked(1);
						} catch (Exception e)
						{
							// Errors are passed on to dialog.run, which reports them.
							throw new InvocationTargetException(e);
						} finally
						{
							monitor.done();
						}
					}
				};

				Shell activeShell = this.getSite( ).getWorkbenchWindow( ).getShell( );
				ProgressMonitorDialog dialog = new ProgressMonitorDialog( activeShell );
				try
				{
					// Runs in a forked thread with no cancel button; the list model is updated
					// only after the run succeeds.
					dialog.run( true, false, runnableWithProgress );
					cartProviderModel.removeObject(provider);
				}
				catch (InvocationTargetException | InterruptedException e)
				{
					ExceptionHandler.handleException( e,this.getClass( ).getSimpleName( ),true );
				}

			}else if ((selection != null) && (!selection.isEmpty())){	
				MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getShell(), "Delete Facility", "This record is locked for Adjudication. Unable to delete!");
				return;
			}
			
		} catch (Exception e) {
			LogUtils.log("Not able to delete data.", "org.ifmc.qms.admin", e);
			return;
		}
		
		// A 508 result of 0 shows the delete message and closes the window, and 1 shows the
		// message only; the early returns above skip this step.
		if (enable508){
			if(rc2 == 0){		
				delete508Message();
				closeWindow();
			} else if (rc2 == 1){
				delete508Message();			
			}	
		}
	}

	/**
	 * Shows the localized screen description for this editor in an information box.
	 */
	public void accessiblelPopup() {
		String screenText = Messages.getString("ProviderEditor.508ScreenDescription");
		MessageBox mb = new MessageBox(this.getSite().getShell(),SWT.ICON_QUESTION | SWT.OK);
		mb.setMessage(screenText);
		mb.setText("Facility Administration Screen");
		mb.open();
	}
}

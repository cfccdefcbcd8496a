/*
 * Converts a patient's identifying fields between three views: Patient bean properties,
 * questionnaire form fields and assessment-history question codes. Three parallel 14-entry tables
 * link the views by position. loadSearchArea reads the "Patient" questionnaire model and fills
 * static Properties caches with descriptions and answer codes. It also builds the search criteria.
 * getDesc and getValue use those caches to turn stored codes into display text and back, so
 * descriptions only appear after a load. The collect, refresh and history routines move values
 * between Patient, the property editors and assessment history, reading and writing Patient
 * reflectively through get/set plus the bean name.
 */
package com.eldano.hospice.dao.util;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;

import java.lang.reflect.Method;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.search.ui.forms.SearchArea;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.model.attribute.adapter.LazyStructuredContentAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.StructuredContentAdapter;
import org.ifmc.qms.ui.model.attribute.editor.BirthDateEditor;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.PhoneEditor;
import org.ifmc.qms.ui.model.attribute.editor.PhoneFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNFieldEditor;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class ResidentMap {
	
	/**
	 * Number of leading frmName entries used as table columns; getTableColumnNames adds FAC_ID
	 * after them as the fourteenth column.
	 */
	private static final int SUMMARY_LENGTH = 13;
	
	/**
	 * Patient bean property suffixes. Position i matches frmName[i] and databaseName[i], and
	 * "get"/"set" plus the entry names the reflective accessor. The last entry, Provider, is
	 * handled separately by the getDesc methods.
	 */
	public static final String[] fldName = new String[] {
		"LastName",
		"FirstName",
		"MiddleInitial",
		"Suffix",
		"SocialSecurityNumber",
		"MedicareNumber",
		"MedicaidNumber",
		"GenderCode",
		"BirthDate",
		"RaceCode", 
		"A0550",
		"A1400",
		"HideResident",
		"Provider"};

	/**
	 * Questionnaire question names, in the same order as fldName. They are also the keys into the
	 * description caches and the validation editor map.
	 */
	public static final String[] frmName = new String[] {
		"A0500C",
		"A0500A",
		"A0500B",
		"A0500D",
		"A0600A",
		"A0600B",
		"A0700",
		"A0800",
		"A0900",
		"A1000",
		"A0550",
		"A1400",
		"HIDE_PT",
		"FAC_ID",
	};
	
	/**
	 * Question codes used in assessment history rows, in the same order as fldName. They are
	 * matched exactly (case-sensitive) against getQuestionCode().
	 */
	private static final String[] databaseName = new String[]
	{
	     "LAST_NAME",
	     "FIRST_NAME",
	     "MIDDLE_INIT",
	     "SUFFIX_CODE",
	     "SOCIAL_SEC_NUMBER",
	     "MEDICARE_NUMBER",
	     "MEDICAID_NUMBER",
	     "GENDER_CD",
	     "BIRTH_DT",
	     "RACE_CD",
	     "A0550",
	     "A1400",
	     "HIDE_RESIDENT",
	     "FAC_ID"
	};
	
	/**
	 * Marks questions loaded with display type 2. A non-null entry makes getDesc and getValue
	 * translate between answer codes and descriptions.
	 */
	private static Properties comboFld = new Properties();
	/**
	 * Answer description keyed by "question:answerName", with the description trimmed.
	 */
	private static Properties fldDesc = new Properties();
	/**
	 * Answer name keyed by "question:trimmed description", the reverse of fldDesc. getValue and
	 * collectUserEnteredData use it to store codes.
	 */
	private static Properties fldValue = new Properties();
	/**
	 * Marks questions loaded with display type 1 or 15. Their stored values are comma-separated
	 * answer names, each with an optional "|NA" suffix.
	 */
	private static Properties checkBox = new Properties();
	private static Properties shortDesc = new Properties();
	private static Properties longDesc = new Properties();
	/**
	 * Provider content provider saved by loadSearchArea. The FAC_ID search criterion uses it both
	 * as content provider and, cast, as label provider.
	 */
	private static IStructuredContentProvider pclp = null;
	
	/**
	 * Gets the form names used to compare fields between resident and ValidationEditor Map
	 * @return the FormNames
	 */
	public static String[] getFrmNames(){
		return frmName;
	}
	
	/**
	 * Gets the database field names used to compare fields between resident and ValidationEditor Map
	 * @return the DBNames
	 */
	public static String[] getDbNames(){
		return databaseName;
	}
	/**
	 * Returns a list of resident field labels.
	 */
	public static List<String> getFieldLabels() {
		List<String> flds = new ArrayList<String>();
		
		// Descriptions come only from loadSearchArea, so an empty cache triggers a load with the
		// last saved provider content provider.
		if (getFldDesc().isEmpty()) {
			loadSearchArea(pclp);
		}
		
		for (int i = 0; i < frmName.length; i++) {
			// Labels follow frmName order; a question missing from the model yields "".
			flds.add(longDesc.getProperty(frmName[i], ""));
		}
		
		return flds;
	}
	
	/**
	 * Builds one display string per frmName entry, in order. Checkbox answers are joined by
	 * choiceLightArrayToString, leaving out not-assessed ones. The birth date is re-rendered, and
	 * everything else uses toString of getDesc's result.
	 */
	public static List<String> getFieldValues(Patient resident) {
		List<String> flds = new ArrayList<String>();
		
		for (int i = 0; i < frmName.length; i++) {
			Object o = getDesc(resident, i, true);
			String result = "";
			if (o instanceof ChoiceLight[]) {
				ChoiceLight[] value = (ChoiceLight[])o;
				
				result = choiceLightArrayToString(value);
								
			} else if (StringUtils.equalsIgnoreCase(frmName[i], "A0900")){
				if (o != null){
					try {
					// getDesc renders Dates as MM-dd-yyyy, so the text is parsed with that pattern
					// and re-rendered in the pattern chosen by the patient's birth date submit
					// code. A parse failure leaves "".
					result = BirthdateUtil.getFormattedDateString(o.toString(), "MM-dd-yyyy", 
							BirthdateUtil.getDisplayDatePattern(resident.getBirthDateSubmitCode()));
					} catch (ParseException e1) {
						// an unparsable birth date is shown as empty
					}
				}
			} else {
				result = o.toString();
			}
			flds.add(result);
		}
		
		return flds;
	}
	/**
	 * 
	 * @param topic the topic object passed
	 * @return list returned
	 */
	public static List<String> getFieldValuesFromHistory(Topic topic) {
		List<String> flds = new ArrayList<String>();
		
		// Same layout as getFieldValues, but the values come from the topic's assessment history
		// rather than the live Patient.
		for (int i = 0; i < frmName.length; i++) {
			Object o = getDescFromHistory(topic, i, true);
			String result = "";
			
			if (o instanceof ChoiceLight[]) {
				ChoiceLight[] value = (ChoiceLight[])o;
				boolean firstTime=true;
				
				// Same joining as choiceLightArrayToString: names of lights not marked not
				// assessed, comma-separated, with no leading comma.
				for(ChoiceLight c : value){
					if(!c.isNotAssessed()){
						if(!firstTime)
							result = result + "," + c.getName();
						else
							result = c.getName();
						
						firstTime=false;
					}
				}				
			} else if (StringUtils.equalsIgnoreCase(frmName[i], "A0900")){
				if (o != null){
					try {
						//This date is from assessment_history so it wil always be 'yyyy-MM-dd'
						String bdateSubmitCodeValue = null;
						AssessmentHistory recordItem = null;
						// Uses the first history row whose code is BIRTH_SUBMIT_CODE, ignoring
						// case. The submit code selects the display pattern for the birth date.
						Iterator<AssessmentHistory> iter = topic.getAssessmentHistory().iterator();
						while(iter.hasNext())
						{
							recordItem = (AssessmentHistory)iter.next();
							if (StringUtils.equalsIgnoreCase("BIRTH_SUBMIT_CODE", recordItem.getQuestionCode())){
								bdateSubmitCodeValue = recordItem.getName();
								break;
							}
						}
						if (bdateSubmitCodeValue==null){
							// When the history has no submit code row, the current patient's code
							// is used instead.
							bdateSubmitCodeValue = topic.getPatient().getBirthDateSubmitCode();
						}
					result = BirthdateUtil.getFormattedDateString(o.toString(), 
							"yyyy-MM-dd", 
							BirthdateUtil.getDisplayDatePattern(bdateSubmitCodeValue));
					} catch (Exception e1) {
						// an unparsable birth date is shown as empty
					}
				}
		  } else if (StringUtils.equalsIgnoreCase(frmName[i], "FAC_ID")){
			  // getDescFromHistory returned the provider's facility name here, but this branch
			  // ignores it and rebuilds the value from history rows.
			  String facId = null;
			  String facName = null;
			  AssessmentHistory recordItem = null;
			  Iterator<AssessmentHistory> iter = topic.getAssessmentHistory().iterator();
			  while(iter.hasNext()) {	
				recordItem = (AssessmentHistory)iter.next();
				if (StringUtils.equalsIgnoreCase("FAC_ID", recordItem.getQuestionCode())){
						facId = recordItem.getName();
				}
				if (StringUtils.equalsIgnoreCase("NAME", recordItem.getQuestionCode())){
					facName = recordItem.getName();
				}
				if (facId!=null && facName!=null){
					break;
				}
			  }
			  // only shown when both id and name are in the history
			  if (facId!=null && facName!=null){
				 // For example, a NAME row "Oak House" and a FAC_ID row "123" give "Oak House -
				 // 123".
				 result = facName + " - " + facId;
			  }
		  } else {
				result = o.toString();
			}
			flds.add(result);
		}
		
		return flds;
	}
	
	/**
	 * Returns the recently loaded description map.
	 * @return
	 */
	public static Properties getDescriptions() {
		// Returns the description-to-answer-name map (fldValue), not the answer-to-description
		// map.
		return fldValue;
	}
	
	/**
	 * Reads every question of the Patient model and records its short and long descriptions and
	 * answer lists in the static caches. It also builds one search criterion per displayable
	 * question. The caches are only added to or overwritten, so repeated calls keep earlier
	 * entries.
	 */
	public static SearchArea loadSearchArea(IStructuredContentProvider pclp) {
		// Get the current logged in user
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		User loggedInUser =(User)session.getAttribute("USER");
		
		setPclp(pclp);
		
		SearchArea sa = new SearchArea();
		
		List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		
		Project p = ProjectUtils.getProject();
		Model model = null;
		// Picks the project model named "Patient". If none matches, the loop ends on the last
		// model in the list.
		EList<org.ifmc.qms.project.Model> models = p.getModel();
		Iterator<org.ifmc.qms.project.Model> iter = models.iterator();
		org.ifmc.qms.project.Model mod = null;
		while (iter.hasNext()) {		
			mod =  iter.next();
			if (mod.getName().equals("Patient"))
				break;
		}
		
		PluginResourceManager prm = new PluginResourceManager();
		model = prm.loadModel(mod);
		
		try {
			EList<Category> categories = (EList<Category>)model.getCategory();
			Iterator<Category> categoryIter = categories.iterator();
			
			while (categoryIter.hasNext()) {
				Category cat = (Category)categoryIter.next();
				EList<Question> questions = (EList<Question>)cat.getQuestion();
				Iterator<Question> questionIter = questions.iterator();
				String dbName = "";
				
				while (questionIter.hasNext()) {
					Question question = (Question)questionIter.next();
					String questionName = question.getName();
					dbName = "";
					
					// map the form field to the bean property name
					for (int i = 0; i < fldName.length; i++)
	            		if(questionName.equalsIgnoreCase(frmName[i]))
	            			{	
	                			dbName = fldName[i];	 
	                			// Lower-cases the first letter of the matching fldName entry to
	                			// get the bean property name; for example, "A0500C" maps to
	                			// "LastName" and then "lastName".
	                			dbName = dbName.substring(0, 1).toLowerCase() + dbName.substring(1);
	                			// Pushes the index past the end so that the first case-insensitive
	                			// match wins.
	                			i=fldName.length;
	            			}
					// An unmatched question keeps an empty property name. It still gets
					// descriptions and a search criterion.
					if (dbName.equals("") )
					{
						LogUtils.log("Form field: "+ questionName  + " does not match up with database", "KH");
					}
					
					String sd = question.getShortdescription();
					setShortDesc(questionName, sd);
	                
					String ld = question.getDescription();
					setLongDesc(questionName, ld);
	                
					Display display = (Display)question.getDisplayType();
					
					if (display != null) {
	                    // TreeSet keeps the choices sorted and removes duplicate descriptions
	                    // before they reach the choice list.
	                    Set<String> choices = new TreeSet<String>();
	                    
	                    // The FAC_ID question maps to "provider". Its choices come from the
	                    // provider table instead of model answers.
	                    if (!dbName.equals("provider")) {
						                    
	                    EList<Answer> answerList = (EList<Answer>)question.getAnswer();
	                    Iterator<Answer> answerIter = answerList.iterator();
	                    
	                    while (answerIter.hasNext())
	                    {
	                    	Answer answer = (Answer)answerIter.next();
	                    	String aDesc = answer.getDescription();
	                    	String answerName = answer.getName();
	                    	choices.add(aDesc);
	                    	
	                    	// Display type 2 registers combo translation, and types 1 and 15
	                    	// register checkbox translation. Other display types only add to the
	                    	// choice list.
	                    	if (display.getValue() == 2)
	                    		setCombo(questionName, answerName, aDesc);
	                    	
	                    	if (display.getValue() == 1)
	                    		setCheckbox(questionName, answerName, aDesc);

	                    	if (display.getValue() == 15)
	                    		setCheckbox(questionName, answerName, aDesc);
	                    }
	                    } else {
	                    	
							ProviderDAO providerDao  = new ProviderDAO();
							 
							CriteriaQuery query = new CriteriaQuery();
							// Providers are sorted by facility name. The facility name serves as
							// both answer name and description, so combo translation maps names to
							// themselves.
							query.add(new Order[]{Order.asc("facilityName")});
							Collection<Provider> providerCollection = providerDao.find(query);
							
							if (providerCollection != null)
							{
								Iterator<Provider> iterator = providerCollection.iterator();
							
								while (iterator.hasNext())
				                {
									Provider provider = (Provider)iterator.next();
				                	String aDesc = provider.getFacilityName();
				                	String answerName = provider.getFacilityName();
				                	setCombo(questionName, answerName, aDesc);
				                	choices.add(aDesc);				                	
				                }
							}
	                    	
	                    }
	                 
						// Wraps this question's choice set so that the search form lists the
						// descriptions as options.
						IStructuredContentProvider scp = new LazyStructuredContentAdapter() {
	                          
	                          private Set<String> answers = choices;	                          

	                           /* (non-Javadoc)
	                           * @see org.ifmc.qms.ui.model.attribute.adapter.LazyStructuredContentAdapter#getElementsRaw(java.lang.Object)
	                           */
	                          protected Object[] getElementsRaw(Object inputElement) {
	                            return answers.toArray();
	                          }
	                        };
	                        
	                        // For type 2 questions, FAC_ID becomes searchable only for users whose
	                        // security role id is "7", and HIDE_PT is never searchable. Other type
	                        // 2 questions use their sorted choice list with EQ and NE.
	                        if(display.getValue() == 2)	{
	                        	if(questionName.equals("FAC_ID")){
	                        		if(loggedInUser.getSecurityRole().getId().equals("7"))
	                        			searchCriteria.add(new SearchCriteria(dbName, sd, new Operator[] { Operator.EQ, Operator.NE }, getPclp(), (ILabelProvider)getPclp(), 2,questionName));	                        			
	                        	}else if(!questionName.equals("HIDE_PT"))
	                        			searchCriteria.add(new SearchCriteria(dbName, sd, new Operator[] { Operator.EQ, Operator.NE }, scp, new LabelProvider(), 2, questionName));
	                        		
	                        }
	                		else if(display.getValue() == 3 || display.getValue() == 13)
	                			searchCriteria.add(new SearchCriteria(dbName, sd, Operator.numValues(), new StructuredContentAdapter(), null, 3, questionName));
	                		else if(!questionName.equals("LangNA")){
	                			// raceCode and checkbox questions are searched by choosing from
	                			// the list. The remaining questions other than LangNA get
	                			// free-text alphabetic operators (type 4).
	                			if(dbName.equals("raceCode"))
	    	                		searchCriteria.add(new SearchCriteria(dbName, sd, new Operator[] { Operator.EQ, Operator.NE }, scp, new LabelProvider(), 2, questionName));	                			
	                			else if(display.getValue() == 1 || display.getValue() == 15){
	                    		    searchCriteria.add(new SearchCriteria(dbName, sd, new Operator[] { Operator.EQ, Operator.NE }, scp, new LabelProvider(), 2, questionName));                            			
	                			}else{
		                			searchCriteria.add(new SearchCriteria(dbName, sd, Operator.alphaValues(), new StructuredContentAdapter(), null, 4, questionName));
		                		}
	                	}
	                 
					}
				}
			}
		} catch (Exception e) {
			// Any failure stops reading further questions, but the criteria built so far are still
			// installed on the search form.
			e.printStackTrace();
		    LogUtils.log(e.toString(), "KH");
		}
		
		// Copies the collected criteria into the array form the search form takes.
		SearchCriteria[] criteria = new SearchCriteria[searchCriteria.size()];
		for (int i = 0; i < searchCriteria.size(); i++) {
		    criteria[i] = (SearchCriteria)searchCriteria.get(i);
		}
		
		sa.getSearchForm().setSearchCriteria(criteria);
		
		return sa;
	}
	
	/**
	 * For example, setCombo("Q", "a", " Text ") marks Q as a combo, stores "Q:a" = "Text" in
	 * fldDesc and "Q:Text" = "a" in fldValue.
	 */
	public static void setCombo(String frmName, String fldVal, String fldDsc) {
		comboFld.setProperty(frmName, "true");
		getFldDesc().setProperty(frmName+":"+fldVal, fldDsc.trim());
		fldValue.setProperty(frmName + ":" + fldDsc.trim(), fldVal); 	
	}
	
	/**
	 * Same two-way mapping as setCombo, but it marks the question as a checkbox so that values are
	 * handled as ChoiceLight arrays.
	 */
	public static void setCheckbox(String frmName, String fldVal, String fldDsc) {
		checkBox.setProperty(frmName, "true");
		getFldDesc().setProperty(frmName+":"+fldVal, fldDsc.trim());
		fldValue.setProperty(frmName +":" +fldDsc.trim(), fldVal); 
	}
	
	public static String getShortDesc(String frmName) {
		return shortDesc.getProperty(frmName, "");
	}
	
	
	public static void setShortDesc(String frmName, String desc) {
		shortDesc.setProperty(frmName, desc);
	}

	public static void setLongDesc(String frmName, String desc) {
		longDesc.setProperty(frmName, desc);
	}
	
	/**
	 * Turns a stored value into what an editor displays. Dates become MM-dd-yyyy text. Checkbox
	 * values become a ChoiceLight array. Combo codes become descriptions. Any other non-null value
	 * is returned unchanged, and null becomes "".
	 */
	public static Object getDesc(String frmName, Object value) {
		
			if (value instanceof Date) {
				return new SimpleDateFormat("MM-dd-yyyy").format(value);
			} 
			
			if (checkBox.getProperty(frmName) != null) {
				
				ChoiceLight[] choice = null;
				
				
				if (value == null) {
					choice = new ChoiceLight[0];
					return choice;
				}
				
				String temp = (String)value;
				
				// For example, "a,b|NA" splits into two lights: the description of "Q:a" selected,
				// and the description of "Q:b" selected and marked not assessed.
				String[] inValues= temp.split(",");
				choice = new ChoiceLight[inValues.length];
				
				
				// A blank string still splits into one element, so it is replaced by an empty
				// array instead of one light with no description.
				if (temp != null && temp.trim().length() > 0) {
					
					for (int j=0; j< inValues.length;j++) {
					String race = inValues[j];
					boolean notAssessed = false;
					// a "|NA" suffix marks the choice as not assessed
					if (race.contains("NA")) {
						notAssessed = true;
						int index = race.indexOf("|NA");
						race = race.substring(0, index).trim();
					}
					
					// A code with no loaded description gives a light built from null.
					String description = getFldDesc().getProperty(frmName +":" + race);
					
					ChoiceLight light = new ChoiceLight(description);
					light.setNotAssessed(notAssessed);
					light.setSelected(true);
					choice[j] = light;
					}
					
				} else {
					choice = new ChoiceLight[0];
				}
				
				return choice;
			}
			
			// Questions that are neither checkbox nor combo pass through unchanged, apart from
			// null becoming "".
			if (comboFld.getProperty(frmName) == null) {
				
				if (value == null) {
					return "";
				}
				
				return value;
			} 

			if (value == null) {
				return "";
			}
			
			// A combo code with no "question:code" entry returns null. Callers in this class turn
			// that into "".
			return getFldDesc().getProperty(frmName + ":" +value);
	}
	
	/**
	 * Reverse of getDesc for saving. Dates become MM-dd-yyyy text, and combo descriptions are
	 * mapped back to answer names. Non-empty ChoiceLight arrays and other values are returned as
	 * they are unless the question is a combo.
	 */
	public static Object getValue(String frmName, Object value) {
		if (value instanceof Date) {
			return new SimpleDateFormat("MM-dd-yyyy").format(value);
		} else if (value instanceof  ChoiceLight[]) {
			System.out.println("here, is choicelight");
			ChoiceLight[] values = (ChoiceLight[])value;
			if (values.length == 0) {
				return new ChoiceLight[0];
			}
		}
		
		if (comboFld.getProperty(frmName) == null) {
			return value;
		} else {
			// Falls back to the value's own text when the trimmed description has no mapped answer
			// name.
			return fldValue.getProperty(frmName +":" +value.toString().trim(), value.toString());
		}
	}
	
	/**
	 * Reads field i of the Patient through its getter and converts it with getDesc. The result is
	 * "" when the getter fails or yields nothing, and asString joins a String array with commas.
	 */
	public static Object getDesc(Patient resident, int i, boolean asString) {
		
		Object result = null;
		
		// The last index is the provider. It returns the facility id rather than a description, or
		// "" when no provider is set.
		if (i == (frmName.length-1))
		{
			Provider p =  (Provider)resident.getProvider();
			
			if ( p == null )
				return "";
			else
				return p.getFacilityId();
		}
		
		Class<Patient> classResident = Patient.class;
		try {
			// Invokes the getter by name, for example getLastName for index 0. A missing getter is
			// logged and the result becomes "".
			Method worker = classResident.getMethod("get" + fldName[i]);
			Object value = worker.invoke(resident);
			
			result = getDesc(frmName[i],value);
			
			if (result == null) {
				result = "";
			} 
			
			if (asString && result instanceof String[]) {
				String[] values = (String[])result;
				
				String joined = "";
				String sep = "";
				
				for (int j =0; j < values.length; j++) {
					joined += sep + values[j];
					sep = ",";
				}
				
				return joined;
				
			}
			
		} catch (Exception e) {
			LogUtils.log(e.getMessage(), "error", e);
			e.printStackTrace();
			LogUtils.log("ResidentMap.getDesc() - " + e.toString(), "KH");			
		}
		
		if (result == null) {
			result = "";
		}
		
		return result;
		
	}
	
	/**
	 * Same conversion as getDesc(Patient, …), but the raw value is taken from the topic's
	 * assessment history by databaseName. For the provider index it returns the patient's facility
	 * name instead of the id.
	 */
	public static Object getDescFromHistory(Topic topic, int i, boolean asString) {
		
		Object result = null;
		
		if (i == (frmName.length-1))
		{
			Provider p =  (Provider)topic.getPatient().getProvider();
			
			if ( p == null )
				return "";
			else
				return p.getFacilityName();
		}
		

		try {
            
			// History values are text, so dates reach getDesc as strings and are not reformatted
			// there.
			Object value = getValueFromHistory(databaseName[i], topic.getAssessmentHistory());
			
			result = getDesc(frmName[i],value);
			
			if (result == null) {
				result = "";
			} 
			
			if (asString && result instanceof String[]) {
				String[] values = (String[])result;
				
				String joined = "";
				String sep = "";
				
				for (int j =0; j < values.length; j++) {
					joined += sep + values[j];
					sep = ",";
				}
				
				return joined;
				
			}
			
		} catch (Exception e) {
			LogUtils.log(e.getMessage(), "error", e);
			e.printStackTrace(); 
			LogUtils.log("ResidentMap.getDesc() - " + e.toString(), "KH");			
		}
		
		if (result == null) {
			result = "";
		}
		
		return result;
		
	}
	
	/**
	 * Returns the name of the first history row whose code equals the given code, in the set's
	 * iteration order, or "" when no row matches.
	 */
	private static String getValueFromHistory(String fldName, Set<AssessmentHistory> assessmentHistory) {
		AssessmentHistory ah ;
		
		for (Iterator iterator = assessmentHistory.iterator(); iterator
				.hasNext();) {
			ah = (AssessmentHistory) iterator.next();
			if (fldName.equals(ah.getQuestionCode())) {
				return ah.getName();
			}
		}
		
		return "";		
	}
	
	/**
	 * The result has SUMMARY_LENGTH + 1 entries. The short descriptions of frmName[0..12] are
	 * followed by FAC_ID's, and unloaded questions give "".
	 */
	public static String[] getTableColumnNames() {
		String[] columns = new String[SUMMARY_LENGTH+1];
		for (int i =0 ; i < SUMMARY_LENGTH; i++) {
			columns[i] = ResidentMap.getShortDesc(frmName[i]);
		}
		columns[SUMMARY_LENGTH] = ResidentMap.getShortDesc("FAC_ID");
		
		return columns;		
	}
	
	/**
	 * Copies each edited form value back into the Patient. The value is converted to its stored
	 * form and then applied through the setter that matches the getter's return type. A failure on
	 * one field is logged and the remaining fields are still processed.
	 */
	public static void collectUserEnteredData(Patient resident, Map<String, PropertyEditor> validationMap) {
		PropertyEditor pe;
		for (int i = 0; i < frmName.length; i++) {
			pe = (PropertyEditor)validationMap.get(frmName[i]);
			if (pe != null) {
				// Combo descriptions become answer names here, before any editor-specific
				// formatting replaces the value.
				Object value = getValue(frmName[i], pe.getValue());
				
				
				if (pe instanceof PhoneEditor) {
					value = ((PhoneFieldEditor)pe.getFieldEditor(null)).formatStringValue();
					// An untouched phone or SSN field shows the editor's default mask, which is
					// saved as empty.
					if (PhoneFieldEditor.DEFAULT_VALUE.equals(value.toString())) {
						value = "";
					}
				}
				if (pe instanceof SSNEditor) {
					value = ((SSNFieldEditor)pe.getFieldEditor(null)).formatStringValue();
					if (SSNFieldEditor.DEFAULT_VALUE.equals(value.toString())) {
						value = "";
					}
				}
				if (pe instanceof BirthDateEditor) {
					BirthdateUtil bdayUtil = new BirthdateUtil();
					// The entered birth date text is replaced by the result of calcBirthDate.
					value = bdayUtil.calcBirthDate(value.toString());
				}
				// For an editor whose question is BIRTHDATE_SUBMIT_CODE, the value is recomputed
				// from the A0900 editor's value. That makes this step depend on an A0900 editor
				// being in the map.
				if ("BIRTHDATE_SUBMIT_CODE".equalsIgnoreCase(pe.getQuestion().getName())) {
					// derive the submit code from the entered birth date
					value = ResidentMap.getValue("A0900", 
							validationMap.get("A0900").getValue());
					BirthdateUtil bdayUtil = new BirthdateUtil();
					bdayUtil.calcBirthDate(value.toString());
					value = bdayUtil.getBirthdateSubmitCode();
				}

				// For checkbox questions, each light's description is mapped back to its answer
				// name. Not-assessed entries get "|NA", which is the format getDesc parses; for
				// example, lights for descriptions of a and b (b not assessed) give "a,b|NA".
				if (checkBox.getProperty(frmName[i]) != null) {
					ChoiceLight[] vals = (ChoiceLight[])value;
					String joined = "";
					for (int j = 0; j < vals.length; j++) {
						if (j > 0) {
							joined +=  "," + fldValue.getProperty(frmName[i] +":" + vals[j].getName());
						} else {
							joined = fldValue.getProperty(frmName[i] +":" + vals[j].getName());
						}
						if (vals[j].isNotAssessed()) {
							joined +=  "|NA";
						}
					}
					value = joined;
				
				}
				
				Class<Patient> classResident = Patient.class;
				Class[] argTypes = { String.class };
				Class[] dateType = { Date.class };
				try {
					// The getter's return type selects which setter overload to look up and how to
					// convert the value.
					Method workerType = classResident.getMethod("get" + fldName[i]);
					argTypes[0] = (Class)workerType.getReturnType();
					
					// execute setter method
					if (argTypes[0].equals(Date.class))
					{
						// Date properties expect the value as MM-dd-yyyy text; null clears the
						// date.
						Method worker = classResident.getMethod("set" + fldName[i], dateType);
						Date dt = null;
						if (value != null) {
							dt = new SimpleDateFormat("MM-dd-yyyy").parse(value.toString());
						}
						worker.invoke(resident, dt);
					}
					else if (argTypes[0].equals(Integer.TYPE))
					{
						Method worker = classResident.getMethod("set" + fldName[i], argTypes);
						// int properties are parsed from the value's text, so non-numeric text
						// fails that field only.
						worker.invoke(resident, Integer.parseInt(value.toString()));	
					}
					else
					{
						Method worker = classResident.getMethod("set" + fldName[i], argTypes);
						// Other properties receive the trimmed text of the value.
						worker.invoke(resident, value.toString().trim());
					}

				} catch (Exception e) {
				     LogUtils.log("ResidentMap.collectUserEnteredData() - frmName[i]: " + frmName[i] + " error: " + e.toString(), "KH");
				}
				
			}
		}
	}
	
	
	/**
	 * Loads each saved Patient field into its editor, if the map has one. The birth date is
	 * formatted by submit code, the provider is shown as "name - id (state)", and other fields use
	 * getDesc's value.
	 */
	public static void refreshGUIWithSavedData(Patient resident, Map<String, PropertyEditor> validationMap) {	
		for (int i = 0; i < fldName.length; i++) {
		
			PropertyEditor pe = (PropertyEditor)validationMap.get(frmName[i]);
			Object o = getDesc(resident, i, false);
			if (pe != null && o != null)
			{
				if (pe instanceof BirthDateEditor)
				{
					try {
						// The birth date is shown in the pattern for the patient's submit code. If
						// parsing fails, the error is logged and handled, and the generic value
						// below is used instead.
						o = BirthdateUtil.getDisplayFormattedDateString(resident.getBirthDate(), 
								resident.getBirthDateSubmitCode());
						pe.setValue(o);
						// Skips the generic setValue so that the formatted date is not
						// overwritten.
						continue;
					} 
					catch (ParseException e) 
					{
						LogUtils.log("Unable to parse birth date " + 
								resident.getBirthDate() + ".", ResidentMap.class.getPackage().getName(), e);
						ExceptionHandler.handleException(e, ResidentMap.class.getPackage().getName(), false);
					}
				}
			}
			// The provider editor gets the full display name rather than the bare facility id that
			// getDesc returns.
			if(fldName[i].equals("Provider"))
			{
				Provider selProvider = (Provider)resident.getProvider();
				if (selProvider != null && pe != null)
					pe.setValue(ResidentMap.getDisplayProviderName(selProvider.getFacilityName(), selProvider.getFacilityId(),selProvider.getFacilityStateCode()));
			}
			else
				if ((pe != null) && (o != null)){
					pe.setValue(o);
			}
		}
	}
	
	public static String getDisplayProviderName(Provider p)
	{
		return ResidentMap.getDisplayProviderName(p.getFacilityName(), p.getFacilityId(), p.getFacilityStateCode());
	}
	
	/**
	 * For example, ("Oak House", "123", "IA") gives "Oak House - 123 (IA)".
	 */
	public static String getDisplayProviderName(String name, String Id, String stateCode)
	{
		return name + " - " + Id + " (" + stateCode +")";
	}

	public static IStructuredContentProvider getPclp() {
		return pclp;
	}

	/**
	 * Set by each loadSearchArea call; getFieldLabels passes the saved value back when it reloads.
	 */
	public static void setPclp(IStructuredContentProvider pclp) {
		ResidentMap.pclp = pclp;
	}
	
	/**
	 * This method sets up the patient value with values from assessment history.
	 * This is done generically to set all values in a patient
	 * @param patient the patient passed
	 * @param assessmentHistory the history associated with that patient
	 * @return patient with all values
	 */
	public static Patient setPatientValueWithAssessmentHist(Patient patient,AssessmentHistory assessmentHistory) {
		
		// Applies one assessment history row to the Patient. The row's question code picks the
		// field through databaseName, and the value goes through the setter that matches the
		// getter's return type. The same patient instance is returned.
		Class<Patient> classResident = Patient.class;
		Class[] argTypes = { String.class };
		Class[] dateType = { Date.class };		
		
		String questionCode = assessmentHistory.getQuestionCode();
		String value = assessmentHistory.getName();
		
		String[] fieldNames = getDbNames();
		
		for (int i = 0; i < fieldNames.length; i++) {
			// databaseName entries are distinct, so a row sets at most one field; a row with an
			// unknown code changes nothing.
			if (fieldNames[i].equals(questionCode)) {
				try {
					
					Method workerType = classResident.getMethod("get" + fldName[i]);
					argTypes[0] = (Class)workerType.getReturnType();
					
					if (argTypes[0].equals(Date.class)) {
						// execute setter method
						Method worker = classResident.getMethod("set" + fldName[i], dateType);
						Date dt = null;
						if (value != null) {
							// History dates are stored as yyyy-MM-dd, unlike the MM-dd-yyyy form
							// used by the editors.
							dt = new SimpleDateFormat("yyyy-MM-dd").parse(value.toString());
						}
						worker.invoke(patient, dt);
					} else if (argTypes[0].equals(Integer.TYPE)) {
						// execute setter method
						Method worker = classResident.getMethod("set" + fldName[i], argTypes);
						worker.invoke(patient, Integer.parseInt(value.toString()));	
					} else {
						// execute setter method
						Method worker = classResident.getMethod("set" + fldName[i], argTypes);
						worker.invoke(patient, value.toString());
					}
					
				} catch (Exception e) {
				     LogUtils.log("ResidentMap.collectUserEnteredData() - frmName[i]: " + frmName[i] + " error: " + e.toString(), "AG");
				}
			}
		}
		
		return patient;
	}

	 /**
	 * @param providerMap map whose keys are the provider names
	 * @return providerReturn that is sorted
	 */
	public static List<String> createProviderList(HashMap<String,String> providerMap){
	    	
	    	// Sorts the map's keys case-insensitively while keeping their original spelling. Names
	    	// that differ only in case are listed together, in key-set order.
	    	List<String> providerReturn = new ArrayList<String>();
	    	List<String> providerList   = new ArrayList<String>();
	    	List<String> providerListUpper = new ArrayList<String>();
	    	
	    	Set<String> keys = providerMap.keySet();
	    	
	    	Iterator<String> iterator = keys.iterator();
	    	
	    	while (iterator.hasNext()) {
	    		String providerName = (String)iterator.next();
	    		providerList.add(providerName);
	    		providerListUpper.add(providerName.toUpperCase());
			}
	    	
	    	// Sorting the upper-cased copies gives the case-insensitive order.
	    	Collections.sort(providerListUpper);
	    	
	    	for(String upperName : providerListUpper){
	    			
	    		for(String nameOriginal : providerList){
	    			
	    			// For example, keys "beta", "Alpha" and "ALPHA" give sorted ALPHA, ALPHA,
	    			// BETA. The first ALPHA adds both Alpha spellings, the second adds nothing
	    			// because of the contains check, and BETA adds "beta".
	    			if(nameOriginal.equalsIgnoreCase(upperName) && !providerReturn.contains(nameOriginal)){
	    				providerReturn.add(nameOriginal);	    				
	    			}
	    		}
	    	}
	      	
			return providerReturn;
	    } 

	/**
	 * @return the fldDesc
	 */
	public static Properties getFldDesc() {
		return fldDesc;
	}

	/**
	 * @param fldDesc the fldDesc to set
	 */
	public static void setFldDesc(Properties fldDesc) {
		ResidentMap.fldDesc = fldDesc;
	}
	
	/**
	 * Joins the names of the lights not marked not assessed with commas. It returns "" for an
	 * empty array or when every light is not assessed.
	 */
	public static String choiceLightArrayToString(ChoiceLight[] value) {
		String result="";
		boolean firstTime=true;
		for (ChoiceLight c : value) {
			if (!c.isNotAssessed()) {
				if (!firstTime) {
					result += "," + c.getName();
				} else {
					result = c.getName();
				}
				firstTime = false;
			}
		}
		return result;
	}
}

/*
 * Translates facility (Provider) data between three parallel naming schemes, which are Provider
 * bean property names, database column names and form field names, and builds facility search
 * forms from the "Facility" questionnaire model. Loading a search area walks every category,
 * question and answer of that model and fills the static Properties tables: code-to-description,
 * description-to-code, combo and checkbox flags, and short descriptions. The getDesc and getValue
 * methods read those tables to turn stored codes into display text and back. The tables start
 * empty, so a search area has to be loaded before the translations or getTableColumnNames return
 * anything but raw values or blanks. Reflection on Provider getters and setters, named "get" or
 * "set" plus the property name, moves values between a Provider and the form editors.
 */
package com.eldano.hospice.dao.util;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.search.ui.forms.SearchArea;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.model.attribute.adapter.LazyStructuredContentAdapter;
import org.ifmc.qms.ui.model.attribute.adapter.StructuredContentAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;
import org.ifmc.qms.ui.model.attribute.editor.PhoneEditor;
import org.ifmc.qms.ui.model.attribute.editor.PhoneFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNEditor;
import org.ifmc.qms.ui.model.attribute.editor.SSNFieldEditor;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class ProviderMap {

	@SuppressWarnings("unused")
	private static final int SUMMARY_LENGTH = 10;

	/**
	 * Bean property suffixes on Provider; index i of fldName, dbName and frmName all describe the
	 * same field, so the three arrays must stay the same length and in the same order.
	 */
	public static final String fldName[] = {// database fields
	"FacilityName","FacilityAddress1","FacilityCity","FacilityStateCode","FacilityZipCode","FacilityId",
			"FacilityNationalProviderId","FacilityCmsCertificationNumber","FacilityContactPersonName","FacilityContactPersonPhoneNumber",
			"FacilityAddress2","FacilityContactPersonPhoneExtension"
	};

	/**
	 * Column names, index-aligned with fldName and frmName; for example index 5 pairs "Fac_Id"
	 * with property "FacilityId" and form field "FAC_ID".
	 */
	private static final String dbName[] = {// database column names
			"Name","Address1","City","State_Cd","Postal","Fac_Id","NPI","Ccn",
			"Contact","Phone","Address2","Phone_Ext"
	};

	/**
	 * Form field names, which are also the question names in the model and the keys used in every
	 * Properties table below.
	 */
	public static final String frmName[] = {// form field names
			"FAC_NAME", "FAC_ADDR_1","FAC_CITY", "STATE_CD","FAC_ZIP",
			"FAC_ID","A0100A","A0100B","FAC_CNTCT", "FAC_PHONE", "FAC_ADDR_2","FAC_EXTEN"
	};

	// definition of detailed facility information
	private final static String facilityDetails[] = {
			"Fac_Id","Name","Address1","Address2","City","State_Cd","Postal", "NPI", "Ccn",
			"Contact", "Phone", "Phone_Ext"};

	// build properties
	private static Properties comboFld	= new Properties();
	/**
	 * Answer code to description, keyed "formName:code", for example "FAC_X:1" to "Yes"; filled by
	 * setCombo and setCheckbox.
	 */
	private static Properties fldDesc	= new Properties();
	/**
	 * Description to answer code, keyed "formName:description", the reverse of fldDesc; getValue
	 * and collectUserEnteredData use it to turn what the user picked back into stored codes.
	 */
	private static Properties fldValue	= new Properties();
	/**
	 * Holds "true" for each form name whose question is shown as checkboxes; getDesc then treats
	 * the stored value as a string of one-character codes.
	 */
	private static Properties checkBox	= new Properties();
	/**
	 * Question short description per form name, used as search labels and table column headers.
	 */
	private static Properties shortDesc = new Properties();
	private static IStructuredContentProvider pclp = null;

	public static Object getDBValue(String name, Object v) {
		Object o = null;
		return o;
	}

	public static String[] getDbNames() {
		return dbName;
	}

	public static String[] getFrmNames() {
		return frmName;
	}

	// return the properties of value translations
	public static Properties getDescriptions() {
		// Despite the name, this is the description-to-code table, keyed "formName:description".
		return fldValue;
	}

	/**
	 * These are declared after the arrays, so static initialisation runs in textual order and the
	 * arrays are already filled when the builders run; moving them above the arrays would make the
	 * builders see null.
	 */
	private static HashMap<String, String> getMethodFromFormField = buildMethodHashMap();
	private static HashMap<String, String> getMethodFromColumn = buildColumnHashMap();
	private static HashMap<String, String> getFormFieldFromColumn = buildFormFieldHashMap();

	/**
	 * Maps form field name to property name, for example "FAC_ID" to "FacilityId"; the loop is
	 * bounded by fldName.length, so each index must exist in frmName too.
	 */
	private static HashMap<String, String> buildMethodHashMap() {
		HashMap<String, String> ret = new HashMap<String, String>();
		for (int i = 0; i < fldName.length; ++i) {
			try {
				ret.put(frmName[i], fldName[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Maps column name to form field name, for example "Fac_Id" to "FAC_ID", so a column value can
	 * be translated with the form-keyed tables.
	 */
	private static HashMap<String, String> buildFormFieldHashMap() {
		HashMap<String, String> ret = new HashMap<String, String>();
		for (int i = 0; i < fldName.length; ++i) {
			try {
				ret.put(dbName[i], frmName[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Maps column name to property name, for example "Ccn" to "FacilityCmsCertificationNumber";
	 * getDesc prefixes "get" to this to find the getter.
	 */
	private static HashMap<String, String> buildColumnHashMap() {
		HashMap<String, String> ret = new HashMap<String, String>();
		for (int i = 0; i < fldName.length; ++i) {
			try {
				ret.put(dbName[i], fldName[i]);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return ret;
	}

	public static IStructuredContentProvider getPclp() {
		return pclp;
	}

	/**
	 * Given a topic, return the facility values
	 * @param topic
	 * @return
	 */
	public static List<String> getFieldValuesFromHistory(Topic topic) {
		// Returns one display string per facilityDetails entry, in that order, read from the
		// topic's assessment history instead of the Provider bean.
		List<String> flds = new ArrayList<String>();
		for (int i = 0; i<facilityDetails.length; ++i){
			Object o = getDescFromHistory(topic, i, true, facilityDetails);
			// Index 10 of facilityDetails is "Phone"; a ten-digit value becomes "(ddd)ddd-dddd"
			// and any other length becomes "".
			if(i==10){
				o = formatPhone(o.toString());
			}
			String result = "";
			// Choice arrays are joined with commas, skipping entries flagged as not assessed, so
			// choices a, b (not assessed), c give "a,c".
			if (o instanceof ChoiceLight[]){
				ChoiceLight[] value = (ChoiceLight[]) o;
				boolean firstTime = true;
				for (ChoiceLight c : value){
					if (!c.isNotAssessed()){
						if (!firstTime){
							result += "," + c.getName();
						} else {
							result = c.getName();
						}
						firstTime = false;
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
	 * Given a facility, return the facility values
	 * @param prov
	 * @return
	 */
	public static List<String> getFieldValues(Provider prov, String version) {
		// Same output as getFieldValuesFromHistory but read through Provider getters; the list has
		// 12 strings in facilityDetails order.
		List<String> flds = new ArrayList<String>();
		for (int i = 0; i<facilityDetails.length; ++i){
			Object o = getDesc(prov, i, true, facilityDetails);
			if(i==10){
				o = formatPhone(o.toString());
			}
			String result = "";
			if (o instanceof ChoiceLight[]){
				ChoiceLight[] value = (ChoiceLight[]) o;
				boolean firstTime = true;
				for (ChoiceLight c : value){
					if (!c.isNotAssessed()){
						if (!firstTime){
							result += "," + c.getName();
						} else {
							result = c.getName();
						}
						firstTime = false;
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
	 * get the value for the passed in string variable name
	 *
	 * @param i -
	 *            index into facilityDetails and dbName
	 * @param asString -
	 *            flag indicating whether as string or object
	 * @param inputArray -
	 *            either facilityDetails, the truncated set where there is no list
	 *            of values, or dbName, every database field
	 * @return
	 */
	public static Object getDescFromHistory(Topic topic, int i, boolean asString, String[] inputArray) {
		// Result starts null and every failure path turns it into "", so callers that call
		// toString on it never get null back.
		Object result = null;
		Patient patient = topic.getPatient();

		//handle provider name
		if (i == inputArray.length - 1 && inputArray == dbName) {
			// Only when the caller passes dbName itself and the index of its last entry does this
			// return the provider display name from the patient's provider instead of looking the
			// field up in the history; an absent provider gives "".
			Provider p = (Provider) patient.getProvider();
			if(p == null){
				return "";
			}
			return getSingleDisplayProviderName(p);
		}
		try {
			// The column name is the history lookup key, while the translation into a description
			// is keyed by the matching form field name.
			Object value = getValueFromHistory(inputArray[i], topic.getAssessmentHistory());
			result = getDesc(getFormFieldFromColumn.get(inputArray[i]), value);

			if (result == null) {
				result = "";
			}
			// Checkbox fields come back as String[] of descriptions; with asString set they are
			// joined with commas, for example {"Yes","No"} gives "Yes,No".
			if (asString && result instanceof String[]) {
				String x[] = (String[]) result;
				String xx = "";
				String sep = "";
				for (int j = 0; j < x.length; ++j) {
					xx += sep + x[j];
					sep = ",";
				}
				return xx;
			}
		} catch (Exception e) {
			LogUtils.log(e.getMessage(), "error", e);
			e.printStackTrace();
			LogUtils.log("ProviderMap.getDesc() - " + e.toString(), "KH");
		}
		if(result == null) {
			result = "";
		}
		return result;
	}

	/**
	 * get the value for the passed in string variable name
	 *
	 * @param i -
	 *            index into facilityDetails and dbName
	 * @param asString -
	 *            flag indicating whether as string or object
	 * @param inputArray -
	 *            either facilityDetails, the truncated set where there is no list
	 *            of values, or dbName, every database field
	 * @return
	 */
	public static Object getDesc(Provider provider, int i, boolean asString, String[] inputArray) {
		// The column name picks the getter by reflection, so a column with no entry in
		// getMethodFromColumn looks up "getnull", fails, is logged, and the method returns "".
		Object result = null;
		Class<?> classProvider = Provider.class;
		try {
			Method worker = classProvider.getMethod("get"
					+ getMethodFromColumn.get(inputArray[i]));
			// The raw bean value is then passed through the form-field translation, which turns
			// dates into "MM-dd-yyyy" text and codes into descriptions.
			Object value = worker.invoke(provider);
			result = getDesc(getFormFieldFromColumn.get(inputArray[i]), value);

			if (result == null) {
				result = "";
			}
			if (asString && result instanceof String[]) {
				String x[] = (String[]) result;
				String xx = "";
				String sep = "";
				for (int j = 0; j < x.length; ++j) {
					xx += sep + x[j];
					sep = ",";
				}
				return xx;
			}
		} catch (Exception e) {
			LogUtils.log(e.getMessage(), "error", e);
			e.printStackTrace();
			LogUtils.log("ResidentMap.getDesc() - " + e.toString(), "KH");
		}
		if(result == null) {
			result = "";
		}
		return result;
	}

	/**
	 * Build the display name of a provider: name, id and state code
	 * @return
	 */
	private static String getSingleDisplayProviderName(Provider p) {
		// Produces "name - id(state)", for example "Acme - 123(IL)".
		return p.getFacilityName() + " - " + p.getFacilityId() +
			"(" + p.getFacilityStateCode() + ")";
	}

	/**
	 * Get the value from the assessment history
	 * @param field
	 * @param assessmentHistory
	 * @return
	 */
	private static String getValueFromHistory(String field, Set<AssessmentHistory> assessmentHistory) {
		// Column names without an underscore are split on camel case, and if that yields more than
		// one piece the pieces are joined with underscores; names such as "Fac_Id" are kept as
		// they are.
		if(!field.contains("_")){
			LinkedList<String> linkedList = DAOStringUtil.splitCamelCaseString(field);
			if(linkedList.size() > 1){
				ListIterator<String> listIterator = linkedList.listIterator();
				String newField = listIterator.next();
				while (listIterator.hasNext()) {
					newField += "_" + listIterator.next();
				}
				field = newField;
			}
		}

		// Compares the upper-cased key, for example "FAC_ID", with each history entry's question
		// code and returns the name of the first match in the set's iteration order, or "" when
		// none matches.
		for (Iterator<AssessmentHistory> iterator = assessmentHistory.iterator(); iterator.hasNext();) {
			AssessmentHistory history = (AssessmentHistory) iterator.next();
			if (field.toUpperCase().equals(history.getQuestionCode())) {
				return history.getName();
			}
		}
		return "";
	}

	/**
	 * Build the search areas from the model
	 *
	 * @return
	 */
	public static SearchArea loadSearchArea(IStructuredContentProvider pclp) {
		// may be able to use this to get the user from anywhere in app.
		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		// The logged-in user is read once here and captured by the loop below to decide whether
		// the "Agency ID" criterion is shown.
		final User loggedInUser = (User) session.getAttribute("USER");
		SearchArea sa = new SearchArea();
		List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		Project project = ProjectUtils.getProject();
		Model model = null;
		EList<org.ifmc.qms.project.Model> modelList = project.getModel();
		Iterator<org.ifmc.qms.project.Model> iter = modelList.iterator();
		org.ifmc.qms.project.Model mod = null;

		// Stops at the first model whose name is "Facility" ignoring case; if none matches, mod is
		// left holding the last model in the list.
		while (iter.hasNext()) {
			mod = (org.ifmc.qms.project.Model) iter.next();
			if (StringUtils.equalsIgnoreCase("Facility", mod.getName()))
				break;
		}

		// The loaded model supplies categories, questions and answers; the loop below fills the
		// static tables as a side effect as well as building the criteria.
		PluginResourceManager prm = new PluginResourceManager();
		model = prm.loadModel(mod);

		try {
			EList<Category> categoryList = model.getCategory();
			Iterator<Category> categoryIter = categoryList.iterator();

			while (categoryIter.hasNext()) {
				Category cat = (Category) categoryIter.next();
				EList<Question> questionList = cat.getQuestion();
				Iterator<Question> questionIter = questionList.iterator();
				// go through the categories
				String dataBaseName = "";
				while (questionIter.hasNext()) {
					// go through the questions
					Question question = (Question) questionIter.next();
					String qName = question.getName();
					// Yields the property name, for example "FAC_ID" to "FacilityId", or null for
					// a question with no mapping.
					dataBaseName = getMethodFromFormField.get(qName);
					String sd = question.getShortdescription();
					// The short description is stored before the display check, so questions with
					// no display type still get a column label.
					setShortDesc(qName, sd);
					Display display = question.getDisplayType();
					if (display == null)
						continue;

					EList<Answer> answerList = question.getAnswer();
					Iterator<Answer> ans = answerList.iterator();

					// A TreeSet keeps answer descriptions sorted and drops duplicates, so the
					// drop-down lists each description once, in alphabetical order.
					Set<String> answerSet = new TreeSet<String>();

					while (ans.hasNext()) {
						// go through the answers
						Answer answer = (Answer) ans.next();
						String aDesc = answer.getDescription();
						String an = answer.getName();
						answerSet.add(aDesc);
						// Display code 2 registers combo translations; codes 1 and 15 register
						// checkbox translations, which makes getDesc split stored values into
						// one-character codes.
						if (display.getValue() == 2) {
							// combo box
							setCombo(qName, an, aDesc);
						}
						if (display.getValue() == 1) {
							// radio buttons
							setCheckbox(qName, an, aDesc);
						}
						if (display.getValue() == 15){
							//multi checkbox
							setCheckbox(qName, an, aDesc);
						}
					} // end while for answers

					// build the content provider for the search object
					IStructuredContentProvider scp = new LazyStructuredContentAdapter() {
						// Each question gets its own provider that holds its own answer set, so
						// the lists of different questions never mix.
						private Set<String> answers;
						{
							this.answers = answerSet;
						}

						protected Object[] getElementsRaw(Object inputElement) {
							return this.answers.toArray();
						}
					};

					if (display.getValue() == 2) {
						// combo box

						if ("Agency ID".equalsIgnoreCase(sd)) {
							// The "Agency ID" criterion is added only for a user whose security
							// role id is "7", and it uses the passed-in provider as both content
							// and label provider, so that argument must also implement
							// ILabelProvider.
							if (loggedInUser.getSecurityRole().getId().equals(
									"7"))
								searchCriteria.add(new SearchCriteria(
										dataBaseName, sd, new Operator[] {
												Operator.EQ, Operator.NE },
										pclp, (ILabelProvider) pclp,
										2, qName));
						} else {
							// Questions named "Hide_Pt", ignoring case, are left out of the combo
							// criteria.
							if (!"Hide_Pt".equalsIgnoreCase(qName)) {
								searchCriteria.add(new SearchCriteria(
										dataBaseName, sd, new Operator[] {
												Operator.EQ, Operator.NE },
										scp, new LabelProvider(), 2, qName));
							}
						}
					} else if (display.getValue() == 3
							|| display.getValue() == 13
							|| display.getValue() == 19) {
						// date values (new)
						searchCriteria.add(new SearchCriteria(dataBaseName, sd,
								Operator.numValues(),
								new StructuredContentAdapter(), null, 3, qName));
					} else if (display.getValue() == 1
							|| display.getValue() == 15) {
						// multi check box
						if (!sd.equalsIgnoreCase("Hidden")) {
							// Radio and multi-checkbox questions are searched by equality against
							// their answer descriptions unless their short description is
							// "Hidden".
							searchCriteria.add(new SearchCriteria(
									dataBaseName, sd,
									new Operator[] { Operator.EQ, Operator.NE },
									scp, new LabelProvider(), 2, qName));
						}
					} else {
						// just a string value (not a date)
						if (!sd.equalsIgnoreCase("Hidden")) {
							// Every other display type is searched as text with the alphabetic
							// operators, type 4; a null short description would throw here and end
							// the loop through the catch below.
							searchCriteria.add(new SearchCriteria(
									dataBaseName, sd, Operator.alphaValues(),
									new StructuredContentAdapter(), null, 4,
									qName));
						}
					} // end else for date and other
				} // end while for questions
			} // end of categories
		} catch (Exception e) {
			// An exception ends the whole walk, but criteria collected before it are still
			// installed on the form.
			e.printStackTrace();
			LogUtils.log(e.toString(), "KH");
		}

		// Copies the list into the array form that the search form expects, keeping the question
		// order of the model.
		SearchCriteria sc[] = new SearchCriteria[searchCriteria.size()];
		for (int i = 0; i < searchCriteria.size(); ++i) {
			sc[i] = (SearchCriteria) searchCriteria.get(i);
		}
		sa.getSearchForm().setSearchCriteria(sc);
		return sa;
	}

	/**
	 * Build the search areas from the model
	 *
	 * @return
	 */
	public static SearchArea loadSearchArea() {
		// Variant without the user check and the Hidden filters; it matches the "Facility" model
		// name exactly and derives search field names from frmName itself.
		SearchArea sa = new SearchArea();
		List<SearchCriteria> searchCriteria = new ArrayList<SearchCriteria>();
		Project project = ProjectUtils.getProject();
		Model model = null;
		EList<org.ifmc.qms.project.Model> modelList = project.getModel();
		Iterator<org.ifmc.qms.project.Model> iter = modelList.iterator();
		org.ifmc.qms.project.Model mod = null;

		// Each model's name and location is logged while searching; a model with a null name would
		// throw from equals here, outside the try block.
		while (iter.hasNext()) {
			mod = (org.ifmc.qms.project.Model) iter.next();
			LogUtils.log("model name: " + mod.getName() + " - "
					+ mod.getLocation(), "KH");
			if (mod.getName().equals("Facility"))
				break;
		}

		PluginResourceManager prm = new PluginResourceManager();
		model = prm.loadModel(mod);

		try {
			EList<Category> categoryList = model.getCategory();
			Iterator<Category> categoryIter = categoryList.iterator();

			while (categoryIter.hasNext()) {
				Category cat = (Category) categoryIter.next();
				EList<Question> questionList = cat.getQuestion();
				Iterator<Question> questionIter = questionList.iterator();
				// go through the categories
				String databaseName = "";
				while (questionIter.hasNext()) {
					// go through the questions
					Question question = (Question) questionIter.next();
					String n = question.getName().trim();
					databaseName = "";
					// setting unique database name
					for (int i = 0; i < fldName.length; ++i) {
						// Form names match ignoring case, and the property name gets a lower-case
						// first letter, so "FAC_ID" gives "facilityId"; setting i to the array
						// length stops at the first match.
						if (n.equalsIgnoreCase(frmName[i])) {
							databaseName = fldName[i];
							// make first char lower case
							databaseName = databaseName.substring(0, 1)
									.toLowerCase()
									+ databaseName.substring(1);
							i = fldName.length;
						}
					}
					// An unmatched question is only logged, and its criterion is still added with
					// an empty field name.
					if (databaseName.equals("")) {
						LogUtils.log(
								"Form field: " + n +
								" does not match up with database", "KH");
					}
					// setting unique short description
					String sd = question.getShortdescription();
					setShortDesc(n, sd);
					Display display = question.getDisplayType();
					if (display == null)
						continue;

					EList<Answer> answerList = question.getAnswer();
					Iterator<Answer> ans = answerList.iterator();

					Set<String> answerSet = new TreeSet<String>();

					while (ans.hasNext()) {
						// go through the answers
						Answer answer = (Answer) ans.next();
						String an = answer.getName().trim();
						String aDesc = answer.getDescription().trim();
						answerSet.add(aDesc);
						// Unlike the other variant, names and descriptions are trimmed here, and
						// display code 15 registers nothing, so such fields are not treated as
						// checkboxes after only this variant has run.
						if (display.getValue() == 2) {
							setCombo(n, an, aDesc);
						}
						if (display.getValue() == 1) {
							setCheckbox(n, an, aDesc);
						}
					} // end while for answers

					// build the content provider for the search object
					IStructuredContentProvider scp = new LazyStructuredContentAdapter() {
						private Set<String> answers;
						{
							this.answers = answerSet;
						}

						protected Object[] getElementsRaw(Object inputElement) {
							return this.answers.toArray();
						}
					};

					// Only display codes 2 and 3 get special criteria here; every other code,
					// radio buttons included, is searched as free text.
					if (display.getValue() == 2) {
						// combo box
						searchCriteria.add(new SearchCriteria(databaseName,
								sd, new Operator[] { Operator.EQ, Operator.NE },
								scp, new LabelProvider(), 2, n));
					} else if (display.getValue() == 3) {
						// date values (new)
						searchCriteria.add(new SearchCriteria(databaseName, sd,
								Operator.numValues(),
								new StructuredContentAdapter(), null, 3, n));
					} else {
						// just a string value (not a date)
						searchCriteria.add(new SearchCriteria(databaseName, sd,
								Operator.alphaValues(),
								new StructuredContentAdapter(), null, 4, n));
					} // end else for date and other
				} // end while for questions
			} // end of categories
		} catch (Exception e) {
			// As in the other variant, a failure keeps what was built so far.
			e.printStackTrace();
			LogUtils.log(e.toString(), "KH");
		}

		SearchCriteria sc[] = new SearchCriteria[searchCriteria.size()];
		for (int i = 0; i < searchCriteria.size(); ++i) {
			sc[i] = (SearchCriteria) searchCriteria.get(i);
		}
		sa.getSearchForm().setSearchCriteria(sc);
		return sa;
	}

	public static void setCombo(String formName, String fldVal, String fldDsc) {
		// Flags the field as a combo so getDesc looks up descriptions and getValue looks up codes
		// for it.
		comboFld.setProperty(formName, "true");
		// Stores both directions with the description trimmed, so setCombo("F","A"," Yes ") gives
		// "F:A" to "Yes" and "F:Yes" to "A".
		fldDesc.setProperty(formName + ":" + fldVal, fldDsc.trim());
		fldValue.setProperty(formName + ":" + fldDsc.trim(), fldVal);
	}

	public static void setCheckbox(String formName, String fldVal, String fldDsc) {
		checkBox.setProperty(formName, "true");
		// Here the code is trimmed in the forward key but the stored description is not, while the
		// reverse key uses the trimmed description.
		fldDesc.setProperty(formName + ":" + fldVal.trim(), fldDsc);
		fldValue.setProperty(formName + ":" + fldDsc.trim(), fldVal);
	}

	public static String getShortDesc(String formName) {
		// Returns "" for a form name whose question has not been loaded.
		return shortDesc.getProperty(formName, "");
	}

	public static void setShortDesc(String formName, String desc) {
		shortDesc.setProperty(formName, desc);
	}

	// get the value for the passed in string variable name
	public static Object getDesc(String formName, Object value) {
		/*
		 * Now checking whether value is a date
		 * else whether value is a checkbox
		 * else if value is combo
		 * else just the value should be returned
		 */
		if (value instanceof Date) {
			// Dates are always formatted as "MM-dd-yyyy", whatever the field type.
			return new SimpleDateFormat("MM-dd-yyyy").format(value);
		} else
		if (checkBox.getProperty(formName) != null) {
			// For checkbox fields the value must be a String; each character is one answer code,
			// and a null value returns a null array, which callers turn into "".
			String temp = (String) value;
			System.out.println(temp);
			String x[] = null;
			if (value == null)
				return x;
			else {
				x = new String[temp.length()];
				for (int j = 0; j < temp.length(); ++j) {
					// Each one-character code is looked up separately, so "13" gives the
					// descriptions of codes "1" and "3"; a code with no description gives a null
					// element.
					x[j] = (String) fldDesc.getProperty(
							formName + ":" + temp.substring(j, j + 1));
					System.out.println(x[j]);
				}
				return x;
			}
		} else if (comboFld.getProperty(formName) == null) {
			// get DB values
			if (value == null)
				return "";
			else
				return value;
		} else {
			// get DB description
			if (value == null)
				return "";
			else {
				String v = (value.toString()).trim();
				// For combos the trimmed value is the lookup key; a code with no description
				// returns null, which the Provider callers replace with "".
				String desc = fldDesc.getProperty(formName + ":" + v);
				return desc;
			}
		}
	}

	// get the value for the passed in string variable name
	public static Object getValue(String formName, Object value) {
		// The reverse of getDesc for combos: the description becomes the stored code, and an
		// unknown description is passed through as its own string; values of other fields come
		// back unchanged.
		if (value instanceof Date) {
			return new SimpleDateFormat("MM-dd-yyyy").format(value);
		} else if (comboFld.getProperty(formName) == null)
			// get DB values
			return value;
		else
			// get DB description
			return fldValue.getProperty(formName + ":"
					+ (value.toString().trim()), value.toString());
	}

	// get the value for the passed in string variable name
	public static Object getDesc(Provider facility, int i, boolean asString) {
		Object result = null;
		Class<?> classFacility = Provider.class;
		try {
			// Uses fldName and frmName directly by index rather than through the column maps, so i
			// must be below 12.
			Method worker = classFacility.getMethod("get"
					+ fldName[i]);
			Object value = worker.invoke(facility);
			// A null translation becomes "" below; unlike the other overloads, a failure here is
			// only logged, with no stack trace.
			result = getDesc(frmName[i], value);

			if (result == null) {
				result = "";
			}
			// With asString false, checkbox fields keep their String[] of descriptions, which is
			// the form refreshGUIWithSavedData hands to the editors.
			if (asString && result instanceof String[]) {
				String x[] = (String[]) result;
				String xx = "";
				String sep = "";
				for (int j = 0; j < x.length; ++j) {
					xx += sep + x[j];
					sep = ",";
				}
				return xx;
			}
		} catch (Exception e) {
			LogUtils.log("ProviderMap.getDesc() - " + e.toString(), "KH");
		}
		if(result == null) {
			result = "";
		}
		return result;
	}

	public static String[] getTableColumnNames() {
		// Headers for the first ten form fields only, leaving out the second address line and the
		// phone extension; entries are "" until a search area has been loaded.
		String columns[] = new String[10];
		for (int i = 0; i < 10; i++) {
			columns[i] = getShortDesc(frmName[i]);
		}
		return columns;
	}

	public static void collectUserEnteredData(Provider facility,
			Map<String, PropertyEditor> validationMap) {
		for (int i = 0; i < frmName.length; ++i) {
			// Fields with no editor in the map are skipped and keep their current Provider value.
			PropertyEditor pe = (PropertyEditor) validationMap.get(frmName[i]);
			if (pe == null)
				continue;
			// first find FieldEditor of this field
			Object value = null;
			// Phone and SSN editors give their own formatted strings, and the editor's default
			// placeholder is stored as an empty string.
			if (pe instanceof PhoneEditor) {
				PhoneEditor phoneEditor = (PhoneEditor) pe;
				PhoneFieldEditor phoneFldEditor = (PhoneFieldEditor) phoneEditor
						.getFieldEditor(null);
				value = phoneFldEditor.formatStringValue();
				if (PhoneFieldEditor.DEFAULT_VALUE.equals(value.toString())) {
					value = "";
				}
			} else if (pe instanceof SSNEditor) {
				SSNFieldEditor ssnFieldEditor = (SSNFieldEditor) pe
						.getFieldEditor(null);
				value = ssnFieldEditor.getStringValue();
				if (SSNFieldEditor.DEFAULT_VALUE.equals(value.toString())) {
					value = "";
				}
			} else {
				// Other editors go through getValue so a combo description chosen by the user is
				// stored as its code.
				value = getValue(frmName[i], pe.getValue());
				// The empty date mask and checkbox arrays are kept as they are; everything else is
				// trimmed to a string.
				if(!value.equals("  -  -    ") && !(value instanceof String[]))
					value = value.toString().trim();
				// trim the facility name
				if (frmName[i].equals("FAC_NAME")){
					// The trimmed facility name is written back into the editor and re-put in the
					// map, so the form shows what will be saved.
					String facName = (value.toString().trim());
					value = facName;
					pe.setValue(value);
					validationMap.put(frmName[i], pe);
				}
			}
			// Checkbox descriptions are turned back into codes and concatenated, so {"Yes","No"}
			// becomes the codes of both joined with no separator, the form getDesc later splits
			// one character at a time.
			if (checkBox.getProperty(frmName[i]) != null) {
				String x = "";
				String[] vals = (String[]) value;
				for (int j = 0; j < vals.length; ++j) {
					x += (fldValue.getProperty(frmName[i] + ":" + vals[j]));
				}
				value = x;
			}
			Class<?> classPatient = Provider.class;
			Class<?> argTypes[] = { String.class };
			Class<?> dateType[] = {Date.class};
			try {
				// Only the two date form names use a Date setter, parsed from "MM-dd-yyyy" with
				// the empty mask giving null; all other fields use the String setter named "set"
				// plus the property name.
				if(frmName[i].equals("FAC_ACT_DATE") || frmName[i].equals("FAC_TERM_DATE")) {
					Method worker = classPatient.getMethod("set"
							+ fldName[i], dateType);
					Date dt = null;
					if(value != null && !value.equals("  -  -    ")) {
						dt = new SimpleDateFormat("MM-dd-yyyy").parse(value.toString());
					}
					worker.invoke(facility,dt);
				} else {
					Method worker = classPatient.getMethod("set"
							+ fldName[i], argTypes);
					worker.invoke(facility, value.toString().trim());
				}
			} catch (Exception e) {
				// A failed setter is logged and the loop goes on with the next field, so one bad
				// field does not stop the others from being saved.
				LogUtils.log("ProviderMap.collectUserEnteredData() - " + e.toString(), "KH");
			}
		}
	}

	// Refresh the GUI with what is in the database
	public static void refreshGUIWithSavedData(Provider facility,
			Map<String, PropertyEditor> validationMap,  boolean viewOnly) {
		for (int i = 0; i < fldName.length; ++i) {
			// Reads each property in translated form, descriptions rather than codes and String[]
			// for checkboxes, which is what the editors expect.
			Object o = getDesc(facility, i, false);
			PropertyEditor pe = (PropertyEditor) validationMap.get(frmName[i]);
			if (pe != null) {
				pe.setValue(o);
			}
			// In view-only mode each field editor is also made read-only after its value is set.
			if(viewOnly && pe != null){
				pe.getFieldEditor(null).setEditable(false);
			}
		}
	}

	/**
	 * Format phone for view only screen
	 * @param input
	 * @return
	 */
	public static String formatPhone(String input) {
		// Only exactly ten characters are formatted, so "3125550100" gives "(312)555-0100"; any
		// other length, an empty string included, gives "".
		if (input.length() == 10) {
			return "(" + input.substring(0, 3) + ")" + input.substring(3, 6)
					+ "-" + input.substring(6, 10);
		} else {
			return "";
		}
	}
}

/*
 * Builds the XML record for one stored assessment and writes it either as an entry in a zip stream
 * or as a file in the workspace. processFile reads the patient and facility models, the stored
 * topic's assessment history, answers and determinations into a SortedProperties. It then turns
 * dates into yyyyMMdd, fills checkbox groups and drops every key that has no flat-file position.
 * exportToXML and xmlInputStream turn each property into one child element of ASSESSMENT, and
 * updateAfterExport afterwards marks the topic EXPORTED and records the batch row. The static
 * caches topicMap and questionsMap and the counter expFileCount are shared by every call for the
 * life of the class.
 */
package com.eldano.hospice.importexport.code;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.ExportsDAO;
import com.eldano.hospice.dao.PrevExpListDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Exports;
import com.eldano.hospice.dao.dt.PrevExpList;
import com.eldano.hospice.dao.dt.PrevExpListId;
import com.eldano.hospice.dao.util.ProviderMap;
import com.eldano.hospice.dao.util.ResidentMap;
import com.eldano.hospice.importexport.util.ExportUtil;
import com.eldano.hospice.importexport.util.SortedProperties;
import com.eldano.hospice.report.util.ReportUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.eclipse.emf.common.util.BasicEList;
import org.eclipse.emf.common.util.EList;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.birthdate.BirthdateSubmitCode;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.rcp.util.AppFeatureInfo;
import org.ifmc.qms.rcp.util.FeatureUtils;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Every member except updateAfterExport is static, so callers share the caches and counter below
 * without creating an instance.
 */
public class Export {
	
	/**
	 * Header values written into every processFile result; SPEC_VRSN_CD and ITM_SET_VRSN_CD may be
	 * replaced there from the topic's own version.
	 */
	public static final String ITM_SET_SYS_CD = "HOSPICE";
	public static final String ITM_SET_VRSN_CD = "1.00";
	public static final String SPEC_VRSN_CD = "1.00";
	public static final String SFTWR_VNDR_ID = "521230861";
	public static final String SFTWR_VNDR_NAME = "CMS";
	public static final String SFTWR_VNDR_EMAIL_ADR = "iqies@cms.hhs.gov";	
	public static final String SFTWR_PROD_NAME = "HART";
	
	/**
	 * Written for any item that has no value. The checkbox pass later replaces it with "0" when
	 * another box of the same group is set.
	 */
	public static final String NOT_ANSWERED_VAL = "^";
	
	// Used to remove XX fields
	private static final String[] inactiveXXPatientFields = new String[] {"A0500B","A0500D","A0600B","A0700","A1000","A1400","A0550"};
	//Used to remove XX fields
	private static final String[] inactiveXXFacilityFields = new String[] {"A0100A","A0100B"};
	//Used to remove HD fields
	private static final String[] inactiveHDPatientFields = new String[] {"A1000","A1400","A0550"};

	// Used to keep track of the number of legitimate entries in zip file
	public static int expFileCount = 0;

	/**
	 * Keyed by assessment name directly followed by time-period version, so ReportUtil.getTopic
	 * runs once per pair; a null result is stored too and is reused.
	 */
	private static Map<String, Topic> topicMap = new HashMap<String, Topic>();
	/**
	 * Keyed by assessment name, period version and state code; the cached list instance is handed
	 * back as-is to later calls.
	 */
	private static Map<String, ArrayList<String>> questionsMap = new HashMap<String, ArrayList<String>>();
	/**
	 * Loaded once when the class initializes and used only as the fallback lookup when no period
	 * matches the topic's version.
	 */
	private static Collection<TimePeriod> timePeriods = ProjectUtils.getTimePeriodsForCurrentProject("HART");
	/**
	 * Shared DAO used only by getSubType.
	 */
	private static final ExportsDAO eDAO = new ExportsDAO();

/******************************************************************************************
 * This method adds a dummy item to the zip file w/o creating corresponding xml 
 * file in export directory.
 * 
 * @param xmlOutputFile
 *            - zip file output stream
 */
	public static void addDummyEntry(ZipOutputStream xmlOutputFile) {
		// Writes a fixed three-node document under the name null.xml so the zip holds at least one
		// entry; every exception is swallowed so the caller's error path goes on.
		try {
			String xmlFileName = "null.xml";
			xmlOutputFile.putNextEntry(new ZipEntry(xmlFileName));
			XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat()
					.setTextMode(Format.TextMode.PRESERVE));
			Element el = new Element("1");
			Document doc = new Document(el);
			Element dummyEl = new Element("2");
			dummyEl.setText("3");
			el.addContent(dummyEl);
			serializer.output(doc, xmlOutputFile);
			xmlOutputFile.closeEntry();
		} catch (Exception e2) {
		}
	}

/*****************************************************************************************
 * Main export method. Takes the data generated in processFile and writes it as
 * an xml entry into the zip file.
 * 
 * @param xmlOutputFile
 *            - zip file output stream
 * @return - assessment id of record
 * @throws InterruptedException 
 */
	public static String exportToXML(ZipOutputStream xmlOutputFile, String type, StringBuffer sqlString,
			ExportData exportData,int cnt) throws InterruptedException {
		String assID = "";
		try {
			// The stamp is day of year, "_", then the 12-hour hour, minute and second joined
			// without padding, e.g. day 45 at 3:07:09 gives "45_379"; cnt is what keeps names
			// apart within one batch.
			Calendar calendar = new GregorianCalendar();
			Integer day = calendar.get(Calendar.DAY_OF_YEAR);
			Integer hour = calendar.get(Calendar.HOUR);
			Integer minute = calendar.get(Calendar.MINUTE);
			Integer second = calendar.get(Calendar.SECOND);
			String theTime = day.toString() + "_" + hour.toString()
					+ minute.toString() + second.toString();
			boolean continueWithThisExport = true;
			
			assID = exportData.getID();
			
			SortedProperties prop = processFile(assID,type);
			

			Element el = new Element("ASSESSMENT");
			Document doc = new Document(el);
			String tagName = "";
			Element a = null;
			// Each key becomes an element named by the key with its value as text, in the order
			// prop.keys() returns, so every key must be a legal XML element name or jdom throws.
			Enumeration<?> it = prop.keys();
			
			// go through properties list and add each individual item to xml
			// output
			while (it.hasMoreElements()) {
				tagName = it.nextElement().toString();

				a = new Element(tagName);
				String finalVal = prop.getProperty(tagName);			
				a.setText(finalVal);
				el.addContent(a);
			}
			// write the xml entry to the zip file
			if (continueWithThisExport) {
				// Entries number from 1, e.g. cnt 0 with the stamp above gives
				// "Assessment1_45_379.xml"; reusing a name in one zip makes putNextEntry throw.
				Integer aNum = cnt+1;
				String xmlFileName = "Assessment"+aNum.toString()+"_" + theTime + ".xml";
				xmlOutputFile.putNextEntry(new ZipEntry(xmlFileName));
				XMLOutputter serializer = new XMLOutputter(Format
						.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
				serializer.output(doc, xmlOutputFile);
				xmlOutputFile.closeEntry();
				// Counts written entries across all calls; nothing in this class resets it, so the
				// caller must do so between zips.
				expFileCount++;				
				return assID;
			}
			if (!continueWithThisExport) {
				xmlOutputFile.closeEntry();
			}
			return assID;
		} catch (Exception e1) {

			// A ZipOutputStream with no entries throws when closed, so a dummy entry is added
			// first if nothing has been written yet.
			if (expFileCount == 0) {
				// This will put a dummy item in so the zip file is not empty
				addDummyEntry(xmlOutputFile);
			}
			try {
				// The zip is closed on any failure, so the caller cannot add further entries after
				// this exception.
				xmlOutputFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			ByteArrayOutputStream baos = DataModelUtil.printStackTrace(e1);
			// The original message and printed stack trace are carried in an InterruptedException,
			// the only checked exception callers see.
			throw new InterruptedException(e1.getMessage() + " - " + baos.toString());
		}
	}

/******************************************************************************************
 * This updates the topic after it has been exported to a zip file: marks it as
 * exported and records it in the previous export list.
 * 
 * @param t
 *            - Topic which has been exported
 * @param exportData 
 * @param batchID 
 */
	public void updateAfterExport(com.eldano.hospice.dao.dt.Topic t, ExportData exportData, int batchID) {
		// The previous-export row is saved before the topic is saved as EXPORTED. Failures are
		// only printed.
		try {
			PrevExpList pel = new PrevExpList();
			PrevExpListDAO peld = new PrevExpListDAO();
			PrevExpListId pelid = new PrevExpListId();
			TopicDAO tDAO = new TopicDAO();
			// These changes are made to the in-memory topic first and persisted by tDAO.save; if
			// an earlier step throws, the object keeps EXPORTED while nothing is saved.
			t.setStatus("EXPORTED");
			t.setUpdateDate(new Date());
			t.setUpdateUser(AdminUtil.getLoggedInUser().getId());
			t.setExportDate(new Date());
			// The previous-export key pairs the assessment id with the batch id, so one assessment
			// can appear once per batch.
			pelid.setAssId(t.getId());
			pelid.setBatchId(batchID);
			pel.setCorr(exportData.getCorr());
			pel.setId(pelid);
			pel.setRfa(exportData.getRFA());
			pel.setCorr(exportData.getCorr());
			pel.setTargetDate(exportData.getTargetDate());
			// Reads through patient and provider; a missing link throws here, before either row is
			// saved.
			pel.setFacId(t.getPatient().getProvider().getFacilityId());
			peld.save(pel);
			tDAO.save(t);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/*****************************************************************************************
	 * Sets the property to the given value, or to the not answered value when
	 * the value is null.
	 * 
	 * @param prop
	 *            - the property file which gets the data written to it
	 * @param propName
	 *            - the name that will be searched for later in system
	 * @param field
	 *            - the value to store
	 */
	private static void setProp(Properties prop, String propName, String field) {
		// Only null becomes "^"; an empty string is stored unchanged.
		if (field == null) {
			prop.setProperty(propName, NOT_ANSWERED_VAL);
		}

		else {
			prop.setProperty(propName, field);
		}
	}

	/**************************************************************************************
	 * This method organizes all data to be written to xml files. Hierarchy goes as
	 * follows. Table is primary, topic is second and survey tags are third
	 * 
	 * @param assID
	 *            - primary key of topic to be used
	 */
	public static SortedProperties processFile(String assID, String type) throws Exception {
		String birthSubCode = "";
		EList<Question> patientQuestionList = null;
		EList<Category> patientModelXMLCategoryList = null;
		Iterator<Category> xmlCategoryIterator = null;
		try {
			// Any failure to load the Patient model is logged and leaves patientQuestionList null,
			// which skips the whole patient pass below.
			Model patientModel = getXmlData("Patient");
			patientModelXMLCategoryList = patientModel.getCategory();
			if(patientModelXMLCategoryList != null){
				xmlCategoryIterator = patientModelXMLCategoryList.iterator();
				// Questions from every category are collected.
				patientQuestionList = new BasicEList<Question>();
				while (xmlCategoryIterator.hasNext()) {
					Category mod = (Category) xmlCategoryIterator.next();
					patientQuestionList.addAll(mod.getQuestion());
				}
			}
		}catch (Exception x) {
			LogUtils.log("Patient Model XML Not Loaded: " + x.getMessage(), "AG", x);
		}
		EList<Question> facilityQuestionList = null;
		EList<Category> facilityModelXMLCategoryList = null;
		Iterator<Category> facilityXmlCategoryIterator = null;
		try {
			// A failure here is logged and leaves facilityQuestionList null, which skips the
			// facility pass.
			Model facilityModel = getXmlData("Facility");
			facilityModelXMLCategoryList = facilityModel.getCategory();
			if(facilityModelXMLCategoryList != null){
				facilityXmlCategoryIterator = facilityModelXMLCategoryList.iterator();
				while (facilityXmlCategoryIterator.hasNext()) {
					Category mod = (Category) facilityXmlCategoryIterator.next();
					facilityQuestionList = mod.getQuestion();
				}
			}
		}catch (Exception x) {
			LogUtils.log("Facility Model XML Not Loaded: " + x.getMessage(), "AG", x);
		}
		SortedProperties prop = new SortedProperties();

		// These header keys are also subject to the final flat-file removal, so they reach the
		// output only if FlatFilePositions gives them a nonzero start.
		prop.setProperty("ITM_SET_SYS_CD", ITM_SET_SYS_CD);
		prop.setProperty("ITM_SET_VRSN_CD", ITM_SET_VRSN_CD);
		prop.setProperty("SPEC_VRSN_CD", SPEC_VRSN_CD);
		prop.setProperty("SFTWR_VNDR_ID", SFTWR_VNDR_ID);
		prop.setProperty("SFTWR_VNDR_NAME", SFTWR_VNDR_NAME);
		prop.setProperty("SFTWR_VNDR_EMAIL_ADR", SFTWR_VNDR_EMAIL_ADR);
		prop.setProperty("SFTWR_PROD_NAME", SFTWR_PROD_NAME);
		// This is the version of the product we are using.
		Map<String, AppFeatureInfo> listOfFeatureInfo = FeatureUtils
				.getXMLFeatureInfo();
		// The feature "com.eldano.hart.application" must be present, or the next line throws.
		AppFeatureInfo featureInfo = listOfFeatureInfo
				.get("com.eldano.hart.application");
		String version = featureInfo.getFeatureVersion();
		prop.setProperty("SFTWR_PROD_VRSN_CD", version);

		// Collects question codes answered "X"; the checkbox pass sets every box of those groups
		// to "0".
		ArrayList<String> XList = new ArrayList<String>();

		Topic topic = null;
		com.eldano.hospice.dao.dt.Topic myTopic = null;
		try {
			TopicDAO topicDAO = new TopicDAO();
			// Lookup failures are printed and rethrown, so no record is built without the stored
			// topic.
			myTopic = (com.eldano.hospice.dao.dt.Topic) topicDAO.find(assID);
		} catch (Exception x) {
			x.printStackTrace();
			throw x;
		}
		String assessmentType = myTopic.getName();
		String correctionNum = "00";
			
		// The stored value replaces the "00" default; a null correction number is written as "^".
		correctionNum = myTopic.getCorrectionNum();		
		setProp(prop, "CRCTN_NUM", correctionNum);
		String versionNum = myTopic.getVersion();
		// A stored version overrides SPEC_VRSN_CD, and one beginning with "2" also raises
		// ITM_SET_VRSN_CD, e.g. "2.01" gives SPEC "2.01" and item set "2.00".
		if (versionNum != null)
		{
			prop.setProperty("SPEC_VRSN_CD", versionNum);
			if(versionNum.substring(0, 1).equalsIgnoreCase("2"))
			{
				prop.setProperty("ITM_SET_VRSN_CD", "2.00");				
			}
		}
		Date targetDate = myTopic.getTargetDate();
		String assVersion = myTopic.getVersion();
		String aName = assessmentType;
		// The subset code comes from the text before the first "-"; if that part has a space after
		// its first character, the second word is taken, e.g. "Hospice XX-Admission" gives "XX"
		// and "HD-Discharge" gives "HD".
		String[] aTypeName = assessmentType.split("-");
		String aTypeStart = aTypeName[0];
		String aType = "";
		if (aTypeStart.indexOf(" ") > 0) {
			aTypeName = aTypeStart.split(" ");
			aType = aTypeName[1].trim();
		} else {
			aType = aTypeStart;
		}
		prop.setProperty("ITM_SBST_CD", aType);
		assessmentType = aName;

		// The period is first matched by topic name and version, then by name and target date
		// against timePeriods; a null result is only logged.
		TimePeriod tp = ProjectUtils.getTimePeriodForSelectedTopicVersion(ProjectUtils
				.getCurrentProject().getName(), aName, assVersion);
		if (tp == null) {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(ProjectUtils
					.getCurrentProject().getName(), assessmentType, targetDate,
					timePeriods);
		}

		if (tp == null) {
			LogUtils.log("Cannot find time period for: " + assessmentType
					+ ": " + targetDate, "KH");
		}
		if (topicMap.containsKey(assessmentType + tp.getVersion())) {
			topic = topicMap.get(assessmentType + tp.getVersion());
		} else {
			topic = ReportUtil
					.getTopic(assessmentType, targetDate, tp);
			topicMap.put(assessmentType + tp.getVersion(), topic);
		}
		if (topic == null) {
			LogUtils.log("Cannot find topic: " + assessmentType, "KH");
		}
		// Parallel arrays: index i of a form-name array pairs with index i of the matching DB-name
		// array, so each pair must have equal length.
		String[] providerFormNames = ProviderMap.getFrmNames();
		String[] providerDBNames = ProviderMap.getDbNames();
		String[] residentFormNames = ResidentMap.getFrmNames();
		String[] residentDBNames = ResidentMap.getDbNames();

	   	Iterator<Question> patientQuestionIterator = null;		
		
		// Flattens history rows into code-to-description pairs; a repeated code keeps the
		// description of the last row iterated.
		SortedProperties assessmentHistoryPropFile = new SortedProperties();	
		for (Iterator<com.eldano.hospice.dao.dt.AssessmentHistory> iter = myTopic.getAssessmentHistory().iterator(); iter.hasNext();) {
			com.eldano.hospice.dao.dt.AssessmentHistory ahItem = iter.next();
			assessmentHistoryPropFile.setProperty(ahItem.getQuestionCode(), ahItem.getDescription());			
		}

		// birth submission code decides how much of A0900 is exported
		birthSubCode = assessmentHistoryPropFile.getProperty("BIRTH_SUBMIT_CODE");
	    
		// Each patient question is matched case-insensitively against the resident form names and,
		// on a match, takes its value from the history under the paired DB name; with several
		// matches the last wins, and an unmatched question keeps "^" and an empty fieldName.
		if(patientQuestionList != null){
	    	patientQuestionIterator = patientQuestionList.iterator();
	    	while (patientQuestionIterator.hasNext()) {
	    		Question patientQuestion = (Question) patientQuestionIterator.next();
	    		String questionText = patientQuestion.getName();
				String fieldName = "";
				String value = NOT_ANSWERED_VAL;
				
				if(questionText.equalsIgnoreCase("A0550")) {
					// 	don't export A0550 for a year less than 2017
					if(tp.getStartDate().getYear() < 2017) {
						continue;
					}
				}

				for (int i = 0; i < residentDBNames.length; i++) {
					if (questionText.toLowerCase().equals(
							residentFormNames[i].toLowerCase())) {
						fieldName = residentDBNames[i];
						value = assessmentHistoryPropFile.getProperty(residentDBNames[i]);
					}
				}
				
				// Skips patient fields not included in the XX or HD assessment types
				if((aType.contains("XX")?!Arrays.asList(inactiveXXPatientFields).contains(questionText):aType.contains("HD")?!Arrays.asList(inactiveHDPatientFields).contains(questionText):true) && !fieldName.equals("HIDE_RESIDENT")){
						
					// sets the value for printing
					if (value == null || value.isEmpty()) {
						// Reached only past the filter above, which checks "XX" before "HD", so a
						// code holding both uses the XX list, and never exports fields mapped to
						// HIDE_RESIDENT.
						value = NOT_ANSWERED_VAL;
					} 
					// set values to date format that cms can read
					if(fieldName.equals("BIRTH_DT") || fieldName.equals("SOCIAL_SEC_NUMBER")) {
						// Dashes are stripped, e.g. "1950-03-07" becomes "19500307"; "^" passes
						// through unchanged.
						value = value.replace("-", "");
					}		

					// Exports multiple rows if more then one race arrived from select choices  
					if(fieldName.equals("RACE_CD") || (fieldName.equals("A1400") && tp.getStartDate().getYear() >= 2017)) {
						// The comma-separated value becomes one key per model answer, question
						// name plus answer name: "1" if chosen, "-" if chosen with "|NA", else
						// "0". E.g. "A,C|NA" with answers A, B, C gives suffixes A=1, B=0, C=-,
						// and the bare question key is not set.
						ArrayList<String> raceChoices = new ArrayList<String>(); 
						StringTokenizer st = new StringTokenizer(value, ",");  
						  while(st.hasMoreTokens()) raceChoices.add(st.nextToken()); 
						
					    try{
							EList<Answer> answerList = getXMLAnswerList(patientQuestion);
							if(answerList != null){
								if (questionText.equals(patientQuestion.getName())) {
									Iterator<Answer> ans = answerList.iterator();	
									while (ans.hasNext()) {
										Answer answer = (Answer) ans.next();
										String answerName = answer.getName();
										String raceValue = "0";
										if(raceChoices.contains(answerName)) {
											raceValue = "1";
										} else if(raceChoices.contains(answerName + "|NA")) {
											raceValue = "-";
										}
										setProp(prop, questionText + answerName, raceValue);
									}
								}
							}
						}catch (Exception x) {
							LogUtils.log("Unable to Load Patient Model XML Questions: " + x.getMessage(), "AG", x);
						}
					}else{
						// Every other question is stored under its own name, with "^" standing in
						// for null.
						setProp(prop,questionText,value);
					} 	
				}
			}
	    }
	    
	   // Ends holding the value of the last STATE_CD question that passed the facility filter, or
	   // empty if there was none.
	   String stateCd = "";
		Iterator<Question> facilityQuestionIterator = null;		
		
		if(facilityQuestionList != null){
			facilityQuestionIterator = facilityQuestionList.iterator();
			while (facilityQuestionIterator.hasNext()) {
				Question facilityQuestion = (Question) facilityQuestionIterator.next();
				String questionText = facilityQuestion.getName();
				String fieldName = "";
				String frmName = "";
				String value = NOT_ANSWERED_VAL;
				// Facility questions match provider form names the same way, but the history is
				// read under the upper-cased DB name.
				for (int i = 0; i < providerFormNames.length; i++) {
					if (questionText.toLowerCase().equals(
							providerFormNames[i].toLowerCase())) {							
						fieldName = providerDBNames[i];							
						frmName = providerFormNames[i];
						value = assessmentHistoryPropFile.getProperty(fieldName.toUpperCase());						
					}
				}
				
				// Skips all fields starting with F to eliminate the facility table fields with the exception of FAC_ID
				if(!(frmName.startsWith("F") && !frmName.equals("FAC_ID")) && (!aType.contains("XX")?true:!Arrays.asList(inactiveXXFacilityFields).contains(frmName))){
					// sets the value for printing
					if (value == null || value.isEmpty()) {						
						// Past the filter above: form names starting with "F" are dropped except
						// FAC_ID, XX subsets also drop the inactive facility list, and unmatched
						// questions (empty frmName) are kept.
						value = NOT_ANSWERED_VAL;
					}
					
					//set latest state_cd to show lookups
					if(fieldName.equals("STATE_CD")) {
						stateCd = value;
					}
					
					setProp(prop, questionText,value);
				}
			}
		}
		
		/*End Facility Add*/
		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		// The state is stored on the current perspective's session before the question list is
		// built, and it is also part of the cache key, so lists built for different states are
		// kept apart.
		session.setAttribute(
				"visibleState", stateCd);
		
		ArrayList<String> questions = null;
		// A list is built and cached once per name, period version and state; later calls reuse
		// that list.
		if (!questionsMap.containsKey(assessmentType + tp.getVersion() + stateCd)) {
			questions = ExportUtil.getTopicQuestions(topic, targetDate, tp);
			addDefaultQuestions(questions);
			questionsMap.put(assessmentType + tp.getVersion() + stateCd, questions);
		}else{
			questions = questionsMap.get(assessmentType + tp.getVersion() + stateCd);
		}
		String qcodeName = "";
		String letter = "";
		String qcodeValue = null;
		// A0900 and A0600A answers and empty answers are skipped. A "|NA" answer sets code plus
		// letter to "-", e.g. "B|NA" on Q1 gives Q1B="-". A tag equal to code plus answer gets
		// "1", a tag equal to the bare code takes the answer, and an answer matching neither is
		// still stored under its bare code.
		for (Iterator<com.eldano.hospice.dao.dt.Answer> iter = myTopic.getAnswers().iterator(); iter.hasNext();) 
		{
            boolean addedToProp = false;
            com.eldano.hospice.dao.dt.Answer answerItem = iter.next();			
			qcodeName = answerItem.getQuestionCode();
			if ((qcodeName.equals("A0900")) || (qcodeName.equals("A0600A")))
			{
				continue;
			}
			
			String ans = answerItem.getName();
			
			if (ans == null || ans.equals(""))
			{
				continue;
			}
			
			if (ans.trim().endsWith("|NA"))
			{
				String[] chkAnsArr = ans.split("\\|");
				letter = chkAnsArr[0];
				prop.setProperty(qcodeName + letter, "-");				
		    }		

			qcodeValue = null;
			for (int xmlItemCnt = 0; xmlItemCnt < questions.size(); xmlItemCnt++)			
			{
				String xmlItem = questions.get(xmlItemCnt);
			
				if (xmlItem.trim().equalsIgnoreCase(qcodeName + ans))
				{
					prop.setProperty(qcodeName + ans, "1");
					addedToProp = true;
				}				
				else			
				{
					if (xmlItem.equalsIgnoreCase(qcodeName)) 
					{
						qcodeValue = ans;						
					}
				}
			}
			
			if (qcodeValue != null)
			{
				prop.setProperty(qcodeName, qcodeValue);
				addedToProp = true;
			}


			if (ans.equalsIgnoreCase("X"))
			{
				XList.add(qcodeName);
			}
			
			if (!addedToProp)
			{
				prop.setProperty(qcodeName, ans);
			}						
		}
		
		// Determinations follow the same matching as answers, but the scan stops at the first
		// matching tag and an empty answer never produces a "1".
		for (Iterator<com.eldano.hospice.dao.dt.AssessmentDetermination> iter = myTopic.getAssessmentDetermination().iterator(); iter.hasNext();)
		{
			com.eldano.hospice.dao.dt.AssessmentDetermination adItem = iter.next();			
			qcodeName = adItem.getQuestionCode();
			qcodeValue = null;	
			String ans = adItem.getName();

			if (ans.trim().endsWith("|NA"))
			{
				String[] chkAnsArr = ans.split("\\|");
				letter = chkAnsArr[0];
				prop.setProperty(qcodeName + letter, "-");
			}			
			
			for (int xmlItemCnt = 0; xmlItemCnt < questions.size(); xmlItemCnt++)
			{
				String xmlItem = questions.get(xmlItemCnt);			
		
				if (xmlItem.trim().equalsIgnoreCase(qcodeName + ans) && !ans.equals(""))
				{
					prop.setProperty(qcodeName + ans, "1");
					break;
				}				
				else
				{				
					if (xmlItem.equalsIgnoreCase(qcodeName)) 
					{
						qcodeValue = ans;
						break;
					}
				}
			}
			
			if (qcodeValue != null)
			{
				prop.setProperty(qcodeName, qcodeValue);
			}
			
			prop.setProperty(qcodeName, ans);
		}

		// convert dates to yyyyMMdd; skips dates that cannot be parsed
		Enumeration<?> enumTest = prop.propertyNames();
		while (enumTest.hasMoreElements()) {
			String key = (String) enumTest.nextElement();
			String keyAns = prop.getProperty(key).trim();			
			
			// Month-first dates are converted, e.g. "03-07-1950" becomes "19500307". The separator
			// class admits more than "-", but the parse pattern needs "-", so any other separator
			// fails to parse and the value is left unchanged.
			if (keyAns.matches("^(0[1-9]|1[012])[- -.](0[1-9]|[12][0-9]|3[01])[- -.](18|19|20)\\d\\d$"))
			{		
				String strDate = keyAns;
				try {
					SimpleDateFormat sdfSource = new SimpleDateFormat(
							"MM-dd-yyyy");
					Date date = sdfSource.parse(strDate);

					// formatting the dateString to convert it into a Date
					SimpleDateFormat sdfDestination = new SimpleDateFormat(
							"yyyyMMdd");
					strDate = sdfDestination.format(date);
					prop.setProperty(key, strDate);
				} catch (ParseException pe) {
					continue;
				}
			} 
			else if (keyAns.matches("^(18|19|20)\\d\\d[- -.](0[1-9]|1[012])[- -.](0[1-9]|[12][0-9]|3[01])$")) 
			{
				// Year-first dates are converted the same way, e.g. "1950-03-07" becomes
				// "19500307".
				String strDate = keyAns;
				try {
					SimpleDateFormat sdfSource = new SimpleDateFormat(
							"yyyy-MM-dd");
				Date date = sdfSource.parse(strDate);
				
				// formatting the dateString to convert it into a Date
				SimpleDateFormat sdfDestination = new SimpleDateFormat(
						"yyyyMMdd");
				strDate = sdfDestination.format(date);
				prop.setProperty(key, strDate);
				}catch (ParseException pe) {
					continue;
				}							
			}
		}

		// Each line is "NAME#letters". If the group's code was answered "X", all its boxes become
		// "0". If any box holds "1" or "-", every box that is absent or "^" becomes "0", e.g.
		// "Q1#ABC" with only Q1A=1 gives Q1B=0 and Q1C=0. Groups with nothing set stay absent.
		ArrayList<String> checkBoxValues = processCheckboxDoc(topic);
		for (int i = 0; i < checkBoxValues.size(); i++) 
		{
			String[] checkBoxLineValues = checkBoxValues.get(i).split("#");
			String checkBoxItemName = checkBoxLineValues[0];
			String checkBoxABC = checkBoxLineValues[1];
			boolean atLeastOneIsOne = false;
			char[] cArray = checkBoxABC.toCharArray();	
			//Check if  X
			String xItem = "";
			for (int x = 0;x <  XList.size();x++){
				if ((XList.get(x)).equalsIgnoreCase(checkBoxItemName)){	
					xItem = XList.get(x);
				}					
			}
			for (char c : cArray) {				
				String propName = (checkBoxItemName + c);				
				if (xItem.equalsIgnoreCase(checkBoxItemName)) {
					   prop.setProperty(propName, "0");
				}

				if (prop.getProperty(propName) != null) {
					String checkVal = prop.getProperty(propName);
					if (checkVal.equalsIgnoreCase("1") || (checkVal.equals("-"))) {
						atLeastOneIsOne = true;
					}							
				}
			}

			if (atLeastOneIsOne) 
			{
				for (char c : cArray) 
				{
					String propName = (checkBoxItemName + c);
					if (prop.getProperty(propName) == null) 
					{
						prop.setProperty(propName, "0");
					} 
					else if (prop.getProperty(propName) == NOT_ANSWERED_VAL) 
					{
						prop.setProperty(propName, "0");
					}
				}
			}
		}			
		
		//Clean up singles tags
		for (int qIdx = 0; qIdx < questions.size(); qIdx++)
		{
			String tagName = questions.get(qIdx);
			// remove tags that have no flat file position
			int bPos = FlatFilePositions.getStart(tagName);
			if (bPos == 0) 
			{
				prop.remove(tagName);
			}
			else
			{
			// otherwise put this on the output file
				String theValue = prop.getProperty(tagName);

				// A positioned tag that never got a value, such as an unanswered question, is
				// written as "^", so every positioned topic question appears in the output.
				if (theValue == null) 
				{
					prop.setProperty(tagName, NOT_ANSWERED_VAL);
				}
				else if (theValue.equalsIgnoreCase(""))
				{
					prop.setProperty(tagName, NOT_ANSWERED_VAL);
				}
			}
		}	 
		// prop also holds header, patient, facility and race keys that are not in the question
		// list, so this second pass applies the position rule to all of them.
		Enumeration<?> items = prop.keys();
		// remove properties that have no flat file position
		while (items.hasMoreElements()) 
		{
			String name = items.nextElement().toString();
			int bPos = FlatFilePositions.getStart(name);
			if (bPos == 0) 
			{
				prop.remove(name);
			}					
		}
		
		// Runs after date conversion, so A0900 is already digits: YEAR_ONLY keeps "1950" of
		// "19500307" and YEAR_MONTH keeps "195003". Any failure here, such as A0900 being absent,
		// leaves the value as it was.
		if(birthSubCode != null) {
			try{
				if(BirthdateSubmitCode.YEAR_ONLY.getValue().equalsIgnoreCase(birthSubCode)) {
					prop.setProperty("A0900", prop.getProperty("A0900").substring(0, 4));
				} else if(BirthdateSubmitCode.YEAR_MONTH.getValue().equalsIgnoreCase(birthSubCode)) {
					prop.setProperty("A0900", prop.getProperty("A0900").substring(0, 6));
				}
			} catch (Exception e) {
			}
		}
		
		return prop;
	}

/***************************************************************************************
 * Returns the sub type of the given export batch.
 * 
 * @param batchID
 *            -
 * @param shell
 *            -
 * @return
 */
	public static String getSubType(String batchID, Shell shell) {
		// Matches Exports rows whose id equals batchID read as an Integer; with several rows the
		// last subtype wins and with none "" is returned. A non-numeric id or query failure shows
		// an error box on shell and also returns "".
		String aTypeStr = "";
		try {
			CriteriaQuery q = new CriteriaQuery();
			q.add(new Criterion[] {Restrictions.eq("id", new Integer(batchID))});

			List<Exports> eList = eDAO.find(q);

			for (Exports e : eList) {
				aTypeStr = e.getSubType();
			}

		} catch (Exception e) {
			ByteArrayOutputStream baos = DataModelUtil.printStackTrace(e);
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
			messageBox.setMessage(e.toString() + "\t" + baos.toString());
			messageBox.open();
		}
		return aTypeStr;
	}

/****************************************************************************************
 * This method deletes the given file.
 * 
 * @param fileName
 *            - filename to be deleted
 *            
 */
	public static void deleteFile(String fileName) {
		File f = new File(fileName);
		try {
			// File.delete reports most failures by returning false, which is ignored here.
			f.delete();
		} catch (Exception e) {
		}

	}
	
/******************************************************************************************
 * Writes the assessment as an xml file into the workspace.
 * 
 * @param assID
 *            - ID for record
 * 
 * @return - result holding the file location
 */

	public static ExportReturnResult xmlInputStream(String assID) {
		// Same element building as exportToXML with type "T", but written to a workspace file. The
		// file name is appended directly to getWorkspacePath(), and the location is set before
		// processing, so it is returned even when no file was written.
		ExportReturnResult result = new ExportReturnResult();
		String type = "T";
		// Returned empty; nothing in this method adds to it.
		ArrayList<String> lengthErrors = new ArrayList<String>();
		Calendar calendar = new GregorianCalendar();
		Integer day = calendar.get(Calendar.DAY_OF_YEAR);
		Integer hour = calendar.get(Calendar.HOUR);
		Integer minute = calendar.get(Calendar.MINUTE);
		Integer second = calendar.get(Calendar.SECOND);
		String theTime = day.toString() + "_" + hour.toString()
				+ minute.toString() + second.toString();
		String xmlFileName = ProjectUtils.getWorkspacePath() + "Assessment" + theTime
				+ ".xml";
		
		result.setLocation(xmlFileName);
		try {
			Properties prop = processFile(assID, type);
			Element el = new Element("ASSESSMENT");
			Document doc = new Document(el);
			String tagName = "";
			String finalVal = "";
			Element a = null;
			Enumeration<?> it = prop.keys();

			while (it.hasMoreElements()) {
				tagName = it.nextElement().toString();
				a = new Element(tagName);

				finalVal = prop.getProperty(tagName);
				a.setText(finalVal);
				el.addContent(a);
			}

			OutputStream xmlOutputFile = new FileOutputStream(xmlFileName);
			try {
				XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat()
						.setTextMode(Format.TextMode.PRESERVE));
				serializer.output(doc, xmlOutputFile);
			} finally {
				// Closes the file even when serialization throws; the exception then reaches
				// ExceptionHandler.
				xmlOutputFile.close();
			}

		} catch (Exception e1) {
			ExceptionHandler.handleException(e1, true);
		}
		result.setLengthErrors(lengthErrors);
		return result;
	}
	
	private static void addDefaultQuestions(ArrayList<String> questions) {
	}
	
	/**
	 * For every question whose display type value is 1, builds "NAME#" followed by all answer
	 * names joined with every "-" removed, e.g. Q1 with answers A, B, C gives "Q1#ABC".
	 * processFile reads the part after "#" one character per box.
	 */
	private static ArrayList<String> processCheckboxDoc(Topic topic) {
		ArrayList<String> returnArray = new ArrayList<String>();
		StringBuffer addToArray = new StringBuffer();
		EList<Category> el = topic.getCategory();
		Iterator<Category> it = el.iterator();
		while (it.hasNext()) {
			Category cat = (Category) it.next();
			EList<Question> q = cat.getQuestion();
			Iterator<Question> ques = q.iterator();
			while (ques.hasNext()) {
				Question question = (Question) ques.next();
				if (question.getDisplayType().getValue() == 1) {
					// The buffer is reused for each question, so it is cleared before and after
					// each line.
					addToArray.setLength(0);
					addToArray.append(question.getName());
					addToArray.append("#");
					EList<Answer> answers = question.getAnswer();
					
					Iterator<Answer> ans = answers.iterator();
					while (ans.hasNext()) {
						Answer answer = (Answer) ans.next();
						addToArray.append(answer.getName());
					}
					returnArray.add(addToArray.toString().replace("-", ""));
					
					addToArray.setLength(0);
				}
			}
		}
		return returnArray;
	}
	
	/**
	 * Scans project models for one whose name equals filename; if none matches, the loop ends on
	 * the last model in the list, and that one is loaded.
	 */
	private static Model getXmlData(String filename) {
		Project p = ProjectUtils.getProject();
		Model model = null;
		org.ifmc.qms.project.Model mod = null;
		
		EList<org.ifmc.qms.project.Model> models = p.getModel();
		Iterator<org.ifmc.qms.project.Model> iter = models.iterator();
		while (iter.hasNext()) {
			mod = (org.ifmc.qms.project.Model) iter.next();
			if (mod.getName().equals(filename)) {
				break;
			}
		}
		PluginResourceManager prm = new PluginResourceManager();
		model = prm.loadModel(mod);
		return model;
	}
	
	/**
	 * Returns the answers only for CHECKBOX, CHECKBOX_2STATE and COMBO questions and null for all
	 * others, so a race-type question of another display type writes no keys.
	 */
	private static EList<Answer> getXMLAnswerList(Question question) {
		EList<Answer> answerList = null;
		
		if (question.getDisplayType() == Display.CHECKBOX || question.getDisplayType() == Display.CHECKBOX_2STATE || question.getDisplayType() == Display.COMBO) {
			answerList = question.getAnswer();
		}
		
		return answerList;
	}
}

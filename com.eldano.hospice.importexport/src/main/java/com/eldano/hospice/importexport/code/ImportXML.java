package com.eldano.hospice.importexport.code;

import com.eldano.hospice.dao.Activator;
import com.eldano.hospice.dao.AssessmentHistoryDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.importexport.util.AssessmentUtil;
import com.eldano.hospice.importexport.util.FacilityUtil;
import com.eldano.hospice.importexport.util.HospiceSpecCollections;
import com.eldano.hospice.importexport.util.LoadXMLFile;
import com.eldano.hospice.importexport.util.ResidentUtil;
import com.eldano.hospice.importexport.util.VUTUtil;
import com.eldano.qutf.admin.model.patient.IPatient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.hibernate.StatelessSession;
import org.hibernate.Transaction;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;
import org.ifmc.qms.security.ui.timeout.LoginTimeOutManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * Imports a zip of assessment XML files one entry at a time, as a progress-monitor task that can
 * be resumed. currentCount and addResident carry state across a pause for the new-patient prompt.
 */
public class ImportXML implements IRunnableWithProgress{     

	private String fileName;
	private String selectedFacID;
	private String selectedStateCD;
	private String residentMessage = "";
	
	private boolean useUserFac; 
	private boolean markExported;
	private boolean newPatWarning;
	private boolean doNotDisplayWarnings;
	
	private boolean isFinished = true;
	private boolean isCancelled = false;
	
	private int currentCount;
	private int addResident;
	private int importCount = 0;
	
	private ArrayList<String> vutResults = new ArrayList<String>();
	   
	private Map<String,Properties> topicListMap = new HashMap<String,Properties>(); // map to contain topic list properties based on hospice data spec version
	Properties topics = new Properties();
	
	private Map<String, Set<IPatient>> patientMap = new HashMap<String, Set<IPatient>>();
	
	/**
	 * 
	 * @param fileName - the zip file full path & name
	 * @param selectedFacID - facility ID selected by the user
	 * @param selectedStateCD - state code for the facility ID selected by the user
	 * @param useUserFac - True if user selected "Use this facility information for all incorrect or missing values"
	 * @param markExported - True if user selected "Mark imported records as exported to avoid having records exported back to CMS"
	 * @param newPatWarning - True if user selected "Do not display new patient warning"
	 * @param doNotDisplayWarnings - True if user selected "Do not display warnings"
	 * @param currentCount - Number of zip entries already processed; these are skipped when the import resumes
	 * @param importCount
	 * @param addResident
	 * @param vutResults
	 */
	public ImportXML(String fileName, String selectedFacID, String selectedStateCD, 
			boolean useUserFac, boolean markExported, boolean newPatWarning, 
			boolean doNotDisplayWarnings, int currentCount, int importCount, 
			int addResident, ArrayList<String> vutResults) {
		
		this.fileName = fileName;           
		this.selectedFacID = selectedFacID;
		this.selectedStateCD = selectedStateCD;
		this.useUserFac = useUserFac;
		this.markExported = markExported;
		this.newPatWarning = newPatWarning;
		this.doNotDisplayWarnings = doNotDisplayWarnings;
		this.currentCount = currentCount;
		this.importCount = importCount;
		this.addResident = addResident;
		this.vutResults = vutResults;
	}
	
	// creates list of topics for the time period of the given version, keyed by the part of the name before '-'
	private Properties buildTopicList(String hospiceVersion){
		
		Properties topicList = new Properties();
		
		TimePeriod tp = ProjectUtils.findTimeFrameForVersion(hospiceVersion);
		List<Topic> topics = tp.getTopic();
		String topicName = "";
		
		for(Topic topic: topics){
			topicName = topic.getName();
			// Every topic name must contain '-', or indexOf returns -1 and substring throws. For
			// "X1 - Name" the key is "X1". A later topic with the same key replaces the earlier
			// one.
			String key = topicName.substring(0, topicName.indexOf('-')).trim();
			topicList.setProperty(key, topicName);
		}
		
		return topicList;
	}

	/**
	 * Getter for the current count which is used in the while 
	 * loop below and is incremented for every zip entry processed, 
	 * whether it is imported, failed or skipped.  Note: "[SKIPPED FILE]" 
	 * is reported when the file type is not .XML
	 * @return
	 */
	public int getCurrentCount() {
		return currentCount;
	}
	
	/**
	 * Getter for the importCount which is ONLY INCREMENTED when an 
	 * assessment is successfully imported. 
	 * @return
	 */
	public int getImportCount() {
		return importCount;
	}
	
	public boolean isFinished() {
		return isFinished;
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
	
	public String getResidentMessage() {
		return residentMessage;
	}
	
	public void run(IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
        
		// This stays true unless the run pauses for the new-patient prompt.
		isFinished = true;
        boolean patientDataLogged = false;
        ZipFile zipfile = null;
        StatelessSession session = null;
        
        try
        {
        	zipfile = new ZipFile(fileName);
            int numOfFiles = zipfile.size();
            
            monitor.beginTask("Importing " + fileName, numOfFiles + 2);
            // The total is one unit per entry plus two setup steps. Entries skipped on resume are
            // credited here so the progress bar starts where the last run stopped.
            monitor.worked(currentCount);
          
            
            monitor.worked(1);
            
            monitor.subTask("Loading data specs...");
            HospiceSpecCollections.loadHospiceSpecCollections();
            monitor.worked(1);
                        
            // This adds informative headers for user at the beginning of each file import
            if(addResident == 0)
            {
                vutResults.add("Importing " + fileName); 
                Date date = Calendar.getInstance().getTime();
                vutResults.add(date.toString());
                vutResults.add(" ");
            }
            
            Enumeration<? extends ZipEntry> zippedAss = zipfile.entries();
            
            // Skip files that have already been imported.
            for(int i = 0; i < currentCount; i++)
            {
            	if(zippedAss.hasMoreElements())
            		zippedAss.nextElement();
            }
            
            session = Activator.getDefault().getSessionFactory().openStatelessSession();
            
            StopWatch sw = new StopWatch();
            sw.start();
            
            while(zippedAss.hasMoreElements() && !monitor.isCanceled())
            {       
                LoginTimeOutManager.newInstance().updateLastActivityTime();
            	
                ZipEntry ze = zippedAss.nextElement();
                String xmlFileName = ze.getName();
                // The count covers every entry, including skipped and failed ones, and is raised
                // before the entry is handled, so during processing it already includes the
                // current entry.
                currentCount++;
                
                monitor.setTaskName("Processing " + currentCount + " of " + numOfFiles);
                monitor.worked(1);
                
                // Entries not ending in ".xml", including directories, are reported as skipped. A
                // name shorter than four characters is also reported as skipped.
                String xmlFileExt = xmlFileName.length() < 4 ? "" : xmlFileName.substring(xmlFileName.length() - 4, xmlFileName.length());
                if(xmlFileExt.equalsIgnoreCase(".xml"))
                {
                	Transaction tx = session.beginTransaction();
                	
                	// loads the file as a property (collection of keys & values) so that its elements can be looked up by key
                	InputStream xmlFile = zipfile.getInputStream(ze);
        			Properties xmlData = LoadXMLFile.loadXMLAsProperties(xmlFile);
        			
                    String name = "";
        			
        			try
        			{
        				String fName = StringUtils.stripToEmpty(xmlData.getProperty("A0500A", ""));
        				String lName = StringUtils.stripToEmpty(xmlData.getProperty("A0500C", ""));
        				String ssn = StringUtils.stripToEmpty(xmlData.getProperty("A0600A", ""));
        				ssn = convertToSSN(ssn);
        				name = lName + ", " + fName + " " + ssn;
                    
        				monitor.subTask(fName + " " + lName + " " + ssn);
                    
        				if(addResident == 0)
        				{
        					vutResults.add("[" + fName + " " + lName + " " + ssn + " ]");
        				}
        				
        				// Pad a single digit CRCTN_NUM with a leading zero
        				String corrNumber = StringUtils.stripToEmpty(xmlData.getProperty("CRCTN_NUM", ""));
        				// "5" becomes "05", and an empty value becomes "0".
        				if(corrNumber.length()<2)
        					xmlData.setProperty("CRCTN_NUM", "0" + corrNumber);
                    }
        			// The following catch statement relates exclusively to get/set of fName, lName and ssn (string name).  All failure on these 
        			// function calls should be handled by the isValid function (facility ID check).  Data issues are later reported during the 
        			//fVUT processing activity.
        			catch(Exception e) {};
        			
        			// Only the messages added from here up to secondVutResultsSize belong to this
        			// file, so the scan below covers just that range.
        			int firstVutResultsSize = vutResults.size();
        			
        			// check facility ID etc. before partial import
        			FacilityUtil fUtil = new FacilityUtil();
        			boolean isValidFacID = fUtil.isValidFacID(xmlData, selectedFacID, selectedStateCD, useUserFac, vutResults);
        			
        			if(isValidFacID && useUserFac) // User has selected to use the facility in the UI
        			{
        				// The default "0" means a FAC_ID that is absent altogether is not
        				// replaced. Only an empty value or "^" gets the user's facility.
        				if((xmlData.getProperty("FAC_ID", "0").equals("")) ||
    	        				(xmlData.getProperty("FAC_ID", "0").equals("^")))
    	        		{
    	        			xmlData.put("FAC_ID", selectedFacID);
    	        			xmlData.put("STATE_CD", fUtil.getStateCd());
    	        		} 
        			}

        			// extract the item subset code
    	        	String ISC = xmlData.getProperty("ITM_SBST_CD", "");
        			
        			// run the initial VUT validation: 		                   
                    boolean editErrors = false;
                    
                    // On a resumed pass (addResident non-zero), this file's VUT check and failure
                    // scan are not repeated, and editErrors stays false.
                    if(addResident == 0)
                    {
                    	editErrors = VUTUtil.appendEW("Initial VUT CALL", 
        								zipfile.getInputStream(ze), doNotDisplayWarnings,
                                        name, true, vutResults);                        
                    	
	                    int secondVutResultsSize = vutResults.size();
	                    boolean importFailed = false; // flag to control if this file is skipped in the while loop.
	                    
	        			// The first message that contains "ERROR" or one of the facility texts
	        			// fails the file. The file is then skipped without its transaction being
	        			// committed.
	        			if(editErrors || !isValidFacID)
	        			{        			           				
	        				for(int i = firstVutResultsSize; i < secondVutResultsSize; i++)
	        	    		{	        					
	        					// fVUT errors for this file are between the index values of secondVutResultsArray - firstVutResultsArray
	        					if(vutResults.get(i).contains("ERROR"))
	        					{
	        						importFailed = true;
	        						
	        						vutResults.add(" ");
	        						vutResults.add("[IMPORT FAILED]");
	        						vutResults.add(" ");
	        						
	        						break;	        						
	        					}
	        					else if(vutResults.get(i).contains("UNKNOWN FACILITY") ||
	        							vutResults.get(i).contains("MISSING FAC ID") ||
	        							vutResults.get(i).contains("State Code MISMATCH"))
	        					{  
	        						importFailed = true;
	        						
	        						vutResults.add(" ");
	        						vutResults.add("[IMPORT FAILED]");
	        						vutResults.add(" ");
	        						
	        						break;
	        					}
	        				}// end for
	        			} // loop to determine if error exists in resultsArray
	        			if(importFailed) // skip this record and continue with the import of further records
	        			{
	        				tx.rollback();
	        				continue;
	        			}
                   }
                    // - VUT has passed if we've reached this point.
                    
                    // Get the hospice data spec version    		
                	AssessmentUtil aUtil = new AssessmentUtil();
                	String hospiceDataVersion = aUtil.getHospiceDataSpecVersion(xmlData);
                	
                	if(!hospiceDataVersion.equals(""))
                	{
                		// AssessmentUtil.topicList is a static field shared by every caller and is
                		// reset for each file. Each version's list is built once and then reused
                		// from topicListMap. If the version is empty, the list from the previous
                		// file stays in place.
                		AssessmentUtil.topicList = null;
                		
                		if(!topicListMap.containsKey(hospiceDataVersion))
                		{
                			topics = buildTopicList(hospiceDataVersion);
                			AssessmentUtil.topicList = topics;
                			topicListMap.put(hospiceDataVersion, topics);
                		}
                		else
                		{
                			AssessmentUtil.topicList = topicListMap.get(hospiceDataVersion);
                		}
                	}
                    //- determine if resident is already in database.
                	ResidentUtil rUtil = new ResidentUtil();
                	boolean isResidentMatch = rUtil.isResidentMatch(vutResults, xmlData, fUtil, patientMap);
                	
                	// Re-assign patientMap as it is updated in the ResidentUtil utility.
                	patientMap = rUtil.getPatientMapInUtil(); 
                	
                	// -display resident message if the patient was not found in database.
                	if(!isResidentMatch)
                	{	// If newPatWarning is checked the patient is added without asking
                		if(!newPatWarning) 
                		{ 
                			if(addResident == 0)
                			{// abort process and display message, next call will continue import.
                				residentMessage = (new StringBuilder("A new patient is being added to ")
                					.append(fUtil.getFacilityInfo())
                					.append(".  Continue with the import of ")
                					.append(name).append("?")).toString();
                				// marks the import as unfinished so that it can be resumed for this file.
                				isFinished = false;
                				
                				// set logging flag to prevent the same information from logging in the catch statement below
                				patientDataLogged = true; 
                				
                				// This pauses the run to ask the user about a new patient. The
                				// outer catch closes the zip and rethrows with this message but
                				// skips logging because patientDataLogged is set. The caller
                				// resumes with addResident set to the answer: 2 means skip this
                				// patient, and any other non-zero value means add them.
                				throw new InterruptedException(residentMessage + "");
                			}
                			else if(addResident == 2) //cancel adding this resident but continue with import of other residents
                			{
    			            	vutResults.add((new StringBuilder("[CANCELLED] This patient will not be added to the system at the user's request. ISC: ")
    			            			.append(ISC)).toString());
    			            	vutResults.add("");
    							// Resetting addResident means later new patients in this run are
    							// prompted for again.
    							addResident = 0;
    			            	tx.rollback();
    			            	continue;
                			}
                		}      				
    					
                		if(addResident != 2)
                		{
    						rUtil.addPatient(xmlData, fUtil, vutResults);
    		            	vutResults.add((new StringBuilder("[IMPORTED PATIENT] ").append(name)
    		            			.append(" has been imported into the system.")).toString());
    		            	vutResults.add("");  

    		            	addResident = 0;
                		}
    		            	
                		if(addResident != 2) // resident add did not fail
                		{
                			// modify the patient map so that the next iteration through the records can verify that the new user exists if continued
                			// the following preserves the existing system information and ADDS the newly created patient to it for future verification of patients within the import
                			
                			Patient newlyCreatedPatient = rUtil.getNewlyCreatedPatient();
                			// This relies on patientMap already holding a set for this provider
                			// id. A missing key makes the add below throw.
                			String key = newlyCreatedPatient.getProvider().getId();
                			Set<IPatient> tempList = patientMap.get(key);
                			tempList.add(newlyCreatedPatient);
                			patientMap.put(key, tempList);
                		}
                    }
        			
                    // check for duplicate assessment in database & add assessment
                    boolean isDuplicateAssessment = false;
                    
                    // Empty dates are passed on as null.
                    java.util.Date dischargeDate = parseDate(xmlData.getProperty("A0270",""));
                    java.util.Date admissionDate = parseDate(xmlData.getProperty("A0220",""));
                    
                    isDuplicateAssessment = aUtil.isDuplicate(xmlData, rUtil.getPatientID(), vutResults, admissionDate, dischargeDate);
                    
                    if(!isDuplicateAssessment)
                    {
                    	monitor.subTask((new StringBuilder(name).append("\r\nadding ISC: ").append(ISC)).toString());
                    	aUtil.addAssessment(xmlData, zipfile.getInputStream(ze), numOfFiles, rUtil.getPatientID(), 
                    			markExported, doNotDisplayWarnings, vutResults, hospiceDataVersion, admissionDate, dischargeDate,editErrors);          
                    	// This counts only assessments actually added. Duplicates, failed files
                    	// and skipped files are not counted.
                    	importCount++; // number of assessments added to the information system
                    	
                    	aUtil.stackRecords(xmlData, rUtil.getPatientID(), admissionDate, dischargeDate);
                    	
                    	// To capture/display a message indicating that this is an outdated record if target date is
                    	// older than 2 yrs/731 days
                    	String topicId = aUtil.getTopicId();
                    	TopicDAO topicDAO = new TopicDAO();
                    	com.eldano.hospice.dao.dt.Topic t = (com.eldano.hospice.dao.dt.Topic) topicDAO.find(topicId);
                    	
                    	AssessmentHistoryDAO assHistoryDoa = new AssessmentHistoryDAO();
                    	Patient assPat = rUtil.createPatient(xmlData, fUtil);
                    	Provider assProv = fUtil.createAssessmentHistoryFacility(assPat, fUtil.createFacilityFromXML(xmlData));
                    	assHistoryDoa.createAssessmentHistory(t,rUtil.createPatient(xmlData, fUtil),assProv);
                    	
                    	if(t.getStatus().equals("OUTDATED"))
                    	{
                    		vutResults.add("[OUTDATED]: The target date is 731 days old or greater than the current date. This record has been imported with a status of 'OUTDATED'.");
                    	}
                    	
                    	vutResults.add(MessageFormat.format("[IMPORTED ASSESSMENT] {0} for {1} has been imported successfully.", t.getName(), name));      
                    }
                    else // the import was for an assessment that already exists in the database
                    {
                    	vutResults.add((new StringBuilder("[IMPORT FAILED] This assessment already exists in the database.  ISC: ")
                    			.append(ISC)).toString());       	
                    }

                    vutResults.add(" ");
                    // The transaction is committed only when the file reaches the end of this
                    // block.
                    tx.commit();                    
                }
                else 
                {
                	vutResults.add((new StringBuilder("[SKIPPED FILE] ").append(xmlFileName)
                			.append(" does not have an XML file extension")).toString());
                	vutResults.add(" ");
                }           
            } // end while

            session.close();
            session = null;
            sw.stop();
            
            // print out the import time to console
            System.out.println(new StringBuilder("Import time: ").append(sw.getTime()).toString());
            
            zipfile.close();
            monitor.done();
            
            if(monitor.isCanceled())
            {
            	isCancelled = true;     	
            	
            	vutResults.add("[IMPORT CANCELLED]");
				vutResults.add("");
				zipfile.close();
				
            	// This exception is caught by the outer catch below, so a cancel is logged as an
            	// error and rethrown with the message "Import was cancelled".
            	throw new InterruptedException("Import was cancelled");
            }        
            
            // The privacy statement is added only when the run finishes without a pause, cancel or
            // error.
            addPrivacyStatementToImportPopUp(vutResults);
        }
        catch(Exception e)
        {           	
        	try 
        	{
        		if(zipfile != null)
        			zipfile.close();        		
        	} 
        	catch(IOException e1){}
        	
        	try
        	{
        		if(session != null)
        			session.close();
        	}
        	catch(Exception e2){}
        	
        	
        	// This allows the imports (patients & assessments) that is automatically canceled by a demand to add
        	// a new patient to not be logged in the error log
        	if(!patientDataLogged){
        		ByteArrayOutputStream baos = DataModelUtil.printStackTrace(e);
            	
            	LogUtils.log((new StringBuilder("ERROR IN IMPORTXML.JAVA: ")
    				.append(e.toString()).append("\n").append(baos.toString())).toString(), "EC");
        	}      	
        	
        	// This is not a cancel, but it is an interruption of the import that the caller handles.
            throw new InterruptedException(e.getMessage());
        }
	}
	
	/**
	 * The input must be yyyyMMdd: "20190315" becomes "2019-03-15", which parses as midnight local
	 * time. Characters after the eighth are ignored. Null or empty input gives null. A non-empty
	 * string shorter than eight characters throws. Because parsing is strict, an impossible date
	 * such as "20190230" gives null.
	 */
	public static Date parseDate(String dateStr)
	{
		Date parsedDate = null;
		
		if(dateStr != null && !dateStr.equals(""))
		{
			DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
			df.setLenient(false);
			
			String year = dateStr.substring(0, 4);
			String MM = dateStr.substring(4, 6);
			String DD = dateStr.substring(6, 8);
			
			String dateFormatStr = MessageFormat.format("{0}-{1}-{2}", year, MM, DD);
			
			try
			{
				parsedDate = df.parse(dateFormatStr);
			}
			catch (ParseException e)
			{
				return null;
			}
		}
		
		return parsedDate;
	}
	
    // Take nine digit string and split it up as below; returns it unchanged if it is too short:
	public static String convertToSSN(String name)
	{
		String ssn = "";
		try{
			
		String front = name.substring(0,3) + "-"; 
		String mid = name.substring(3,5) + "-";
		String end = name.substring(5,9);
		ssn = front + mid + end;
		
		}
		catch(Exception e){
			return name;
		}
		return ssn;
	}
	
	public static void addPrivacyStatementToImportPopUp(ArrayList<String> vutResults)
	{
		vutResults.add("");
		vutResults.add("FOR OFFICIAL USE ONLY - PRIVACY ACT INFORMATION CONTAINED HEREIN.");
	}
	
}

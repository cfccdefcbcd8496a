/*
 * Builds the rows of an assessment report for one topic, in the form JasperReports reads. The
 * first next() runs doQuery, which reads topic_id and a ReportQuestionInfo from reportMap and
 * finds the topic. It then adds the reason-for-assessment rows first and the clinical rows after
 * them. Signature-line rows go in right after each Z0400 answer row. Every row also gets topic and
 * patient header fields, and the signature_type and type fields tell the report which kind of row
 * it is.
 */
package com.eldano.hospice.report.jreports.jrimpl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.ReportAssDeterQuestions;
import com.eldano.hospice.dao.dt.ReportMeasureQuestions;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.ResidentMap;
import com.eldano.hospice.report.util.ReportQuestionInfo;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.expression.engine.utils.DateUtils;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.ui.model.attribute.editor.ChoiceLight;

public class AssessmentReportJRDataSource implements JRDataSource{
/**
 * Displays the assessment reason and abstracted data.
 * The first section is the "Reason for Assessment" data, taken from the
 * topic's assessment determinations for every non-text report question.
 * It is followed by the clinical data rows and the signature lines.
 */
	
	protected int detailCounter = -1;

	//this holds the raw data in JRDataSource format
	private List<Map<String,Object>> detail = null;

	//holds topic and other info set into the rows from the outside per user 
	protected Map<String,Object> reportMap = null;
	
	/**
	 * Set by doQuery on both the success and the failure path, so the query runs once.
	 */
	private boolean isInitialized = false;
	private String topicId = null;
	/**
	 * Must be read from reportMap before either populate method runs.
	 */
	private ReportQuestionInfo rb = null;




	public AssessmentReportJRDataSource(Map<String, Object> map)
    {
        super();
        reportMap = map;
    }
	private void doQuery()
	{
		detail = new ArrayList<Map<String,Object>>();
		try
		{
			//get topic_id from map
			topicId = (String)reportMap.get("topic_id");
			//get Report Bundle (ReportQuestionInfo) from map
			rb = (ReportQuestionInfo) reportMap.get("ReportQuestionInfo");	
			//get Topic object by using Topic DAOlookup
			TopicDAO tDao = new TopicDAO ();
			Topic topic = (Topic) tDao.find(topicId);
			// If no topic is found, detail stays empty and next() returns false at once.
			if(topic != null)
			{
				populateReasonForAssessmentData(topic);
				populateClinicalData(topic);
			}
			isInitialized = true;
		}
		catch(Exception e)
		{
			// Rows added before the failure stay in detail and are still reported.
			ExceptionHandler.handleException(e,this.getClass().getName(),false);
			isInitialized = true;
		}
	}

	/**
	 * Adds the "Reason for Assessment" rows, using the
	 * assessment determinations of the topic
	 */
    private void populateReasonForAssessmentData(Topic topic) throws HibernateException {
    	
		// A null question list is treated as empty, so no rows are added.
		List<ReportAssDeterQuestions> questions = rb.getReportAssDeterList();		
		if (questions == null)
			questions = Collections.emptyList();
		
		Set<AssessmentDetermination> adSet = topic.getAssessmentDetermination();
			    	
    	Map<String, Object> row = null;
    	AssessmentDetermination adItem;
    	ReportAssDeterQuestions radq;
    	ListIterator<ReportAssDeterQuestions> radqIter = questions.listIterator();
    	//go through the assessment determination report questions
    	while(radqIter.hasNext()) 
    	{
    		radq = radqIter.next();
    		// Questions shown only as text get no row.
    		if (!Display.DISPLAYTEXT.equals(radq.getDisplayType()))
    		{
    			//if the topic has an assessment determination for the questionCode
				//then the question and the answer will be displayed as the name value pair otherwise nothing
	    		adItem = null;
    			// The first determination whose code matches, ignoring case, gives one row; a
    			// question with no match gives none.
    			Iterator<AssessmentDetermination> adIter = adSet.iterator();
    			while(adIter.hasNext())
   	    		{
   	    			adItem = adIter.next();
   	    			if (adItem != null && StringUtils.equalsIgnoreCase(adItem.getQuestionCode(), radq.getQuestionCode()))
   	    			{
   	    				row = new HashMap<String, Object>();
   	    				addValuesToRowMap(row, new Long(0), new Long(1), radq.getCategory(), radq.getShortDescription(), radq.getQuestionCode());
						String value = "";
						if(adItem.getDescription()!=null)
						{
							value=adItem.getDescription();
						
							
							// A lone "-" becomes the not-assessed text; any other hyphens become
							// slashes, so "A-B" prints as "A/B".
							if(value.equals("-"))
								value="Not Assessed / No Information";
						}
						value=value.replaceAll("-","/");						
						
						addValueAndNameToRowMap(row, value, adItem.getName());
   						
   	    				row = getTopicData(topic, row);
   						row = getPatientData(topic, row);
		    			detail.add(row);
   	    				break;
   	    			}   	    			
   	    		}   			
    		}	
    	
    	}  	
    }
    /**
     * Display CLINICAL DATA
     * @param topic
     */
    private void populateClinicalData(Topic topic) throws HibernateException {
  
    	//get measure questions
		//get answer map
		//populate rows

		List<ReportMeasureQuestions> rmQuestions = rb.getReportMeasureList();		
		if (rmQuestions == null)
			rmQuestions = Collections.emptyList();
		
		// Stored answers are grouped by question code.
		Map<String, SortedSet<Answer>> ansMap = getQuestionAnswerMap(topic);   
        // These four codes take their answers from the topic history, the provider and the
        // patient; addRmqAnswers replaces any stored answers for them.
        String[] questionNames = new String[4];
        String[] questionAnswers = new String[4];
        questionNames[0]="A0100B";
        questionNames[1]="A0100A";
        questionNames[2]="A0550";
        questionNames[3]="A1400";
        questionAnswers[0] = topic.getAssessmentHistoryValue("CCN");
        questionAnswers[1] = topic.getPatient().getProvider().getFacilityNationalProviderId();
        questionAnswers[2] = topic.getPatient().getA0550();
        questionAnswers[3] = topic.getPatient().getA1400();
 
        //add the hand-calculated/factored answers to the map
        addRmqAnswers(questionNames,questionAnswers,ansMap);
	    

        SortedSet<Answer> answers = null;
        Map<String, Object> row = null;
    
        
		ReportMeasureQuestions rmq = null;	
		Answer ans = null;
		int displayType = -1; 
		ListIterator<ReportMeasureQuestions> rmqIter = rmQuestions.listIterator();
		while(rmqIter.hasNext()) 
		{
			rmq = rmqIter.next();
			// Z0500 always gets one row with an empty value and id 1, whatever answers exist.
			if(rmq.getQuestionCode().equals("Z0500"))
			{
				//<signature type>  <type>  <category>  <short description>  <value>  <qcode>  <name> 
				row=new HashMap<String,Object>();
				addValuesToRowMap(row, new Long(0), new Long(1), rmq.getCategory(), rmq.getShortDescription(), rmq.getQuestionCode());
				addValueAndNameToRowMap(row, "", " ");															
				row.put("id", 1);							
				row = getTopicData(topic, row);
				row = getPatientData(topic, row);
				detail.add(row);				
			}else{
				answers = ansMap.get(rmq.getQuestionCode());
				displayType = new Integer(rmq.getDisplayType());
				//display type 16 gets a single empty answer
				if (16 == displayType){
					ans = new Answer();
					ans.setDescription("");
					ans.setName("");
					ans.setQuestionCode(rmq.getQuestionCode());
					answers = new TreeSet<Answer>();
					answers.add(ans);
				}
				if (answers != null && ! answers.isEmpty()) {
					Iterator<Answer> ansIter = answers.iterator();
					while (ansIter.hasNext()){
						ans = ansIter.next();
						if (ans != null)
						{
						row = new HashMap<String,Object>();
						Long type = new Long(1);
						
						String shortdescription ="";
						// The row type is 2 for display type 16 questions other than Z0400, and 1
						// otherwise.
						if (! rmq.getQuestionCode().equals("Z0400")  && (16 == displayType)) 
							type = new Long(2);						

						// A Z0400 row carries the full description and no short_description,
						// because addValuesToRowMap skips an empty short description.
						if(rmq.getQuestionCode().equals("Z0400"))
						{
							row.put("description", rmq.getDescription());
						}else{
							shortdescription=rmq.getShortDescription();
						}
						addValuesToRowMap(row, new Long(0), type, rmq.getCategory(), shortdescription, rmq.getQuestionCode());
						
						String value = ans.getDescription();

						if(value!=null)
						{
							// A child answer whose name differs from its description prints as
							// "name,description", for example "X,Y".
							if (ans.getParentQuestionCode() != null && !StringUtils.equals(value, ans.getName()))
								value =  MessageFormat.format("{0},{1}", new Object[] {ans.getName(), value});
							
							//map placeholder values to display text
							if (StringUtils.equals("-", value))
								value = " - Not Assessed";
							else if (StringUtils.equals("--------", value))
								value = "Ongoing";
							else if( StringUtils.contains(ans.getName(), "|NA"))
								value = MessageFormat.format("{0} - not assessed",  new Object[] {ans.getDescription()});
							
							// Values with hyphens, except for A0600A, are parsed with pattern
							// "MM-dd-YYYY". If parsing succeeds the hyphens become slashes; a
							// ParseException leaves the value as it is.
							if(value.contains("-") && !rmq.getQuestionCode().equals("A0600A"))
							{
								try
								{
									Date date = DateUtils.getDate(value, "MM-dd-YYYY");
									if(!date.equals(""))
									{
										value=value.replaceAll("-","/");
									}	
								}catch(ParseException ex)
								{
									
								}
								
							}		
							
							//get the A1400 description through the resident map
							if (rmq.getQuestionCode().equals("A1400"))
							{								
								// The A1400 value comes from the patient's ResidentMap entry; if
								// that is not a ChoiceLight array, the value becomes empty.
								Object o = ResidentMap.getDesc(topic.getPatient(),Arrays.asList(ResidentMap.frmName).indexOf("A1400"),true);
								String result="";
								if (o instanceof ChoiceLight[])
								{
									ChoiceLight[] cvalue = (ChoiceLight[]) o;
									result = ResidentMap.choiceLightArrayToString(cvalue);		

								}
								value=result;							
							}
							
							
						
						}						
						// A null answer description leaves the row value null.
						addValueAndNameToRowMap(row, value, ans.getName());
						row = getTopicData(topic, row);
						row = getPatientData(topic, row);
						detail.add(row);
						//signature lines follow question Z0400
						if(rmq.getQuestionCode().equals("Z0400"))
						{
							// Signature rows follow each non-null Z0400 answer row, so they come
							// right after it in the report.
							populateSignatureLinesData(topic);
						}
						}
						//remove the processed answer from the answers list
						ansIter.remove();
					}
				}					
			}			
		}
	}


	/**
     * Signature data 
     * @param topic
     */
    private void populateSignatureLinesData(Topic topic) {
		String signatureLineCountStr = (String) reportMap.get("signatureCountStr");
		int signatureCount = 1;
		
		try {
			// One more line than the count given; "2" gives 3 lines. A missing or non-numeric
			// count is handled and leaves 1 line.
			signatureCount = Integer.parseInt(signatureLineCountStr) + 1;
		} catch (Exception e) {
			ExceptionHandler.handleException(e,this.getClass().getName(),false);
		}
		
		Map<String, Object> row = null;
		StrBuilder sb = new StrBuilder();
		
		for(int i = 1; i <= signatureCount; i++)
		{
			row=new HashMap<String,Object>();
			// The category is a fixed text followed by the line number i, and id is also i; sb is
			// cleared after each line so the numbers do not pile up.
			addValuesToRowMap(row, new Long(1), new Long(3), sb.append("zzzzz").append(i).toString(), "xx", "XXXXX");
			addValueAndNameToRowMap(row, " ", " ");															
			row.put("id", new Long(i));							
			row = getTopicData(topic, row);
			row = getPatientData(topic, row);
			detail.add(row);
			sb.clear();
			sb.minimizeCapacity();
		}
		
	}
   

	/**
     * Add values to row map
     * @param row
     * @param signaturetype
     * @param type
     * @param category
     * @param shortdescription
     * @param qcode
     */
    private void addValuesToRowMap(Map<String, Object> row, Long signaturetype, Long type, String category, String shortdescription, String qcode) {  
    	row.put("signature_type", signaturetype);
    	row.put("type", type);
    	row.put("category",category);
    	// An empty short description is left out, so that field reads as null in the report.
    	if(!"".equals(shortdescription))
    		row.put("short_description", shortdescription);
    	row.put("qcode",qcode);
    	
    }
    
    /**
     * Add value and name to row map
     * @param row
     * @param value
     * @param name
     */
    private void addValueAndNameToRowMap(Map<String, Object> row, String value, String name){ 
    	row.put("value", value);
    	row.put("name",name);    	
    } 
		
    /**
     * Maps each question code to its answers; TreeSet orders them by Answer's natural ordering, so
     * Answer must be Comparable.
     */
    @SuppressWarnings("unchecked")
	/**
     * creates a map of question codes and answers
     * @param topic
     * @return map of question code and answers
     */
    private Map<String, SortedSet<Answer>> getQuestionAnswerMap(Topic topic) {
    	//Answer data to map
    	Map<String, SortedSet<Answer>> answers = new HashMap<String, SortedSet<Answer>>();		
   		Set<Answer> ansSet = topic.getAnswers();
    	Answer ans = null;
		SortedSet<Answer> ansInMap = null; 
		Iterator<Answer> ansIter = ansSet.iterator();
	    while(ansIter.hasNext()) 
	    {
	    	ans = ansIter.next();
	    	ansInMap = answers.get(ans.getQuestionCode());
	    	if (ansInMap == null)
	    	{
	    		ansInMap = new TreeSet<Answer>();
	    		answers.put(ans.getQuestionCode(), ansInMap);
	    	}
	    	ansInMap.add(ans);
	    }
	    return answers;
    } 
    
	/**
	 * Method inherited from JRDataSource
	 **/
	public boolean next() throws JRException {
		if(!isInitialized)
		{
			// The first call builds every row; later calls only move the counter.
			detailCounter = -1;
			doQuery();
		}

		if(detail == null) return false;
		
		detailCounter++;
		if (detailCounter < detail.size())
			return true;
		else
			return false;
	}
	
	/**
	 * Method inherited from JRDataSource
	 **/
	public Object getFieldValue(JRField jrField) throws JRException {
		String jrFieldName = jrField.getName();
		// Valid only after next() has returned true; a field name missing from the row gives null.
		Map<String, Object> row = (Map<String,Object>)detail.get(detailCounter);
		Object value = row.get(jrFieldName);
		return value;
	}
	//Topic data needed for report display
		private Map<String, Object> getTopicData(Topic t, Map<String, Object> row)
	{		
    	  // The same topic header fields are copied into every row; assessment_type holds the
    	  // topic name.
    	  row.put("admit_date", t.getAdmitDate());
		  row.put("abstractor",t.getAbstractor());
		  row.put("total_abstraction_time",t.getTotalAbstractionTime());
		  row.put("abstraction_date",t.getAbstractionDate());
		  row.put("create_date",t.getCreateDate());
		  row.put("create_user",t.getCreateUser());
		  row.put("update_date",t.getUpdateDate());
		  row.put("update_user",t.getUpdateUser());
		  row.put("assessment_type",t.getName());
		  row.put("version",t.getVersion());
		  row.put("correction_number",t.getCorrectionNum());
		  
		  return row;
	}	
	//Patient data needed for the report display
	private Map<String, Object> getPatientData(Topic t, Map<String, Object> row)
	{
		Patient p = t.getPatient();  
	    String patientName = "";
	    String firstName = "";
	    String lastName = "";
	    String middleInitial = "";   
	    String ssn = "";
	    
	    // A null SSN is reported as an empty string.
	    if(p.getSocialSecurityNumber() != null)
	    	ssn = p.getSocialSecurityNumber();
	    
	    // If a name part is null, the exception is swallowed: parts read before it keep their
	    // values and the rest stay empty.
	    try
	    {
	    	lastName =  p.getLastName().trim();
	    	firstName = p.getFirstName().trim();
	    	middleInitial = p.getMiddleInitial().trim(); 
	    } catch(Exception e)
	    {
	    	
	    }
	  	
	    // The name is formatted as "Last" when there is no first name, "Last, First" when there is
	    // no middle initial, and "Last, First, M" otherwise.
	    if (firstName.equals(""))
	    {
	    	patientName = lastName;
	  
	    }else if (middleInitial.equals(""))
	    {
	    	patientName = lastName+", "+firstName ;
	    
	    }else 
	    {
	    	patientName = lastName+", "+firstName+", "+middleInitial;
	    }
	    
	    row.put("last_name",lastName);
	    row.put("patient_name",patientName);		    
	    row.put("SOCIAL_SEC_NUMBER",ssn);	
	    Provider pr = (Provider)p.getProvider();
	    row.put("facility_name",pr.getFacilityName());	
	    row.put("fac_id",pr.getFacilityId());
	    row.put("state",pr.getFacilityStateCode());	    
	    	    
	    return row;
	}
	
    /**
     * Gives each code a new one-element answer set, which replaces any stored answers; a null
     * answer becomes "", and only the description is set.
     */
    private void addRmqAnswers(String[] questionNames, String[] questionAnswers, Map<String, SortedSet<Answer>> ansMap){
		Answer ans; 
		SortedSet<Answer> ansInMap = null; 
		
		for (int i = 0; i < questionNames.length; i++)
		{
			if(questionAnswers[i] == null)
				questionAnswers[i] =  "";
			ans = new Answer();
			ans.setDescription(questionAnswers[i]);
			ansInMap = new TreeSet<Answer>();
			ansInMap.add(ans);
			ansMap.put(questionNames[i], ansInMap);
		}
	}

}

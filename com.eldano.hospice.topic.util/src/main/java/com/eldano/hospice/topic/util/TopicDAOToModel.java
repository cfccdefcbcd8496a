package com.eldano.hospice.topic.util;

import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.TopicDAOUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.ecore.EObject;
import org.ifmc.qms.datamodel.DatamodelFactory;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.datamodel.Row;
import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.entity.demographic.DemographicFactory;
import org.ifmc.qms.lookup.data.objects.Code;
import org.ifmc.qms.lookup.dataaccess.DataLookupObjectFactory;
import org.ifmc.qms.lookup.dataaccess.ICodesDAO;
import org.ifmc.qms.lookup.execeptions.QMSLookupException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * This class provides the transformation from the topic
 * dao to the topic model.
 */
public class TopicDAOToModel {

   
    /**
     * Transforms the topic DAO to the topic model.
     * @param topic
     * @param topicDAO
     * @return topic
     */
    public static Topic mapDAOToTopicModel(Topic topic, com.eldano.hospice.dao.dt.Topic topicDAO) throws QMSLookupException {
    	// If setQuestions throws QMSLookupException, the audit fields and demographic are never
    	// set.
    	setQuestions(topic, topicDAO);    	
    	setAuditLog(topic, topicDAO);    	
    	setDemographic(topic, topicDAO);    	
        return topic;
    }
    
    
    /**
     * Sets topic model Demographic object and transforms from DAO.
     * @param topic
     * @param topicDAO
     */
    private static void setDemographic(Topic topic, com.eldano.hospice.dao.dt.Topic topicDAO)
    {
    	Demographic demographic = DemographicFactory.eINSTANCE.createDemographic();
    	DemographicUtil.mapDAOToDemographic(demographic, topicDAO);
    	topic.setDemographic(demographic);
    }
    
    /**
     * Sets Audit Log.
     * @param topic
     * @param topicDAO
     */
    private static void setAuditLog(Topic topic, com.eldano.hospice.dao.dt.Topic topicDAO)
    {
    	// The current perspective's session must hold a User under "USER". Create and update
    	// fields both get that user and the current time, replacing any creation stamp already on
    	// the DAO.
    	ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
    	User user = (User) session.getAttribute("USER");
    	topicDAO.setCreateDate(new java.util.Date());
    	topicDAO.setCreateUser(user.getId());
    	topicDAO.setUpdateDate(new java.util.Date());
    	topicDAO.setUpdateUser(user.getId());
    }
    
    
    /**
     * Creates the questions based on given DAO Topic.
     * @param topic
     * @param topicDAO
     * @throws QMSLookupException
     */
    private static void setQuestions(Topic topic, com.eldano.hospice.dao.dt.Topic topicDAO) throws QMSLookupException
    {
    	//  Here we should check if the measure is an assessment and
    	//  pull the correct fixed demographic fields from the patient table
    	
    	//Create a working copy of all the answers from the dao topic that we can
		//keep track of that will help us make sure we covered all the questions
    	//from the original topic.
        Set<Answer> daoAnswers = new HashSet<Answer>(topicDAO.getAnswers());
        
        // A topic measure of "XX", in any case, gets answers built from assessment history before
        // the empty check, so a topic with no stored answers can still be filled.
        // getTopicMeasure() must not be null.
        if(topicDAO.getTopicMeasure().equalsIgnoreCase("XX")){
        	addXXAnswers(daoAnswers, topicDAO);
        }
        
        //If there are no answers, then there are no more details to process
        if (daoAnswers.isEmpty())
        	return;
    	List<Question> parentModelQuestions = DataModelUtil.getQuestions(topic);
    	//For each question from the topic model
		for (Question parentModelQuestion : parentModelQuestions){
			  // Answers matched by question name are removed from the working set, so the loop
			  // below only sees answers no top-level question claimed.
			  Set<Answer> selectedDaoAnswers = TopicDAOUtil.getAnswerForQuestion(parentModelQuestion.getName(), daoAnswers);
			  
			  // apply dao answer to model
			  for(Answer daoAnswer: selectedDaoAnswers) {
				  setSelectedAnswers(daoAnswer, parentModelQuestion);
				  // this dao answer was handled.  remove from the working set so we know it was handled
				  daoAnswers.remove(daoAnswer);    
			  }
		}
		
		//At this point, the working set of original dao topic answers should only have
		//child grid answers in them.
		//Track the parent answers that contain questions with selected answers
		//so we can pad all the rows.
		Set<org.ifmc.qms.datamodel.Answer> gridsToPad = new HashSet<org.ifmc.qms.datamodel.Answer>();
		
		
		//Use the leftovers to keep from searching for the question with the same
		//name over and over again
		Question cachedWorkingQuestion = null;
		
		//For each dao answer set
		for (Answer daoAnswer : daoAnswers) {
			//if, for some reason, the dao answer doesn't have a parent question id
			//bail and go to next iteration
			//Find the appropriate question based on the current answer, keeping
			//track of the question to not have to search as often
			
			if (daoAnswer.getParentQuestionCode() != null) {
				
				//Pull from cache if we don't have it already.
				if (cachedWorkingQuestion == null) {
					// The cache only holds the last question found. The set has no order, so it
					// saves a search only when consecutive answers share a question code; results
					// do not depend on it.
					cachedWorkingQuestion = DataModelUtil.findAppropriateGridQuestion(topic, daoAnswer.getQuestionCode());
				}
				else {
					//Check the cached question name to see if it's the same as what we have now
					//if not, refresh the cache.
					if (!cachedWorkingQuestion.getName().equalsIgnoreCase(daoAnswer.getQuestionCode()))
						cachedWorkingQuestion = DataModelUtil.findAppropriateGridQuestion(topic, daoAnswer.getQuestionCode());
				}
				
				//Set the answers
					if (cachedWorkingQuestion != null) {
							
						//Set the row for the question based on the row id
						processGridQuestions(daoAnswer, cachedWorkingQuestion);
	
						//Get the parent answer in so we can pad all the rows
						org.ifmc.qms.datamodel.Answer parentModelAnswer = (org.ifmc.qms.datamodel.Answer) ((EObject) cachedWorkingQuestion).eContainer();
						// Holding the parents in a set means each grid is padded only once,
						// however many of its cells were filled.
						gridsToPad.add(parentModelAnswer);
					}
				
			}
		}
		
		//for each parent grid in the sets
			//figure out the longest set of rows
		for(org.ifmc.qms.datamodel.Answer parentModelAnswer: gridsToPad) {
			padGridRows(parentModelAnswer);		
		}				
    }
    

    
    
    
    /**
     * Pads the rows for a particular set of grid questions with blank
     * rows until each one has the same number of rows (length of the
     * longest set of rows).  This will be used on sets of questions
     * contained within a single parent grid answer.
     */
    private static void padGridRows(org.ifmc.qms.datamodel.Answer ans) {
    	List<Question> gridQuestions = ans.getQuestion();	
    	
    	//figure out the longest set of rows
    	int maxRows = 0;
    	// With child questions holding 2, 5 and 0 rows, maxRows is 5 and all three end with 5
    	// rows.
    	for (Question q : gridQuestions) {
    		maxRows = Math.max(maxRows, q.getRow().size());
    	}
    	
    	//Loop over the questions and fix the rows
		for (Question q : gridQuestions) {
			padRows(q, maxRows);
		}    	
    }


   
    /**
     * Pads a particular set of rows to numRows
     * @param numRows
     */
    private static void padRows(Question q, int numRows) {
    	
    	List<Row> rows = q.getRow();
        
    	// Rows are only ever added. A question already holding numRows or more is left as is.
    	while(rows.size() < numRows){
    		// add 
    		Row newModelRow = DatamodelFactory.eINSTANCE.createRow();
    		rows.add(newModelRow);
    	}
    }
    /**
     * Sets the selected answers for all kinds of questions that
     * are NOT grid answers (already ignoring grid parent answers).
     * 
     * @throws QMSLookupException
     */
    private static void setSelectedAnswers(Answer daoAnswer, Question modelQuestion)throws QMSLookupException{
    	List<org.ifmc.qms.datamodel.Answer> modelAnswers = modelQuestion.getAnswer();
    	
		//if we have a lookup ref, lookup the type and grab it
		//Otherwise take the values in the answerType and build from there.
		boolean isLookup = DataModelUtil.isLookupQuestion(modelQuestion); 
		
		// Figure out if this is a Demographic Question
		boolean userEntered = Display.SUBJECT_VALUES.contains(modelQuestion.getDisplayType()); 
		
		// Answers with a null or empty name are skipped and add no selection.
		String name = daoAnswer.getName();
		if(!StringUtils.isEmpty(name)) {
			org.ifmc.qms.datamodel.Answer answer = null;
			
			// Fixed questions only select predefined model answers. A name not found among them
			// selects nothing.
			if(!(userEntered) && !(isLookup)){ // if the question is neither a Demographic Question nor a Look Up Question
				// we simply pick up the already defined Answer in the Model (lookup from Model)
				answer = DataModelUtil.getAnswer(modelAnswers, name);
			}
			else { // if the question is user entered or getting look up from lookup table
				// An answer already in the model keeps its own description; only a newly created
				// answer takes the DAO or lookup description.
				answer = DataModelUtil.getAnswer(modelAnswers, daoAnswer.getName());
								
				//If there is no answer value, then add one.
				if(answer == null ) {
					answer = DatamodelFactory.eINSTANCE.createAnswer();
					answer.setName(name);
					
					String description = daoAnswer.getDescription();
					
					//If we have a lookup questions and the description wasn't in the dao answer, then
					//we need to look up the description.  Otherwise, the description we returned in
					//the DAO will be good to go.
					if (isLookup && (description == null || description.trim().length() == 0)) {
						String lookupType = modelQuestion.getLookup();
						
						ICodesDAO dao = DataLookupObjectFactory.getCodesDAO(lookupType);
									
						if(dao!= null){
							Code code = dao.get(name);										
							if(code == null){
								description = "";
							}
							else{
								description = code.getDescription();
							}
						}
						else {
							description = "";
						}						
					}					
					answer.setDescription(description);
				}
			}
			
			//Add the selected answer to the model
			if (answer != null)
				modelQuestion.getSelected().add(answer);
		}
   }

    
    
	   
    /**
     * Process grid questions from given DAO Topic and sets the selected answers.
     * 
     * The modelGridQuestion is the selected question, while the daoChildAnswers
     * are all the answers associated with that question.  The rowId is needed from
     * the dao answer in order to work with the correct row.
     * 
     * @param daoChildAnswer
     * @param modelGridQuestion 
     * @throws QMSLookupException 
     */
    private static void processGridQuestions(Answer daoChildAnswer, Question modelGridQuestion) throws QMSLookupException{
    	
    	//determine if the question takes user entered values
    	boolean userEntered = Display.SUBJECT_VALUES.contains(modelGridQuestion.getDisplayType());
    	
    	//DataModelUtil will determine if the selected question is a look up by looking at
    	//to see if the Lookup is present, or if it's an answer type and doesn't have any answers
    	boolean lookup = DataModelUtil.isLookupQuestion(modelGridQuestion);
    	
    	//Make sure there are enough rows to fit the selected row
		padRows(modelGridQuestion, daoChildAnswer.getRowId() + 1);
    	
		//Get the correct row
    	Row row = modelGridQuestion.getRow().get(daoChildAnswer.getRowId());
    	List<org.ifmc.qms.datamodel.Answer> answers = modelGridQuestion.getAnswer();
		
		// Rows were already padded up to rowId + 1 above, so an answer with an empty name still
		// lengthens the grid. A rowId of 3 guarantees at least 4 rows before get(3).
		String name = daoChildAnswer.getName();
		
		if(!StringUtils.isEmpty(name)) {
			
			org.ifmc.qms.datamodel.Answer answer = DataModelUtil.getGridAnswer(answers, name);
			if(!userEntered && !lookup) {
				if (answer != null)
		        	row.getSelected().add(answer);
			} else {
				//if there is no predefined answers associated with this question
				//actually create one now and set it as the question
				if(answer == null ) {
					answer = DatamodelFactory.eINSTANCE.createAnswer();
					answer.setName(name);
				}
				
				// Unlike setSelectedAnswers, the description is set whether the answer was found
				// or just created.
				String description = daoChildAnswer.getDescription();
				if (lookup && (description == null || description.trim().length() == 0)) {
					
					String lookupType = modelGridQuestion.getLookup();
					ICodesDAO dao = DataLookupObjectFactory.getCodesDAO(lookupType);
					
					if(dao!= null){
						Code code = dao.get(daoChildAnswer.getName());					
						if(code == null){
							description ="";
						}
						else{
							description = code.getDescription();
						}
					}
					else{
						description ="";
					}
				}
				answer.setDescription(description);
				row.getSelected().add(answer);
			}						
		}		
    }



	/**
	 * Adds XX Answers to the list of answers for the measure
	 * A0900
	 * A0500
	 * A0600
	 * A0800
	 * 
	 * 
	 * @param daoAnswers
	 *            the dao answers
	 * @param topicDAO
	 *            the topic dao
	 */
	private static void addXXAnswers(Set<Answer> daoAnswers,
			com.eldano.hospice.dao.dt.Topic topicDAO) {

		// Keys are assessment history question codes. Each value becomes the id, name, question
		// code and parent question code of the new answer.
		HashMap<String, String> fieldMap = new HashMap<String, String>();
		AssessmentHistory recordItem = null;
		Iterator<AssessmentHistory> iter;
		Iterator<String> iterString;

		fieldMap.put("FIRST_NAME", "A0500A");
		fieldMap.put("LAST_NAME", "A0500C");
		fieldMap.put("SOCIAL_SEC_NUMBER", "A0600A");
		fieldMap.put("BIRTH_DT", "A0900");
		fieldMap.put("GENDER_CD", "A0800");

		// Before being able to add these answers, we first need to make sure
		// that there
		// are no answers for these questions listed currently.
		Iterator<Answer> answerIter = daoAnswers.iterator();
		// Answers already stored for all five codes are cleared here.
		while (answerIter.hasNext()) {
			Answer daoAnswer = answerIter.next();

			if (daoAnswer.getQuestionCode().equalsIgnoreCase("A0900")
					|| daoAnswer.getQuestionCode().equalsIgnoreCase("A0500A")
					|| daoAnswer.getQuestionCode().equalsIgnoreCase("A0500C")
					|| daoAnswer.getQuestionCode().equalsIgnoreCase("A0600A")
					|| daoAnswer.getQuestionCode().equalsIgnoreCase("A0800")) {
				answerIter.remove();
			}
		}

		// Before we add the date, we need to see what the BIRTH_SUBMIT_CODE
		// was.
		String birthSubmitCode = "S";  // The default will be to show the entire
										// DOB with no parts blanked
		iter = topicDAO.getAssessmentHistory().iterator();
		// When several history items carry BIRTH_SUBMIT_CODE, the last one read wins. With none,
		// "S" keeps the full date.
		while (iter.hasNext()) {
			AssessmentHistory historyItem = iter.next();
			if (historyItem.getQuestionCode().equalsIgnoreCase(
					"BIRTH_SUBMIT_CODE")) {
				birthSubmitCode = historyItem.getName();
			}
		}

		// Now we will need to see if we can find any of the removed fields in
		// the history.
		iterString = fieldMap.keySet().iterator();
		while (iterString.hasNext()) {

			String field = iterString.next();

			// Only the first history record matching the field is used. A field with no record
			// adds no answer.
			iter = topicDAO.getAssessmentHistory().iterator();
			recordItem = null;
			while (iter.hasNext()) {
				recordItem = iter.next();
				if (StringUtils.equalsIgnoreCase(field,
						recordItem.getQuestionCode())) {
					break;
				} else {
					recordItem = null;
				}
			}
			if (recordItem != null) {
				// First let's build an answer to add.
				Answer daoAnswerXX = new Answer();
				daoAnswerXX.setDescription(recordItem.getName());
				daoAnswerXX.setId(fieldMap.get(field));
				daoAnswerXX.setName(fieldMap.get(field));
				daoAnswerXX.setParentQuestionCode(fieldMap.get(field));
				daoAnswerXX.setQuestionCode(fieldMap.get(field));
				daoAnswerXX.setRowId(1);

				// The gender name keeps only its first character, so an empty history value throws
				// StringIndexOutOfBoundsException.
				if (field.equalsIgnoreCase("GENDER_CD")) {

					// Only the first character of the gender is used.
					daoAnswerXX.setName(recordItem.getName().substring(0, 1));

				} else if (field.equalsIgnoreCase("BIRTH_DT")) {

					// Date Format is: yyyy-MM-dd
					String bDay = recordItem.getName();

					SimpleDateFormat fromUser = new SimpleDateFormat(
							"yyyy-MM-dd");

					SimpleDateFormat myFormat = new SimpleDateFormat(
							"MM-dd-yyyy");
					try {
						// "1950-07-04" becomes "07-04-1950". The default lenient parsing rolls
						// "2020-13-01" over to "01-01-2021". On a parse failure bDay keeps the raw
						// value, and no blanking is applied to it.
						bDay = myFormat.format(fromUser.parse(recordItem
								.getName()));
					} catch (ParseException e) {


						System.out
								.println("Birthdate could not be parsed when opening XX");
						birthSubmitCode = "S";

					}
					
					/*
					Our expected format at this point is MM-dd-yyyy.
					Partial dates are blanked out according to the BIRTH_SUBMIT_CODE.
					*/
					if (birthSubmitCode.equalsIgnoreCase("D")) { // Show
																	// everything
																	// but the
																	// day

						StringBuilder tempBday = new StringBuilder(bDay);
						// Positions 3 and 4 hold the day: "07-04-1950" becomes "07-  -1950". A
						// value shorter than 5 characters throws.
						tempBday.setCharAt(3, ' ');
						tempBday.setCharAt(4, ' ');
						bDay = tempBday.toString();
					} else if (birthSubmitCode.equalsIgnoreCase("M")) { // Year
																		// only

						StringBuilder tempBday = new StringBuilder(bDay);
						// Month and day are blanked, so "07-04-1950" becomes "  -  -1950".
						tempBday.setCharAt(0, ' ');
						tempBday.setCharAt(1, ' ');
						tempBday.setCharAt(3, ' ');
						tempBday.setCharAt(4, ' ');
						bDay = tempBday.toString();
					}

					// The name stays the question code; the formatted date goes only into the
					// description.
					daoAnswerXX.setDescription(bDay);

				}

				// add the new DAO answer to the set.
				daoAnswers.add(daoAnswerXX);
			}
		}
	}
    
    
    
    
}

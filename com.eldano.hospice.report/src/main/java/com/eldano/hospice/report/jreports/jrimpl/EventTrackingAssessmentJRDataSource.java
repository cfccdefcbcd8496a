package com.eldano.hospice.report.jreports.jrimpl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.PatientHistoryDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.TopicHistoryDAO;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.PatientHistory;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicHistory;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.util.DateUtils;

/**
 * JRDataSource implementation for storing audit record information.
 */
public class EventTrackingAssessmentJRDataSource implements JRDataSource
{
	/**
	 * Rows are built once by doQuery. Each row maps report field names to values, and
	 * getFieldValue looks fields up by name, so the keys must match the report's field names.
	 */
	protected List<Map<String, Object >>data;
	/**
	 * Index of the current row. -1 means before the first row, so the first call to next() moves
	 * it to 0.
	 */
	protected int detailCounter = -1;
	protected Map<String , String >reportMap;
	/**
	 * Set once doQuery has run, even if it failed, so next() runs the query only once and
	 * returns whatever rows were collected.
	 */
	protected boolean initialized = false;
	
	/**
	 * 
	 * @param reportMap report parameters, holding start_date and end_date
	 */

	public EventTrackingAssessmentJRDataSource(Map<String , String >reportMap)
	{
		super();
		this.reportMap = reportMap;
	}
	
	/**
	 * doQuery()
	 * Performs a query for each audit record 
	 */
	
	private void doQuery()
	{
		// Assigned before the try, so data is a list and not null even when the query fails.
		data = new ArrayList<Map<String, Object>>();
		
		try {
			CriteriaQuery auditTableQuery = new CriteriaQuery();
			
			// Both dates are parsed month first, as MM-dd-yyyy. The map values must be Strings.
			String startDateStr = (String)reportMap.get("start_date");
			Date startDate = DateUtils.getDate(startDateStr, "MM-dd-yyyy");
					
			String endDateStr = (String)reportMap.get("end_date");
			Date endDate = DateUtils.getDate(endDateStr, "MM-dd-yyyy");
			
			// Only audit entries for the assessment table are read. Their table key is then
			// matched against Topic ids.
			auditTableQuery.add(Restrictions.eq("atTable", "assessment"));
			
			// The range is widened to whole days, starting at midnight of the start day.
			Calendar startDateCalendar = DateUtils.getCalendar(startDate);
			startDateCalendar.set(startDateCalendar.get(Calendar.YEAR), 
					startDateCalendar.get(Calendar.MONTH), 
					startDateCalendar.get(Calendar.DAY_OF_MONTH), 
					0, 0, 0);
			startDate = startDateCalendar.getTime();
				
			// The range ends at the last millisecond of the end day, so entries from the end day
			// itself are included.
			Calendar endDateCalendar = DateUtils.getCalendar(endDate);
			endDateCalendar.set(endDateCalendar.get(Calendar.YEAR), 
					endDateCalendar.get(Calendar.MONTH), 
					endDateCalendar.get(Calendar.DAY_OF_MONTH), 
					23, 59, 59);
			endDateCalendar.set(Calendar.MILLISECOND, 999);
			endDate = endDateCalendar.getTime();
			
			// ge and le make both bounds inclusive.
			auditTableQuery.add(Restrictions.ge("atUpdatedDate", startDate));
			auditTableQuery.add(Restrictions.le("atUpdatedDate", endDate));
			
			// Rows appear in the report in update order, oldest first.
			auditTableQuery.add(Order.asc("atUpdatedDate"));  
			
			AuditTableDAO auditTableDao = new AuditTableDAO();
			List <AuditTable>auditTableList = auditTableDao.find(auditTableQuery);		
			
			//Iterating through the each audit record and storing the information
			for(AuditTable auditRecord : auditTableList)
			{
				Map <String , Object>row = new HashMap<String, Object>();
				
				// The codes I, U and D become Add, Modify and Delete. Any other code is shown as
				// stored.
				String eventStr = auditRecord.getAtEvent();
				
				if(eventStr.equals("I"))
				{
					eventStr = "Add";
				}
				
				if(eventStr.equals("U"))
				{
					eventStr = "Modify";
				}
				
				if(eventStr.equals("D"))
				{
					eventStr = "Delete";
				}
				
				row.put("event", eventStr);
				row.put("event_name", "Assessment");
				row.put("at_updated_date", auditRecord.getAtUpdatedDate());
				row.put("at_updated_user", auditRecord.getAtUpdatedUser());
				
				// Query to get the assessment information from the Topic table
				CriteriaQuery topicQuery = new CriteriaQuery();
				// A live Topic row is used first. The topic history table is read only when no
				// Topic matches the key.
				topicQuery.add(Restrictions.eq("id", auditRecord.getAtTableKey()));
				TopicDAO topicDao = new TopicDAO();
				List <Topic>topicList = topicDao.find(topicQuery);
				
				if(!topicList.isEmpty())
				{
					for(Topic topic : topicList)
					{
						// Getting ssn, first name and last name from the patient table,
						// falling back to the patient history table
						
						PatientDAO patientDao = new PatientDAO();
						// The patient is looked up in the patient table first, then in patient
						// history under the same id.
						Patient patient = (Patient)patientDao.find(topic.getPatient().getId());
						
						// Blank defaults keep the name and SSN fields empty, never null, when
						// neither table has the patient.
						String firstName = "";
						String lastName = "";
						String ssn = "";
						
						if (patient != null)
						{
							if(patient.getSocialSecurityNumber() != null)
							{
								ssn = patient.getSocialSecurityNumber();
							}
							
							// If the last name is null, both names stay blank. If only the first
							// name is null, the last name is kept.
							try {
								lastName = patient.getLastName().trim();
								firstName = patient.getFirstName().trim();
							} catch(Exception e) {}
						} 
						else 
						{ 
							// Query to get the patient information from the patient history table
									
							PatientHistoryDAO patientHistoryDao = new PatientHistoryDAO();
							PatientHistory patientHistory = 
								(PatientHistory) patientHistoryDao.find(topic.getPatient().getId());
							
							if(patientHistory != null)
							{
								if(patientHistory.getSocialSecurityNumber() != null)
								{
									ssn = patientHistory.getSocialSecurityNumber();
								}
								
								try {
									lastName = patientHistory.getLastName().trim();
									firstName = patientHistory.getFirstName().trim();
								} catch(Exception e) {}
							}
						}
						
						row.put("last_name",lastName);
						row.put("first_name",firstName);
						row.put("social_sec_number",ssn);
						
						row.put("name", topic.getName());
						row.put("abstraction_date", topic.getAbstractionDate());
						
						// One row is added per matching topic. An audit entry whose key matches
						// neither topic table adds no row.
						data.add(row);
					}
				}
				else
				{
					// Query to get the assessment information from the topic history table
					CriteriaQuery topicHistoryQuery = new CriteriaQuery();
					topicHistoryQuery.add(Restrictions.eq("id", auditRecord.getAtTableKey()));
					TopicHistoryDAO topicHistoryDao = new TopicHistoryDAO();
					List <TopicHistory>topicHistoryList = topicHistoryDao.find(topicHistoryQuery);
					
					for(TopicHistory topicHistory : topicHistoryList)
					{
						row = new HashMap<String, Object>(row);
						// Getting ssn, first name and last name from the patient table,
						// falling back to the patient history table
						
						PatientDAO patientDao = new PatientDAO();
						Patient patient  = (Patient) patientDao.find(topicHistory.getPatientId());
						
						String firstName = "";
						String lastName = "";
						String ssn = "";

						if(patient == null)
						{
							PatientHistoryDAO patientHistoryDao = new PatientHistoryDAO();
							PatientHistory patientHistory = new PatientHistory();
							patientHistory = (PatientHistory) patientHistoryDao
									.find(topicHistory.getPatientId());
							
							if(patientHistory != null)
							{
								if(patientHistory.getSocialSecurityNumber() != null)
								{
									ssn = patientHistory.getSocialSecurityNumber();
								}

								try {
									lastName = patientHistory.getLastName().trim();
									firstName = patientHistory.getFirstName().trim();
								} catch(Exception e) {}
							}
							
						}
						else
						{
							if(patient.getSocialSecurityNumber() != null)
							{
								ssn = patient.getSocialSecurityNumber();
							}
							
							try {
								lastName = patient.getLastName().trim();
								firstName = patient.getFirstName().trim();
							} catch(Exception e) {}
							
						}
						
						row.put("last_name",lastName);
						row.put("first_name",firstName);
						row.put("social_sec_number",ssn);
						
						row.put("name", topicHistory.getName());
						row.put("abstraction_date", topicHistory.getAbstractionDate());
					
						data.add(row);
					}	
				}	
			}
			
			initialized = true;
		} catch (Exception e) {
			// Errors go to ExceptionHandler and are not thrown. The report therefore gets whatever
			// rows were collected before the failure.
			ExceptionHandler.handleException(e, false);
		}
	}	
	
	
	/**
	 * next()
	 * Moves to the next row of data
	 * @return true if there are more rows, false if not
	*/
	 
	public boolean next() throws JRException {

		// if not initialized, do the initial query
		if (!initialized) {
			// The query runs on the first call, and the row pointer restarts before the first row.
			detailCounter = -1;
			doQuery();
			initialized = true;
		}

		if (data == null) {
			return false;
		}

		// increment the row pointer
		++detailCounter;

		// Example: with three rows, calls leave detailCounter at 0, 1 and 2 and return true, then
		// at 3 and return false.
		if (detailCounter < data.size()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * getFieldValue()
	 * Gets the value for the specified field
	 * 
	 * @param jrField <code>JRField</code> holds the field attributes.
	 */
	
	public Object getFieldValue(JRField jrField) throws JRException {
		String fieldName = jrField.getName();
		// Valid only after next() has returned true. A field with no key in the row yields null.
		Map <String , Object> row = (Map) data.get(detailCounter);

		return row.get(fieldName);
	}
}

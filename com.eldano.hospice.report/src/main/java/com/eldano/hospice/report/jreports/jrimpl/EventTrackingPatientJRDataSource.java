package com.eldano.hospice.report.jreports.jrimpl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.PatientHistoryDAO;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.PatientHistory;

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
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.util.DateUtils;

/**
 * JRDataSource implementation for storing audit record information.
 */
public class EventTrackingPatientJRDataSource implements JRDataSource
{
	/**
	 * Rows are built once by doQuery. The keys must match the report's field names, because
	 * getFieldValue looks them up by name.
	 */
	protected List<Map<String, Object >>data;
	/**
	 * -1 means before the first row, so the first call to next() moves the pointer to 0.
	 */
	protected int detailCounter = -1;
	protected Map<String , String >reportMap;
	/**
	 * Set once doQuery has run, even if it failed, so next() runs the query only once.
	 */
	protected boolean initialized = false;
	
	
	/**
	 * 
	 * @param reportMap report parameters, holding start_date and end_date
	 */
	public EventTrackingPatientJRDataSource(Map<String , String >reportMap)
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
		// Assigned before the try, so data is never null after doQuery runs.
		data = new ArrayList<Map<String, Object>>();
		
		try {
			CriteriaQuery auditTableQuery = new CriteriaQuery();
			
			String startDateStr = (String)reportMap.get("start_date");
			// Dates are parsed month first, as MM-dd-yyyy.
			Date startDate = DateUtils.getDate(startDateStr, "MM-dd-yyyy");
					
			String endDateStr = (String)reportMap.get("end_date");
			Date endDate = DateUtils.getDate(endDateStr, "MM-dd-yyyy");
			
			// Only patient audit entries are read. Their table key is a patient id.
			auditTableQuery.add(Restrictions.eq("atTable", "patient"));
			
			// The range covers whole days, from midnight of the start day through 23:59:59.999 of the
			// end day, with both bounds inclusive.
			Calendar startDateCalendar = DateUtils.getCalendar(startDate);
			startDateCalendar.set(startDateCalendar.get(Calendar.YEAR), 
					startDateCalendar.get(Calendar.MONTH), 
					startDateCalendar.get(Calendar.DAY_OF_MONTH), 
					0, 0, 0);
			startDate = startDateCalendar.getTime();
			
			Calendar endDateCalendar = DateUtils.getCalendar(endDate);
			endDateCalendar.set(endDateCalendar.get(Calendar.YEAR), 
					endDateCalendar.get(Calendar.MONTH), 
					endDateCalendar.get(Calendar.DAY_OF_MONTH), 
					23, 59, 59);
			endDateCalendar.set(Calendar.MILLISECOND, 999);
			endDate = endDateCalendar.getTime();
			
			auditTableQuery.add(Restrictions.ge("atUpdatedDate", startDate));
			auditTableQuery.add(Restrictions.le("atUpdatedDate", endDate));
			
			// Report order is update time, oldest first.
			auditTableQuery.add(Order.asc("atUpdatedDate"));
			
			AuditTableDAO auditTableDao = new AuditTableDAO();
			List <AuditTable>auditTableList = auditTableDao.find(auditTableQuery);
			
			//Iterating through the each audit record and storing the information
			for(AuditTable auditRecord : auditTableList)
			{
				Map <String , Object>row = new HashMap<String, Object>();
				
				// The codes I, U and D become Add, Modify and Delete. Other codes pass through
				// unchanged.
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
				row.put("event_name", "Patient");
				row.put("at_updated_date", auditRecord.getAtUpdatedDate());
				row.put("at_updated_user", auditRecord.getAtUpdatedUser());
				
				String firstName = "";
				String lastName = "";
				String ssn = "";
			
				// Query to get the patient information from the patient table
				CriteriaQuery patientQuery = new CriteriaQuery();
				// The patient table and the patient history table are both queried for every audit
				// entry. Each match adds a row.
				patientQuery.add(Restrictions.eq("id", auditRecord.getAtTableKey()));
				
				PatientDAO patientDao = new PatientDAO();
				// Get the patient attributes from the patient table
				List <Patient>patientList = patientDao.find(patientQuery);
				
				for(Patient patient : patientList)
				{
					if(patient != null)
					{
						if(patient.getSocialSecurityNumber() != null)
						{
							ssn = patient.getSocialSecurityNumber();
						}
						
						// A null last name leaves both names as they were. A null first name keeps
						// the trimmed last name.
						try {
							lastName = patient.getLastName().trim();
							firstName = patient.getFirstName().trim();
						} catch(Exception e) {}
						
						row.put("last_name",lastName);
						row.put("first_name",firstName);
						row.put("social_sec_number",ssn);
						
						String birthdate = BirthdateUtil.getDisplayFormattedDateString(
								patient.getBirthDate(), patient.getBirthDateSubmitCode());
						// Every '-' in the display string becomes '/'.
						birthdate = birthdate.replaceAll("-","/");
						
						row.put("birth_dt",birthdate);
						row.put("hide_resident",patient.getHideResident());
						
						data.add(new HashMap<String, Object>(row));
					}
				}
				
				// This lookup runs whether or not the patient table matched.
				CriteriaQuery patientHistoryQuery = new CriteriaQuery();
				patientHistoryQuery.add(Restrictions.eq("id", auditRecord.getAtTableKey()));
				
				PatientHistoryDAO patientHistoryDao = new PatientHistoryDAO();
				// Get the patient attributes from the patient history table
				List <PatientHistory>patientHistoryList = patientHistoryDao.find(patientHistoryQuery);
				
				for(PatientHistory patientHistory : patientHistoryList)
				{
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
						
						row.put("last_name",lastName);
						row.put("first_name",firstName);
						row.put("social_sec_number",ssn);
						
						String birthdate = BirthdateUtil.getDisplayFormattedDateString(
								patientHistory.getBirthdate(),
								patientHistory.getBirthSubmitCode());
						birthdate = birthdate.replaceAll("-","/");
						
						row.put("birth_dt",birthdate);
						row.put("hide_resident",patientHistory.getHideResident());
						
						data.add(new HashMap<String, Object>(row));
					}	
				}
			}
			
			initialized = true;
		} catch (Exception e) {
			// Failures go to ExceptionHandler instead of being thrown. Rows added before the
			// failure stay in data.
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
			// The query runs on the first call, and the pointer restarts before the first row.
			detailCounter = -1;
			doQuery();
			initialized = true;
		}

		if (data == null) {
			return false;
		}

		// increment the row pointer
		++detailCounter;

		// Example: with two rows, the pointer reaches 0 and 1 (true), then 2 (false).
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
		// Call only after next() has returned true. Missing keys give null.
		Map <String , Object> row = (Map) data.get(detailCounter);

		return row.get(fieldName);
	}	
}

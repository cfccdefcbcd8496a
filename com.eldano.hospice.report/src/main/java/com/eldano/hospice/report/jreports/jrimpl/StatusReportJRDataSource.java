/*
 * Supplies a JasperReports fill with one row per assessment (topic) of a provider's patients,
 * filtered by status and abstraction date. The first next() runs doQuery, which reads providerId,
 * ASSESSMENT_STATUS, start_date and end_date from reportMap. It loads that provider's patients,
 * then for each patient the topics in range, and flattens patient and topic data into maps keyed
 * by report field names. next() then walks detailCounter through those rows, and getFieldValue
 * reads the current row, so it depends on next() having just returned true.
 */
package com.eldano.hospice.report.jreports.jrimpl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.util.DateUtils;

/**
 * Status Report - This report will display the status of the patients'
 * assessments for the selected facility.
 */
public class StatusReportJRDataSource implements JRDataSource {

  /**
   * Rows for the report, one map per matching topic, keyed by the names getFieldValue is asked
   * for; doQuery replaces the list each time it runs.
   */
  protected List<Map<String, Object>> data;

  /**
   * Index of the current row; starting at -1 lets the first next() move it to row 0.
   */
  protected int detailCounter = -1;

  protected Map<String, String> reportMap;

  /**
   * This becomes true inside the patient loop, or when the query fails. With no matching patients,
   * each next() reruns the query and returns false.
   */
  protected boolean initialized = false;

  public StatusReportJRDataSource(Map<String, String> reportMap) {
    this.reportMap = reportMap;
  }

  private void doQuery() {
    this.data = new ArrayList<Map<String, Object>>();
    String selectedStatuses = reportMap.get("ASSESSMENT_STATUS");
    // Splits the comma-separated status list; StringTokenizer drops empty tokens, so "A,,B" gives
    // two statuses.
    StringTokenizer st = new StringTokenizer(selectedStatuses, ",");
    String[] statuses = new String[st.countTokens()];
    int count = 0;
    while (st.hasMoreTokens()) {
      statuses[count] = st.nextToken();
      count ++;
    }

    CriteriaQuery patientQuery = new CriteriaQuery();

    patientQuery.add(new Criterion[] { Restrictions.eq("provider.id", (String)reportMap.get("providerId")) });
    
    try {
      PatientDAO pd = new PatientDAO();
      List<Patient> patientList = pd.find(patientQuery);
      for (Patient patient : patientList) {
    	// Both bounds are read in MM-dd-yyyy form and parsed again for every patient.
    	String startDateStr = (String) reportMap.get("start_date");
		Date startDate = DateUtils.getDate(startDateStr, "MM-dd-yyyy");
    	String endDateStr = (String)reportMap.get("end_date");        
        Date endDate = DateUtils.getDate(endDateStr, "MM-dd-yyyy");
        
    	Calendar startDateCalendar = DateUtils.getCalendar(startDate);
    	Calendar fabricatedStartDate = startDateCalendar;
    	// Moves the start to 00:00:00 of its day so topics abstracted any time that day pass the
    	// ge test; fabricatedStartDate is the same Calendar object, not a copy.
    	fabricatedStartDate.set(startDateCalendar.get(Calendar.YEAR), startDateCalendar.get(Calendar.MONTH), startDateCalendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
    	startDate = fabricatedStartDate.getTime();    	
    	Calendar endDateCalendar = DateUtils.getCalendar(endDate);
    	Calendar fabricatedEndDate = endDateCalendar;
    	// The end moves to 23:59:00 of its day, so the le test admits abstractions up to that
    	// minute of the last day.
    	fabricatedEndDate.set(endDateCalendar.get(Calendar.YEAR), endDateCalendar.get(Calendar.MONTH), endDateCalendar.get(Calendar.DAY_OF_MONTH), 23, 59, 0);	
    	endDate = fabricatedEndDate.getTime();
    	    
    	  CriteriaQuery cq = new CriteriaQuery();
        cq.add(new Criterion[] { Restrictions.eq("patient.id", patient.getId()) });
        cq.add(new Criterion[] { Restrictions.ge("abstractionDate", startDate) });
        cq.add(new Criterion[] { Restrictions.le("abstractionDate", endDate) });
        // Only topics whose status is one of the selected tokens are kept, sorted by status.
        cq.add(new Criterion[] { Restrictions.in("status", statuses) });
        cq.add(new Order[] { Order.asc("status") });
        TopicDAO td = new TopicDAO();
        List<Topic> topicList = td.find(cq);
        for (Topic topic : topicList) {
          HashMap<String, Object> row = new HashMap<String, Object>();
          String patientName = "";
          String firstName = "";
          String lastName = "";
          String ssn = "";

		  if (patient.getSocialSecurityNumber()!=null) {				  
			ssn = patient.getSocialSecurityNumber();	  
		  }
		  
		  // A null last name throws before the first name is read, leaving both empty; a null
		  // first name keeps the trimmed last name.
		  try {
			lastName = patient.getLastName().trim();
		    firstName = patient.getFirstName().trim();
		  } catch(Exception e) {
			  // missing name parts are left empty
		  }

		  // Last name L and first name F give "L, F"; an empty first name gives just "L".
		  if (firstName.equals("")) {
			  patientName = lastName;
		  } else {
			  patientName = lastName + ", " + firstName;
		  }		  		  		
          row.put("patient_name", patientName);	
          row.put("social_sec_number", ssn);
          String gender = patient.getGenderCode();
          // Only gender code "1" becomes "Male"; any other value, null included, is shown as
          // "Female".
          if ("1".equals(gender)) {
        	  gender = "Male";
          } else {
    	      gender = "Female";
    	  }
          row.put("gender", gender);
          
  	  	  String birthdate = BirthdateUtil.getDisplayFormattedDateString(patient.getBirthDate(), patient.getBirthDateSubmitCode());       	
  	  	  birthdate = birthdate.replaceAll("-", "/");          	
          row.put("birth_dt", birthdate);
          row.put("birth_submit_code", patient.getBirthDateSubmitCode());
          
          row.put("name", topic.getName());
          row.put("status", topic.getStatus());
          row.put("target_date", topic.getTargetDate());
          row.put("abstractor", topic.getAbstractor());
          row.put("abstraction_date", topic.getAbstractionDate());
          row.put("status", topic.getStatus());          
          this.data.add(row);
        }
        this.initialized = true;
      }
    } catch (Exception e) {
      // On failure the rows built so far stay in data and are still handed out by next().
      this.initialized = true;
      ExceptionHandler.handleException(e, false);
    }
  }

  public boolean next() throws JRException {

    if (!this.initialized) {
      this.detailCounter = -1;
      doQuery();
    }

    if (this.data == null)
      return false;

    this.detailCounter++;
    // With three rows, next() returns true for indexes 0, 1 and 2, then false.
    if (this.detailCounter < this.data.size()) {
      return true;
    }
    return false;
  }

  public Object getFieldValue(JRField jrField) throws JRException {
    String fieldName = jrField.getName();
    // Must follow a next() that returned true; a field name not put into the row yields null.
    Map<String, Object> row = this.data.get(this.detailCounter);
    return row.get(fieldName);
  }

}

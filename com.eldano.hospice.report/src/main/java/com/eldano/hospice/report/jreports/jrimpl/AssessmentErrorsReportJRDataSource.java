/*
 * Builds the rows of an assessment error report for one topic, in the form JasperReports reads.
 * The first call to next() runs doQuery, which looks up the topic named by TOPIC_ID. It then walks
 * the "Errors" list in reportMap and turns each ReportAssessmentErrors entry into a row. Each row
 * holds the error fields plus header fields from the topic and its patient. next() then steps
 * detailCounter through the rows, and getFieldValue reads the current row by field name.
 */
package com.eldano.hospice.report.jreports.jrimpl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.ReportAssessmentErrors;
import com.eldano.hospice.dao.dt.Topic;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;

public class AssessmentErrorsReportJRDataSource implements JRDataSource 
{
	/**
	 * One map per error, keyed by report field name and filled once by doQuery.
	 */
	protected List<Map<String,Object>> data;
	/**
	 * Starts at -1 so that the first next() moves to row 0.
	 */
	protected int detailCounter = -1;
	protected Map<String,Object> reportMap;
	/**
	 * next() sets this after the first query, so rows are built once even when doQuery fails.
	 */
	protected boolean initialized = false;
	public AssessmentErrorsReportJRDataSource(Map<String,Object>reportMap)
	{
		this.reportMap = reportMap;		
	}
	
	private void doQuery()
	{
		data = new ArrayList<Map<String,Object>>();
		try
		{
			CriteriaQuery assessmentErrorReportQuery =new CriteriaQuery();
			//get topicId from map
			String topicId = (String)reportMap.get("TOPIC_ID");
			//add a restriction
			assessmentErrorReportQuery.add(new Criterion[]{Restrictions.eq("topicId", topicId)});
			//add sort order
			assessmentErrorReportQuery.add(new Order[]{Order.asc("questionCode")});
			//use the TopicDAO to retrieve the topic

			TopicDAO tDao = new TopicDAO ();
			// One topic and one patient are looked up and shared by every row.
			Topic t = (Topic) tDao.find(topicId);
			Patient p = t.getPatient(); 

			// The "Errors" entry must be a List; elements that are not ReportAssessmentErrors add
			// no row.
			Object raeList = reportMap.get("Errors");
			Iterator<?> polIter = ((List<?>)raeList).iterator();
			Object rae;
			while(polIter.hasNext())
			{
				rae = polIter.next();
				if(rae instanceof ReportAssessmentErrors)
				{
								
					Map<String,Object> row = new HashMap<String,Object>();

					String severity = ((ReportAssessmentErrors)rae).getSeverity();
					String printSeverity = "";					
					// Severity codes give the print label: "0" Informational, "1" Warning, "2"
					// Error; any other code leaves the label empty.
					if(severity.equals("1"))
					{
						printSeverity = "Warning";						
					}else if(severity.equals("2"))
					{
						printSeverity = "Error";
					}else if(severity.equals("0"))
					{
						printSeverity = "Informational";
					}					
					String version = t.getVersion();
					// Trims one zero from versions such as "2.00", which becomes "2.0".
					if(version.endsWith(".00"))
					{
						version = version.replace(".00", ".0");	
					}
					
					//report data set {Name `V`Version}
					String assessmentType="";
					// The assessment type comes from the first determination with code A0250; a
					// description containing "Admission" wins over "Discharge", and neither leaves
					// the type empty.
					Set<AssessmentDetermination> ad = t.getAssessmentDetermination();
					Iterator<AssessmentDetermination> adI = ad.iterator();
					while(adI.hasNext())
					{
						AssessmentDetermination assessmentDetermination = adI.next();
						if (assessmentDetermination.getQuestionCode().equals("A0250"))
						{
							
							if(assessmentDetermination.getDescription().contains("Admission"))
							{
								assessmentType = "Admission";
							}else if(assessmentDetermination.getDescription().contains("Discharge"))
							{
								assessmentType = "Discharge";
							}					
							break; 
						}
					}
					
					row.put("RAE_SEVERITY", ((ReportAssessmentErrors)rae).getSeverity());
					row.put("print_severity", printSeverity);
					row.put("RAE_ERROR_MESSAGE", ((ReportAssessmentErrors)rae).getErrorMessage());
					row.put("RAE_QCODE", ((ReportAssessmentErrors)rae).getQuestionCode());
					row.put("RAE_ERROR_NUMBER", ((ReportAssessmentErrors)rae).getErrorNumber());	
					//data for the jasper header
					row.put("name", t.getName());
					row.put("abstraction_date", t.getAbstractionDate());
					row.put("last_name", p.getLastName());
					row.put("first_name", p.getFirstName());
					row.put("admit_date", t.getAdmitDate());
					// For example "Hospice Item Set Admission V2.0".
					row.put("data_set", "Hospice Item Set "+assessmentType+" V"+version);
					data.add(row);
				}		
			}
			
			initialized = true;
		}
		catch(Exception e)
		{
			// Rows built before the exception stay in data and are still reported.
			ExceptionHandler.handleException(e,false);
		}
	}
	
	/**
	 * Method inherited from JRDataSource
	 **/
	public boolean next() throws JRException {
		if(!initialized)
		{
			detailCounter = -1;
			doQuery();
			initialized = true;
		}

		if(data == null) return false;
		
		// With 3 rows, next() returns true while the counter is 0, 1 and 2, then false.
		detailCounter++;
		if (detailCounter < data.size())
			return true;
		else
			return false;
	}

	/**
	 * Valid only after next() has returned true; a field name missing from the row gives null.
	 */
	public Object getFieldValue(JRField jrField) throws JRException 
	{
		String fieldName = jrField.getName();
		Map<String,Object> row = (Map<String, Object>) data.get(detailCounter);
		return row.get(fieldName);
	}

}

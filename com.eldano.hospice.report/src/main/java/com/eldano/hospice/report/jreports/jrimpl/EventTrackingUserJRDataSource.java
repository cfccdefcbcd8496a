package com.eldano.hospice.report.jreports.jrimpl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.dt.AuditTable;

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

public class EventTrackingUserJRDataSource implements JRDataSource
{
	/**
	 * Rows are built by doQuery, one per audit entry. They are read by field name in
	 * getFieldValue.
	 */
	protected List<Map<String, Object >>data;
	/**
	 * -1 means before the first row.
	 */
	protected int detailCounter = -1;
	protected Map<String , String >reportMap;
	/**
	 * Remains false if doQuery fails, and next() then reports the failure.
	 */
	protected boolean initialized = false;

	/**
	 * 
	 * @param reportMap report parameters, holding start_date and end_date
	 */
	
	public EventTrackingUserJRDataSource(Map<String , String >reportMap)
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
		data = new ArrayList<Map<String, Object>>();
		
		try {
			CriteriaQuery auditTableQuery = new CriteriaQuery();
			
			String startDateStr = (String)reportMap.get("start_date");
			// Dates are parsed month first, as MM-dd-yyyy.
			Date startDate = DateUtils.getDate(startDateStr, "MM-dd-yyyy");
					
			String endDateStr = (String)reportMap.get("end_date");
			Date endDate = DateUtils.getDate(endDateStr, "MM-dd-yyyy");
			
			// Only audit entries for the users table are read.
			auditTableQuery.add(Restrictions.eq("atTable", "users"));
			
			// Whole days are covered, from midnight of the start day through 23:59:59.999 of the end
			// day, with both bounds inclusive.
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
			
			auditTableQuery.add(Order.asc("atUpdatedDate"));   
			AuditTableDAO auditTableDao = new AuditTableDAO();
			List <AuditTable>auditTableList = auditTableDao.find(auditTableQuery);
			
			//Iterating through the each audit record and storing the information
			
			for(AuditTable auditRecord : auditTableList)
			{
				Map <String , Object>row = new HashMap<String, Object>();
				
				String eventStr = auditRecord.getAtEvent();
				
				// The codes I, U and D become Add, Modify and Delete. Other codes pass through
				// unchanged.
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
				row.put("at_updated_user", auditRecord.getAtUpdatedUser());
				row.put("at_updated_date", auditRecord.getAtUpdatedDate());
				
				// No lookup is done here. The audit table key itself is reported as the user id.
				row.put("user_id", auditRecord.getAtTableKey());
				
				// Every audit entry in range yields exactly one row.
				data.add(row);
			}
			
			initialized = true;
		} catch (Exception e) {
			// Failures are handled, not thrown. Rows added so far stay in data.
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
			// The first call runs the query and restarts the pointer.
			detailCounter = -1;
			doQuery();
			if (!initialized) {
				throw new JRException("Audit records could not be read.");
			}
		}

		if (data == null) {
			return false;
		}

		// increment the row pointer
		++detailCounter;

		// Example: with three rows, the pointer reaches 0, 1 and 2 (true), then 3 (false).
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
		// Only valid after next() has returned true. A missing key yields null.
		Map <String , Object> row = (Map) data.get(detailCounter);

		return row.get(fieldName);
	}	
}

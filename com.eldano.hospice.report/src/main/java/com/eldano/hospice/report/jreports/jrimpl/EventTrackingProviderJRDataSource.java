package com.eldano.hospice.report.jreports.jrimpl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.ProviderHistoryDAO;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.ProviderHistory;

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
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.util.DateUtils;

/**
 * JRDataSource implementation for storing audit record information.
 */

public class EventTrackingProviderJRDataSource implements JRDataSource
{
	/**
	 * Rows are filled by doQuery and read by field name in getFieldValue.
	 */
	protected List<Map<String, Object >>data;
	/**
	 * -1 means before the first row.
	 */
	protected int detailCounter = -1;
	protected Map<String , String >reportMap;
	/**
	 * Set once the query has run, even after a failed query, so next() queries only once.
	 */
	protected boolean initialized = false;

	/**
	 * 
	 * @param reportMap report parameters, holding start_date and end_date
	 */
	
	public EventTrackingProviderJRDataSource(Map<String , String >reportMap)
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
			Date startDate = DateUtils.getDate(startDateStr, "MM-dd-yyyy");
					
			String endDateStr = (String)reportMap.get("end_date");
			Date endDate = DateUtils.getDate(endDateStr, "MM-dd-yyyy");
			
			// Only provider audit entries are read. Their table key is passed directly to the
			// provider finders.
			auditTableQuery.add(Restrictions.eq("atTable", "provider"));
			
			// The range runs from midnight of the start day through the whole end day. The start
			// bound is inclusive and the upper bound is midnight after the end day, exclusive.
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
					0, 0, 0);
			endDateCalendar.add(Calendar.DAY_OF_MONTH, 1);
			endDate = endDateCalendar.getTime();
			
			auditTableQuery.add(Restrictions.ge("atUpdatedDate", startDate));
			auditTableQuery.add(Restrictions.lt("atUpdatedDate", endDate));
			
			auditTableQuery.add(Order.asc("atUpdatedDate"));   
			AuditTableDAO auditTableDao = new AuditTableDAO();
			List <AuditTable>auditTableList = auditTableDao.find(auditTableQuery);
			
			//Iterating through the each audit record and storing the information
			
			for(AuditTable auditRecord : auditTableList)
			{
				Map <String , Object>row = new HashMap<String, Object>();
				
				String eventStr = auditRecord.getAtEvent();
				
				// The codes I, U and D map to Add, Modify and Delete. Other codes are shown as
				// stored.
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
				
				//To get the record from the Provider table based on the table key 
				auditRecord.getAtTableKey();
				
				Provider provider = null;
				// A SearchException is printed and treated as no match, so the history table is
				// tried next.
				try {
					provider = (Provider) new ProviderDAO().find(auditRecord.getAtTableKey());
				} catch (SearchException e) {
					e.printStackTrace();
				}
				
				// The live provider row wins. Provider history is read only when it is missing.
				if(provider != null)
				{
					row.put("name", provider.getFacilityName().trim());
					row.put("city", provider.getFacilityCity().trim());
					row.put("state_cd", provider.getFacilityStateCode().trim());
					row.put("fac_id", provider.getFacilityId());
					data.add(row);
					
				} else {
					
					//To get the records from the Provider history table based on the table key
					
					ProviderHistory providerHistory = null;
					try {
						providerHistory = 
							(ProviderHistory) new ProviderHistoryDAO().find(auditRecord.getAtTableKey());
					} catch (SearchException e) {
						e.printStackTrace();
					}
					
					if(providerHistory != null)
					{
						row.put("name", providerHistory.getName().trim());
						row.put("city", providerHistory.getCity().trim());
						row.put("state_cd", providerHistory.getStateCode().trim());
						row.put("fac_id", providerHistory.getFacId().trim());
						// An audit entry found in neither table adds no row. Provider rows carry
						// no event_name.
						data.add(row);
					}
				}
			}

			initialized = true;
		} catch (Exception e) {
			// Errors go to ExceptionHandler and are not rethrown. Rows collected so far remain.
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
			// The first call loads the data and restarts the pointer.
			detailCounter = -1;
			doQuery();
			initialized = true;
		}

		if (data == null) {
			return false;
		}

		// increment the row pointer
		++detailCounter;

		// Example: with one row, the first call gives 0 (true) and the second gives 1 (false).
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
		// Valid only after next() has returned true. Keys absent from the row return null.
		Map <String , Object> row = (Map) data.get(detailCounter);

		return row.get(fieldName);
	}	
	
}

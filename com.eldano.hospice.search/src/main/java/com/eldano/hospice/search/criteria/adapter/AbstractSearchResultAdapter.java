/*
 * Filters a list of Patient search results in memory against those criteria whose field is one of
 * the encrypted field names. populateEncryptedSearchCriteriaCollection must run first: it loads
 * the encrypted names, copies matching criteria into searchCriteriaForEncryptedFields and sets
 * haveSearchForEncryptedFields. apply then reads each such field from one Patient through its
 * getter and removes that Patient through the caller's iterator when a String or Date comparison
 * fails.
 */
package com.eldano.hospice.search.criteria.adapter;

import com.eldano.hospice.dao.AssessmentHistoryDAO;
import com.eldano.hospice.dao.dt.Patient;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;

public abstract class AbstractSearchResultAdapter 
{
	protected String[] encryptedFieldNames = null;
	/**
	 * Only ever added to, by populateEncryptedSearchCriteriaCollection; apply checks every entry
	 * in insertion order.
	 */
	protected final List<SearchCriteria> searchCriteriaForEncryptedFields = new ArrayList<SearchCriteria>();
	protected boolean haveSearchForEncryptedFields = false;

	/**
	 * source must be the element last returned by resultsIter so that remove() drops it. The
	 * method returns right after a removal, so a Patient is removed at most once. A field value
	 * that is neither String nor Date (null included), or an operator with no branch for its type,
	 * keeps the Patient.
	 */
	protected void apply(final ListIterator<?> resultsIter, final Patient source) throws SearchException
	{
		SearchCriteria sc = null;
		Operator scOp = null;
		Object scFieldValue = null;
		Class<?> clazz = null;
		Method worker = null;
		Date dtFieldValue = null;
		Object pojoWorkerMethodValue = null;
		StringBuilder sb = new StringBuilder();
		
		final ListIterator<SearchCriteria> it = this.searchCriteriaForEncryptedFields.listIterator();
		
		while (it.hasNext())
		{
			// The builder is reused for each criterion, so it is emptied first; otherwise the
			// second getter name would grow onto the first.
			sb.delete(0, sb.length());
			sc = it.next();
			scFieldValue = sc.getValue();
			scOp = sc.getOp();
			clazz = source.getClass();
			
			try
			{
				// Builds the public no-argument getter name, e.g. field "birthDate" gives
				// getBirthDate; a missing getter fails the whole search.
				worker = clazz.getMethod(sb.append("get").append(StringUtils.capitalize(sc.getFieldName())).toString());
			}
			catch (NoSuchMethodException e)
			{
				ExceptionHandler.handleException(e, this.getClass().getName(), false);
				
				throw new SearchException(e);
			}
			catch (SecurityException e)
			{
				ExceptionHandler.handleException(e, this.getClass().getName(), false);
				
				throw new SearchException(e);
			}
			
			try
			{
				pojoWorkerMethodValue = worker.invoke(source);
				
				// once the current result has been removed, the remaining criteria no longer apply to it
				
				//check for String
				if (pojoWorkerMethodValue instanceof String)
				{
					// EQ and NE compare exactly, case included; LIKE and NOT_LIKE test containment
					// ignoring case, e.g. "smi" is LIKE "Smith".
					if (Operator.EQ.equals(scOp))
					{
						if (! StringUtils.equals(pojoWorkerMethodValue.toString(), scFieldValue.toString()))
						{
							resultsIter.remove();
							return;
						}
					}
					else
					if (Operator.NE.equals(scOp))
					{
						if (StringUtils.equals(pojoWorkerMethodValue.toString(), scFieldValue.toString()))
						{
							resultsIter.remove();
							return;
						}
					}
					else
					if (Operator.LIKE.equals(scOp))
					{
						if (! StringUtils.containsIgnoreCase(pojoWorkerMethodValue.toString(), scFieldValue.toString()))
						{
							resultsIter.remove();
							return;
						}
					}
					else
					if (Operator.NOT_LIKE.equals(scOp))
					{
						if (StringUtils.containsIgnoreCase(pojoWorkerMethodValue.toString(), scFieldValue.toString()))
						{
							resultsIter.remove();
							return;
						}
					}
				}
				else
				if (pojoWorkerMethodValue instanceof Date)
				{
					// A Date field needs a Date criterion value; any other value makes the cast
					// throw, which is reported below as a SearchException.
					dtFieldValue = (Date) scFieldValue;

					if (Operator.GT.equals(scOp))
					{
						if (! ((Date) pojoWorkerMethodValue).after(dtFieldValue))
						{
							resultsIter.remove();
							return;
						}
					}
					else
					if (Operator.GTE.equals(scOp))
					{
						// With a bound of 1 March, GTE keeps 1 March and 2 March and removes 28
						// February; LTE below mirrors this.
						if ((! ((Date) pojoWorkerMethodValue).after(dtFieldValue)) &&
							(! ((Date) pojoWorkerMethodValue).equals(dtFieldValue)))
						{
							resultsIter.remove();
							return;
						}
					}
					else
					if (Operator.LT.equals(scOp))
					{
						if (! ((Date) pojoWorkerMethodValue).before(dtFieldValue))
						{
							resultsIter.remove();
							return;
						}
					}
					else
					if (Operator.LTE.equals(scOp))
					{
						if ((! ((Date) pojoWorkerMethodValue).before(dtFieldValue)) &&
							(! ((Date) pojoWorkerMethodValue).equals(dtFieldValue)))
						{
							resultsIter.remove();
							return;
						}
					}
				}
			}
			catch (final Exception e)
			{
				// Failures from the getter call or the comparisons are logged, then rethrown
				// carrying only the message.
				ExceptionHandler.handleException(e, this.getClass().getName(), false);
				
				throw new SearchException(e.getMessage());
			}
		}
	}
	
	/**
	 * Matches each criterion in cList by exact field name against the names loaded for a new
	 * Patient. The break adds a criterion at most once even if a name repeats. A DAO failure
	 * becomes a SearchException before any criterion is added.
	 */
	protected void populateEncryptedSearchCriteriaCollection(final List<SearchCriteria> cList) throws SearchException
	{
		try
		{
			final AssessmentHistoryDAO ahDao = new AssessmentHistoryDAO();
			
			
			this.encryptedFieldNames = ahDao.getEncryptedStringPojoFieldNames(new Patient());
		}
		catch (HibernateException e)
		{
			ExceptionHandler.handleException(e, this.getClass().getName(), false);
			
			throw new SearchException(e);
		}
		
		SearchCriteria sc = null;
		final ListIterator<SearchCriteria> li = cList.listIterator();
		
		while (li.hasNext())
		{
			sc = li.next();
			
			for (int i = 0; i < this.encryptedFieldNames.length; i++)
			{
				if (StringUtils.equals(sc.getFieldName(), this.encryptedFieldNames[i]))
				{
					this.searchCriteriaForEncryptedFields.add(sc);
					this.haveSearchForEncryptedFields = true;
					
					break;
				}
			}
		}
	}
}

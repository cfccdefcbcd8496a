/*
 * Gives read-only access to TopicLT records: save always throws, and delete gathers ids for the
 * inherited delete. find runs the query in its own session and transaction, sorts the results with
 * TopicLT's comparator, and then cuts a page from them in memory. A failure is reported to
 * ExceptionHandler and rethrown as SearchException, while the finally block rolls back any
 * transaction that can still be rolled back and closes the session.
 */
package com.eldano.hospice.dao;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.dt.TopicLT;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.PagingModel;

/**
 *
 * TopicLTDAO
 */
public class TopicLTDAO extends CARTGenericDAO<TopicLT, String>
{

    @Override
    public void delete( TopicLT...entities ) throws PersistenceException
    {
        // A null entity or an empty id leaves a null slot, so the id array keeps the argument's
        // length.
        String[] ids = new String[entities.length];
        for( int i = 0; i < entities.length; i++ )
        {
            if( entities[i] != null && !StringUtils.isEmpty( entities[i].getId() ) ) 
            {
                ids[i] = entities[i].getId();
            }
        }
        super.delete( ids );
    }

    @Override
    public void save( TopicLT entity ) throws PersistenceException
    {
       throw new PersistenceException("Objects of type TopicLT are not meant to be modified");
    }
    
    @Override
	public List<TopicLT> find(IQuery q) throws SearchException
	{
		List<TopicLT> found = null;
		Session session = null;
		Transaction tx = null;
		try
		{
			session = getSessionFactory().openSession();
			tx = session.beginTransaction();                
            Criteria crit = null;
            if( q != null )
			{
				// A null query selects all TopicLT rows and also skips paging later, because the
				// paging model comes only from the query.
				crit = q.buildCriteria( session, TopicLT.class );
			}
			else
			{
				crit = session.createCriteria( TopicLT.class );
			}
            found = crit.list();
            PagingModel paging=null;
            if(found!=null){
	            Comparator<TopicLT> TopicLTComparator = TopicLT.getTopicLTComparator();
	            Collections.sort(found, TopicLTComparator);
	            // paging is applied in memory, after sorting
	            if (q!=null)
	            {
	            	paging =q.getPagingModel();
	            	
		            // For example, 10 rows with start 8 and maxLength 5 give end 13, which is
		            // clipped to 10, so the page holds rows 8 and 9. A negative maxLength leaves
		            // pageLimit at 0 and gives an empty page. A start past the end is clipped to
		            // the size, which also gives an empty page.
		            int start = 0, pageLimit= 0;
		            if (paging != null)
		            {
		            	Assert.isTrue(paging.getStart() >= 0,"Paging start position may not be negative.");
		            	start=paging.getStart();
		                if (paging.getMaxLength() >= 0) 
		                {
		                	pageLimit=paging.getMaxLength();
		                }
			            int end = start+pageLimit;
			            if (end > found.size())
			            	end = found.size();
			            if (start > found.size())
			            	start = found.size();
		            
			            // subList returns a view backed by the sorted list, not a copy.
			            found=found.subList(start, end);
		            }
	            }
            }

			session.flush();
			session.clear();
			// The transaction commits only when every step above succeeded. If anything throws,
			// the commit is skipped and the finally block rolls the transaction back.
			tx.commit();

		}
		catch(Throwable t)
		{
			ExceptionHandler.handleException( t, false );
			throw new SearchException(t);
		}
		finally
		{
			rollbackUncommitted(tx);
			closeSession(session);
		}
		return found;
	}
    
	private void rollbackUncommitted(Transaction tx)
	{
		if( tx != null && tx.getStatus().canRollback() )
		{
			tx.rollback();
		}
	}
	
	private void closeSession(Session session)
	{
		if(session != null)
		{
			session.close();
		}	
	}
}

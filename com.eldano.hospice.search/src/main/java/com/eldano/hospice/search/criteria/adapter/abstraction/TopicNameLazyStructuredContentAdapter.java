/*
 * Supplies the distinct topic names as a sorted String array for a lazily loaded content element,
 * by querying only the name column of the topics through TopicDAO in ascending order.
 */
package com.eldano.hospice.search.criteria.adapter.abstraction;

import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.search.transform.SingleFieldResultTransformer;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.ui.model.attribute.adapter.LazyStructuredContentAdapter;

public class TopicNameLazyStructuredContentAdapter extends LazyStructuredContentAdapter 
{
	private final String TOPIC_NAME = "name";

	/**
	 * The TreeSet both drops duplicate names and keeps them sorted, so the array is ordered
	 * whatever order the rows arrive in; rows that are not Strings are skipped.
	 */
	protected Object[] getElementsRaw(Object inputElement)
	{
		SortedSet<String> collection = new TreeSet<String>();
		
		Object obj = null;
		String str = null;
		
		try
		{
			TopicDAO tDao = new TopicDAO();
			
			final CriteriaQuery query = new CriteriaQuery();
			query.add(Order.asc(TOPIC_NAME));
			
			final List<?> topics = tDao.find(query, new String[]{TOPIC_NAME}, new SingleFieldResultTransformer());
			
			if (topics != null && ! topics.isEmpty())
			{
				final Iterator<?> it = topics.iterator();
				
				while (it.hasNext())
				{
					obj = it.next();
					
					if (obj instanceof String)
					{
						str = obj.toString();
						
						if (!collection.contains(str))
						{
							collection.add(str);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// The error is logged and swallowed, so the caller gets the names gathered so far, or
			// an empty array.
			ExceptionHandler.handleException(e, this.getClass().getName(), false);
		}
		
		return collection.toArray(new String[0]);
	}
}

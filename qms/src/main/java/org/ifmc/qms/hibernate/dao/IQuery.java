package org.ifmc.qms.hibernate.dao;

import org.hibernate.Criteria;
import org.hibernate.Session;

/**
 * A query that the DAOs run: it builds the Hibernate criteria over an entity class and tells the page wanted.
 */
public interface IQuery {

	/**
	 * The criteria over the entity class, with its restrictions, joins and orders, but without paging.
	 */
	Criteria buildCriteria(Session session, Class<?> entityClass);

	/**
	 * @return the page wanted, or null for all rows
	 */
	PagingModel getPagingModel();
}

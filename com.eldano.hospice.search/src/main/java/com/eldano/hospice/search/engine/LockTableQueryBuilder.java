package com.eldano.hospice.search.engine;

import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.search.util.AbstractQueryBuilder;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;

/**
 * Builds lock table queries, e.g. on the fields tableName, tableKey and userId.
 */
public class LockTableQueryBuilder extends AbstractQueryBuilder {

	public LockTableQueryBuilder() {}

	/**
	 * Populate a query.
	 * Each criterion restricts the lock table property of its field name.
	 */
	@Override
	protected void populateQuery(final CriteriaQuery query,
			final SearchCriteria criteria) throws SearchException {
		query.add(super.getCriterion(criteria, criteria.getFieldName()));
	}
}

package org.ifmc.qms.search.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;

/**
 * Builds a query from search criteria: each criterion is put in the query by {@link #populateQuery}, then
 * {@link #postConfigure} completes it (e.g. with default orders).
 */
public abstract class AbstractQueryBuilder {

	/**
	 * The form of dates given as text.
	 */
	private static final String DATE_PATTERN = "MM-dd-yyyy"; //$NON-NLS-1$

	public IQuery buildQuery(SearchCriteria... criteria) throws SearchException {
		CriteriaQuery query = new CriteriaQuery();
		for (SearchCriteria criterion : criteria) {
			populateQuery(query, criterion);
		}
		postConfigure(query);
		return query;
	}

	/**
	 * Puts one criterion in the query.
	 */
	protected abstract void populateQuery(CriteriaQuery query, SearchCriteria criteria) throws SearchException;

	/**
	 * Completes the query once every criterion is in; by default the query stays as it is.
	 */
	protected void postConfigure(CriteriaQuery query) {
	}

	/**
	 * Joins the association under the alias, unless the query already has an alias of that name.
	 */
	protected void addAliasUnique(CriteriaQuery query, String associationPath, String alias) {
		for (Alias held : query.getAliases()) {
			if (held.getAlias().equals(alias)) {
				return;
			}
		}
		query.add(new Alias(associationPath, alias));
	}

	/**
	 * The restriction that compares the property with the criterion's value by its operator: EQ with no value
	 * finds the property empty (a moved patient's ethnicity, which no screen sets); LIKE and NOT_LIKE look for the
	 * value anywhere in the property, ignoring case.
	 */
	protected Criterion getCriterion(SearchCriteria criteria, String propertyName) throws SearchException {
		Object value = criteria.getValue();
		Operator op = criteria.getOp();
		switch (op) {
		case EQ:
			return Restrictions.eqOrIsNull(propertyName, value);
		case NE:
			return Restrictions.ne(propertyName, value);
		case LIKE:
			return Restrictions.ilike(propertyName, String.valueOf(value), MatchMode.ANYWHERE);
		case NOT_LIKE:
			return Restrictions.not(Restrictions.ilike(propertyName, String.valueOf(value), MatchMode.ANYWHERE));
		case GT:
			return Restrictions.gt(propertyName, value);
		case GTE:
			return Restrictions.ge(propertyName, value);
		case LT:
			return Restrictions.lt(propertyName, value);
		case LTE:
			return Restrictions.le(propertyName, value);
		}
		throw new SearchException("Unknown operator " + op); //$NON-NLS-1$
	}

	/**
	 * @param value a Date, or its text in the form MM-dd-yyyy
	 * @return the date, or null when there is none (no value, blank or other text)
	 */
	protected Date parseDate(Object value) {
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value == null || StringUtils.isBlank(value.toString())) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat(DATE_PATTERN);
		format.setLenient(false);
		try {
			return format.parse(value.toString().trim());
		} catch (ParseException e) {
			return null;
		}
	}
}

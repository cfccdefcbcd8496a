/*
 * Expression method that checks a user against the count of active System Administrators;
 * arguments are user id, activation date, date format and role list. A missing id passes. A user
 * holding the System Administrator role fails only when no active one exists and the activation
 * date is unparsable or in the future. Any other user passes only when an active System
 * Administrator exists.
 */
package com.eldano.hospice.formvalidation;

import com.eldano.hospice.dao.util.CommonManager;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.LogicalExpression;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.expression.engine.utils.DateUtils;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;

public class ValidateAdminForUserTypes extends Method {
	@Override
	protected Boolean internalExecute(Context context)
			throws ExpressionEngineException {
		List<String> currentUserRoles = null;
		int i;
		String currentUserId = parseSingleValueArgument(0);
		String activationDate = parseSingleValueArgument(1);
		String dateFormat = parseSingleValueArgument(2);
		currentUserRoles = parseListValueArgument(3);
		if (currentUserId == null || currentUserId.equals("")) {
			return true; // If the user is totally new
		}

		// contains is an exact, case-sensitive match, so a role named Admin takes the other
		// branch.
		if (currentUserRoles.contains("System Administrator")) {
			try {
				i = getCount(currentUserId);
		// Example: no active System Administrator and an activation date of tomorrow gives false;
		// the same with today's date passes because after is strict.
		if (i == 0 && !validActivationDate(activationDate,dateFormat)) {
				return false; // There are no active system admins and the activation date is in the future or invalid
			}
			 } catch (SearchException se) {
					// A failed search is logged and the check fails.
					se.printStackTrace();
					return false;
			}
			return true;
		}
			// Non-administrator path: a failed search is printed and the method falls through to
			// false.
			try {
				i = getCount(currentUserId);
				if (i > 0) {
					return true; // If there is at least one active system admin return true
				}
			} catch (SearchException se) {
				se.printStackTrace();
			}
			return false;
	}
	
	@SuppressWarnings("unchecked")
	public List<String> parseListValueArgument(int argIndex) {
		List<String> retList = null;
		if (!getArguments().isEmpty() && argIndex < arguments.size()
				&& getArguments().get(argIndex) != null) {
			retList = (List<String>) getArguments().get(argIndex);
		}
		return retList;
	}
	// Get a count of active system administrators
	public int getCount(String userId) throws SearchException {
		// Active means a null termination date or one later than today; a termination date equal
		// to today fails gt, so that user is not counted.
		CriteriaQuery q = new CriteriaQuery();
		Date today = DateUtils.getDate(System.currentTimeMillis(), false);
		q.add(new Alias[] { new Alias("securityRole", "role") });
		q.add(new Criterion[] { Restrictions.eq("role.description",
				"System Administrator") });
		Criterion termDtNullCriteria = Restrictions.isNull("terminationDate");
		Criterion termDtBeforeCriteria = Restrictions.gt("terminationDate",today);
		LogicalExpression orExp = Restrictions.or(termDtNullCriteria, termDtBeforeCriteria);
		q.add(new Criterion[] { orExp});
		return  CommonManager.newInstance().findUsersByQuery(q).size();
	}
	
	public boolean validActivationDate(String activationDate,String dateFormat) throws SearchException {
		Date activDate = null;
		try {
			// Any exception from parsing or comparing is caught and treated as an invalid
			// activation date.
			activDate = DateUtils.getDate(activationDate,dateFormat);
			Date today = DateUtils.getDate(System.currentTimeMillis(), false);
			if (activDate.after(today)) {
				return false;
			}	
		} catch (Exception e) {
			e.printStackTrace();//There was an exception parsing the activation date
			return false;
		}
		return true;
	}		
}

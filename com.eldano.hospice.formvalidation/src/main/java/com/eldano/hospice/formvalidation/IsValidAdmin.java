/*
 * Expression method that rejects a termination date for an administrator when no other
 * unterminated System Administrator exists; arguments are user id, termination date text, date
 * format and role list. Roles are checked in turn: a null or non-admin role passes at once, and an
 * admin role passes when another such administrator exists or the date cannot be parsed. The
 * result is false only when the list is empty or every role fails both tests.
 */
package com.eldano.hospice.formvalidation;

import com.eldano.hospice.dao.util.CommonManager;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.method.Method;
import org.ifmc.qms.expression.engine.utils.DateUtils;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;

public class IsValidAdmin extends Method {
	@Override
	protected Boolean internalExecute(Context context)
			throws ExpressionEngineException {
		List<?> currentUserRoles = null;
		String currentUserId = parseSingleValueArgument(0);
		String currentTermDate = parseSingleValueArgument(1);
		String dateFormat = parseSingleValueArgument(2);
		Date termDate = null;
		Date today = null;
		int i;    
		currentUserRoles = parseListValueArgument(3);
		if (StringUtils.isEmpty(currentUserId)
				|| StringUtils.isEmpty(currentTermDate) ) {
			return true; // In case of adding a new user
		}
		today = DateUtils.getDate(System.currentTimeMillis(), false);
		for (Iterator<?> roleItr = currentUserRoles.iterator(); roleItr
				.hasNext();) {
			String currentRoleId = (String) roleItr.next();
			if (currentRoleId == null) {
				return true;
			}
			// Both role names match ignoring case, but getCount counts only users whose role
			// description equals System Administrator, so Admin users never count as the other
			// administrator.
			if ((currentRoleId.equalsIgnoreCase("System Administrator")) || (currentRoleId.equalsIgnoreCase("Admin"))) {	
				try {
				    i = getCount(currentUserId,today);
				    if (i > 0) {
				        return true; // If there is at least another admin return true
				    } 
					} catch (SearchException se) {
						// A failed search is only printed and falls through to the date parse, so
						// it neither passes nor fails the role by itself.
						se.printStackTrace();
					}
				    termDate = null;
				    try {
						termDate = DateUtils.getDate(currentTermDate, dateFormat);
					} catch (Exception e) { //Cannot parse the term date
						e.printStackTrace();
					};
					if(termDate == null ) // The term date could not be parsed, so okay even if no other admins
					      return true;
			} else {// the current role is not an admin role
				return true;
			}
		}
		// Reached for an empty role list, or when roles such as {Admin} all have a parsable date
		// and no other System Administrator exists.
		return false;
	}


	public List<?> parseListValueArgument(int argIndex) {
		List<?> retList = null;
		if (!getArguments().isEmpty() && argIndex < arguments.size()
				&& getArguments().get(argIndex) != null) {
			retList = (List<?>) getArguments().get(argIndex);
		}
		return retList;
	}
	// Get a count of other system administrators without a termination date
	public int getCount(String userId, Date today) throws SearchException {
		// Excludes the given user by id and keeps only users with a null termination date, so a
		// user terminated in the future is not counted.
		CriteriaQuery q = new CriteriaQuery();
		q.add(new Alias[] { new Alias("securityRole", "role") });
		q.add(new Criterion[] { Restrictions.eq("role.description",
				"System Administrator") });
		q.add(new Criterion[] { Restrictions.isNull("terminationDate") });
		q.add(new Criterion[] { Restrictions.ne("id", userId) });
		return CommonManager.newInstance().findUsersByQuery(q).size() ; 
	}
}

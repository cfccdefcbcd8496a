package com.eldano.hospice.admin.impl;

import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.SecurityRole;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.dt.UserLT;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.dao.util.ISecurityRoleProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.security.dao.ISecurityRole;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Role checks compare these constants to SecurityRole descriptions with exact, case-sensitive
 * equality, so the text must match the stored descriptions.
 */
public class UserManager extends AbstractAdminManager {
	public static final String CDAC_ABSTRACTOR_ROLE = "CDAC Abstractor";
	public static final String ADMIN_ROLE = "System Administrator";
	public static final String APPLICATION_ROLE = "Application";
	public static final String ABSTRACTOR_ROLE = "Data Entry";
	public static final String MANAGER_ROLE = "Data Entry";
	public static final String VIEW_ONLY_ROLE = "View Only";
	
    private static final long serialVersionUID = -9024058037284378634L;
    private final UserDAO uDao = new UserDAO();
    
	/**
	 * The user lives in the session of the current perspective, so each perspective holds its own
	 * logged-in user.
	 */
	public User getLoggedInUser(){
	    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
	    return (User)session.getAttribute(AdminManager.USER_PROPERTY);
	}
	
    /**
     * Null is rejected before the session is touched.
     */
    public void setLoggedInUser(final User user) {
        if (user == null) {
            throw new NullArgumentException("user");
        }

        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        session.setAttribute(AdminManager.USER_PROPERTY, user);
    }

	/**
	 * Descriptions come in the order CommonManager returns the roles. Returns null, not an empty
	 * array, when the lookup fails.
	 */
	public String[] getAllUserTypeList() {
		try {
			Collection<SecurityRole> roles = CommonManager.newInstance().getSecurityRoles();

			List<String> items = new ArrayList<String>(roles.size());
			String description;

			for (SecurityRole securityRole : roles) {
				description = securityRole.getDescription();
				items.add(description);
			}

			return items.toArray(new String[items.size()]);
		} catch (HibernateException he) {
			ExceptionHandler.handleException(he, this.getClass().getName(), false);
		}

		return null;
	}

	/**
	 * Are they using the CDAC setup? The is currently indicated to be true with the
	 * application is using Oracle as it's database
	 *
	 * @return <code>true</code> if so; <code>false</code> otherwise.
	 */
	public boolean isTheUserCDAC() {
		// The dialect is lowercased so that "Oracle" in any case matches. A null dialect would
		// throw here.
		String dialect = DatabasePlugin.getDefault().getEmbeddedDatabase(PerspectiveUtils.getCurrentPerspectiveId()).getConfiguration().getDialect().toLowerCase();

		if (StringUtils.indexOf(dialect, "oracle") > -1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns true if the supplied role matches the sepecified user's.
	 *
	 * @param user the user containing the role.
	 * @param role the role to be matching to find a match.
	 * @return <code>true</code> if the user has the role;
	 *         <code>false</code> otherwise.
	 */
	public boolean userHasRole(ISecurityRoleProvider user, final String role) {
		SecurityRole securityRole = user.getSecurityRole();

		if (securityRole == null) {
			return false;
		}
		return StringUtils.equals(securityRole.getDescription(), role);
	}
    
    /**
     * Returns true if any of the security roles of the user looked up by the
     * supplied user's id matches the specified role.
     *
     * @param userLT the user whose id is used for the lookup.
     * @param role the role to be matching to find a match.
     * @return <code>true</code> if the user has the role;
     *         <code>false</code> otherwise.
     */
    private boolean userHasRole(final UserLT userLT, final String role) {
        try {
            User user = CommonManager.newInstance().findUserByBusinessId(userLT.getId());
            Collection<ISecurityRole> scrtyRoles = user.getSecurityRoles();
            for (ISecurityRole scrtyRole : scrtyRoles) {
                if (StringUtils.equals(scrtyRole.getDescription(), role)) {
                    return true;
                }
            }
        } catch (SearchException e) {
           ExceptionHandler.handleException(e, this.getClass().getName(), false);
        } 
        return false;
    }
}

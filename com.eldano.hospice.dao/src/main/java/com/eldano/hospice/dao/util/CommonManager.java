/*
 * Acts as a shared entry point for queries on users, UserLT rows, security roles and application
 * properties, each built as a CriteriaQuery and run by a DAO. Most user and role queries leave out
 * rows whose role description is "Application" and sort by ascending id. Saving a user goes
 * through saveUser, which, given a non-empty old key, notifies listeners added through addListener
 * with a USER property change. Obtain the object with newInstance, which returns the same instance
 * on each call.
 */
package com.eldano.hospice.dao.util;

import com.eldano.hospice.dao.ApplicationPropertyDAO;
import com.eldano.hospice.dao.SecurityRoleDAO;
import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.UserLTDAO;
import com.eldano.hospice.dao.dt.ApplicationProperty;
import com.eldano.hospice.dao.dt.SecurityRole;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.dt.UserLT;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.Order;

/**
 * Looks up users, security roles and application properties through the
 * DAO objects and notifies registered listeners when a user is saved.
 * 
 */
public class CommonManager {
	/**
	 * Property name carried by every event that firePropertyChange sends.
	 */
	public static final String USER_PROPERTY="USER";

	/**
	 * Built lazily under the lock of newInstance and kept from then on.
	 */
	private static CommonManager instance;
	private UserDAO userDao;
	private SecurityRoleDAO securityDao;
	private ApplicationPropertyDAO applicationPropertyDAO;

	/**
	 * Created on first use by getPropertyChangeSupport, not in the constructor, so read it only
	 * through that method.
	 */
	private PropertyChangeSupport pcs;
	
	/**
	 * Methods that use these fields reuse the DAOs built here, while findLTByQuery, findIDs,
	 * findIDsByProviderDBId and findUsersByQuery each build their own UserDAO or UserLTDAO.
	 */
	private CommonManager() {
		userDao=new UserDAO();
		securityDao=new SecurityRoleDAO();
		applicationPropertyDAO = new ApplicationPropertyDAO();
	}
	
	/**
	 * Synchronized so that two threads calling at once cannot each build an instance, and later
	 * calls get the same one.
	 */
	public static synchronized CommonManager newInstance(){
		if(instance==null){
			instance=new CommonManager();
		}
		return instance;
	}
	
	private List<UserLT> findLTByQuery(IQuery query) throws SearchException { 
		UserLTDAO dao=new UserLTDAO();
		return dao.find(query);
	}

	/**
	 * Joins securityRole under the alias role so the role.description restriction can apply; for
	 * example, a UserLT whose role is "Application" is left out.
	 */
	public List<UserLT> findLT() throws SearchException {
		CriteriaQuery q=new CriteriaQuery();
		q.add(new Alias[]{new Alias("securityRole","role")});
		q.add(new Criterion[] { Restrictions.ne("role.description","Application")});
		q.add(new Order[]{Order.asc("id")});
		return findLTByQuery(q);
	}

	/**
	 * Looks up by id with no role filter, so "Application" users are found too, and returns the
	 * first match or null when there is none.
	 */
	public UserLT findLT(String dbid) throws SearchException {	
		CriteriaQuery q=new CriteriaQuery();
		q.add(new Criterion[] { Restrictions.eq("id",dbid)});
		List<UserLT> users= findLTByQuery(q);
		if(users!=null && !users.isEmpty()){
			return users.get(0);
		} else {
			return null;
		}
		
	}
	
	/**
	 * Same id lookup as findLT(String), but for User through findUsersByQuery.
	 */
	public User findUserByBusinessId(String UserId) throws SearchException {	
		CriteriaQuery q=new CriteriaQuery();
		q.add(new Criterion[] { Restrictions.eq("id",UserId)});
		List<User> users= findUsersByQuery(q);
		if(users!=null && !users.isEmpty()){
			return users.get(0);
		} else {
			return null;
		}
		
	}	
	
	/**
	 * Adds a second join to provider as p, so only users of the given provider id are kept, on top
	 * of the role filter and the id order.
	 */
	public List<User> findByProviderDBId(String providerId) throws SearchException {
		CriteriaQuery q=new CriteriaQuery();
		q.add(new Alias[]{new Alias("securityRole","role")});
		q.add(new Alias[]{new Alias("provider","p")});
		q.add(new Criterion[] { Restrictions.ne("role.description","Application")});
		q.add(new Criterion[] { Restrictions.eq("p.id",providerId)});
		q.add(new Order[]{Order.asc("id")});
		return findByQuery(q);
	}	
	
	private List<User> findByQuery(IQuery query) throws SearchException { 
		return userDao.find(query);
	}
	
	public List<User> findUsers() throws SearchException {
		CriteriaQuery q=new CriteriaQuery();
		q.add(new Alias[]{new Alias("securityRole","role")});
		q.add(new Criterion[] { Restrictions.ne("role.description","Application")});
		q.add(new Order[]{Order.asc("id")});
		return findByQuery(q);
	}

	
	/**
	 * Saves first, then notifies, and returns the same instance that was passed in.
	 * StringUtils.isEmpty is true for null and "", so saveUser(u, "jdoe") fires a USER event with
	 * old value "jdoe" and new value u, while saveUser(u, null) fires nothing.
	 */
	public User saveUser(User user, String oldKey) throws PersistenceException {
		User detachedUser = null;
		userDao.save(user);
		detachedUser=user;
		if(!StringUtils.isEmpty(oldKey)){
			firePropertyChange(oldKey, detachedUser);
		}
		return detachedUser;
	}

	  /**
	   * Lists every role except "Application", ordered by id, and filters on description directly
	   * because no join is needed here.
	   */
	  public Collection<SecurityRole> getSecurityRoles() throws SearchException {
	      CriteriaQuery query=new CriteriaQuery();
	      query.add(new Criterion[] { Restrictions.ne("description","Application")});
	      query.add(new Order[]{Order.asc("id")});
	      return securityDao.find(query);
	   }
	  
		/**
		 * Same join, filter and order as findUsers, but asks the DAO to project only the id column
		 * instead of loading whole users.
		 */
		public List<String> findIDs() throws SearchException {
			CriteriaQuery q=new CriteriaQuery();
			q.add(new Alias[]{new Alias("securityRole","role")});
			q.add(new Criterion[] { Restrictions.ne("role.description","Application")});
			q.add(new Order[]{Order.asc("id")});

			UserDAO dao=new UserDAO();
			List<Object[]> results=dao.find(q, new String[]{"id"});
			List<String> userIds=new ArrayList<String>(results.size());
			
			for(Object result:results){
				userIds.add((String)result);
			}
			return userIds;
		}
		
		/**
		 * Matches description exactly and returns the first row, or null when no row matches.
		 */
		public SecurityRole getSecurityRole(String description) throws SearchException {	  
			CriteriaQuery query=new CriteriaQuery();
			query.add(new Criterion[] { Restrictions.eq("description",description)});
			List<SecurityRole> roles=securityDao.find(query);
			if (roles.isEmpty()){
				return null;
			}
			return roles.get(0);
		}	  

		
		/**
		 * Returns the first property with this name, or null when the DAO's list is null or empty.
		 */
		public ApplicationProperty getApplicationPropertyByName(String name) throws SearchException {
			CriteriaQuery q=new CriteriaQuery();
			q.add(new Criterion[] { Restrictions.eq("name", name)});
			List<ApplicationProperty> applicationPropertyList = applicationPropertyDAO.find(q);
			if(applicationPropertyList!=null && !applicationPropertyList.isEmpty()){
				return applicationPropertyList.get(0);
			} else {
				return null;
			}
			
		}

		/**
		 * Id-only projection of the findByProviderDBId query, with the same joins, filters and
		 * order.
		 */
		public List<String> findIDsByProviderDBId(String providerId) throws SearchException {
			CriteriaQuery q=new CriteriaQuery();
			q.add(new Alias[]{new Alias("securityRole","role")});
			q.add(new Alias[]{new Alias("provider","p")});
			q.add(new Criterion[] { Restrictions.ne("role.description","Application")});
			q.add(new Criterion[] { Restrictions.eq("p.id",providerId)});
			q.add(new Order[]{Order.asc("id")});

			UserDAO dao=new UserDAO();
			List<Object[]> results=dao.find(q, new String[]{"id"});
			List<String> userIds=new ArrayList<String>(results.size());
			
			for(Object result:results){
				userIds.add((String)result);
			}
			return userIds;
		}		  
		

		
	    /**
	     * Lazy creation; each event carries this manager as its source.
	     */
	    private PropertyChangeSupport getPropertyChangeSupport(){
	    	if(pcs==null){
	    		pcs=new PropertyChangeSupport(this);
	    	}
	    	return pcs;
	    }
	    public void addListener(PropertyChangeListener listener){
	    	getPropertyChangeSupport().addPropertyChangeListener(listener);
	    }
	    public void removeListener(PropertyChangeListener listener){
	    	getPropertyChangeSupport().removePropertyChangeListener(listener);
	    }
	    /**
	     * Passes on only User values and drops any other object silently. PropertyChangeSupport
	     * skips an event when the old and new values are equal and non-null.
	     */
	    public void firePropertyChange(String oldKey, Object obj){
	    	if(obj instanceof User )
	    		getPropertyChangeSupport().firePropertyChange(USER_PROPERTY,oldKey,obj);
	    }

	    /**
	     * Public, unlike findByQuery, and runs the query on a fresh UserDAO rather than the shared
	     * one.
	     */
	    public List<User> findUsersByQuery(IQuery query) throws SearchException { 
			UserDAO dao=new UserDAO();
			return dao.find(query);
		}
	    
}

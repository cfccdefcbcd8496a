/*
 * Persists User records with audit stamping and looks users up by id. save resolves the acting
 * user from the session of the current perspective, falling back to the entity itself when there
 * is no session, and to SYSTEM when no user is found. It then sets the create or the update date
 * and user before calling the inherited save. getUser queries by id and returns the first match,
 * or null.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.User;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 *
 * UserDAO
 */
public class UserDAO extends CARTGenericDAO<User, String>
{

    @Override
    public void delete( User...entities ) throws PersistenceException
    {
        // A null user or an empty id leaves a null slot, so the array keeps the argument's length.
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
	public void save( User entity ) throws PersistenceException
	{
        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        String currentUserId=null;
        User currentUser = null;
        // without a session the user being saved is taken as the current user
        if(session == null)
        {
            currentUser=entity;
        }
        else
        {
            currentUser=(User)session.getAttribute("USER");
        }
       
        if(currentUser==null)
        {
            currentUserId = "SYSTEM";
        }
        else
        {
            currentUserId= currentUser.getId();
        }
       
        // For example, when there is no session and the record is new, a user saved this way gets
        // createUser set to its own id.
        if(entity.getCreateDate()==null)
        {
            entity.setCreateDate(new Date());
        }
        else
        {
            entity.setUpdateDate(new Date());
        }
        
        if(entity.getCreateUser()==null)
        {
            entity.setCreateUser(currentUserId);
        }
        else
        {
            entity.setUpdateUser(currentUserId);
        }

        super.save( entity );
    }
    
    public User getUser(String userName) throws SearchException
    {
    	CriteriaQuery q = new CriteriaQuery();
    	// The user name is compared for equality against the id property.
    	q.add(new Criterion[]{Restrictions.eq("id", userName)});
    	List<User> users = (List<User>)find(q);
    	if(!users.isEmpty())
    	{
    		return users.get(0);
    	}
    	return null;
    }
}

/*
 * ProviderHistory data access that stamps audit fields on save and makes deletes go through
 * ProviderHistory objects. The id delete always throws, while the entity delete collects ids for
 * GenericDAO's id-based delete.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.ProviderHistory;
import com.eldano.hospice.dao.dt.User;

import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public class ProviderHistoryDAO extends CARTGenericDAO<ProviderHistory, String> {
	
	/**
	 * Callers that hold only ids must load the history records and use the other delete.
	 */
	@Override
	public void delete(String... entityIds) throws PersistenceException {
		throw new PersistenceException("Do not use delete(String[]) on ProviderDAO.  Use delete(Provider[]) instead.");
	}

  @Override
  public void delete(ProviderHistory... p) throws PersistenceException {
    String [] ids = new String[p.length];
    // A null record or an empty id leaves a null slot at that position in ids.
    for (int i=0; i<p.length; i++) {
      if (p[i] != null && !StringUtils.isEmpty(p[i].getId())) {
        ids[i] = p[i].getId();
      }
    }
    
    // super.delete calls GenericDAO's id-based delete directly, bypassing the throwing override
    // above.
    super.delete(ids);
  }
        
  /**
   * Uses the session's "USER" id, or "SYSTEM" when there is none. createDate and createUser are
   * filled when unset, otherwise updateDate and updateUser, with each pair decided on its own.
   */
  @Override
  public void save(ProviderHistory entity) throws PersistenceException {
    // set createUser, updateUser, createDate, updateDate properties
    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
    String currentUserId = null;
    User currentUser = (User) session.getAttribute("USER");
    if (currentUser == null) {
      currentUserId = "SYSTEM";
    } else {
      currentUserId = currentUser.getId();
    }
    if (entity.getCreateDate() == null) {
    	entity.setCreateDate(new Date());
    } else {
    	entity.setUpdateDate(new Date());
    }
    if (entity.getCreateUser() == null) {
    	entity.setCreateUser(currentUserId);
    } else {
    	entity.setUpdateUser(currentUserId);
    }
    super.save(entity);
  }
}

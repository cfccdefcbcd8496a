/*
 * Patient data access that stamps audit fields on save and deletes a patient's topics before the
 * patients. Its find opens its own Hibernate session and transaction on the shared factory, sorts
 * the results with Patient's comparator and pages them in memory, and returns patients detached
 * from any session.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.PagingModel;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public class PatientDAO extends CARTGenericDAO<Patient, String> {

  @Override
  public void delete(Patient... p) throws PersistenceException {
    // ids keeps the positions of p, so a null patient or one with an empty id leaves a null slot
    // instead of shortening the array.
    String [] ids = new String[p.length];
    for (int i=0; i<p.length; i++) {
      if (p[i] != null && !StringUtils.isEmpty(p[i].getId())) {
        ids[i] = p[i].getId();
      }
    }
    
    // delete all child topics
    
    TopicDAO tdao = new TopicDAO();
      // Matches topics whose patient association, joined under the alias r, has one of the
      // collected ids.
      CriteriaQuery q = new CriteriaQuery();
      q.add(new Alias("patient", "r"));
      q.add(Restrictions.in("r.id", ids));
      
      try {
        // Topics are removed first so that none is left pointing at a patient deleted below; a
        // search failure aborts before any patient is touched.
        List<Topic> lts = tdao.find(q);
        tdao.delete((Topic[]) lts.toArray(new Topic[lts.size()]));
      } catch (SearchException se) {
        throw new PersistenceException(se);
      }
    
    super.delete(ids);
  }

  /**
   * The user id comes from the "USER" attribute of the current perspective's session, or "SYSTEM"
   * when none is set. The date pair and the user pair are decided separately. A patient with a
   * createDate but a null createUser gets both updateDate and createUser set.
   */
  @Override
  public void save(Patient entity) throws PersistenceException {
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

  /**
   * Executes a Query, sorts the result with the patient comparator and applies the query's paging.
   *
   * @param query an instance of IQuery, an interface type defined to pass queries to DAO objects.
   * @return a List of all POJOs that satisfy the query.
   */
  @Override
  @SuppressWarnings("unchecked")
  public List<Patient> find(IQuery query) throws SearchException {
    Session session = null;
    Transaction transaction = null;
    List<Patient> list = null;
    try {
      // A fresh session rather than a bound current session, so this read commits in its own
      // transaction and is closed in the finally block.
      session = getSessionFactory().openSession();
      transaction = session.beginTransaction();
      Criteria criteria = null;
      if (query != null) {
        criteria = query.buildCriteria(session, Patient.class);
      } else {
        // A null query means no restriction and no paging, so every Patient is returned, sorted.
        criteria = session.createCriteria(Patient.class);
      }
      list = (List<Patient>) criteria.list();
      if (list != null) {
        Comparator<Patient> patientComparator = Patient.getPatientComparator();
        // Sorting covers the whole result in memory, so page boundaries follow comparator order,
        // not database order.
        Collections.sort(list, patientComparator);
        if (query != null) {
          PagingModel paging = query.getPagingModel();
          int start = 0;
          int pageLimit = 0;
          if (paging != null) {
            // A failed Eclipse assertion is a runtime exception; the Throwable catch below turns
            // it into a SearchException.
            Assert.isTrue(paging.getStart() >= 0, "Paging start position may not be negative."); //$NON-NLS-1$
            start = paging.getStart();
            // A negative max length leaves pageLimit at 0, so end equals start and the page is
            // empty.
            if (paging.getMaxLength() >= 0) {
                pageLimit = paging.getMaxLength();
            }
            int end = start + pageLimit;
            if (end > list.size()) {
                end = list.size();
            }
            // With 10 patients, start 4 and max 3 give end 7 and items 4 to 6. Start 12 and max 3
            // clamp end to 10, and Math.min gives subList(10, 10), an empty page rather than an
            // exception.
            list = list.subList(Math.min(start, end), end);
          }
        }
      }
      // Flushing and clearing before the commit detaches the loaded patients from this session.
      session.flush();
      session.clear();
      transaction.commit();
    }
    catch (Throwable e) {
      ExceptionHandler.handleException(e, false);
      throw new SearchException(e);
    }
    finally {
      // After a commit the transaction can no longer roll back, so only failed runs are undone;
      // the session is closed either way.
      rollbackUncommitted(transaction);
      closeSession(session);
    }
    return list;
  }

  private void rollbackUncommitted(Transaction transaction) {
    if (transaction != null && transaction.getStatus().canRollback()) {
      transaction.rollback();
    }
  }

  private void closeSession(Session s) {
    if (s != null) {
      s.close();
    }
  }
}

/*
 * Persists Topic records with cascading deletes and audit stamping on save. delete goes through
 * each given topic and removes its measures, answers and assessment determinations through their
 * own DAOs. Only after that does it hand the collected topic ids to the inherited delete, so the
 * children go before the parent. save reads the USER attribute from the session of the current
 * perspective, fills either the create or the update date and user, and then calls the inherited
 * save.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Measure;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 *
 * TopicDAO
 */
public class TopicDAO extends CARTGenericDAO<Topic, String>
{

    /*
     * Deletes the topics' measures, answers and assessment determinations before the topics themselves.
     */
    @Override
    public void delete( Topic...entities ) throws PersistenceException
    {
        // Each slot matches the argument at the same index. A null topic, or one with an empty id,
        // leaves its slot null and has no children deleted.
        String[] ids = new String[entities.length];
        for( int i = 0; i < entities.length; i++ )
        {
            if( entities[i] != null && !StringUtils.isEmpty( entities[i].getId() ) ) 
            {
                ids[i] = entities[i].getId();
                Set<Measure> measure = entities[i].getMeasures();
                // The set is copied into an array of its own size because the DAO delete takes
                // varargs. An empty set gives an empty array.
                Measure[] delMeasure = new Measure[measure.size()];
                int index = 0;
                for (Iterator iterator = measure.iterator(); iterator.hasNext();) 
                {
					delMeasure[index++] = (Measure) iterator.next();
				}
                MeasuresDAO measuresDAO = new MeasuresDAO();
                measuresDAO.delete( delMeasure );
                
                Set<Answer> answer = entities[i].getAnswers();
                Answer[] delAnswer = new Answer[answer.size()];
                index = 0;
                for (Iterator iterator = answer.iterator(); iterator.hasNext();) 
                {
                	delAnswer[index++] = (Answer) iterator.next();
				}
                AnswerDAO answerDAO = new AnswerDAO();
                answerDAO.delete( delAnswer );
                
                Set<AssessmentDetermination> assesmentDetermination = entities[i].getAssessmentDetermination();
                AssessmentDetermination[] delAssessmentDetermination = new AssessmentDetermination[assesmentDetermination.size()];
                index = 0;
                for (Iterator iterator = assesmentDetermination.iterator(); iterator.hasNext();) 
                {
                	delAssessmentDetermination[index++] = (AssessmentDetermination) iterator.next();
				}
                AssessmentDeterminationDAO assessmentDeterminationDAO = new AssessmentDeterminationDAO();
                assessmentDeterminationDAO.delete( delAssessmentDetermination );
            }
        }
        super.delete( ids );
    }

    @Override
    public void save( Topic entity ) throws PersistenceException
    {
        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        String currentUserId=null;
        // With no USER attribute, the stamp falls back to the literal SYSTEM.
        User currentUser=(User)session.getAttribute("USER");
        if(currentUser==null)
        {
            currentUserId = "SYSTEM";
        }
        else
        {
            currentUserId= currentUser.getId();
        }
       
        // A missing create date marks a new record. For example, a fresh topic gets createDate set
        // to now and keeps a null updateDate, while a stored topic keeps its createDate and gets
        // updateDate set to now.
        if(entity.getCreateDate()==null)
        {
            entity.setCreateDate(new Date());
        }
        else
        {
            entity.setUpdateDate(new Date());
        }
        
        // The user stamp follows the same rule, but it is decided separately from the dates, by
        // whether createUser is already set.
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
}

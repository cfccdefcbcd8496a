/*
 * Persists TopicHistory records with String ids, adding nothing to the inherited DAO.
 */
package com.eldano.hospice.dao;

import com.eldano.hospice.dao.dt.TopicHistory;

public class TopicHistoryDAO extends CARTGenericDAO<TopicHistory, String> 
{

    
}

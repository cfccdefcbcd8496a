package com.eldano.hospice.commons.lock.util;

import com.eldano.hospice.dao.LockTableDAO;
import com.eldano.hospice.dao.dt.LockTable;
import com.eldano.hospice.search.engine.LockTableQueryBuilder;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;

/**
 * Helpers for lock table rows. Each method creates its own LockTableDAO, and errors are printed or
 * logged rather than thrown to the caller.
 */
public class LockTableUtil
{
    /**
     * Retrieve's all locks for the entity represented by 'id' and 'tableName'. checks locks to see if any lock was created by current user
     * @param id key of locked entity
     * @param tableName name of locked table
     * @param userName name of the user
     * @return the lock held by the user, or null if there is none
     */
    public static LockTable getRowLockLockForUser(String id, String tableName, String userName)
    {
        List<SearchCriteria> cList = new ArrayList<>();

        SearchCriteria lockTableCriteria = new SearchCriteria();
        lockTableCriteria.setFieldName("tableName");
        lockTableCriteria.setValue(tableName);
        lockTableCriteria.setOp(Operator.EQ);

        SearchCriteria lockTableKeyCriteria = new SearchCriteria();
        lockTableKeyCriteria.setFieldName("tableKey");
        lockTableKeyCriteria.setValue(id);
        lockTableKeyCriteria.setOp(Operator.EQ);

        LockTableQueryBuilder pqb = new LockTableQueryBuilder();
        cList.add(lockTableCriteria);
        cList.add(lockTableKeyCriteria);

        SearchCriteria[] criteria = cList.toArray(new SearchCriteria[cList.size()]);

        IQuery query = null;

        try
        {
            // A failure to build the query or to run it also returns null. Callers cannot tell an
            // error apart from the user holding no lock.
            query = pqb.buildQuery(criteria);
        } catch (org.ifmc.qms.search.util.SearchException e1)
        {
            e1.printStackTrace();
            DataModelUtil.printStackTrace(e1);
            return null;
        }

        List<LockTable> locks = new ArrayList<>();

        LockTableDAO lockTableDAO = new LockTableDAO();

        try
        {
            // The DAO throws the hibernate SearchException, a different type from the builder's
            // search.util one, so each step needs its own catch.
            locks = lockTableDAO.find(query);
        } catch (org.ifmc.qms.hibernate.SearchException e)
        {
            e.printStackTrace();
            DataModelUtil.printStackTrace(e);
            return null;
        }

        LockTable currentLock = null;

        if (locks != null)
        {
            for (LockTable lk : locks)
            {
                // The comparison is exact and case-sensitive. The loop does not stop at a match,
                // so if the user holds several locks, the last one in the list is returned.
                if (lk.getUserId().equals(userName))
                {
                    // user has a lock
                    currentLock = lk;
                }
            }

            return currentLock;
        }

        return currentLock;
    }

    /**
     * Retrieve's all locks for the entity represented by 'id' and 'tableName'
     * @param id key of locked entity
     * @param tableName name of locked table
     * @return known locks for entity
     */
    public List<LockTable> getRowLocks(String id, String tableName)
    {
        List<SearchCriteria> cList = new ArrayList<>();

        SearchCriteria lockTableCriteria = new SearchCriteria();
        lockTableCriteria.setFieldName("tableName");
        lockTableCriteria.setValue(tableName);
        lockTableCriteria.setOp(Operator.EQ);

        SearchCriteria lockTableKeyCriteria = new SearchCriteria();
        lockTableKeyCriteria.setFieldName("tableKey");
        lockTableKeyCriteria.setValue(id);
        lockTableKeyCriteria.setOp(Operator.EQ);

        LockTableQueryBuilder pqb = new LockTableQueryBuilder();
        cList.add(lockTableCriteria);
        cList.add(lockTableKeyCriteria);

        SearchCriteria[] criteria = cList.toArray(new SearchCriteria[cList.size()]);

        IQuery query = null;

        try
        {
            query = pqb.buildQuery(criteria);
        } catch (org.ifmc.qms.search.util.SearchException e1)
        {
            e1.printStackTrace();
            DataModelUtil.printStackTrace(e1);
            // Null here signals a failed query build or lookup, and callers should handle it apart
            // from a list with no locks.
            return null;
        }

        // get locks
        List<LockTable> locks = Collections.emptyList();
        LockTableDAO lockTableDAO = new LockTableDAO();
        try
        {
            locks = lockTableDAO.find(query);
        } catch (org.ifmc.qms.hibernate.SearchException e)
        {
            e.printStackTrace();
            DataModelUtil.printStackTrace(e);
            return null;
        }
        return locks;
    }

    /**
     * delete existing lock
     * @param lockTable lock to be deleted
     */
    public static void delete(LockTable lockTable)
    {
        LockTableDAO lockTableDAO = new LockTableDAO();

        try
        {
            // Failures are only printed, so the caller gets no sign that the lock row may still
            // exist.
            lockTableDAO.delete(new LockTable[]{lockTable});
        } catch (PersistenceException e)
        {
            e.printStackTrace();
            DataModelUtil.printStackTrace(e);
        }
    }

    /**
     * Stores lock on specific entity record
     *
     * @param table name of locked table
     * @param tableKey key of locked entity
     * @param userId id of locking user
     */
    public void createLock(String table, String tableKey, String userId)
    {
        // No existing lock is checked for, so each call stores a new row, even when the same user
        // already holds one.
        LockTable lk = new LockTable();
        lk.setUserId(userId);
        lk.setTableName(table);
        lk.setTableKey(tableKey);
        lk.setLockDate(new Date());

        LockTableDAO lockTableDAO = new LockTableDAO();

        try
        {
            lockTableDAO.save(lk);
        }
        catch (PersistenceException e)
        {
            // unable to create lock, just log message
            LogUtils.log(MessageFormat.format("Unable to create lock record for record {0} on table {1} for user {2}.", tableKey, table, userId), this.getClass().getName(), e);
        }
    }

    /**
     * takes a list of locks and generates a formatted list
     * of users who currently have a locked copy of this record
     * @return the user ids in parentheses, or an empty string if there are no locks
     */
    public static String getFormattedUserLocks(List<LockTable> locks)
    {
        String lockedUsers = "";

        // Null or empty input yields an empty string rather than "()".
        if ((locks != null) && (locks.size() != 0))
        {
            lockedUsers = "(";

            int row = 1;

            for (LockTable lk : locks)
            {
                lockedUsers += lk.getUserId();

                // The separator goes only before a following entry. Locks for users "a" and "b"
                // give "(a, b)", and a single lock gives "(a)".
                if (row < locks.size())
                {
                    lockedUsers += ", ";
                }

                row++;
            }

            lockedUsers += ")";
        }

        return lockedUsers;
    }
}

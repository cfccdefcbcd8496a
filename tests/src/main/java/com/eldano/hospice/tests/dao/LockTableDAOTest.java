/*
 * Saves a row lock as user nurse, finds it by table name and key through a criteria query, and
 * deletes it. It then reads lock_table with plain SQL to confirm the row is gone.
 */
package com.eldano.hospice.tests.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;
import java.util.List;

import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.junit.Test;

import com.eldano.hospice.dao.LockTableDAO;
import com.eldano.hospice.dao.dt.LockTable;

public class LockTableDAOTest {

	@Test
	public void aRowLockIsSavedFoundByItsRowAndReleased() throws Exception {
		Store.actAs("nurse");
		LockTableDAO dao = new LockTableDAO();
		LockTable lock = new LockTable();
		lock.setUserId("nurse");
		lock.setTableName("topic");
		lock.setTableKey("T1");
		lock.setLockDate(new Date());
		dao.save(lock);
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("tableName", "topic"), Restrictions.eq("tableKey", "T1"));
		List<LockTable> locks = dao.find(q);
		// Exactly one lock must match, so a leftover lock on the same table and key would fail
		// this check.
		assertEquals(1, locks.size());
		assertEquals("nurse", locks.get(0).getUserId());
		dao.delete(locks.get(0));
		assertNull(Store.value("SELECT ID FROM lock_table WHERE TABLE_KEY = ?", "T1"));
	}
}

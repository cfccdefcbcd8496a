/*
 * Manages row locks on patient records for the logged-in user. Locks are read through
 * LockTableUtil under the type key "patient" and deleted through LockTableDAO.
 * doRecordLockIfNotLocked builds on isLockedByCurrentUser and isLocked, and creates a lock only
 * when the patient has none. The unlock methods remove either every lock on one patient, whoever
 * owns it, or every lock owned by the logged-in user. refreshUnlockRowButton uses the same checks
 * to decide whether an unlock button is usable.
 */
package com.eldano.hospice.admin.ui.util.lock;

import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.commons.lock.util.LockTableUtil;
import com.eldano.hospice.dao.LockTableDAO;
import com.eldano.hospice.dao.dt.LockTable;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.search.engine.LockTableQueryBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.widgets.Button;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;

public class ResidentLockTableUtil {

	private final LockTableUtil ltu = new LockTableUtil();

	private final LockTableDAO lockTableDAO = new LockTableDAO();

	/**
	 * Returns true when the logged-in user holds the lock on return, whether the lock already
	 * existed or was created here. Returns false for a null resident or when another user holds a
	 * lock.
	 */
	public boolean doRecordLockIfNotLocked(Patient resident) {
		boolean recordLocked = true;
		if (resident == null) {
			return false;
		}
		// This check must come before isLocked, because isLocked is also true for the user's own
		// lock and would report it as a failure.
		if (isLockedByCurrentUser(resident)) {
			// already locked by logged-in user
			return true;
		}
		if (isLocked(resident)) {
			recordLocked = false;
		} else {
			User currentUser = AdminUtil.getLoggedInUser();
			ltu.createLock("patient", resident.getId(), currentUser.getId());
		}
		return recordLocked;
	}

	public boolean doRecordUnlock(Patient resident) {
		if (resident == null) {
			return false;
		}
		boolean rowIsUnlocked = false;
		try {
			String id = resident.getId();
			// Every lock row for this patient is collected, whoever owns it.
			List<LockTable> locks = ltu.getRowLocks(id, "patient");
			if (locks == null || locks.isEmpty()) {
				return rowIsUnlocked;
			}
			ListIterator<LockTable> iter = locks.listIterator();
			while (iter.hasNext()) {
				// Each lock is deleted in its own call. The result turns true at the first
				// deletion, so a HibernateException on a later row still returns true if an
				// earlier row was deleted.
				lockTableDAO.delete(new LockTable[] { iter.next() });
				if (!rowIsUnlocked) {
					rowIsUnlocked = true;
				}
			}
		} catch (HibernateException he) {
			ExceptionHandler.handleException(he, getClass().getName(), false);
		}
		return rowIsUnlocked;
	}

	/**
	 * Finds every lock row whose userId equals the logged-in user's id, for any record type, and
	 * deletes them all in one call by id. Returns true only when at least one lock was found and
	 * neither the search nor the delete threw.
	 */
	public boolean doRecordUnlockForLoggedInUser() {
		User user = AdminUtil.getLoggedInUser();
		boolean isUnlocked = false;
		List<SearchCriteria> cList = new ArrayList<SearchCriteria>();
		SearchCriteria userIdCriteria = new SearchCriteria();
		userIdCriteria.setFieldName("userId");
		userIdCriteria.setOp(Operator.EQ);
		userIdCriteria.setValue(user.getId());
		cList.add(userIdCriteria);
		LockTableQueryBuilder pqb = new LockTableQueryBuilder();
		SearchCriteria[] criteria = cList.toArray(new SearchCriteria[cList.size()]);
		try {
			IQuery query = pqb.buildQuery(criteria);
			List<LockTable> records = lockTableDAO.find(query);
			if (records != null && !records.isEmpty()) {
				LockTable lt = null;
				ListIterator<LockTable> iter = null;
				int recordsSz = records.size();
				String[] ids = new String[recordsSz];
				iter = records.listIterator();
				// Both the iterator and the index stop at the size read before the loop, so the
				// ids array is filled from position 0 to size-1.
				for (int i = 0; iter.hasNext() && i < recordsSz; i++) {
					lt = iter.next();
					ids[i] = lt.getId();
				}
				lockTableDAO.delete(ids);
				isUnlocked = true;
			}
		} catch (HibernateException e) {
			ExceptionHandler.handleException(e, getClass().getName(), false);
		} catch (SearchException e) {
			ExceptionHandler.handleException(e, getClass().getName(), false);
		}
		return isUnlocked;
	}

	/**
	 * True when any lock row exists for the patient, including one held by the logged-in user; a
	 * null or empty lock list gives false.
	 */
	public boolean isLocked(Patient ltr) {
		if (ltr == null) {
			return false;
		}
		boolean isLocked = false;
		List<LockTable> rowLocks = ltu.getRowLocks(ltr.getId(), "patient");
		if (rowLocks == null || rowLocks.isEmpty()) {
			return false;
		}
		return true;
	}

	public boolean isLockedByCurrentUser(Patient resident) {
		if (resident == null) {
			return false;
		}
		boolean foundCurrentUser = false;
		List<LockTable> rowLocks = ltu.getRowLocks(resident.getId(), "patient");
		User me = AdminUtil.getLoggedInUser();
		LockTable rowLock = null;
		ListIterator<LockTable> li = rowLocks.listIterator();
		while (li.hasNext()) {
			rowLock = li.next();
			// StringUtils.equals treats two nulls as equal and a null against a non-null as
			// different.
			if (StringUtils.equals(rowLock.getUserId(), me.getId())) {
				foundCurrentUser = true;
				break;
			}
		}
		return foundCurrentUser;
	}

	public void refreshUnlockRowButton(TableViewer viewer, Button button, Patient resident) {
		if (viewer == null) {
			return;
		}
		if (button == null) {
			return;
		}
		if (resident == null)
			return;
		// A disposed button is left alone, since SWT throws when setEnabled is called on a
		// disposed widget.
		if (!button.isDisposed()) {
			// A system administrator may unlock rows locked by anyone; other users may unlock only
			// their own. Even then, the button is enabled only if a lock exists and exactly one
			// row is selected. Example: an administrator with a locked resident and two rows
			// selected gets a disabled button.
			if (isLockedByCurrentUser(resident) || AdminUtil.isUserSystemAdmin(AdminUtil.getLoggedInUser())) {
				if (isLocked(resident)) {
					StructuredSelection ss = (StructuredSelection) viewer.getSelection();
					button.setEnabled(ss.size() == 1);
				} else {
					button.setEnabled(false);
				}
			} else {
				button.setEnabled(false);
			}
		}
	}
}

/*
 * Checks the Facility screen's save rules with the fixed id T00001, which stored() reads back. A
 * facility is refused until an HIS record type is checked in its preferences tree; once saved it
 * is not dirty, it keeps its checked type when saved elsewhere and reselected, and a second
 * facility with the same id is refused. The check is made by sending the tree the same Selection
 * event a user's click gives.
 */
package com.eldano.hospice.tests.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.junit.After;
import org.junit.Test;

import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.admin.ui.actions.ProviderEditorAction;
import com.eldano.hospice.admin.ui.editors.ProviderEditor;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Provider;

public class ProviderEditorTest {

	@After
	public void close() {
		UserEditorTest.answering = false;
		PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().closeAllEditors(false);
	}

	private static ProviderEditor open() {
		ProviderEditorAction action = new ProviderEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		// The screen opened by the action is the active editor, so the cast holds.
		return (ProviderEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}

	private static void fill(ProviderEditor editor) {
		// createNew starts a new row, so fill always enters a new facility with the same id
		// T00001.
		editor.createNew();
		editor.getEditor("FAC_ID").setValue("T00001");
		editor.getEditor("FAC_NAME").setValue("Test Hospice");
		editor.getEditor("STATE_CD").setValue("IA");
		editor.getEditor("A0100B").setValue("CCN0001");
	}

	private static Tree preferences(Control c) {
		// Depth-first: the first Tree found under the control, or null if there is none.
		if (c instanceof Tree) {
			return (Tree) c;
		}
		if (c instanceof Composite) {
			for (Control child : ((Composite) c).getChildren()) {
				Tree t = preferences(child);
				if (t != null) {
					return t;
				}
			}
		}
		return null;
	}

	private static List<Provider> stored() throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("facilityId", "T00001"));
		return new ProviderDAO().find(q);
	}

	@Test
	public void aFacilityIsSavedOnlyWithARecordTypeChosenKeepsItAndIsNotSavedTwice() throws Exception {
		ProviderEditor editor = open();
		// Pending events are dispatched until the queue is empty, so the screen is laid out before
		// the test reads it.
		while (Display.getCurrent().readAndDispatch()) {
			// the screen is laid out as it opens, before a time period fills the preferences tree
		}
		UserEditorTest.answerDialogs();
		fill(editor);
		NullProgressMonitor refused = new NullProgressMonitor();
		// Without a checked record type the save is refused and nothing is stored.
		editor.doSave(refused);
		assertTrue(refused.isCanceled());
		assertTrue(stored().isEmpty());

		// the user checks the first HIS record type with its measures
		Tree tree = preferences(editor.getTableViewer().getTable().getParent().getParent());
		// the tree takes the preferences section's spare height: a whole row shows (it was a few pixels tall)
		assertTrue(tree.getSize().y > tree.getItemHeight());
		TreeItem topic = tree.getItem(0);
		topic.setChecked(true);
		Event check = new Event();
		check.item = topic;
		check.detail = SWT.CHECK;
		// setChecked fires no event by itself, so a Selection event with the CHECK detail is sent
		// as a click would send it.
		tree.notifyListeners(SWT.Selection, check);
		editor.doSave(new NullProgressMonitor());
		assertEquals(1, stored().size());
		assertFalse(editor.isDirty());

		Provider saved = stored().get(0);
		editor.createNew();
		// the facility saved elsewhere meanwhile keeps its choices: the screen's model now holds a new facility's
		AdminManager.getProviderManager().save(saved, saved.getId());
		editor.reselectRow(editor.getTableViewer().getElementAt(indexOf(editor, saved)));
		assertEquals("Test Hospice", editor.getEditor("FAC_NAME").getValue());
		assertTrue(preferences(editor.getTableViewer().getTable().getParent().getParent()).getItem(0).getChecked());

		fill(editor);
		NullProgressMonitor duplicate = new NullProgressMonitor();
		// A second facility with the same id is refused, so one row stays.
		editor.doSave(duplicate);
		assertTrue(duplicate.isCanceled());
		assertEquals(1, stored().size());
	}

	private static int indexOf(ProviderEditor editor, Provider p) {
		// Rows are matched by id, since the table's elements and the loaded facility are separate
		// objects; -1 comes back if the id is not listed.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < editor.getTableViewer().getTable().getItemCount(); i++) {
			ids.add(((Provider) editor.getTableViewer().getElementAt(i)).getId());
		}
		return ids.indexOf(p.getId());
	}
}

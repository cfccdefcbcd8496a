package com.eldano.hospice.tests.admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Test;

import com.eldano.hospice.admin.ui.actions.UserEditorAction;
import com.eldano.hospice.admin.ui.editors.UserEditor;
import com.eldano.hospice.dao.dt.UserLT;

public class UserEditorTest {

	private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();

	@After
	public void close() {
		page.closeAllEditors(false);
	}

	static UserEditor open() {
		UserEditorAction action = new UserEditorAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(null);
		return (UserEditor) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
	}

	@Test
	public void theUserScreenListsTheUsersAndShowsTheSelectedOne() {
		UserEditor editor = open();
		UserLT admin = null;
		for (int i = 0; i < editor.getTableViewer().getTable().getItemCount(); i++) {
			UserLT row = (UserLT) editor.getTableViewer().getElementAt(i);
			if (row.getId().equals("admin")) {
				admin = row;
			}
		}
		editor.getTableViewer().setSelection(new StructuredSelection(admin), true);
		assertEquals("admin", editor.getEditor("USER_ID").getValue());
		assertEquals("System Administrator", editor.getEditor("USER_ROLE_ID").getValue());
		assertFalse(editor.isDirty());
		// no one sets their own termination date
		assertFalse(editor.getEditor("USER_TRMNTN_DT").getFieldEditor(null).getControl().isEnabled());

		editor.getEditor("USER_1ST_NAME").setValue("Ann");
		assertTrue(editor.isDirty());
	}
}

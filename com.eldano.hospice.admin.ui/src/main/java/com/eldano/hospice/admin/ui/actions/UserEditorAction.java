package com.eldano.hospice.admin.ui.actions;

import com.eldano.hospice.admin.ui.editors.UserEditor;

/**
 * Window action delegate that opens the user administration screen, or brings it to the front
 * when it is open.
 */
public class UserEditorAction extends AdminEditorAction {

	public UserEditorAction() {
		super("User", UserEditor.USER_EDITOR_ID);
	}
}

package com.eldano.hospice.admin.ui.actions;

import com.eldano.hospice.admin.ui.editors.ProviderEditor;

/**
 * Window action delegate that opens the facility administration screen, or brings it to the front
 * when it is open.
 */
public class ProviderEditorAction extends AdminEditorAction {

	public ProviderEditorAction() {
		super("Facility", ProviderEditor.PROVIDER_EDITOR_ID);
	}
}

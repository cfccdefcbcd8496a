/*
 * Opens editors on the active page that this class inherits from the base lifecycle manager.
 */
package com.eldano.hospice.topic.ui;

import com.eldano.app.exception.ExceptionHandler;

import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.PartInitException;

/**
 * Hospice version of the lifecycle manager.
 */
public class LifecycleManager extends org.ifmc.qms.topic.ui.parts.LifecycleManager {

	public void openEditor( IEditorInput input, String Id, boolean activate ) {
		try {
			getActivePage().openEditor( input, Id, activate );
		}
		catch ( PartInitException exception ) {
			// The PartInitException goes to the shared handler and is not rethrown, so callers
			// cannot tell that the editor failed to open.
			ExceptionHandler.handleException( exception, false );
		}
	}
}

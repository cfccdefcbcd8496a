/*
 * Checks that after start-up an active workbench window exists and its page shows the perspective
 * com.eldano.app.perspective.
 */
package com.eldano.hospice.tests.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class StartTest {

	@Test
	public void theWorkbenchOpensInTheApplicationPerspective() {
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		assertNotNull(window);
		assertEquals("com.eldano.app.perspective", window.getActivePage().getPerspective().getId());
	}
}

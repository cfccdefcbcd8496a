package com.eldano.app;

import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The application's one perspective: the editor area, where the program's screens open.
 */
public class Perspective implements IPerspectiveFactory {

	public static final String ID = "com.eldano.app.perspective";

	@Override
	public void createInitialLayout(IPageLayout layout) {
		layout.setEditorAreaVisible(true);
		layout.setFixed(false);
	}
}

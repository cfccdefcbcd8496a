package org.ifmc.qms.ui.util;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;

/**
 * A wizard page whose widgets are made when the page is first entered, not when the wizard opens:
 * subclasses build them in createClientArea.
 */
public abstract class LazyWizardPage extends WizardPage {

	private Composite container;

	private boolean clientAreaCreated;

	protected LazyWizardPage(String pageName) {
		super(pageName);
	}

	public void createControl(Composite parent) {
		container = new Composite(parent, SWT.NONE);
		container.setLayout(new FillLayout());
		setControl(container);
	}

	/** Builds the page's widgets in this parent. */
	protected abstract void createClientArea(Composite parent);

	/** Called as the page is entered: the first time, its widgets are made. */
	protected void onEnterPage() {
		if (!clientAreaCreated && container != null) {
			clientAreaCreated = true;
			createClientArea(container);
			container.layout(true, true);
		}
	}

	/** The first page is entered when it is first shown; the others are entered by the wizard's dialog. */
	public void setVisible(boolean visible) {
		if (visible && !clientAreaCreated) {
			onEnterPage();
		}
		super.setVisible(visible);
	}
}

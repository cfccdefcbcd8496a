/*
 * Details page that fills the form with a tab folder of four pages: question record, patient
 * details, facility details and record determination. All four take one model from the owning
 * editor, which must be an AbstractionMasterDetailEditor. The question page is handed the facility
 * and determination viewers. initialize must run before createContents, because the form's toolkit
 * adapts the folder. Dirty state combines the question page and the demographics viewer.
 */
package com.eldano.hospice.topic.ui.master.detail;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ScrollBar;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.forms.IDetailsPage;
import org.eclipse.ui.forms.IFormPart;
import org.eclipse.ui.forms.IManagedForm;
import org.eclipse.ui.forms.widgets.ScrolledPageBook;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.topic.ui.parts.GraphicalTopicViewer;

public class AbstractionDetailPage implements IDetailsPage {

	protected IManagedForm mform;

	protected IEditorPart editorPart;

	protected QuestionPage questionPage;

	protected QuestionPage sectionSPage;

	protected DemographicsPage demoPage;

	protected AssessmentDeterminationPage assDeterPage;

    protected FacilityTab facilityTab;

	private Listener listener;

	public AbstractionDetailPage(IEditorPart editorPart) {
		this.editorPart = editorPart;
	}
	/**
	 * Read by the key listener, and set just after the listener is created and before it is
	 * registered.
	 */
	CTabFolder tabFolder; 
	public void createContents(Composite parent) {
		// Any event whose keyCode is not 'r', 'p', 'd' or 'y' gets doit set to false; a traverse
		// with one of those keys moves focus to the folder.
		listener = new Listener() {
			public void handleEvent(Event event) {
				// Only the tab mnemonic keys are let through
				if (event.keyCode != 'r' && event.keyCode != 'p' && event.keyCode != 'd' && event.keyCode != 'y') {
					event.doit = false;
					return;
				}
				switch (event.type) {
				case SWT.Traverse:
					  tabFolder.setFocus();
					break;
				}
			}
		};		
		TableWrapLayout layout = new TableWrapLayout();		
		layout.topMargin = 5;
		layout.leftMargin = 0;
		layout.rightMargin = 2;
		layout.bottomMargin = 2;
		parent.setLayout(layout);
		TableWrapData td = new TableWrapData(256, 256);
		parent.setLayoutData(td);
		tabFolder = new CTabFolder(parent, SWT.BORDER | SWT.TOP);
		
		// The one listener is registered for all seven event types, so key, modify, mouse,
		// traverse and focus events all pass through the same keyCode check.
		int[] keyEvents = new int[] { SWT.KeyDown, SWT.KeyUp, SWT.Modify, SWT.MouseDown, SWT.MouseUp, SWT.Traverse, SWT.FocusIn };
		for (int i = 0; i < keyEvents.length; i++) {
			tabFolder.addListener(keyEvents[i], listener);
		}
		// mform is set only by initialize, so this fails with a null pointer if initialize has not
		// run.
		mform.getToolkit().adapt(tabFolder, true, true);
		CTabItem qPageTab = new CTabItem(tabFolder, SWT.NONE);
		// The editor part supplies the view handler and the model that every tab receives.
		questionPage = new QuestionPage(editorPart, ((AbstractionMasterDetailEditor)editorPart).getViewHandler());
		Model model = ((AbstractionMasterDetailEditor)editorPart).getModuleTopicManager().getModel();
		questionPage.setModel(model);
		qPageTab.setControl(questionPage.createPageControl(tabFolder));
		qPageTab.setText("HIS &Record");
		qPageTab.setToolTipText("HIS &Record");

		CTabItem mPageTab = new CTabItem(tabFolder, SWT.NONE);
		demoPage = new DemographicsPage(editorPart);
		demoPage.getViewer().setModel(model);
		mPageTab.setControl(demoPage.createPageControl(tabFolder));
		mPageTab.setToolTipText("&Patient Details");
		mPageTab.setText("&Patient Details");
		
		CTabItem facPageTab = new CTabItem(tabFolder, 9);
		facilityTab = new FacilityTab(editorPart);
		facilityTab.getViewer().setModel(model);
		// The question page gets the facility viewer here and the determination viewer below, so
		// it holds references to both other tabs' viewers.
		questionPage.setFacilityViewer(facilityTab.getFacilityViewer());
		facPageTab.setControl(facilityTab.createPageControl(tabFolder));
		facPageTab.setToolTipText("Facility Details");
		facPageTab.setText("Facilit&y Details");
		
		CTabItem assDeterPageTab = new CTabItem(tabFolder, SWT.NONE);
		assDeterPage = new AssessmentDeterminationPage(editorPart);
		assDeterPage.getViewer().setModel(model);
        questionPage.setAssDeterViewer(assDeterPage.getAssDeterViewer());
		assDeterPageTab.setControl(assDeterPage.createPageControl(tabFolder));
		assDeterPageTab.setToolTipText("HIS Record Determination");
		assDeterPageTab.setText("HIS Record &Determination");

		
		// Index 0 is the record tab, the first one added.
		tabFolder.setSelection(0);
		
		// The folder must sit inside a ScrolledPageBook with a vertical bar; scrolling then moves
		// 20 pixels per step and 200 per page.
		ScrolledPageBook parentTab = getScrolledParent(tabFolder);
		ScrollBar vertical = parentTab.getVerticalBar();
		if (vertical != null) {
			vertical.setIncrement(20);
			vertical.setPageIncrement(200);			
		}
	}

	/**
	 * Walks up the parent chain recursively and returns the first ScrolledPageBook that has a
	 * vertical bar. Page books without one are passed over, and reaching the top returns null.
	 */
	public ScrolledPageBook getScrolledParent(Control c) {
		if (c == null)
			return null;
		Composite parent = c.getParent();
		if (parent == null)
			return null;
		if (parent instanceof ScrolledPageBook) {
			ScrollBar vertical = parent.getVerticalBar();
			if (vertical != null)
				return (ScrolledPageBook) parent;
		}
		return getScrolledParent(parent);
	}
	
	public void commit(boolean onSave) {
	}

	public void initialize(final IManagedForm form) {
		mform = form;
	}

	public boolean isStale() {
		return false;
	}

	public void refresh() {
	}

	public boolean setFormInput(Object input) {
		return false;
	}

	public void selectionChanged(IFormPart part, ISelection selection) {
	}

	/**
	 * Each member is null-checked, since dispose may come before createContents has built the
	 * pages.
	 */
	public void dispose() {
		if (demoPage != null) {
			demoPage.dispose();
		}
		if (assDeterPage != null) {
			assDeterPage.dispose();
		}
		
		if (editorPart != null)
		editorPart.dispose();
		
		if( questionPage != null)
			questionPage.dispose();
	}

	/**
	 * Only the question page and the demographics viewer are checked, and that viewer must be a
	 * GraphicalTopicViewer for the cast.
	 */
	public boolean isDirty() {
		if ((questionPage != null && questionPage.isDirty()) || 
			(demoPage != null && ((GraphicalTopicViewer)demoPage.getViewer()).isDirty()))
			return true;
		else
			return false;
	}

	/**
	 * questionPage is only created in createContents, so this must come after it.
	 */
	public void setFocus() {
		questionPage.setFocus();
	}

	public DemographicsPage getDemoPage() {
		return demoPage;
	}

	public void setDemoPage(DemographicsPage demoPage) {
		this.demoPage = demoPage;
	}

	public QuestionPage getQuestionPage() {
		return questionPage;
	}

	public void setSectionSPage(QuestionPage sectionSPage) {
		this.sectionSPage = sectionSPage;
	}

	public void setQuestionPage(QuestionPage questionPage) {
		this.questionPage = questionPage;
	}
}

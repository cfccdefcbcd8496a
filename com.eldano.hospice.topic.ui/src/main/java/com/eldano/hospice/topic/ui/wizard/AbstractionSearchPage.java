/*
 * Shows the first existing HIS record from the model's abstraction array in a six-column table so
 * the user can pick it for update. Selecting or double-clicking a row builds a CARTTopicRequest
 * from the model and the chosen Topic, hands it to the wizard and switches the model to
 * SEARCH_EDIT mode. Double-click also advances through the dialog's nextPressed. getNextPage
 * passes the model's current topic to the wizard's case info page. updatePageOnBackBtnClick
 * returns the model to ADD mode and clears its topic when the wizard shows case search.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.util.CARTTopicUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.TableColumn;
import org.ifmc.qms.ui.util.WidgetToolkit;

public class AbstractionSearchPage extends CaseWizardPage {

	/**
	 * Null until createClientArea builds the table, which is why isPageComplete checks it before
	 * reading the selection.
	 */
	private TableViewer viewer;

	protected AbstractionSearchPage(String pageTitle) {
		super(pageTitle);
		setTitle(pageTitle);

		setDescription("Note: Values entered on the previous screen will be used to update " +
				"the existing abstraction. Click the Back button to view values."); //$NON-NLS-1$
	}

	protected void createClientArea(Composite parent) {
		Composite comp = WidgetToolkit.createGroup(parent,
		                                           "HIS Record Information", //$NON-NLS-1$
		                                           1,
		                                           4);
		// Assumes the group carries GridData; filling and grabbing both directions lets the table
		// take all spare room in the page.
		GridData gd = (GridData) comp.getLayoutData();
		gd.verticalAlignment = GridData.FILL;
		gd.grabExcessVerticalSpace = true;
		gd.grabExcessHorizontalSpace = true;
		ceateTable(comp);
	}

	private void ceateTable(Composite parent) {
		String[] columns = new String[] {
				"HIS Record Date", "HIS Record Type", "Status", "Assessor", "Admission Date", "Discharge Date"
		};
		int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER;
		viewer = WidgetToolkit.createTableViewer(parent, columns, style, 25, false);
		GridData gridData = new GridData(GridData.FILL,
		                                 GridData.FILL,
		                                 true,
		                                 true);
		viewer.getTable().setLayoutData(gridData);

		viewer.setContentProvider(new SearchTableViewContentProvider());
		viewer.setLabelProvider(new SearchTableLabelProvider());

		// With no abstraction array the table gets no input, so it stays empty and its columns are
		// not packed.
		if (getModel().getAllCartAbstraction() != null) {
			viewer.setInput(getFilteredInput());
			for (TableColumn col : viewer.getTable().getColumns()) {
				col.pack();
			}
		}

		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				handleTableSelection((StructuredSelection) event.getSelection());
				// Completion is recomputed on every selection change so the wizard buttons follow
				// whether a row is selected.
				setPageComplete(isPageComplete());
			}
		});

		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// The request must be stored before nextPressed runs so the next step sees the
				// chosen record; the container is assumed to be a CaseWizardDialog.
				handleTableSelection((StructuredSelection) event.getSelection());
				((CaseWizardDialog) getContainer()).nextPressed();
			}
		});

		WidgetToolkit.setTableColumnWidth(viewer);
	}

	/**
	 * Only index 0 is shown even when more records exist; an empty array would throw here.
	 */
	private Topic[] getFilteredInput() {
		Topic[] cartAbs = new Topic[1];
		Topic abstraction = getModel().getAllCartAbstraction()[0];
		cartAbs[0] = abstraction;
		return cartAbs;
	}

	private void handleTableSelection(StructuredSelection selection) {
		// Under SWT.MULTI only the first selected row is used.
		Topic topicDAO = (Topic) selection.getFirstElement();
		ICaseWizard wizard = (ICaseWizard) getWizard();
		wizard.setCartTopicRequest(CARTTopicUtil.createCARTTopicRequest(getModel(), topicDAO));
		getModel().setMode(CARTTopicRequest.Mode.SEARCH_EDIT);
	}

	public void updatePageOnBackBtnClick() {
		ICaseWizard wizard = (ICaseWizard) getWizard();
		if (wizard.isShowCaseSearch()) {
			getModel().setMode(CARTTopicRequest.Mode.ADD);
			getModel().setTopicDAO(null);
		}
	}

	public IWizardPage getNextPage() {
		// Each call reasserts SEARCH_EDIT, then prepares the case info page as a side effect and
		// returns null instead of a page.
		getModel().setMode(CARTTopicRequest.Mode.SEARCH_EDIT);
		ICaseInfoPage page = null;
		ICaseWizard wizard = (ICaseWizard) getWizard();
		page = wizard.getCaseInfoPage();
		Topic[] abs = new Topic[1];
		// The model's topic may be null if updatePageOnBackBtnClick cleared it.
		abs[0] = (Topic) getModel().getTopicDAO();
		page.setAbs(abs);
		page.getTopic();
		return null;
	}

	public boolean canFlipToNextPage() {
		getModel().setMode(CARTTopicRequest.Mode.SEARCH_EDIT);
		ICaseWizard wizard = (ICaseWizard) getWizard();
		// A new abstraction allows Next whether or not a row is selected.
		if (wizard.isNewAb()) {
			return true;
		}
		return super.canFlipToNextPage();
	}

	public boolean isPageComplete() {
		// Complete exactly when the viewer exists and at least one row is selected.
		if (viewer != null && !viewer.getSelection().isEmpty()) {
			return true;
		}
		return false;
	}

	class SearchTableViewContentProvider implements IStructuredContentProvider {

		public Object[] getElements(Object inputElement) {
			// Input must be an Object array, as getFilteredInput supplies a one-element Topic
			// array.
			return (Object[]) inputElement;
		}

		public void dispose() {}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {}
	}

	class SearchTableLabelProvider extends LabelProvider implements ITableLabelProvider {

		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			// Unknown column indexes and null dates leave the cell as this empty string.
			String result = ""; //$NON-NLS-1$
			Topic cartTopic = (Topic) element;
			switch (columnIndex) {
				case 0:
					Date abstractionDate = cartTopic.getAbstractionDate();
					try {
						if (abstractionDate != null) {
							// Formats as two-digit month, day, then four-digit year separated by
							// hyphens; any formatting exception is passed to ExceptionHandler and
							// the cell stays empty.
							result = new SimpleDateFormat("MM-dd-yyyy").format(abstractionDate); //$NON-NLS-1$
						}
					} catch (Exception e) {
						ExceptionHandler.handleException(e, false);
					}
					break;
				case 1:
					// Columns 1 to 3 show the Topic's values as returned, with no null check.
					result = cartTopic.getName();
					break;
				case 2:
					result = cartTopic.getStatus();
					break;
				case 3:
					result = cartTopic.getAbstractor();
					break;
				case 4:
					Date admitDate = cartTopic.getAdmitDate();
					try {
						if (admitDate != null) {
							result = new SimpleDateFormat("MM-dd-yyyy").format(admitDate); //$NON-NLS-1$
						}
					} catch (Exception e) {
						ExceptionHandler.handleException(e, false);
					}
					break;
				case 5:
					Date dischargeDate = cartTopic.getDischargeDate();
					try {
						if (dischargeDate != null) {
							result = new SimpleDateFormat("MM-dd-yyyy").format(dischargeDate); //$NON-NLS-1$
						}
					} catch (Exception e) {
						ExceptionHandler.handleException(e, false);
					}
					break;
			}
			return result;
		}
	}

}

package org.ifmc.qms.paging.forms;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.ifmc.qms.paging.model.PagingModel;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Shows which records of a search are listed and moves to the previous or next page, running the
 * search again for that page.
 */
public class PagingForm extends DefaultForm {

	private PagingModel pagingModel;

	private Label resultLabel;

	private Button previous;

	private Button next;

	private String resultText = "";

	private final Runnable search;

	/** The search is run again when the page changes. */
	public PagingForm(Runnable search) {
		this.search = search;
	}

	public PagingModel getPagingModel() {
		return pagingModel;
	}

	public void setPagingModel(PagingModel pagingModel) {
		this.pagingModel = pagingModel;
	}

	public void setResultText(String resultText) {
		this.resultText = resultText;
		refreshPagingForm(false);
	}

	/** Shows the model's page again, as after a change of its records. */
	public void setResultText() {
		refreshPagingForm(false);
	}

	@Override
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		Composite comp = new Composite(parent, widgetSettings.getStyle("Composite.Style"));
		widgetSettings.setupControl(comp);
		comp.setLayout(new GridLayout(3, false));
		resultLabel = new Label(comp, widgetSettings.getStyle("Label.Style"));
		widgetSettings.setupControl(resultLabel);
		resultLabel.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		previous = new Button(comp, widgetSettings.getStyle("Button.Style"));
		previous.setText("< Previous");
		previous.addListener(SWT.Selection, e -> turn(-1));
		next = new Button(comp, widgetSettings.getStyle("Button.Style"));
		next.setText("Next >");
		next.addListener(SWT.Selection, e -> turn(1));
		refreshPagingForm(false);
		return comp;
	}

	private void turn(int pages) {
		pagingModel.setStartPosition(pagingModel.getStartPosition() + pages * pagingModel.getRecordsPerPage());
		search.run();
	}

	/** Shows the model's page; with reset (a new search), the first page and no records until it finds some. */
	public void refreshPagingForm(boolean reset) {
		if (reset && pagingModel != null) {
			pagingModel.setStartPosition(0);
			pagingModel.setTotalRecords(0);
		}
		if (resultLabel == null || resultLabel.isDisposed()) {
			return;
		}
		String text = resultText;
		if (pagingModel != null && pagingModel.getTotalRecords() > 0) {
			text = "Records " + (pagingModel.getStartPosition() + 1) + " - " + pagingModel.getEndPosition() + " of "
					+ pagingModel.getTotalRecords() + (resultText.isEmpty() ? "" : "  " + resultText);
		}
		resultLabel.setText(text);
		previous.setEnabled(pagingModel != null && pagingModel.hasPrevious());
		next.setEnabled(pagingModel != null && pagingModel.hasNext());
		resultLabel.getParent().layout();
	}
}

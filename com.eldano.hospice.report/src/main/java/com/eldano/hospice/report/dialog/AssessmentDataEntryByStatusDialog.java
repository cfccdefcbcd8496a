/*
 * Collects the parameters of the HIS record data entry by status report in a modal shell, checks
 * them, and opens the report. open builds the shell through ReportDialogForm, centers it and runs
 * the event loop until the shell is disposed. ReportDialogForm fills the editor and button fields
 * that showReportViewer later reads, so the form must be built before OK can be pressed.
 * ButtonSelectionListener tells the two buttons apart by their data ids. On OK, showReportViewer
 * builds a parameter map, has validateFields check it, and gives the same map to the data source
 * and the report viewer model.
 */
package com.eldano.hospice.report.dialog;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.report.jreports.jrimpl.StatusReportJRDataSource;
import com.eldano.hospice.report.util.ReportUtil;
import com.eldano.hospice.topic.ui.state.AbstractionStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.dialog.WidgetGridData;
import org.ifmc.qms.dialog.impl.DialogFactoryImpl;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.report.dialog.widget.ReportComposite;
import org.ifmc.qms.report.dialog.widget.ReportDateEditor;
import org.ifmc.qms.report.dialog.widget.ReportGroup;
import org.ifmc.qms.report.ui.dialog.MultipleReportDialog;
import org.ifmc.qms.report.ui.views.ReportViewerModel;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.ui.widget.WhiteSettings;

/**
 * Dialog for getting the parameters of the HIS record data entry by status report: a facility, a
 * date range and the statuses of the records to list.
 */
public class AssessmentDataEntryByStatusDialog extends Dialog {

	private ProviderComboBoxEditor providerEditor;
	private ReportDateEditor fromDate;
	private ReportDateEditor toDate;
	/**
	 * One check box per status, in the order AbstractionStatus.getStatus gives. The texts of the
	 * checked boxes become the ASSESSMENT_STATUS parameter.
	 */
	private List<Button> statusButtons = new ArrayList<Button>();

	/**
	 * Null until open runs. The listener, the error message and the cursor changes all use this
	 * shell.
	 */
	private Shell dialogShell;

	// Ids stored on the dialog buttons
	final static int OK_BTN = 0;
	/**
	 * These ids are stored as Integer data on the buttons and read back by
	 * ButtonSelectionListener, so each button needs its own value.
	 */
	final static int CANCEL_BTN = 1;

	/**
	 * One listener instance serves both buttons.
	 */
	private ButtonSelectionListener btnSelListener = new ButtonSelectionListener();

	private String reportName;

	private String title;

	/**
	 * The constructor.
	 * 
	 * @param parentShell  	the parent shell of the dialog
	 * @param reportName    the name of the report
	 * @param title         the title of the dialog and the report view
	 */
	public AssessmentDataEntryByStatusDialog(Shell parentShell, String reportName, String title) {
		super(parentShell);
		this.reportName = reportName;
		this.title = title;
	}

	/**
	 * Creates the dialog, centers it on the primary monitor and runs
	 * the event loop until the dialog is closed.
	 */
	public void open() {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// open.
		dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		Display display = getParent().getDisplay();
		WhiteSettings setting = new WhiteSettings();
		dialogShell.setLayout(new GridLayout());
		setting.setupControl(dialogShell);

		// Creates providerEditor, fromDate, toDate and statusButtons, which showReportViewer reads
		// later.
		new ReportDialogForm().createControl(dialogShell, setting);

		// Center on the main monitor.
		dialogShell.pack();
		// The size is measured after pack. With a 1920 by 1080 monitor and a 400 by 300 dialog,
		// the location is (760, 390).
		Point size = dialogShell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
		Rectangle screenSize = display.getPrimaryMonitor().getBounds();
		dialogShell.setLocation((screenSize.width - size.x) / 2, (screenSize.height - size.y) / 2);
		dialogShell.setText(this.title);
		dialogShell.open();

		// Keeps open() blocking until dialogShell.close() in the listener disposes the shell.
		while (!dialogShell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	//////////////////////////////////////////////////////////////////
	// MARK: ReportDialogForm
	//////////////////////////////////////////////////////////////////

	class ReportDialogForm extends DefaultForm {

		protected Control createClientArea(Composite parent, IWidgetSettings settings) {
			Composite comp = new Composite(parent, settings.getStyle("Composite.Style"));
			settings.setupControl(comp);

			// Two columns, label and editor; rows that span the width use a horizontal span of 2.
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginLeft = 20;
			gridLayout.marginRight = 20;
			comp.setLayout(gridLayout);

			Label requiredLabel = new Label(comp, SWT.NONE);
			requiredLabel.setText("* = Required Field");
			requiredLabel.setLayoutData(new GridData(SWT.BEGINNING, SWT.CENTER, false, false, 2, 1));
			settings.setupControl(requiredLabel);

			WidgetGridData editorGridData = DialogFactoryImpl.eINSTANCE.createWidgetGridData();
			editorGridData.setWidthHint(230);
			providerEditor = new ProviderComboBoxEditor();
			providerEditor.create(comp, "Facility", true, null, editorGridData);

			// The records' dates, From and To
			WidgetGridData groupData = DialogFactoryImpl.eINSTANCE.createWidgetGridData();
			groupData.setHorizontalAlignment(SWT.FILL);
			groupData.setHorizontalSpan(2);
			groupData.setVerticalAlignment(SWT.CENTER);
			Composite dateGroup = new ReportGroup().create(comp, "HIS Record Date", true, null, groupData);
			WidgetGridData compositeGrid = DialogFactoryImpl.eINSTANCE.createWidgetGridData();
			compositeGrid.setHorizontalAlignment(SWT.CENTER);
			compositeGrid.setVerticalAlignment(SWT.CENTER);
			Composite dates = new ReportComposite().create(dateGroup, "Report Widget", true, null, compositeGrid);
			fromDate = new ReportDateEditor();
			fromDate.create(dates, "From", true, null, null);
			toDate = new ReportDateEditor();
			toDate.create(dates, "To", true, null, null);

			// One check box per record status; all are checked at first
			Composite statusGroup = new ReportGroup().create(comp, "Status", true, null, groupData);
			statusGroup.setLayout(new GridLayout(2, true));
			// Every box starts checked, so by default the report covers all statuses.
			for (String status : AbstractionStatus.getStatus()) {
				Button statusButton = new Button(statusGroup, SWT.CHECK);
				settings.setupControl(statusButton);
				statusButton.setText(status);
				statusButton.setSelection(true);
				statusButtons.add(statusButton);
			}

			// Create a composite to hold the buttons
			Composite buttonInfo = new Composite(comp, SWT.NONE);
			GridData gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
			gridData.horizontalSpan = 2;
			buttonInfo.setLayoutData(gridData);
			RowLayout buttonRowLayout = new RowLayout();
			buttonRowLayout.spacing = 5;
			buttonInfo.setLayout(buttonRowLayout);
			settings.setupControl(buttonInfo);

			Button okButton = new Button(buttonInfo, settings.getStyle("Button.Style"));
			settings.setupControl(okButton);
			okButton.setText("&OK");
			// The listener switches on this Integer, so a button without it would fail the cast.
			okButton.setData(Integer.valueOf(OK_BTN));
			RowData rowData = new RowData();
			rowData.width = 60;
			okButton.setLayoutData(rowData);
			okButton.addSelectionListener(btnSelListener);

			Button cancelBtn = new Button(buttonInfo, settings.getStyle("Button.Style"));
			settings.setupControl(cancelBtn);
			cancelBtn.setText("Can&cel");
			cancelBtn.setData(Integer.valueOf(CANCEL_BTN));
			rowData = new RowData();
			rowData.width = 60;
			cancelBtn.setLayoutData(rowData);
			cancelBtn.addSelectionListener(btnSelListener);

			// Enter selects the OK button
			dialogShell.setDefaultButton(okButton);
			return comp;
		}
	}

	////////////////////////////////////////////////////////////////////
	// MARK: ButtonSelectionListener
	////////////////////////////////////////////////////////////////////
	class ButtonSelectionListener extends SelectionAdapter {
		public void widgetSelected(SelectionEvent e) {
			Button b = (Button) e.widget;
			switch (((Integer) b.getData()).intValue()) {
				case OK_BTN:
					// A false result leaves the dialog open so the user can correct the fields
					// named in the error message.
					if (showReportViewer()) {
						dialogShell.close();
					}
					break;
				case CANCEL_BTN:
					dialogShell.close();
					break;
			}
		}
	}

	/**
	 * Checks the parameters just entered: a facility, at least one status, and the dates by the
	 * report dialogs' rules. The errors are shown in a message.
	 * 
	 * @return false when there is an error in one of the fields, true otherwise
	 */
	private boolean validateFields(Map<String, String> params) {
		List<String> errors = new ArrayList<String>();
		// The value is null when no facility is chosen or when its display text is not in the
		// provider map.
		if (params.get("providerId") == null) {
			errors.add("Facility is required.");
		}
		// showReportViewer always puts this key, as an empty string when no box is checked, so
		// length() does not meet a null.
		if (params.get("ASSESSMENT_STATUS").length() == 0) {
			errors.add("Select at least one status.");
		}
		try {
			// The dates go through the shared form validator under its report date keys. Each
			// error becomes "code message".
			Map<String, FormData> authParams = new HashMap<String, FormData>(2);
			authParams.put("REPORTS_FROM_DATE",
					new FormData(new SingleData(params.get("start_date"), DataTypes.Type.Date)));
			authParams.put("REPORTS_TO_DATE",
					new FormData(new SingleData(params.get("end_date"), DataTypes.Type.Date)));
			for (ValidationError error : FormValidatorFactory.createValidator().validate(authParams)) {
				errors.add(error.getCode() + " " + error.getMessage());
			}
		} catch (ExpressionEngineException e) {
			// INFO exceptions are dropped and any other is logged without a dialog. Either way the
			// date check stops there, and the errors gathered so far are still shown.
			if (!e.getSeverity().equals(ExpressionEngineException.Severity.INFO)) {
				ExceptionHandler.handleException(e, false);
			}
		}
		// All errors appear in one message, one per line. For example, no facility and no status
		// give two lines.
		if (errors.size() > 0) {
			MessageDialog.setDefaultImage(null);
			MessageDialog.openError(dialogShell, "Error(s)", String.join("\n", errors));
			return false;
		}
		return true;
	}

	/**
	 * Validates the entered parameters and opens the report in the report viewer.
	 * 
	 * @return false if validation failed, true otherwise
	 */
	private boolean showReportViewer() {
		try {
			// The finally block restores the arrow cursor on every path, including a failed check
			// and an exception.
			dialogShell.setCursor(dialogShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

			Map<String, String> map = new HashMap<String, String>(8);
			// The box shows "name - facility id (state)"; the report selects the records of that
			// facility's patients by the provider's key
			Object provider = providerEditor.getEditorValue(null);
			// The combo box value is its display text. The provider map turns it into the provider
			// key that the report filters on.
			map.put("providerId", provider == null ? null : providerEditor.getProviderMap().get(provider));
			// providerName is set only when a facility resolved, so a missing facility leaves this
			// key out of the map.
			if (map.get("providerId") != null) {
				map.put("providerName", (String) providerEditor.getEditorValue("providerName"));
			}
			map.put("start_date", fromDate.getEditorValue(null).toString());
			map.put("end_date", toDate.getEditorValue(null).toString());
			StringBuilder statuses = new StringBuilder();
			for (Button statusButton : statusButtons) {
				if (statusButton.getSelection()) {
					// The separator is added only after the first checked box. Checked boxes "A"
					// and "C" give "A,C".
					statuses.append(statuses.length() > 0 ? "," : "").append(statusButton.getText());
				}
			}
			map.put("ASSESSMENT_STATUS", statuses.toString());
			map.put("ReportTitle", this.title);

			// The check runs before dateHeader is built, so the header is made only from dates
			// that passed.
			if (!validateFields(map)) {
				return false;
			}
			// Dashes become slashes. Start "01-01-2015" and end "03-31-2015" give "01/01/2015 thru
			// 03/31/2015".
			map.put("dateHeader", map.get("start_date").replaceAll("-", "/") + " thru "
					+ map.get("end_date").replaceAll("-", "/"));

			ReportViewerModel reportModel = new ReportViewerModel();
			// The same map is both the data source's input and the report's parameter map, so the
			// title, dates and statuses reach both.
			reportModel.setJrDataSource(new StatusReportJRDataSource(map));
			reportModel.setParameterMap(map);
			reportModel.setCompleteReportName(reportName);
			reportModel.setPartName(this.title);
			reportModel.setSessionFactory(ReportUtil.getSessionFactory());

			// The report opens in the dialog that getReportDialog returns, and its shell then gets
			// the focus.
			MultipleReportDialog dialog = MultipleReportDialog.getReportDialog();
			dialog.setReportModel(reportModel);
			dialog.open();
			dialog.getShell().setFocus();
		} catch (Exception e) {
			// The exception is logged without a dialog, and true is still returned, so OK closes
			// this dialog anyway.
			ExceptionHandler.handleException(e, false);
			return true;
		} finally {
			dialogShell.setCursor(dialogShell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
		return true;
	}
}

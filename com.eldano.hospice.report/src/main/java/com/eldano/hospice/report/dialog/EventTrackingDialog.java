/*
 * A modal SWT dialog collects an event category and a From/To date range, checks them with the
 * form validator, then opens a report viewer. The compiled report and the data source it uses are
 * chosen by the selected category. open builds the shell and lets ReportDialogForm fill it, which
 * stores the three editors in fields. ButtonSelectionListener sends OK to showReportViewer and
 * closes the shell only when that returns true. open must run before any button is pressed,
 * because dialogShell and the editors are assigned there and read by every later step.
 */
package com.eldano.hospice.report.dialog;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingAssessmentJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingPatientJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingProviderJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingUserJRDataSource;
import com.eldano.hospice.report.util.ReportUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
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
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.report.dialog.widget.IEditor;
import org.ifmc.qms.report.dialog.widget.ReportComposite;
import org.ifmc.qms.report.dialog.widget.ReportDateEditor;
import org.ifmc.qms.report.dialog.widget.ReportGroup;
import org.ifmc.qms.report.ui.dialog.MultipleReportDialog;
import org.ifmc.qms.report.ui.views.ReportViewerModel;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.ui.widget.WhiteSettings;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Dialog for getting report parameters for an event tracking reports
 */
public class EventTrackingDialog extends Dialog {
    
    /**
     * These editors stay null until createClientArea runs, and showReportViewer reads them when OK
     * is pressed.
     */
    private ComboBoxEditor eventComboEditor;
    private ReportDateEditor fromDate;
    private ReportDateEditor toDate;
    
    /**
     * Created in open and shared by the button listener, validateFields and showReportViewer for
     * cursors, error boxes and closing.
     */
    private Shell dialogShell;
    
    // Ids stored on the dialog buttons
    final static int OK_BTN = 0;
    
    /**
     * Each button carries its id as Integer data, and ButtonSelectionListener switches on that
     * value to tell OK from Cancel.
     */
    final static int CANCEL_BTN = 1;
    
    /**
     * One listener instance serves both buttons.
     */
    private ButtonSelectionListener btnSelListener = new ButtonSelectionListener();

    /**
     * Starts as the constructor value, but showReportViewer overwrites it when the event matches
     * one of the four combo entries. For any other event, the constructor value is passed to the
     * report model.
     */
    private String reportName; 

    private String title;
    
    /**
     * These are keys into the parameter map built in showReportViewer. EVENT's key is the same
     * literal "event" that showReportViewer also puts directly, so both puts write one entry.
     */
    private static String START_DATE = "start_date";

    private static String END_DATE = "end_date";
 
    private static String EVENT = "event";

    
    /**
     * The constructor.
     * 
     * @param parentShell  	the parent shell of the dialog
     * @param reportName    the name of the report
     * @param title         the title of the dialog and the report view
     */
    public EventTrackingDialog(Shell parentShell, String reportName, String title) {
        super(parentShell);       
        this.reportName = reportName;
        this.title = title;
    }

    /**
     * Creates the dialog, centers it on the primary monitor and runs
     * the event loop until the dialog is closed.
     */
    public void open()
    {
        // Create the dialog
        dialogShell = new Shell(getParent(), SWT.DIALOG_TRIM
                | SWT.APPLICATION_MODAL);

        // The parent's display supplies the monitor bounds for centering and drives the event loop
        // below.
        Display display = getParent().getDisplay();

        WhiteSettings setting = new WhiteSettings();

        GridLayout layout = new GridLayout();

        dialogShell.setLayout(layout);
        // White settings are applied to the shell before the client area is built inside it.
        setting.setupControl(dialogShell);

        // Create the Client area
        ReportDialogForm reportDialogForm = new ReportDialogForm();
        
        reportDialogForm.createControl(dialogShell, setting);
        
        // Center on the main monitor.
        dialogShell.pack();
        // A hint of -1 is SWT.DEFAULT, so this returns the preferred size after pack, with cached
        // layout data flushed.
        Point size = dialogShell.computeSize(-1, -1, true);
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        // Find the center of the monitor
        int x = (screenSize.width - size.x) / 2;
        // For a 1920 by 1080 monitor and a 400 by 300 dialog, x = (1920 - 400) / 2 = 760 and y =
        // (1080 - 300) / 2 = 390.
        int y = (screenSize.height - size.y) / 2;
        dialogShell.setLocation(x, y);

        dialogShell.setText(this.title);
        
        // open does not return until the shell is disposed, so callers block until OK succeeds or
        // Cancel is pressed.
        dialogShell.open();

        // Continue on shell dispatch loop
        while (!dialogShell.isDisposed()) {
            // readAndDispatch returns false when no events are pending, and the thread then sleeps
            // until the next one arrives.
            if (!display.readAndDispatch()) {
                display.sleep();
            }
        }
    }


    //////////////////////////////////////////////////////////////////
	// MARK: ReportDialogForm
	//////////////////////////////////////////////////////////////////
	
    class ReportDialogForm extends DefaultForm {
    	
		/* (non-Javadoc)
		 * @see org.ifmc.qms.ui.forms.DefaultForm#createClientArea(org.eclipse.swt.widgets.Composite, org.ifmc.qms.ui.widget.IWidgetSettings)
		 */
		protected Control createClientArea(Composite parent, IWidgetSettings settings) {

			// Create the container for the Client Area
	        Composite comp = new Composite(parent, settings.getStyle("Composite.Style"));
	        settings.setupControl(comp);

            // Two columns hold a label and its editor per row, and controls that fill a whole row
            // set horizontalSpan to 2.
            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginLeft = 20;
            gridLayout.marginRight = 20;

            comp.setLayout(gridLayout);

            GridData gridData = new GridData();

            Label requiredLabel = WidgetToolkit.createLabel(comp, "* = Required Field", 2);
            GridData requiredLabelData = (GridData) requiredLabel.getLayoutData();
            requiredLabelData.horizontalSpan = 2;
            settings.setupControl(requiredLabel);

            WidgetGridData editorGridData = DialogFactoryImpl.eINSTANCE.createWidgetGridData();
            editorGridData.setWidthHint(230);

            eventComboEditor = new ComboBoxEditor(settings);
            eventComboEditor.setLabelText("Event*");
            eventComboEditor.setRequired(true);
            // The four fixed strings returned below are compared exactly, after a trim, in
            // showReportViewer to choose the report. A change to any text here must be matched
            // there.
            eventComboEditor.setInput(new DefaultComboBoxValueAdapter() {
	    		protected IListContentProvider createListContentProvider(Object object) {
	    			return new DefaultAttributeListContentProvider() {
	    			
	    				public Object[] getElements(Object inputElement) {
	    					// inputElement is ignored, so the list is the same on every call.
	    					Object[] value = new Object[4];    					
	    			        value[0] = "HIS Record Data";
	    			        value[1] = "User";
	    			        value[2] = "Facility";
	    			        value[3] = "Patient";
	    					
	    					return value;
	    				}
	    	
	    			};	
	    			}
	        	}
            );
            // Asking for the field editor with comp as parent places its controls in the
            // two-column grid; the cast relies on ComboBoxEditor producing a ComboBoxFieldEditor.
            ComboBoxFieldEditor eventFieldEditor = (ComboBoxFieldEditor) eventComboEditor.getFieldEditor(comp);
            eventFieldEditor.setDropDown(true);
			
            Control[] assessmentStatusEditorCtl = eventFieldEditor.getControls(comp);

            gridData = new GridData();
            gridData.widthHint = 230;
            
            // Only the second control of the combo editor gets the 230-pixel width hint.
            assessmentStatusEditorCtl[1].setLayoutData(gridData);

            ReportGroup reportGroup = new ReportGroup();
			WidgetGridData reportGroupData = DialogFactoryImpl.eINSTANCE
					.createWidgetGridData();
			reportGroupData.setHorizontalAlignment(SWT.FILL);
			reportGroupData.setHorizontalSpan(2);
			reportGroupData.setVerticalAlignment(SWT.CENTER);
			// The "Event Date" group spans both columns, and the ReportComposite created inside it
			// holds the From and To editors.
			Composite reportGroupComposite = reportGroup.create(comp,
					"Event Date", true, null, reportGroupData);
	
			ReportComposite reportWidget = new ReportComposite();
			WidgetGridData compositeGrid = DialogFactoryImpl.eINSTANCE.createWidgetGridData();
			compositeGrid.setHorizontalAlignment(SWT.CENTER);
			compositeGrid.setHorizontalSpan(2);
			compositeGrid.setVerticalAlignment(SWT.CENTER);
			
			Composite reportComposite = reportWidget.create(reportGroupComposite, "Report Widget", true, null, compositeGrid);
			
			// Both dates are required. showReportViewer reads them with getEditorValue(null) and
			// calls toString on the result.
			fromDate = new ReportDateEditor();
			fromDate.create(reportComposite, "From", true, null, null);
			fromDate.setRequired(true);
	
			toDate = new ReportDateEditor();
			toDate.create(reportComposite, "To", true, null, null);
			toDate.setRequired(true);
	        
	        // Create a composite to hold the buttons
	        Composite buttonInfo = new Composite(comp, SWT.NONE);
	        
	        // Set grid information
	        gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
	        // The button row spans both columns and is centered under the editors.
	        gridData.horizontalSpan = 2;
	        buttonInfo.setLayoutData(gridData);

	        // Give the buttons a nice layout
	        RowLayout buttonRowLayout = new RowLayout();
	        buttonRowLayout.spacing = 5;
	        buttonInfo.setLayout(buttonRowLayout);
	        settings.setupControl(buttonInfo);

	        //	Create the OK button and add it to the buttonInfo composite
	        Button okButton = new Button(buttonInfo, settings.getStyle("Button.Style"));
	        settings.setupControl(okButton);
	        okButton.setText("&OK");
	        // This Integer is what the listener unboxes to tell the buttons apart.
	        okButton.setData(new Integer(OK_BTN));
	        RowData rowData = new RowData();
	        rowData.width = 60;
	        okButton.setLayoutData(rowData);
	        okButton.addSelectionListener(btnSelListener);

	        //	Create the Cancel button and add it to the buttonInfo composite
	        Button cancelBtn = new Button(buttonInfo, settings.getStyle("Button.Style"));
	        settings.setupControl(cancelBtn);
	        cancelBtn.setText("Can&cel");
	        cancelBtn.setData(new Integer(CANCEL_BTN));
	        rowData = new RowData();
	        rowData.width = 60;
	        cancelBtn.setLayoutData(rowData);
	        cancelBtn.addSelectionListener(btnSelListener);

	        // Set the OK button as the default one. This will be the button 
	        // that gets selected if the user hits Enter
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
			// Both registered buttons carry Integer data, so the cast and unboxing succeed for
			// them.
			switch (((Integer) b.getData()).intValue()) {
				case OK_BTN:
					// A false result means validation failed, so the dialog stays open for the
					// user to correct the fields.
					if (showReportViewer()){
						dialogShell.close();
					}
					break;
				case CANCEL_BTN:
					// Cancel disposes the shell without building a report, which ends the loop in
					// open.
					dialogShell.close();
					break;
			}
        }
    } 
    
    
    /**
	 * Called by the 'ok' function to check the parameters just entered are valid.
	 * If they're not an error message is shown.
	 * @return false when there is an error in one of the fields, true otherwise
	 */
	private boolean validateFields( Map<String, String> params){
		try {
			// FormData entries are keyed by the names the validator checks, and each value is
			// wrapped with its data type.
			Map<String, FormData> authParams = new HashMap<String, FormData>(3);

			// Each value passes through getFieldDateValue, so a field holding only dashes reaches
			// the validator as an empty string. The event value passes through the same call but
			// is typed as a String.
			authParams.put(
					"REPORTS_FROM_DATE",
					new FormData( new SingleData(getFieldDateValue( (String)params.get(START_DATE) ),DataTypes.Type.Date))
					);

			authParams.put(
					"REPORTS_TO_DATE",
					new FormData( new SingleData(getFieldDateValue( (String)params.get(END_DATE) ),DataTypes.Type.Date))
					);

			authParams.put(
					"REPORTS_EVENT",
					new FormData( new SingleData(getFieldDateValue((String)params.get(EVENT)),DataTypes.Type.String))
					);

			FormValidator validator = FormValidatorFactory.createValidator();
			List<ValidationError> errors = validator.validate(authParams);
			if (errors.size() > 0){
				StringBuffer sb = new StringBuffer(0);
				// All errors are joined into one message. Two errors give "code1 msg1\ncode2
				// msg2", with no trailing newline because the last index skips the append.
				for (int i=0; i<errors.size(); i++){
					ValidationError error = errors.get(i);
					sb.append(error.getCode() + " " + error.getMessage() );
					if ( (i) != errors.size() - 1 ){
						sb.append("\n");
					}
				}
				ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
				// StringUtils.equals is null-safe, so a missing session or attribute takes the
				// plain error path below.
				String enable508 = session == null ? null : (String)session.getAttribute( "enable508features" );

				if( StringUtils.equals( enable508, Boolean.TRUE.toString() ) )
				{
					// With 508 features enabled the dialog is hidden while the errors are shown
					dialogShell.setVisible( false );
					
					MessageDialog.setDefaultImage( null );
					MessageDialog.openError( dialogShell, "Error(s)", sb.toString());
					// After the modal error box is dismissed, the shell is shown again and forced
					// active so focus returns to it.
					dialogShell.setVisible( true );
					dialogShell.forceActive();				
				}
				else
				{
					MessageDialog.setDefaultImage( null );
					MessageDialog.openError( dialogShell, "Error(s)", sb.toString());
				}				

				// Returning false keeps the dialog open.
				return false;
			}
			return true;
		} catch (ExpressionEngineException e) {
			// INFO severity is dropped silently and any other severity is reported. Both cases
			// return true, so the report still opens.
			if ( ! e.getSeverity().equals(ExpressionEngineException.Severity.INFO) ){
				ExceptionHandler.handleException(e, false);
			}
			return true;
		}
	}


    /**
     * Validates the entered parameters and opens the report for the
     * selected event in the report viewer.
     * 
     * @return false if validation failed, true otherwise
     */
    private boolean showReportViewer(){
        try {
            
            // The wait cursor is restored to an arrow in the finally block, whichever way the
            // method exits.
            dialogShell.setCursor(dialogShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));

            Map<String, String> map = new HashMap<String, String>(5);
            // toString requires a non-null editor value. An exception thrown here is caught below,
            // reported, and still returns true, so the dialog closes.
            map.put(START_DATE, fromDate.getEditorValue(null).toString());
            map.put(END_DATE, toDate.getEditorValue(null).toString());
            map.put(EVENT, eventComboEditor.getValue().toString());
            // Same key as EVENT, so this rewrites the entry with the same value.
            map.put("event", eventComboEditor.getValue().toString());
            // The title entry is the same for every event category.
            map.put("ReportTitle", "HIS Record Data Entry - By Status");
            
            // This is being used to validate only, they will still be used.	
            if (!validateFields( map ))
            {
            	return false;
            }
            // Get the current logged in user
            String currentUser = "";
            // With no session the requester is recorded as "unknown"; otherwise the id of the USER
            // attribute is used.
            ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
            
            if (session == null) {
                currentUser = "unknown";
            } 
            else {
                User user = (User) session.getAttribute("USER");
                currentUser = user.getId();
            }
            
            // Set the current logged in user
            map.put("requestedUser", currentUser);

            // Set the Date Range Header param
            String fromDateStr = fromDate.getEditorValue(null).toString();        
            // Each dash in both dates becomes a slash, and the header reads "<from> thru <to>".
            fromDateStr = fromDateStr.replaceAll("-", "/");            
            String toDateStr = toDate.getEditorValue(null).toString();        
            toDateStr = toDateStr.replaceAll("-", "/");
            String headerDate = fromDateStr + " thru " + toDateStr;
            map.put("dateHeader", headerDate);

            // Determine which report to show, based on the event filter
            String event = eventComboEditor.getValue().toString().trim();
            
            ReportViewerModel reportModel = new ReportViewerModel();
            // The combo value is matched against the four entries to choose both the compiled
            // report path and the data source, and each data source is built from the same map.
            if (event.equals("HIS Record Data")) {
                this.reportName = "platform:/plugin/com.eldano.hospice.report/reports/event_tracking_assessment.jasper";
                reportModel.setJrDataSource(new EventTrackingAssessmentJRDataSource(map));
            }
            else if (event.equals("User")) {
                this.reportName = "platform:/plugin/com.eldano.hospice.report/reports/event_tracking_employee.jasper";
                reportModel.setJrDataSource(new EventTrackingUserJRDataSource(map));
                
            }
            else if (event.equals("Facility")) {
                this.reportName = "platform:/plugin/com.eldano.hospice.report/reports/event_tracking_provider.jasper";
                reportModel.setJrDataSource(new EventTrackingProviderJRDataSource(map));
            }
            else if (event.equals("Patient")) {
                // When the event matches none of the four entries, no data source is set and
                // reportName keeps its earlier value.
                reportModel.setJrDataSource(new EventTrackingPatientJRDataSource(map));
                this.reportName = "platform:/plugin/com.eldano.hospice.report/reports/event_tracking_resident.jasper";
            }
            
            // The map also serves as the report parameter map, now including requestedUser and
            // dateHeader, which were added after validation.
            reportModel.setParameterMap(map);
            reportModel.setCompleteReportName(reportName);
            reportModel.setPartName(this.title);
            reportModel.setSessionFactory(ReportUtil.getSessionFactory());
            
            // The viewer is fetched through a static accessor, given the model, opened and then
            // focused.
            MultipleReportDialog dialog = MultipleReportDialog.getReportDialog();
            dialog.setReportModel(reportModel);
            dialog.open();
            dialog.getShell().setFocus();
            
        }
        catch (Exception e) {
            // Any exception is reported without rethrowing, and the method returns true, so the OK
            // handler still closes the dialog.
            ExceptionHandler.handleException(e, false);
            return true;
        }
        finally
        {
			// This finally block runs before the listener closes the shell, so the cursor is reset
			// on every path.
			dialogShell.setCursor(dialogShell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
        }
        return true;
    }
    
    
    // Extract the value from the passed in editor.  
    public Object getValue(IEditor editor, String reportParamName)
    {
    	// The parameter name is passed on to the editor, which decides what value to return for
    	// it.
    	Object obj = editor.getEditorValue(reportParamName);
    	return obj;
    }

    /**
	 * If the passed in date is nothing but dashes then an empty string is returned.
	 */
	private String getFieldDateValue( String value )
	{
		// Replace the "-" symbols with " ".
		String newValue = value.trim().replaceAll( "-", " " ).trim();
		
		// If the new value is "empty" then return an empty string otherwise just return the
		// value.
		if ( newValue.trim().equals( "" ) )
		{
			// For example, "--" becomes "  " after the replace, trims to "", and returns empty.
			return "";
		}
		else
		{
			// The original argument is returned untrimmed and with its dashes, not the
			// space-replaced copy.
			return value;
		}		
	}
}

/*
 * Lets the user choose how many extra signature lines to print (0 to 40, default 12) on the
 * assessment report for the single topic whose id is passed to the constructor. open builds the
 * shell through the inner form and blocks in its own event loop until the shell is disposed. OK
 * runs showReportViewer, which validates the field through validateFields into signatureCount and
 * builds the report parameters. It then looks up the topic to name the report tab and opens the
 * report. Cancel, or a successful OK, closes the shell and lets open return.
 */
package com.eldano.hospice.topic.ui.dialog;

import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.report.jreports.jrimpl.AssessmentReportJRDataSource;
import com.eldano.hospice.report.util.ReportQuestionInfo;
import com.eldano.hospice.report.util.ReportUtil;

import java.util.HashMap;
import java.util.Iterator;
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
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.dialog.WidgetGridData;
import org.ifmc.qms.dialog.impl.DialogFactoryImpl;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.expression.engine.utils.NumberUtils;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.report.dialog.widget.TextFieldEditor;
import org.ifmc.qms.report.ui.dialog.MultipleReportDialog;
import org.ifmc.qms.report.ui.views.ReportViewerModel;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.ui.widget.WhiteSettings;

public class SignatureLinesNumberDialog extends Dialog {
    
	private Topic model;
	
	static final int OK_BTN = 0;

	static final int CANCEL_BTN = 1;
	
	private int action = OK_BTN;
	
	private TextFieldEditor textFieldEditor;
	
	private ButtonSelectionListener btnSelListener = new ButtonSelectionListener();
	
    /**
     * Additional signature lines for the report; validateFields resets it to 12 and then
     * overwrites it with the parsed entry.
     */
    private int signatureCount = 12;
    
    private String userId;
    
	/**
	 * The topic being reported, used both as a report parameter and as the key of the lookup that
	 * names the report tab.
	 */
	private String topicId;
	
    /**
     * Created in open and used by the form, the listener and validation, so open must run before
     * any of them.
     */
    private Shell dialogShell;
    
	
	/**
	 * Create the dialog
	 * 
	 * @param parentShell
	 * @param userId 
	 * @param topicId
	 */
	public SignatureLinesNumberDialog(Shell parentShell, String userId, String topicId) {
		super(parentShell);
		
		this.userId = userId;
		this.topicId = topicId; 
	}

    /**
     * Open method must be called
     */
    public void open() {
    	
    	String title = "HIS Record Report";
    	// Builds the form, centers the shell and then pumps events until the shell is disposed, so
    	// the caller stays blocked while the dialog is showing.
    	dialogShell = new Shell(this.getParent(),SWT.APPLICATION_MODAL |SWT.DIALOG_TRIM); 
    	Display display = this.getParent().getDisplay();    	
    	WhiteSettings setting = new WhiteSettings();
		GridLayout layout = new GridLayout();
		dialogShell.setLayout(layout);		
		setting.setupControl(dialogShell);

		ReportDialogForm reportDialogForm = new ReportDialogForm(); 
		reportDialogForm.createControl(dialogShell, setting);		
	    // Packing first lays out the form so that computeSize and the centering below use its real
	    // size.
	    dialogShell.pack();
		
	    Point size = dialogShell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
	    Rectangle screenSize = display.getPrimaryMonitor().getBounds();
	        	    
		// For a 1280-pixel-wide monitor and a 400-pixel-wide dialog, x = (1280 - 400) / 2 = 440.
		int x = (screenSize.width - size.x)/2;
		int y = (screenSize.height - size.y)/2;
	    dialogShell.setLocation(x, y);
	    dialogShell.setText(title);
	    dialogShell.open();
	        	    
	    // Set up the event loop.
	    while (!dialogShell.isDisposed()) {
	    	if (!display.readAndDispatch()) {
	    		// If no more entries in the event queue
	    		display.sleep();
	    	}
	    }
	}

	/**
	 * Lays out a two-column form: the required-field note, the signature-lines text field, and a
	 * centered row holding OK and Cancel.
	 */
	class ReportDialogForm extends DefaultForm {
		protected Control createClientArea(Composite parent, IWidgetSettings settings) {
			
			Composite comp = new Composite(parent, settings.getStyle("Composite.Style"));
			settings.setupControl(comp);			
			GridLayout gridLayout = new GridLayout(2, false);
			gridLayout.marginLeft = 20;
			gridLayout.marginRight = 20;
			comp.setLayout(gridLayout);
			GridData gridData = null;
			
			//*=Reguired Field			
			Label requiredLabel = WidgetToolkit.createLabel(comp, "* = Required Field", 2);
			GridData requiredLabelData = (GridData)requiredLabel.getLayoutData();
			requiredLabelData.horizontalSpan = 2;
			settings.setupControl(requiredLabel);	

			WidgetGridData editorGridData1 = DialogFactoryImpl.eINSTANCE.createWidgetGridData();
			editorGridData1.setWidthHint(230);		
			textFieldEditor = new TextFieldEditor();
			// A two-character limit means values of 100 and above cannot be typed; validateFields
			// narrows the accepted range to 0-40.
			textFieldEditor.setTextLimit(2);
			
			WidgetGridData editorGridData2 = DialogFactoryImpl.eINSTANCE.createWidgetGridData();
			editorGridData2.setWidthHint(230);		
			textFieldEditor.create(comp, "Additional Signature Lines", true, null, editorGridData2);
			textFieldEditor.setTextLimit(2);
			
		    //default to 12
			textFieldEditor.getTextField().setText("12");
		    
			//Buttons OK and Cancel
		    Composite buttonInfo = new Composite(comp, SWT.NONE);
			gridData = new GridData(SWT.CENTER,SWT.CENTER,true,true);
			gridData.horizontalSpan = 2;
			buttonInfo.setLayoutData(gridData);
			
			RowLayout buttonRowLayout = new RowLayout();
			buttonRowLayout.spacing = 5;
			buttonInfo.setLayout(buttonRowLayout);
			settings.setupControl(buttonInfo);
			
			Button okButton = new Button(buttonInfo, settings.getStyle("Button.Style"));
			settings.setupControl(okButton);
			okButton.setText("&OK");
			// ButtonSelectionListener switches on this Integer to tell OK from Cancel.
			okButton.setData(new Integer(OK_BTN));
			RowData rowData = new RowData();
			rowData.width = 60;
			okButton.setLayoutData(rowData);	
			okButton.addSelectionListener(btnSelListener);		
			
			Button cancelBtn = new Button(buttonInfo,settings.getStyle("Button.Style"));
			settings.setupControl(cancelBtn);
			cancelBtn.setText("Can&cel");
			cancelBtn.setData(new Integer(CANCEL_BTN));
			rowData = new RowData();
			rowData.width = 60;
			cancelBtn.setLayoutData(rowData);
			cancelBtn.addSelectionListener(btnSelListener);

			// Pressing Enter in the dialog triggers OK.
			dialogShell.setDefaultButton(okButton);		

			return comp;
		} 
	}	
	
	//===============================================================
	//======================= LISTENERS =============================
	//===============================================================
	class ButtonSelectionListener extends SelectionAdapter {
		/**
		 * Cancel always closes the shell; OK closes it only when showReportViewer returns true, so
		 * after a validation error the user can correct the entry.
		 */
		public void widgetSelected(SelectionEvent event) {
			Button button = (Button) event.widget;

			switch (((Integer) button.getData()).intValue()) {
				case SignatureLinesNumberDialog.CANCEL_BTN:
					dialogShell.close();
					break;
				case SignatureLinesNumberDialog.OK_BTN:
					boolean viewReport = showReportViewer();
					if(viewReport) {
						dialogShell.close();
					}
					break;
				default:
						// Nothing to do
					break;
			}
		}		
	} 	
	
	/**
	 * Returns false only when validation fails. Otherwise it opens one report and returns true. A
	 * caught exception is reported and also yields true, which closes the dialog. The finally
	 * block restores the arrow cursor on every path.
	 */
	private boolean showReportViewer() 	{
		try {
			
			dialogShell.setCursor(dialogShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));		
			
			Map<String, Object> map = new HashMap<String, Object>(6);
			
			// validateFields shows its own error message, so the false branch adds none.
			boolean validationPassed = validateFields(map);
			
			if(validationPassed) {
				
				//Get the report data ready
				ReportQuestionInfo reportQuestions = ReportUtil.createReportQuestions(this.topicId);				
				
				// The count goes in as text; for example, 12 becomes "12".
				map.put("ReportTitle", "HIS Record Report");
				map.put("topic_id", topicId);
				map.put("user", userId);
				map.put("signatureCountStr", new StringBuilder().append(getSignatureCount()).toString());				
				map.put("ReportQuestionInfo", reportQuestions);
				
				ReportViewerModel reportModel = new ReportViewerModel();
				reportModel.setParameterMap(map);
	
				//Return the Topic Name and Patient Last, First
				TopicDAO topicDao = new TopicDAO();
				CriteriaQuery criteriaQuery = new CriteriaQuery();
				// Matches topics whose id property equals the constructor's topicId.
				criteriaQuery.add(new Criterion[] {Restrictions.eq("id", topicId)});							
				List<Topic> patientTopics = (topicDao.find(criteriaQuery));				
				
				String patientName = "";
				String toolTip = "";
				
				// Only the first result is read before the break; if there are no results,
				// patientName and toolTip keep their initial values.
				for (Iterator<Topic> i = patientTopics.iterator(); i.hasNext();) {
					Topic topic = (Topic)i.next();
					
					//Patient Name
					patientName = topic.getPatient().getLastName();
					// The tab name is "Last, First", or only the last name when the first name is
					// null or empty.
					if (topic.getPatient().getFirstName()!= null && !topic.getPatient().getFirstName().equals("")) {
						patientName = patientName + ", " + topic.getPatient().getFirstName();
					}
					
					//Tool tip
					toolTip = topic.getName() + " - " + patientName; 
					
					break;
				}

				reportModel.setCompleteReportName("platform:/plugin/com.eldano.hospice.report/reports/assessment_report.jasper");
				reportModel.setPartName(patientName);
				reportModel.setToolTip(toolTip);
				
				// The data source is built from the same map that was set as the report's
				// parameters.
				AssessmentReportJRDataSource assessmentReportJRDataSource = new AssessmentReportJRDataSource(map);	
				reportModel.setJrDataSource(assessmentReportJRDataSource);
	
				reportModel.setSessionFactory(ReportUtil.getSessionFactory());
				
				// The report model is set on the dialog returned by getReportDialog before that
				// dialog is opened.
				MultipleReportDialog dialog = MultipleReportDialog.getReportDialog();  
				dialog.setReportModel(reportModel);
				dialog.open();
				dialog.getShell().setFocus();
				
				return true;
			}
			else {
				return false;
			}
		}
		catch(Exception e) {
			ExceptionHandler.handleException(e, false);			
		}		
		finally {
			dialogShell.setCursor(dialogShell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
		}
		return true;
	}
	
	/**
	 * Accepts the field only if it parses as a whole number from 0 to 40. For example, "7" passes,
	 * while "45" parses but fails the range check. On failure it shows an error message and
	 * returns false. On success it stores the value through setSignatureCount and returns true.
	 */
	private boolean validateFields(Map<String, Object> params) {
		//Default values
		signatureCount = 12;
		boolean error = true;

		//runs from 0 - 40

		if((textFieldEditor.getTextField().getText() != null) )
		{
			String sigValue = textFieldEditor.getTextField().getText().toString();
			
			// Only text that NumberUtils accepts as an integer reaches the Integer conversion
			// below.
			if(NumberUtils.isNumericInteger(sigValue)) {	
				signatureCount = new Integer(sigValue);
				if((signatureCount >= 0) && (signatureCount <= 40)) {
					error = false;
				}
			}
		}

		if(error) {
			MessageDialog.setDefaultImage(null);
			MessageDialog.openError(dialogShell,"Error(s)",
					"Additional Signature Lines must be 0 - 40");
			return false;
		}
	
		setSignatureCount(signatureCount);
		
		return true;
	}
	
	 /**
     * 
     * @return Topic
     */
    public Topic getModel() {
        return model;
    }
   
    /**
     * Delegates to NumberUtils; validateFields calls NumberUtils directly, not this method.
     */
    public boolean isNumericInteger(String value) {
    	return NumberUtils.isNumericInteger(value);
    }
    
    /**
     * 
     * @param model
     */
    public void setModel(Topic model) {
        this.model = model;
    }
   
    /**
     * 
     * @return int
     */
    public int getAction() {
        return action;
    }
    
	public void dispose() {
	}
	
	/**
	 * Read when the signatureCountStr report parameter is built; it holds the value set by the
	 * last validation.
	 */
	public int getSignatureCount() {
		return signatureCount;
	}

	public void setSignatureCount(int signatureCount) {
		this.signatureCount = signatureCount;
	}
}

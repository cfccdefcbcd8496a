/*
 * Shows a modal chooser of what to do with a hospice record (Topic) and reports the choice as an
 * integer action code. The caller sets the record with setModel and then calls open. open builds
 * radio buttons from the record name prefix, its EXPORTED status and the current user's role, then
 * blocks in its own event loop until the shell is disposed. OK runs requestAndSave, which maps the
 * selected radio to a code, fires a property change for the record and closes the shell; the
 * caller then reads getAction and the boolean open returned. Cancel closes the shell and open
 * returns false.
 */
package com.eldano.hospice.topic.ui.dialog;

import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.topic.impl.AbstractionManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.PerspectiveUtils;

public class CorrectionInactivationDialog {
	
    private Shell shell;
    private List<String> actionDisplay;
    private Topic model;
    /**
     * Becomes true only when requestAndSave finishes without an exception; open returns it to the
     * caller.
     */
    private boolean isOk = false;
    private Button readOnlyButton;
    private Button correctionButton;
    private Button inactivationButton;
    private Button resetButton;
    private Button extraButton;
    private Button copyButton;
    /**
     * Code set by requestAndSave: 1 read-only, 2 correction, 3 inactivation, 4 reset, 5
     * extraButton, 6 copy. It starts at 0 and keeps its value when no listed radio is selected or
     * the dialog is cancelled.
     */
    private int action = 0;

    /**
     * Requires setModel beforehand, because the model's status and name are read at once; returns
     * only after OK or Cancel has disposed the shell.
     */
    public boolean open(Shell parentShell) {
    	IWidgetSettings setting = new DefaultSettings();
        shell = new Shell(parentShell, SWT.TITLE | SWT.BORDER | SWT.APPLICATION_MODAL);
        Composite group = new Composite(shell, setting.getStyle("Composite.Style"));
        try {

    		// Set when another record of the original type exists for the same patient and admit
    		// date, which hides the copy option.
    		boolean copyExists = false;
	    	
            FillLayout fillLayout = new FillLayout();
            shell.setLayout(fillLayout);
            setting.setupControl(shell);

            GridLayout gridLayout = new GridLayout();
            gridLayout.numColumns = 2;
            gridLayout.marginTop = 15;
            gridLayout.marginBottom = 15;
            gridLayout.marginLeft = 30;
            gridLayout.marginRight = 30;
            group.setLayout(gridLayout);
            setting.setupControl(group);

            group.setLayout(new GridLayout());
            final FormToolkit toolkit = new FormToolkit(group.getDisplay());
            // The toolkit is tied to the group's lifetime, so its resources are released when the
            // dialog closes.
            group.addDisposeListener(new DisposeListener() {
                public void widgetDisposed(DisposeEvent event) {
                    toolkit.dispose();
                }
            });
            actionDisplay = new ArrayList<String>();

            // The current user comes from the active perspective's session under the key USER, and
            // every role check below uses it.
            ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		    User currentUser = (User) session.getAttribute("USER");
		    Boolean isStatusExport = false;
		    
		    // Only an EXPORTED status gives the shell a title; the same flag later restricts the
		    // reset option.
		    if (model.getStatus().equals("EXPORTED")) {
		    	isStatusExport = true;
		    	shell.setText("Exported HIS Record");
		    }
            
		    // For HA- records a system admin gets correction and inactivation radios. Reset is
		    // offered unless the user is data entry and the record is exported; for example, a
		    // data-entry user who is not an admin sees only read-only mode on an EXPORTED HA-
		    // record.
		    if (model.getName().contains("HA-")) {
		    	if (AdminUtil.isUserSystemAdmin(currentUser)) {
		    		 actionDisplay.add("Reset Status and Edit");
		    	     correctionButton = toolkit.createButton(group, "Create a correction record", SWT.RADIO);
		             correctionButton.setBackground(group.getBackground());
		             inactivationButton = toolkit.createButton(group, "Create an inactivation record", SWT.RADIO);
		             inactivationButton.setBackground(group.getBackground());
		    	}
		    	if (!AdminUtil.isTheUserDataEntry(currentUser) || !isStatusExport) {
		            resetButton = toolkit.createButton(group, "Reset Status and Edit", SWT.RADIO);
		            resetButton.setBackground(group.getBackground());
		    	}
			} else if (model.getName().contains("HD-")) {
		    	if (AdminUtil.isUserSystemAdmin(currentUser)) {
		    		 actionDisplay.add("Reset Status and Edit");
		    	     correctionButton = toolkit.createButton(group, "Create a correction record", SWT.RADIO);
		             correctionButton.setBackground(group.getBackground());
		             inactivationButton = toolkit.createButton(group, "Create an inactivation record", SWT.RADIO);
		             inactivationButton.setBackground(group.getBackground());
		    	} else if (AdminUtil.isTheUserDataEntry(currentUser)) {
		    		 actionDisplay.add("Reset Status and Edit");
		    	}
		    	if (!AdminUtil.isTheUserDataEntry(currentUser) || !isStatusExport) {
		            resetButton = toolkit.createButton(group, "Reset Status and Edit", SWT.RADIO);
		            resetButton.setBackground(group.getBackground());
		    	}
		    }

		    if (model.getName().contains("XX-")) {

		    	Patient patient = model.getPatient();
		    	Date admitDate = model.getAdmitDate();
		    	String origId = model.getOrigId();
		    	String originalAssessmentType = "HA-HART Admission";
		    	
	            // The original assessment type comes from the determination with question code
	            // A0250: "01" gives the admission type and "09" the discharge type. Anything else
	            // keeps the admission default, and with several such entries the last one iterated
	            // wins.
	            Set<AssessmentDetermination> aDSet = model.getAssessmentDetermination();
	        	Iterator<AssessmentDetermination> assessmentDetermination = aDSet.iterator();
	        	while (assessmentDetermination.hasNext()) {
	        		AssessmentDetermination ad = assessmentDetermination.next(); 
	        		if (ad.getQuestionCode().equals("A0250")) {
	        			if (ad.getName().equals("01")) {
	        				originalAssessmentType = "HA-HART Admission";
	        			} else if (ad.getName().equals("09")) {
	        				originalAssessmentType = "HD-HART Discharge";
	        			}
	        		}
	        	}

		    	// Looks for another record of the original type with the same patient and admit
		    	// date but a different origId; any hit sets copyExists. A failed search is only
		    	// printed, so copyExists stays false and the copy option still shows.
		    	CriteriaQuery cq = new CriteriaQuery();
		        cq = new CriteriaQuery();
		        TopicDAO topicDAO = new TopicDAO();
		        cq.add(new Criterion[] { Restrictions.eq("patient", patient) });
		        cq.add(new Criterion[] { Restrictions.eq("admitDate", admitDate) });
		        cq.add(new Criterion[] { Restrictions.ne("name", "XX-HART Inactivation") });
		        cq.add(new Criterion[] { Restrictions.eq("name", originalAssessmentType) });
		        cq.add(new Criterion[] { Restrictions.ne("origId", origId) });
		        try {
			        List<Topic> daos = (List<Topic>) topicDAO.find(cq);
			        if (daos.size() > 0) {
			        	copyExists = true;
			        }
		        } catch (SearchException searchException) {
		            DataModelUtil.printStackTrace(searchException);
		        }
	    		if (AdminUtil.isUserSystemAdmin(currentUser)) {
	    			 actionDisplay.add("Create a correction record");
       			     if (!copyExists) {
       		    	     actionDisplay.add("Create a copy record");
       			     }
    		    	 actionDisplay.add("Reset Status");
		    	} else if (AdminUtil.isTheUserDataEntry(currentUser)) {
		    		 actionDisplay.add("Reset Status");
		    	}
	            // Cleared so that requestAndSave cannot report codes 2 or 3 for XX- records,
	            // whatever the prefix checks above created.
	            correctionButton = null;
	            inactivationButton = null;
    			// The copy radio needs both no existing copy and a user who is not data entry.
    			if (!copyExists && !AdminUtil.isTheUserDataEntry(currentUser)) {
		            copyButton = toolkit.createButton(group, "Create a copy record", SWT.RADIO);
		            copyButton.setBackground(group.getBackground());
    			}
		    	if (!AdminUtil.isTheUserDataEntry(currentUser) || !isStatusExport) {
		            resetButton = toolkit.createButton(group, "Reset Status", SWT.RADIO);
		            resetButton.setBackground(group.getBackground());
		    	}
		    }
		    
            // Read-only mode is added after all role-dependent radios, so it is the last choice in
            // the list.
            readOnlyButton = toolkit.createButton(group, "Open this HIS record in read only mode", SWT.RADIO);
            readOnlyButton.setBackground(group.getBackground());
        } catch (Exception e) {
        	e.printStackTrace();
        }
        Composite buttonInfo = new Composite(group, SWT.NONE);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.horizontalSpan = 2;
        buttonInfo.setLayoutData(gridData);
        RowLayout buttonRowLayout = new RowLayout();
        buttonRowLayout.marginLeft = 50;
        buttonRowLayout.spacing = 5;
        buttonInfo.setLayout(buttonRowLayout);
        setting.setupControl(buttonInfo);
        
        // OK runs requestAndSave and is made the default button, so Enter triggers it.
        Button changePwdButton = new Button(buttonInfo, setting.getStyle("Button.Style"));
        setting.setupControl(changePwdButton);
        changePwdButton.setText("&OK");
        RowData rowData = new RowData();
        rowData.width = 115;
        changePwdButton.setLayoutData(rowData);
        changePwdButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                requestAndSave();
            }
        });
        shell.setDefaultButton(changePwdButton);

        Button cancelBtn = new Button(buttonInfo, setting.getStyle("Button.Style"));
        setting.setupControl(cancelBtn);
        cancelBtn.setText("Can&cel");
        rowData = new RowData();
        rowData.width = 50;
        cancelBtn.setLayoutData(rowData);
        // Cancel leaves action untouched and makes open return false.
        cancelBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                event.doit = true;
                isOk = false;
                shell.dispose();
            }
        });
        shell.pack();

        // Centers the dialog on the primary monitor: for a 1920x1080 screen and a 400x200 dialog,
        // x = (1920-400)/2 = 760 and y = (1080-200)/2 = 440.
        Point size = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
        Display display = shell.getDisplay();
        Rectangle screenSize = display.getPrimaryMonitor().getBounds();
        int x = (screenSize.width - size.x) / 2;
        int y = (screenSize.height - size.y) / 2;
        shell.setLocation(x, y);

        shell.open();
        // Local event loop that makes open block; it ends when OK or Cancel disposes the shell.
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
        return isOk;
    }

	public Topic getModel() {
		return model;
	}

	public void setModel(Topic model) {
		this.model = model;
	}
	
    public int getAction() {
        return action;
    }
    
    /**
     * The null checks are needed because which radios exist depends on the record name and the
     * user role; each field is cleared after disposal.
     */
    public void dispose() {
        if (readOnlyButton != null) {
        	readOnlyButton.dispose();
        }
        readOnlyButton = null;
        if (correctionButton != null) {
        	correctionButton.dispose();
        }
        correctionButton = null;
        if (inactivationButton != null) {
        	inactivationButton.dispose();
        }
        inactivationButton = null;
        if (resetButton != null) {
        	resetButton.dispose();
        }
        resetButton = null;
        if (extraButton != null) {
        	extraButton.dispose();
        }
        extraButton = null;
        if (copyButton != null) {
        	copyButton.dispose();
        }
        copyButton = null;
    }

    /**
     * Called from OK. The finally block disposes the shell whether or not this succeeds, which
     * ends open's loop, and isOk stays false if anything throws.
     */
    private void requestAndSave() {
        try {
            shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        
        	Topic topic = getModel();
        	// map the selected radio button to an action code
        	if (readOnlyButton.getSelection()) {
        		action = 1;
        	}
        	// The checks run in order and a later match overwrites an earlier one; radios that
        	// share one parent normally allow only one selection.
        	if (correctionButton != null && correctionButton.getSelection()) {
        		action = 2;
        	}
        	if (inactivationButton != null && inactivationButton.getSelection()) {
        		action = 3;
        	}
        	if (resetButton != null && resetButton.getSelection()) {
        		action = 4;
        	}
        	if (extraButton != null && extraButton.getSelection()) {
        		action = 5;
        	}
        	if (copyButton != null && copyButton.getSelection()) {
        		action = 6;
        	}
            // Listeners are notified before isOk is set, so an exception thrown from them makes
            // open return false.
            AbstractionManager.getInstance().firePropertyChange(topic);
            isOk = true;
        } catch (Exception e) {
            ExceptionHandler.handleException(e, false);
        } finally {
            shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            shell.dispose();
        }
    }
    
}

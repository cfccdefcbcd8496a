/*
 * Form for changing a record's status: a combo box lists the statuses supplied by
 * AbstractionManager, with the record's current status preselected, above OK and Cancel buttons.
 * The caller constructs it with the shell it should close, sets the model and then calls
 * createControl. OK stores the chosen status upper-cased through TopicDAO, notifies
 * AbstractionManager listeners and disposes the shell; Cancel disposes the shell without saving.
 */
package com.eldano.hospice.topic.ui.dialog;

import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.impl.AbstractionManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.widget.IWidgetSettings;

public class ModifyStatusForm extends DefaultForm {

    /**
     * The shell that OK and Cancel close and that receives the default button; setShell can
     * replace it before createControl.
     */
    protected Shell shell;
    protected ComboBoxEditor statusEditor;
    private Collection<String> statusList;
    private List<String> statusDisplay;
	private Topic model;

    public ModifyStatusForm(Shell parentShell) {
        shell = parentShell;
    }

    /**
     * Fetches the status list again on each createControl call; statusDisplay holds trimmed
     * copies, while the combo itself is filled from the untrimmed statusList.
     */
    protected void init() {
        this.statusList = AbstractionManager.getInstance().getAdjAbstractionStatus();
        statusDisplay = new ArrayList<String>();
        for (String s : statusList) {
        	statusDisplay.add(s.trim());
        }
    }

    @Override
    public Control createControl(Composite composite, IWidgetSettings iwidgetsettings) {
        init();
        Composite group = new Composite(composite, iwidgetsettings.getStyle("Composite.Style"));
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginTop = 15;
        layout.marginBottom = 15;
        layout.marginLeft = 30;
        layout.marginRight = 30;
        group.setLayout(layout);
        iwidgetsettings.setupControl(group);
        try {
            statusEditor = new ComboBoxEditor(iwidgetsettings);
            statusEditor.setLabelText("Status");
            statusEditor.setInput(new ComboBoxAdapter());
            statusEditor.setValue(this.getModel().getStatus());
            ComboBoxFieldEditor statusFieldEditor = (ComboBoxFieldEditor) (Object) statusEditor.getFieldEditor(group);
            statusFieldEditor.getControls(group);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, true);
        }
        // The button row spans both grid columns.
        Composite buttonInfo = new Composite(group, SWT.NONE);
        GridData gridData = new GridData(GridData.HORIZONTAL_ALIGN_FILL);
        gridData.horizontalSpan = 2;
        buttonInfo.setLayoutData(gridData);
        RowLayout buttonRowLayout = new RowLayout();
        buttonRowLayout.marginLeft = 50;
        buttonRowLayout.spacing = 5;
        buttonInfo.setLayout(buttonRowLayout);
        iwidgetsettings.setupControl(buttonInfo);
        
        Button changePwdButton = new Button(buttonInfo, iwidgetsettings.getStyle("Button.Style"));
        iwidgetsettings.setupControl(changePwdButton);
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

        Button cancelBtn = new Button(buttonInfo, iwidgetsettings.getStyle("Button.Style"));
        iwidgetsettings.setupControl(cancelBtn);
        cancelBtn.setText("Can&cel");
        rowData = new RowData();
        rowData.width = 50;
        cancelBtn.setLayoutData(rowData);
        cancelBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                event.doit = true;
                shell.dispose();
            }
        });
        return group;
    }
    
    /**
     * Upper-cases the selected value before saving; for example, a selection of "Open" is stored
     * as "OPEN". Any exception goes to ExceptionHandler, and the shell is disposed in finally in
     * every case, which ends ModifyStatusDialog's loop.
     */
    private void requestAndSave() {
        try {
            shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
        
            Topic topic = this.getModel();
            topic.setStatus(((String) statusEditor.getValue()).toUpperCase());
            TopicDAO tdao = new TopicDAO();
            // The save happens before listeners are notified, so a listener that reloads the
            // record sees the saved status.
            tdao.save(topic);
            AbstractionManager.getInstance().firePropertyChange(topic);
        } catch (Exception e) {
            ExceptionHandler.handleException(e, false);
        } finally {
            shell.setCursor(shell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            shell.dispose();
        }
    }

    public void setShell(Shell shell) {
        this.shell = shell;
    }

    /**
     * Supplies the combo's choices directly from statusList, whatever input element is passed.
     */
    class ComboBoxAdapter extends DefaultComboBoxValueAdapter {
        protected IListContentProvider createListContentProvider(Object object) {
            return new DefaultAttributeListContentProvider() {
                public Object[] getElements(Object inputElement) {
                    return statusList.toArray();
                }
            };
        }
    }
    
    @Override
    public void dispose() {
        if (statusEditor != null) {
            statusEditor.dispose();
            statusEditor = null;
        }
        super.dispose();
    }

	public Topic getModel() {
		return model;
	}

	public void setModel(Topic model) {
		this.model = model;
	}

}

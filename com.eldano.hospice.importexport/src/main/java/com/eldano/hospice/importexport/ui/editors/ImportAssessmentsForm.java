/*
 * Builds an SWT form for importing hospice assessment files. The user picks a .zip or .txt file,
 * sets four option checkboxes and chooses a facility from a provider table, then runs either an
 * error check or an import. createControl lays out every widget and wires all listeners, and the
 * button handlers read the checkboxes and the table selection only when pressed. A .txt file is
 * first turned into a temporary file by HospiceConvert.toXML, which is handed to ImportZip and
 * deleted afterwards. Clicking a table header re-sorts the rows through one
 * ImportFormSortListener2 per column; the three listeners share lastColIndex on the form, and the
 * selected facility is kept across sorts by its ID.
 */
package com.eldano.hospice.importexport.ui.editors;

import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.importexport.code.Database;
import com.eldano.hospice.importexport.code.Export;
import com.eldano.hospice.importexport.code.HospiceConvert;
import com.eldano.hospice.importexport.code.ImportZip;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.Collator;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.dialog.PopupMessageDialog;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.ExpandableForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.PropertiesUtil;

/**
 * Its widgets exist only after createControl has run, so getProviderTable and facTab are null
 * before that call.
 */
public class ImportAssessmentsForm extends ExpandableForm
{
    /**
     * Read-only path field filled by the Browse dialog; both action buttons take the file location
     * and its extension from its text.
     */
    private Text fileName_txt;
    private Group group_importFile;
    private Group group_patOptions;
    private Group group_miscOptions;
    private Group group_adminFacID;
    private Button browse_btn;
    /**
     * Scratch layout objects: every widget gets a fresh instance before the field is reassigned,
     * so no two widgets share one layout object.
     */
    private GridData gridData;
    private GridLayout gridLayout;
    /**
     * Both fonts are built when the form object is constructed and are disposed by the parent's
     * Dispose listener in createControl.
     */
    private Font font_big = new Font (null, "Arial", 11, SWT.BOLD);
    private Font font_normal = new Font (null, "Arial", 10, SWT.NORMAL);
    /**
     * One sort listener per column; each keeps its own sort direction, and all three are given the
     * group whose title they update after a sort.
     */
    private ImportFormSortListener2 sortFacId = new ImportFormSortListener2();
    private ImportFormSortListener2 sortFacName = new ImportFormSortListener2();
    private ImportFormSortListener2 sortStateCd = new ImportFormSortListener2();
    /**
     * Index of the column most recently sorted, shared by all three sort listeners; -1 means no
     * header has been clicked yet. It lets a listener tell a repeat click on the same column from
     * a switch to another column.
     */
    private int lastColIndex = -1;
    /**
     * Provider table with column 0 name, 1 facility ID and 2 state code; the handlers and sort
     * listeners read cells by these indexes, so the column order must not change.
     */
    public Table facTab;

    /**
     * Builds five stacked sections inside parent (location, patient options, miscellaneous
     * options, facility table, buttons) and returns parent itself. It reads the current user from
     * the session of the current perspective and loads all providers from Database while building,
     * so both must be available when it runs.
     */
    public Control createControl(final Composite parent, IWidgetSettings settings)
    {
        parent.setFont(font_normal); 
            
        // SWT fonts hold native resources that garbage collection does not release, so they are
        // disposed together with the parent.
        parent.addListener(SWT.Dispose, new Listener()
        {
            public void handleEvent(Event e)
            {
                font_big.dispose();
                font_normal.dispose();
            }
        });

        // setup the parent composite
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 20;
        parent.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        parent.setLayoutData(gridData);

        group_importFile = new Group(parent, SWT.FILL);
        group_importFile.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        group_importFile.setText("Location");
        group_importFile.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 5;
        gridLayout.numColumns = 2;
        group_importFile.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 1;
        group_importFile.setLayoutData(gridData);
        
        // Read-only, so only the Browse handler sets a path; the Import handler clears it after a
        // successful import.
        fileName_txt = new Text(group_importFile, SWT.DRAG | SWT.SINGLE | SWT.READ_ONLY | SWT.BORDER);
        fileName_txt.setFont(font_normal);
        
        gridData = new GridData(SWT.FILL, GridData.CENTER, true, false);
        fileName_txt.setLayoutData(gridData);
        fileName_txt.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Path of file to be imported. Only files with extensions of Z I P and T X T can be used.";
            }
        });

        browse_btn = new Button(group_importFile, SWT.PUSH);
        browse_btn.setSize(new Point(70, 28));
        browse_btn.setText("&Browse");
        browse_btn.setFont(font_normal);
        browse_btn.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event e)
            {
                switch (e.type)
                {
                    case SWT.Selection:
                    {
                        // The extension filter only limits what the dialog lists; the action
                        // buttons check the extension again before using the path.
                        FileDialog dlg = new FileDialog(parent.getShell());
                        String[] extentions = { "*.zip", "*.txt" };
                        dlg.setFilterExtensions(extentions); // *.zip and *.txt
                        String selectedFile = dlg.open();  
                        // dlg.open returns null on cancel; the "null\\" string is rejected too
                        // before the path is shown and stored under importPathOption, the key
                        // getImportPath reads.
                        if (selectedFile != null && !selectedFile.equalsIgnoreCase("null\\")){
                            fileName_txt.setText(selectedFile);
                            // save the file path in a properties file
                            PropertiesUtil.setProperty("importPathOption", selectedFile);
                        }
                    }
                    default:
                }
            }
        });
        
        gridData = new GridData(GridData.END, GridData.BEGINNING, false, false);
        browse_btn.setLayoutData(gridData);
        browse_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Press space bar to browse for a file to import.";
            }
        });  
        
        //Patient Data Options Pane**********************************************************
        group_patOptions = new Group(parent, SWT.FILL);
        group_patOptions.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        group_patOptions.setText("Patient Data Options");
        group_patOptions.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 10;
        group_patOptions.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 1;
        group_patOptions.setLayoutData(gridData);
        
        // The checkboxes are final locals so the button listeners can read them; their state is
        // read only when Import or Error Check is pressed and is never stored.
        final Button addPatWarn_chk = new Button(group_patOptions, SWT.CHECK);
        addPatWarn_chk.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        addPatWarn_chk.setText("Do not give warnings when new &patient data is added during import.");
        addPatWarn_chk.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Do not give warnings when new patient data is added during import.";
            }
        });
        
        //Miscellaneous Data Options Pane*****************************************************
        group_miscOptions = new Group(parent, SWT.FILL);
        group_miscOptions.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        group_miscOptions.setText("Miscellaneous Data Options");
        group_miscOptions.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 10;
        group_miscOptions.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 1;
        group_miscOptions.setLayoutData(gridData);
        
        final Button dispWarn_chk = new Button(group_miscOptions, SWT.CHECK);
        dispWarn_chk.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        dispWarn_chk.setText("Do not display &warnings in error check results.");
        dispWarn_chk.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Do not display warnings in error check results.";
            }
        });
        
        final Button expStatus_chk = new Button(group_miscOptions, SWT.CHECK);
        expStatus_chk.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        expStatus_chk.setText("Assign E&xported status to HIS Records without errors (instead of Export Ready).");
        expStatus_chk.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Assign Exported status to HIS Records without errors (instead of Export Ready).";
            }
        });
        
        // When off, Import passes an empty facility ID and state; Error Check passes this flag
        // through to the TXT conversion.
        final Button userFacID_chk = new Button(group_miscOptions, SWT.CHECK);
        userFacID_chk.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        userFacID_chk.setText("Associate HIS Records with a blank facility I&D field to the selected facility below.");
        userFacID_chk.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Associate HIS Records with a blank facility ID field to the selected facility below.";
            }
        });
        
        
        // The USER attribute of this session supplies the provider whose facility is preselected
        // in the table below.
        final ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        final User currentUser = (User) session.getAttribute("USER");
         
        //WHERE TO ASSOCIATE THESE RECORDS*****************************************
        group_adminFacID = new Group(parent, SWT.FILL);
        group_adminFacID.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        group_adminFacID.setText("Associate HIS Records with blank facility IDs to this facility:");
        group_adminFacID.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 1;
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 10;
        group_adminFacID.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 1;
        group_adminFacID.setLayoutData(gridData);
        
        // Single selection, so the handlers read at most one row, via getSelection or
        // getSelectionIndex.
        facTab = new Table(group_adminFacID, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION );
        facTab.setFont(font_normal);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.grabExcessVerticalSpace=true;
        facTab.setLayoutData(gridData);
        facTab.setLinesVisible(true);
        facTab.setHeaderVisible(true);
        // Each sort listener needs the group before any header click, because a sort that finds
        // the previously selected row rewrites this group's title.
        sortFacId.setGroup_adminFacID(group_adminFacID);
        sortFacName.setGroup_adminFacID(group_adminFacID);
        sortStateCd.setGroup_adminFacID(group_adminFacID);
        
        final TableColumn col_facName = new TableColumn(facTab, SWT.NONE); 
        col_facName.setText("Facility Name");
        col_facName.addListener(SWT.Selection, sortFacName);
        
        final TableColumn col_facID = new TableColumn(facTab, SWT.NONE);
        col_facID.setText("Facility ID");
        col_facID.addListener(SWT.Selection, sortFacId);
        
        final TableColumn col_facST = new TableColumn(facTab, SWT.NONE);
        col_facST.setText("State Code");
        col_facST.addListener(SWT.Selection, sortStateCd);
        
        // Rows are added in the order getProviders returns them; the cell indexes here must match
        // the column creation order above.
        Database db = new Database();
        List<Provider> providers = db.getProviders();
        TableItem tblItm = null;
        for (final Provider prov : providers)
        {
            tblItm = new TableItem(facTab, SWT.NONE);
            tblItm.setText(0, prov.getFacilityName());
            tblItm.setText(1, prov.getFacilityId());
            tblItm.setText(2, prov.getFacilityStateCode());      
        }
        
        String usersFacId = currentUser.getProvider().getFacilityId();
        
        // On each row selection, stores the row's name, ID and state on the sort listeners and
        // shows the facility name in the group title, so the title follows the user's choice.
        facTab.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event e)
            {
                switch (e.type)
                {
                    case SWT.Selection:
                    {
                        TableItem item = facTab.getItem(facTab.getSelectionIndex());
                        String name = item.getText(0); 
                        String fac = item.getText(1); 
                        String state = item.getText(2); 
                        sortFacId.setFacId(fac);
                        sortFacName.setFacName(name);
                        sortStateCd.setStateCd(state);
                        
                        group_adminFacID.setText("Associate HIS Records with blank facility IDs to this facility: " + name);                        
                    }
                    default:
                }
            }
        });
        
        // Preselects the row whose trimmed ID matches the user's facility ID, ignoring case; for
        // example user ID "abc12" selects a row showing "ABC12 ". If no row matches, nothing is
        // selected, and Import with the facility checkbox on then asks for a row. A blank user ID
        // selects the first row instead.
        if(!StringUtils.isBlank(usersFacId)) {
            sortFacId.setFacId(usersFacId);
            for (int i = 0; i < facTab.getItemCount(); i++) {
                TableItem item = facTab.getItem(i);
                if (item.getText(1).trim().equalsIgnoreCase(usersFacId)) {
                    facTab.select(i);
                    sortFacName.setFacName(item.getText(0).trim());
                    group_adminFacID.setText("Associate HIS Records with blank facility IDs to this facility: " + item.getText(0));
                }
            }
        } else {
            facTab.select(0);
        }
        
        // Spreads the columns over the group's client area at 50, 25 and 25 percent whenever the
        // group is resized.
        group_adminFacID.addControlListener(new ControlAdapter() 
        {
            public void controlResized(ControlEvent e)
            {
                Rectangle area = group_adminFacID.getClientArea();
                Point preferredSize = facTab.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                // Example: area width 600 and border width 1 give 587; if a vertical bar 17 wide
                // is needed this drops to 570, and the columns become 285, 142 and 142 because
                // each cast truncates.
                int width = area.width - 13 * facTab .getBorderWidth();
                // The preferred height of all rows is compared with the visible height plus the
                // header height to predict a vertical scrollbar before it appears.
                if (preferredSize.y > area.height + facTab.getHeaderHeight()) 
                {
                    // Subtract the scrollbar width from the total column width
                    // if a vertical scrollbar will be required
                    Point vBarSize = facTab.getVerticalBar().getSize();
                    width -= vBarSize.x;
                }
                Point oldSize = facTab.getSize();
                // Columns are resized only while the table width differs from the client area
                // width.
                if (oldSize.x != area.width) 
                {
                    col_facName.setWidth((int)(width*.5));
                    col_facID.setWidth((int)(width*.25));
                    col_facST.setWidth((int)(width*.25));
                }
            }
        });
        
        //COMMAND BUTTONS FOOTER*************************************************************
        
        Composite btns_bg = new Composite(parent, SWT.FILL);
        btns_bg.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.numColumns = 2;
        btns_bg.setLayout(gridLayout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 3;
        gridData.heightHint=30;
        btns_bg.setLayoutData(gridData);
        
        Composite btns = new Composite(btns_bg, SWT.FILL);
        btns.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 1;
        gridData.heightHint=30;
        btns.setLayoutData(gridData);
        btns.setLayout(new RowLayout());
        // This second GridData replaces the one set just above, so the composite is left-aligned
        // and vertically centred in its cell.
        gridData = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
        gridData.heightHint=30;
        btns.setLayoutData(gridData);
        
        final Button selAllBtn = new Button(btns, SWT.PUSH);
        selAllBtn.setText("&Select All Options");
        // Toggles all four option checkboxes together. The current button label decides the
        // direction, so the label text holds the toggle state: one click checks all and relabels
        // the button, the next clears all. Ticking boxes one by one does not change the label.
        selAllBtn.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event e)
            {
                switch (e.type)
                {
                    case SWT.Selection:
                    {
                        if(selAllBtn.getText().equalsIgnoreCase("&Select All Options")) {
                            addPatWarn_chk.setSelection(true);  
                            dispWarn_chk.setSelection(true);  
                            expStatus_chk.setSelection(true);  
                            userFacID_chk.setSelection(true);
                            selAllBtn.setText("De&select Options");
                            // The accessible name changes along with the label so screen readers
                            // announce what the next click will do.
                            selAllBtn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
                            	public void getName ( AccessibleEvent event )
                                {
                            		event.result = "Deselect all import options. Clicking this button will unselect all the import options above.";
                                }
                            });
                        } else {
                            addPatWarn_chk.setSelection(false);  
                            dispWarn_chk.setSelection(false);  
                            expStatus_chk.setSelection(false);  
                            userFacID_chk.setSelection(false);
                            selAllBtn.setText("&Select All Options");
                            selAllBtn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
                            	public void getName ( AccessibleEvent event )
                                {
                            		event.result = "Select all import options. Clicking this button will select all the import options above.";
                                }
                            });
                        }
                    }
                    default:
                }
            }
        });
        
        Composite btns2 = new Composite(btns_bg, SWT.FILL);
        btns2.setBackground(parent.getDisplay().getSystemColor(SWT.COLOR_WHITE));
        gridData = new GridData(SWT.FILL, SWT.FILL, true, false);
        gridData.horizontalSpan = 1;
        gridData.heightHint=30;
        btns2.setLayoutData(gridData);
        btns2.setLayout(new RowLayout());
        // As with the left composite, this later GridData is the one used, placing the buttons at
        // the right end of the footer.
        gridData = new GridData(GridData.END, GridData.CENTER, true, false, 1, 1);
        gridData.heightHint=30;
        btns2.setLayoutData(gridData);
        
        Button errorCheck_btn = new Button(btns2, SWT.PUSH);
        errorCheck_btn.setText("&Error Check File");
        errorCheck_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Check the selected file for errors.";
            }
        });

        // Validates the chosen file without importing it: checks the extension, converts a TXT
        // file to a temporary file, then hands the path and the warning option to
        // ImportZip.errorCheck.
        errorCheck_btn.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event e)
            {
                switch (e.type)
                {
                    case SWT.Selection:
                    {
                        MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_ERROR);
                        String fileLocation = fileName_txt.getText();
                        // The extension is whatever follows the last dot, so "his.Zip" gives
                        // "Zip", which passes. With no dot, lastIndexOf returns -1 and the whole
                        // path is taken as the extension, which is rejected unless it reads zip or
                        // txt; an empty field gives "" and is rejected too.
                        int dot = fileLocation.lastIndexOf(".");
                        String fileExt = fileLocation.substring(dot + 1);
                        if (!fileExt.toUpperCase().equalsIgnoreCase("ZIP") && !fileExt.equalsIgnoreCase("TXT"))
                        {                           
                            messageBox.setText("Select a File");
                            messageBox.setMessage("Please choose files ending in .zip");
                            messageBox.open();
                            return;
                        }
                        
                        // Set only for TXT input, because only then is fileLocation replaced by a
                        // converted file made here that must be deleted afterwards; a ZIP path is
                        // used as chosen and is not deleted.
                        boolean cleanup = false;
                        if (fileExt.equalsIgnoreCase("TXT"))
                        {
                            cleanup = true;
                            try
                            {
                                // The facility flag is passed but the facility ID is empty here,
                                // unlike in Import. The returned path replaces fileLocation, and
                                // an empty result is treated as a failed conversion.
                                fileLocation = HospiceConvert.toXML(fileLocation, userFacID_chk.getSelection(), "");
                            }
                            catch (StringIndexOutOfBoundsException e1)
                            {
                                messageBox.setText("Error");
                                messageBox.setMessage("This flat file does not appear to be in a valid HART Item Set format.");
                                messageBox.open();
                                return;
                            }
                            catch (Exception blah)
                            {
                                ByteArrayOutputStream baos = DataModelUtil.printStackTrace(blah);
                                LogUtils.log("ERROR IN toXml: " + blah.toString() + "\n" + baos.toString(), "EC");
                                fileLocation = "";
                            }
                            if (fileLocation.equalsIgnoreCase(""))
                            {
                                messageBox.setText("Error");
                                messageBox.setMessage("The selected TXT file is not a valid import file and will not be imported, please select a different file.");
                                messageBox.open();
                                return;
                            }
                        }
                        
                        boolean doNotDisplayWarnings = dispWarn_chk.getSelection();

                        // Any exception from the check is shown as its toString text, and the
                        // finally block deletes the converted TXT output in every case, including
                        // after that return.
                        try {
                            ImportZip.errorCheck("Processing file...", parent, fileLocation,doNotDisplayWarnings);
                        } catch (Exception e1) {
                            messageBox.setText("Error");
                            messageBox.setMessage(e1.toString());
                            messageBox.open();
                            return;
                        } finally
                        {
                            if(cleanup)
                            {
                                Export.deleteFile(fileLocation);
                            }
                            
                        }
                        
                        break;
                    }
                    default:
                }
            }
        });
        
        Button impBtn = new Button(btns2, SWT.PUSH);
        impBtn.setText("Imp&ort");
        impBtn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
        	public void getName ( AccessibleEvent event )
            {
        		event.result = "Import the selected file.";
            }
        });
        // Imports the chosen file: the same extension check as Error Check, then reads all four
        // options, takes the facility from the table when required, converts TXT input and calls
        // ImportZip.importXMLFile.
        impBtn.addListener(SWT.Selection, new Listener()
        {
            public void handleEvent(Event e)
            {
                switch (e.type)
                {
                    case SWT.Selection:
                    {
                        MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_ERROR);
                        String fileLocation = fileName_txt.getText();
                        int dot = fileLocation.lastIndexOf(".");
                        String fileExt = fileLocation.substring(dot + 1);
                        if (!fileExt.toUpperCase().equalsIgnoreCase("ZIP") && !fileExt.equalsIgnoreCase("TXT"))
                        {                           
                            messageBox.setText("Select a File");
                            messageBox.setMessage("Please choose files ending in .zip or .txt");
                            messageBox.open();
                            return;
                        }
                        
                        boolean useUserFacID = userFacID_chk.getSelection();
                        boolean markExported = expStatus_chk.getSelection();
                        boolean newPatWarning = addPatWarn_chk.getSelection();
                        boolean doNotDisplayWarnings = dispWarn_chk.getSelection();

                        String facID = "";
                        String stateCD = "";
                        
                        // The facility ID and state are taken from the selected row only when the
                        // checkbox is on. Otherwise both stay empty. With no row selected, the user
                        // is asked to select one.
                        if(useUserFacID) {
                            
                            TableItem[] tableItemArray = facTab.getSelection();
                            if (tableItemArray.length == 0)
                            {
                                messageBox.setText("Select a Facility");
                                messageBox.setMessage("Please select the facility for HIS Records with a blank facility ID.");
                                messageBox.open();
                                return;
                            }
                            // Column 1 holds the facility ID and column 2 the state code, matching
                            // the order the rows were filled in.
                            TableItem tableItemSelection = tableItemArray[0];
                            stateCD = tableItemSelection.getText(2);
                            facID = tableItemSelection.getText(1);
                        }
                        
                        boolean cleanup = false;
                        if (fileExt.equalsIgnoreCase("TXT"))
                        {
                            cleanup = true;
                            try
                            {
                                // The selected facility ID (empty when the checkbox is off) goes
                                // to the converter here as well as to importXMLFile below.
                                fileLocation = HospiceConvert.toXML(fileLocation, useUserFacID, facID);
                            }
                            catch (StringIndexOutOfBoundsException e1)
                            {
                                messageBox.setText("Error");
                                messageBox.setMessage("This flat file does not appear to be in a valid HART Item Set format.");
                                messageBox.open();
                                return;
                            }
                            catch (Exception blah)
                            {
                                ByteArrayOutputStream baos = DataModelUtil.printStackTrace(blah);
                                LogUtils.log("ERROR IN toXml: " + blah.toString() + "\n" + baos.toString(), "EC");
                                fileLocation = "";
                            }
                            if (fileLocation.equalsIgnoreCase(""))
                            {
                                messageBox.setText("Error");
                                messageBox.setMessage("The selected TXT file is not a valid HART Item Set import file and will not be imported, please select a different file.");
                                messageBox.open();
                                return;
                            }
                        }
                        
                        try
                        {
                            // On success the path field is cleared, so pressing Import again
                            // without browsing fails the extension check instead of importing the
                            // same file a second time.
                            ImportZip.importXMLFile(parent, fileLocation, facID, stateCD, useUserFacID, markExported, newPatWarning, doNotDisplayWarnings);
                            fileName_txt.setText("");  
                        }
                        catch(Exception e2)
                        {
                            // Failures are logged with their stack trace under the EC tag and
                            // reported with a generic popup; the exception detail goes only to the
                            // log.
                            ByteArrayOutputStream baos = DataModelUtil.printStackTrace(e2);
                            LogUtils.log("ERROR IN IMPORT WINDOW: " + e2.toString() + "\n" + baos.toString(), "EC"); 
                            final int[] buttons = new int[] { SWT.OK };
                            final PopupMessageDialog popupMessageDialog = new PopupMessageDialog(parent.getShell());
                            popupMessageDialog.setMessage("An error occured during import.");
                            popupMessageDialog.setTitle("Error");
                            popupMessageDialog.setButtons(buttons);
                            popupMessageDialog.setImage(SWT.ICON_ERROR);
                            
                            // The popup opens inside BusyIndicator.showWhile, which shows the busy
                            // cursor on the display while the dialog's open call runs.
                            BusyIndicator.showWhile(parent.getShell().getDisplay(), new Runnable() {
                                public void run() {
                                    popupMessageDialog.open();
                                }
                            });
                            return;
                        }
                        finally {
                            // Runs after the success path and after the return in the catch block,
                            // so a converted TXT file is deleted either way.
                            if(cleanup)
                            {
                                Export.deleteFile(fileLocation);
                            }
                        }
                    }
                    default:
                }
            }
        });
        return parent;
    }
    
    /*
     * Get the path of the previous import path
     */
    public String getImportPath() {
        // Returns the stored importPathOption value only when it names an existing directory,
        // otherwise null. The Browse handler stores a chosen file's full path under this key, and
        // for an existing file isDirectory is false, so such a value yields null; a directory
        // stored by setImportPath is returned.
        String path = PropertiesUtil.getProperty("importPathOption");
        File p = new File(path);
        if(p.exists() && p.isDirectory()) {
            return path;
        }
        return null;
    }

    /*
     * Set the import path
     */ 
    public void setImportPath(String path) {
        // Writes the same importPathOption key the Browse handler writes, so whichever runs last
        // sets the value.
        PropertiesUtil.setProperty("importPathOption", path);
    }
    
    public Table getProviderTable() {
        // Same table as the public facTab field.
        return facTab;
    }
    
    /**
     * Header click listener that sorts the table rows by its column with the default-locale
     * Collator. As an inner class it reads and writes the form's lastColIndex, which is how the
     * three instances agree on resetting the direction when the user moves to another column.
     */
    private class ImportFormSortListener2 implements Listener
    {
        private int colIndex = 0;
        /**
         * Sort direction factor, 1 ascending and -1 descending, multiplied into every comparison.
         */
        private int updown = 1;
        private Comparator<TableItem> currentComparator;
        private Collator col = Collator.getInstance(Locale.getDefault());
        /**
         * Facility last recorded by the form's selection listener or preselection; sorting
         * restores the selection from the table itself, not from these fields.
         */
        private String facId;
        private String facName;
        private String stateCd;
        private Group group_adminFacID;
        
        public void setFacId(String facId) {
            this.facId = facId;
        }
        
        public void setFacName(String facName) {
            this.facName = facName;
        }

        public void setStateCd(String stateCd) {
            this.stateCd = stateCd;
        }
        
        public void setGroup_adminFacID(Group groupAdminFacID) {
            this.group_adminFacID = groupAdminFacID;
        }
        
        /**
         * Direction trace: updown starts at 1 and flips before sorting, so the very first header
         * click sorts its column descending and a second click on it ascending. Clicking a
         * different column than the last one sorted resets updown to 1, so a column switched to,
         * including a return to an earlier one, always starts ascending.
         */
        public void handleEvent(Event e)
        {
            currentComparator = strComparator;
            updown = updown == 1 ? -1 : 1;
           
            TableColumn currentColumn = (TableColumn) e.widget;
            final Table table = currentColumn.getParent();
            colIndex = searchColumnIndex(currentColumn);
            if(lastColIndex == -1) {
                lastColIndex = colIndex;
            }
            
            if(colIndex != lastColIndex) {
                lastColIndex = colIndex;
                updown = 1;
            }
            // The selected facility ID is captured first, because disposing the old rows below
            // drops the selection.
            int selected = table.getSelectionIndex();
            String selectedId = selected < 0 ? null : table.getItem(selected).getText(1).trim();
            table.setRedraw(false);
            TableItem[] items = table.getItems();
            // This orders only the array of item references; the rows are rebuilt below. The
            // comparator reads colIndex and updown, so both must be set before this call.
            Arrays.sort(items, currentComparator);
            table.setItemCount(items.length);
            // Each sorted item's texts go into a new row inserted at index i, pushing the
            // remaining old rows down, and the old item is then disposed; after all passes the
            // table holds only the new rows in sorted order. getData must copy the texts before
            // dispose.
            for (int i = 0; i < items.length; i++)
            {
                TableItem item = new TableItem(table, SWT.NULL, i);
                item.setText(getData(items[i]));
                items[i].dispose();
            }
            
            // Recreating the rows clears the selection. It is restored by the facility ID of the
            // row selected before the sort, ignoring case. If nothing was selected, no row is.
            for (int i = 0; i < table.getItemCount(); i++) {
                TableItem item = table.getItem(i);
                if (item.getText(1).trim().equalsIgnoreCase(selectedId)) {
                    table.select(i);
                    // The group title is refreshed with the reselected row's name, matching what
                    // the selection listener shows.
                    group_adminFacID.setText("Associate HIS Records with blank facility IDs to this facility: " + item.getText(0));
                }
            }
             
            // Redraw stays off during the rebuild so the table repaints once instead of for every
            // inserted and disposed row.
            table.setRedraw(true);
           
        }

        /**
         * Compares the cells in colIndex of two rows with the Collator and applies updown; a
         * positive Collator result for "Ohio" against "Iowa" becomes negative when sorting
         * descending.
         */
        private Comparator<TableItem> strComparator = new Comparator<TableItem>()
        {
            public int compare(TableItem arg0, TableItem arg1)
            {
                TableItem t1 = arg0;
                TableItem t2 = arg1;
                String v1 = t1.getText(colIndex);
                String v2 = t2.getText(colIndex);

                return col.compare(v1, v2) * updown;
            }
        };
        
        /**
         * Finds the clicked column's position by identity among the table's columns; if it is not
         * found the result stays 0, the first column.
         */
        private int searchColumnIndex(TableColumn currentColumn)
        {
            Table table = currentColumn.getParent();
            int in = 0;
            for (int i = 0; i < table.getColumnCount(); i++)
            {
                if (table.getColumn(i) == currentColumn)
                {
                    in = i;
                }
            }
            return in;
        }
        
        private String[] getData(TableItem t)
        {
            Table table = t.getParent();
            int colCount = table.getColumnCount();
            String[] s = new String[colCount];
            for (int i = 0; i < colCount; i++)
            {
                s[i] = t.getText(i);
            }
            return s;
        }
    }
}

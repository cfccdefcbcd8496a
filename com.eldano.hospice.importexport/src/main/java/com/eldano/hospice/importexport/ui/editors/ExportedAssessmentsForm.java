/*
 * Builds an SWT form that writes checked HIS records into a zip export and lets the user review
 * earlier exports. The Export Type combo switches between two views. One shows a single checkable
 * table of export-ready records. The other is a split view in which picking a previous export
 * fills the lower table with that batch's records and copies its description, folder and file name
 * into the inputs. Error Check and Export both read the hidden record ID in column 8 of each
 * checked row. Export saves a batch record, writes the still-eligible records on a background
 * progress thread, then stamps each written topic with the batch ID. tableUpdater keeps the lower
 * table in step with status changes published by ExportsManager.
 */
package com.eldano.hospice.importexport.ui.editors;

import com.eldano.hospice.dao.ExportsDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Exports;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.util.ExportsManager;
import com.eldano.hospice.importexport.code.Database;
import com.eldano.hospice.importexport.code.Export;
import com.eldano.hospice.importexport.code.ExportData;
import com.eldano.hospice.importexport.code.ExportReturnResult;
import com.eldano.hospice.importexport.code.SortListenerFactory;
import com.eldano.hospice.importexport.code.WrappingPrinter;
import com.eldano.hospice.importexport.ui.ExportOverwriteDialog;
import com.eldano.hospice.importexport.ui.Messages;
import com.eldano.hospice.importexport.util.HospiceSpecCollections;
import com.eldano.hospice.importexport.util.VUTUtil;
import com.eldano.hospice.topic.impl.AbstractionManager;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipOutputStream;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.layout.RowLayout;
import org.eclipse.swt.printing.PrintDialog;
import org.eclipse.swt.printing.Printer;
import org.eclipse.swt.printing.PrinterData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.dialog.PopupMessageDialog;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.ExpandableForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.PropertiesUtil;

@SuppressWarnings("unchecked")
public class ExportedAssessmentsForm extends ExpandableForm {
    /**
     * Platform line separator written after each line when the error-check list is saved to a text
     * file in listVUTErrors.
     */
    private static String NEWLINE = System.getProperty("line.separator");

    /**
     * top part
     */
    public Table prevExpTab;

    /**
     * bottom part
     */
    public Table bottomTab;

    /**
     * Records built from the checked rows when Export is pressed. It is cleared before each export
     * and by resetCheckList. Its size supplies the default description and the count of records
     * that did not pass. The background worker iterates a clone of it, not this list.
     */
    public ArrayList<ExportData> exportList = new ArrayList<ExportData>();
    /**
     * Passed unchanged to Export.exportToXML for every record that goes into the zip.
     */
    public StringBuffer sqlString;
    /**
     * Static, so one list is shared by every instance of the form. VUTUtil.appendEW adds error and
     * warning lines to it during an error check, and listVUTErrors copies them into its window and
     * then empties it. A failed or cancelled check also empties it, so each check starts from an
     * empty list.
     */
    private static ArrayList<String> vutResults = new ArrayList<String>();

    private Combo exportType;
    private Combo subType;
    private Combo fileType;
    private Text filePath_txt;
    private Text fileName_txt;
    private Text desc_txt;
    private Group group_ExportType;
    private Group group_SubType;
    private Group group_ExportPath;
    private Group group_ExportFileName;
    private Group group_ExportDesc;
    private Group group_prevExp;
    private Group group_bottom;
    private SashForm sashForm;
    private Button browse_btn;
    private Button printAssBtn;
    private Button errChkBtn;
    private Button expBtn;
    private Button selectAll_btn;
    private Button clearSelection_btn;
    private GridData gridData;
    private GridData gridDataMid;
    private FillLayout fillLayout;
    private GridLayout gridLayout;
    /**
     * Both fonts, and every Color made through newColor, are disposed by the listener registered
     * on the parent in createControl. SWT does not release these resources through garbage
     * collection.
     */
    private Font font_big = new Font(null, "Arial", 11, SWT.BOLD);
    private Font font_normal = new Font(null, "Arial", 10, SWT.NORMAL);
    /**
     * Every Color created by newColor is kept here so the parent's dispose listener can free it.
     * The list is cleared once they are disposed.
     */
    private final ArrayList<Color> colors = new ArrayList<Color>();
    /**
     * Parent composite saved by createControl, so that refreshExportReady, refreshPrevExp and
     * openExportOverwriteDialog can reach its shell later.
     */
    private Composite theParent;

    /**
     * IDs of the rows rechecked by resetCheckList, kept without duplicates and rebuilt on each
     * call.
     */
    private final ArrayList<String> selectedIDList = new ArrayList<String>();

    /**
     * Used only by getBatchID to save the Exports batch record that precedes each export.
     */
    private final ExportsDAO eDAO = new ExportsDAO();

    /**
     * Builds all widgets in a fixed order: the input groups in a three-column grid, then a
     * vertical sash with the previous-exports group above the records group, then the button row.
     * It finishes by loading the previous exports and resetting the page, which fills the lower
     * table. The handlers defined here share the combos, text fields and both tables through the
     * instance fields.
     */
    @Override
    public Control createControl(final Composite parent,
            final IWidgetSettings settings) {
        // These two boxes are created once and reused by several handlers below, each setting its
        // own message before opening. A title set by one handler therefore stays in place for a
        // later handler that sets only the message.
        final MessageBox messageBox = new MessageBox(parent.getShell(),
                SWT.ICON_ERROR);
        final MessageBox messageBoxInfo = new MessageBox(parent.getShell(),
                SWT.ICON_INFORMATION);

        theParent = parent;
        // The fonts are instance fields created at construction. They and the tracked colors must
        // live until the parent is disposed, because every widget built below uses them.
        parent.addListener(SWT.Dispose, new Listener() {
            @Override
            public void handleEvent(final Event e) {
                font_big.dispose();
                font_normal.dispose();
                for (Color color : colors) {
                    color.dispose();
                }
                colors.clear();
            }
        });
        // The three-column grid holds rows as follows: Export Type (span 2) beside Submission
        // Type; Export Path (span 2) beside Export Name; the Description across all three; then
        // the sash and the button row, each spanning three columns.
        parent.setFont(font_normal);
        gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 20;

        parent.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                true);
        parent.setLayoutData(gridData);

        group_ExportType = new Group(parent, SWT.SHADOW_IN);
        group_ExportType.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));
        group_ExportType.setText("Export Type");
        group_ExportType.setFont(font_big);
        fillLayout = new FillLayout();
        fillLayout.marginHeight = 5;
        fillLayout.marginWidth = 5;
        group_ExportType.setLayout(fillLayout);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 2;
        group_ExportType.setLayoutData(gridData);
        // Index 0 is a new export and index 1 is a previous export. The listener below,
        // getExportType, refreshPage, resetPage and processTopicData all branch on these two
        // indices, so the item order must stay as it is.
        exportType = new Combo(group_ExportType, 13);
        exportType.setItems(new String[] {
            "New Export (HIS Records marked as \"Export Ready\")",
            "Previous Export (HIS Records marked as \"Export Ready\" "
                    + "or \"Exported\")"
        });
        exportType.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event e) {
                switch(e.type) {
                    case SWT.Selection:
                        // Index 1 clears the sash's maximized control so both panes show and the
                        // previous-exports table becomes visible. resetPage then reloads only the
                        // list of exports, leaving the lower table empty until an export row is
                        // picked.
                        if (exportType.getSelectionIndex() == 1) {
                            bottomTab.removeAll();
                            sashForm.setMaximizedControl(null);
                            group_bottom.setText("Previously Exported HIS Records");
                            resetPage(parent.getShell());
                        }
                        else if (exportType.getSelectionIndex() == 0) {
                            fileName_txt.setText("");
                            bottomTab.removeAll();
                            sashForm.setMaximizedControl(group_bottom);
                            group_bottom.setText("HIS Records to be Included in the Export");
                            Database.loadExportReadyAssessments(bottomTab, parent.getShell());
                            resetPage(parent.getShell());
                        }

                        break;
                }
            }
        });

        // Selecting an item in code does not fire the Combo's Selection listener. For that reason
        // the initial new-export layout is set further down by setMaximizedControl and resetPage,
        // not by the listener above.
        exportType.select(0);
        exportType.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Please select a type of export from this drop down list.";
            }
        });

        group_SubType = new Group(parent, SWT.SHADOW_IN);
        group_SubType.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));
        group_SubType.setText("Submission Type");
        group_SubType.setFont(font_big);

        fillLayout = new FillLayout();
        fillLayout.marginHeight = 5;
        fillLayout.marginWidth = 5;
        group_SubType.setLayout(fillLayout);

        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 1;
        group_SubType.setLayoutData(gridData);
        subType = new Combo(group_SubType, 13);
        // With only one item, index 0 is the one normally selected, and the Export handler maps
        // index 0 to submission type "P".
        subType.setItems(new String[] {
                "Production Submission"
        });

        subType.select(0);
        subType.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Please select a type of submission from this drop down list.";
            }
        });

        group_ExportPath = new Group(parent, SWT.SHADOW_IN);
        group_ExportPath.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));
        group_ExportPath.setText("Export Path");
        group_ExportPath.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 5;
        gridLayout.numColumns = 2;
        group_ExportPath.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 2;
        group_ExportPath.setLayoutData(gridData);

        // Required destination folder. It is filled by the Browse button or by resetPage from the
        // saved exportPathOption property, and is always joined directly with the file name.
        filePath_txt = new Text(group_ExportPath, 2061);
        filePath_txt.setFont(font_normal);
        gridData = new GridData(GridData.FILL, GridData.CENTER, true,
                false);
        filePath_txt.setLayoutData(gridData);
        filePath_txt.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "This field is required.  Press tab to use the browse button for identifying a location.";
            }
        });

        browse_btn = new Button(group_ExportPath, SWT.PUSH);
        browse_btn.setText("Browse...");
        browse_btn.setLocation(new org.eclipse.swt.graphics.Point(295, 102));
        browse_btn.setSize(new org.eclipse.swt.graphics.Point(70, 28));
        browse_btn.setText("&Browse");
        browse_btn.setFont(font_normal);
        browse_btn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event e) {

                switch(e.type) {
                    case SWT.Selection:

                        DirectoryDialog dlg = new DirectoryDialog(parent.getShell());
                        String selectedDirectory = dlg.open();
                        // dialog was cancelled
                        if (selectedDirectory == null) {
                            break;
                        }
                        // A trailing separator is appended when missing, so the folder can be
                        // concatenated with the file name. For example, C:\exp becomes C:\exp\ and
                        // later yields C:\exp\march.zip.
                        if (!selectedDirectory.substring(selectedDirectory.length() - 1, selectedDirectory.length())
                                .equalsIgnoreCase(File.separator)) {
                            selectedDirectory = selectedDirectory + File.separator;
                        }
                        // A folder whose text is exactly "null" followed by the separator is
                        // neither shown nor stored. Any other choice goes into the field and into
                        // the exportPathOption property, which resetPage reads back on every
                        // reset.
                        if (!selectedDirectory.equalsIgnoreCase("null" + File.separator)) {
                            filePath_txt.setText(selectedDirectory);
                            PropertiesUtil.setProperty("exportPathOption", selectedDirectory);
                        }
                    break;
                }
            }
        });

        gridData = new GridData(GridData.END, GridData.BEGINNING, false, false);
        browse_btn.setLayoutData(gridData);
        browse_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Press space bar to browse for an export location.";
            }
        });

        group_ExportFileName = new Group(parent, SWT.SHADOW_IN);
        group_ExportFileName.setBackground(newColor(parent.getDisplay(), 255,
                255, 255));
        group_ExportFileName.setText("Export Name");
        group_ExportFileName.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 5;
        gridLayout.numColumns = 2;
        group_ExportFileName.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 1;
        group_ExportFileName.setLayoutData(gridData);

        // File name without extension. The Export handler appends the extension chosen through
        // fileType and checks the name against a pattern of forbidden characters.
        fileName_txt = new Text(group_ExportFileName, 2053);

        fileName_txt.setFont(font_normal);
        gridData = new GridData(GridData.FILL, GridData.CENTER, true,
                false);
        fileName_txt.setLayoutData(gridData);
        fileName_txt.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Enter an export file name excluding extension.  This field is required.";
            }
        });

        fileType = new Combo(group_ExportFileName, 13);
        // Index 0 is the zip option. The Export handler maps it to ".ZIP" for the stored location
        // and writes the file with a lowercase ".zip" extension.
        fileType.setItems(new String[] {
            ".ZIP (XML)"
        });
        fileType.select(0);
        gridData = new GridData(GridData.END, GridData.BEGINNING, false, false);
        fileType.setLayoutData(gridData);
        fileType.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "HART can export the HIS Records as a zip file containing one "
                        + "or more xml files.";
            }
        });

        group_ExportDesc = new Group(parent, SWT.SHADOW_IN);
        group_ExportDesc.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));
        group_ExportDesc.setText("Export Description");
        group_ExportDesc.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 5;
        gridLayout.numColumns = 1;
        group_ExportDesc.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 3;
        group_ExportDesc.setLayoutData(gridData);

        // Optional description. If it is left blank, the Export handler substitutes the number of
        // records, such as "4 HIS Records.".
        desc_txt = new Text(group_ExportDesc, 2053);

        desc_txt.setFont(font_normal);
        gridData = new GridData(GridData.FILL, GridData.CENTER, true,
                false);
        desc_txt.setLayoutData(gridData);
        desc_txt.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Export description.  This information is optional.";
            }
        });
        // The sash stacks the previous-exports group above the records group. setMaximizedControl
        // decides whether only the lower group or both groups are visible.
        sashForm = new SashForm(parent, SWT.VERTICAL);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                true);
        gridData.horizontalSpan = 3;
        gridData.grabExcessHorizontalSpace = true;
        gridData.grabExcessVerticalSpace = true;
        sashForm.SASH_WIDTH = 5;

        sashForm.setBackground(newColor(parent.getDisplay(), 230, 230, 230));
        sashForm.setLayoutData(gridData);

        /**
         * previous exports table.
         */
        group_prevExp = new Group(sashForm, SWT.SHADOW_IN);
        group_prevExp.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));
        group_prevExp.setText("Previous Exports");
        group_prevExp.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 5;
        gridLayout.numColumns = 1;
        group_prevExp.setLayout(gridLayout);
        gridDataMid = new GridData(GridData.FILL, GridData.FILL,
                true, true);
        gridDataMid.horizontalSpan = 3;
        gridDataMid.heightHint = 120;
        group_prevExp.setLayoutData(gridDataMid);

        // Columns are 0 description, 1 full location of the export file, 2 date and 3 batch ID.
        // The selection listener and refreshPrevExp read the batch ID from column 3, and the
        // resize listener keeps that column hidden with a width of zero.
        prevExpTab = new Table(group_prevExp, SWT.SINGLE | SWT.FULL_SELECTION | SWT.BORDER);
        prevExpTab.setFont(font_normal);

        gridData = new GridData(GridData.FILL, GridData.FILL,
                true, true);
        gridData.grabExcessVerticalSpace = true;

        prevExpTab.setLayoutData(gridData);
        prevExpTab.setLinesVisible(true);
        prevExpTab.setHeaderVisible(true);
        final TableColumn col_Desc = new TableColumn(prevExpTab, SWT.NONE);
        col_Desc.setText("Description");
        // Every header in both tables is wired to a listener from SortListenerFactory, chosen by
        // the integer passed to getListener.
        col_Desc.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        final TableColumn col_Loc = new TableColumn(prevExpTab, SWT.NONE);
        col_Loc.setText("Location");
        col_Loc.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        final TableColumn col_Date = new TableColumn(prevExpTab, SWT.NONE);
        col_Date.setText("Date");

        final TableColumn col_batchID = new TableColumn(prevExpTab, SWT.NONE);
        col_batchID.setText("ID");
        col_batchID.addListener(SWT.Selection, SortListenerFactory.getListener(0));

        col_Date.addListener(SWT.Selection, SortListenerFactory.getListener(2));

        final String[][] data = new String[prevExpTab.getItemCount()][4];

        for (int i = 0; i < prevExpTab.getItemCount(); i++) {
            final TableItem item = prevExpTab.getItem(i);
            data[i] = new String[] {
                item.getText(0), item.getText(1), item.getText(2), item.getText(3)
            };
        }

        // Picking a previous export replaces the lower table with the records of that batch, found
        // by the hidden batch ID in column 3. It also copies the export's description, submission
        // type, file type, folder and name into the inputs, so the same export can be written
        // again.
        prevExpTab.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event e) {
                bottomTab.removeAll();

                final TableItem prevExpItem = (TableItem) e.item;
                final String bID = prevExpItem.getText(3);
                Database.loadPrevExportList_assessments(bottomTab, parent.getShell(), bID);

                String sType = Export.getSubType(bID, parent.getShell());

                // A stored submission type of "P", or any unrecognised value, selects index 0,
                // while "T" selects index 1.
                if (sType.equalsIgnoreCase("P")) {
                    subType.select(0);
                }
                else if (sType.equalsIgnoreCase("T")) {
                    subType.select(1);
                }
                else {
                    subType.select(0);
                }

                String prevExpLoc = prevExpItem.getText(1);
                desc_txt.setText(prevExpItem.getText(0));
                // The stored location is split at its last separator and its last dot. For
                // "C:\exp\march.zip" on Windows, sep is 6 and dot is 12. That gives extension
                // "zip", name "march" and folder "C:\exp\", with the trailing separator the Browse
                // handler would also produce.
                int sep = prevExpLoc.lastIndexOf(File.separator);
                int dot = prevExpLoc.lastIndexOf(".");
                String fileExt = prevExpLoc.substring(dot + 1);

                // A "zip" extension in any letter case selects index 0 and "txt" selects index 1.
                // Any other extension leaves the file type combo unchanged.
                if (fileExt.toUpperCase().equalsIgnoreCase("ZIP")) {
                    fileType.select(0);
                }
                else if (fileExt.equalsIgnoreCase("TXT")) {
                    fileType.select(1);
                }
                fileName_txt.setText(prevExpLoc.substring(sep + 1, dot));
                filePath_txt.setText(prevExpLoc.substring(0, sep + 1));
            }
        });

        group_prevExp.addControlListener(new ControlAdapter() {
            /*
             * (non-Javadoc)
             * @see org.eclipse.swt.events.ControlAdapter
             * #controlResized(org.eclipse.swt.
             * events.ControlEvent)
             */
            @Override
            public void controlResized(final ControlEvent e) {
                // Computes the width the columns may use: the client width less both table
                // borders, less the vertical scrollbar width when the table's preferred height
                // exceeds the visible height plus the lower table's header height.
                Rectangle area = group_prevExp.getClientArea();
                Point preferredSize = prevExpTab.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                int width = area.width - 2 * prevExpTab.getBorderWidth();
                if (preferredSize.y > area.height + bottomTab.getHeaderHeight()) {
                    // Subtract the scrollbar width from the
                    // total column width
                    // if a vertical scrollbar will be required
                    Point vBarSize = prevExpTab.getVerticalBar().getSize();
                    width -= vBarSize.x;
                }
                Point oldSize = prevExpTab.getSize();
                // Columns are resized only when the table's current width differs from the group's
                // client width. With 1000 pixels available, description gets 400, location 500 and
                // date 90, while the batch ID column gets 0 and stays hidden.
                if (oldSize.x != area.width) {
                    // tableViewer is not auto-sized yet (better to wait for the next resize operation)

                    col_Desc.setWidth((int) (width * 0.4));
                    col_Loc.setWidth((int) (width * 0.5));
                    col_Date.setWidth((int) (width * 0.1) - 10);
                    col_batchID.setWidth(0);
                }
            }
        });

        /**
         * bottom main table section listing possible exportable/exported HIS Records
         */
        group_bottom = new Group(sashForm, SWT.SHADOW_IN);
        group_bottom.setBackground(newColor(parent.getDisplay(), 255, 255, 255));

        group_bottom.setText("Previously Exported HIS Records");
        group_bottom.setFont(font_big);
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 5;
        gridLayout.marginWidth = 5;
        gridLayout.numColumns = 1;
        group_bottom.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                true);
        gridData.horizontalSpan = 3;
        gridData.heightHint = 120;
        gridData.grabExcessVerticalSpace = true;
        group_bottom.setLayoutData(gridData);

        // Rows are checkable, and columns 0 to 8 are name, record type, correction count, target
        // date, status, facility name, facility ID, state code and record ID. Status in column 4
        // and the ID in column 8 drive checking, exporting and refreshing throughout the class.
        bottomTab = new Table(group_bottom, SWT.SINGLE | SWT.CHECK | SWT.FULL_SELECTION | SWT.BORDER);
        bottomTab.setFont(font_normal);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                true);
        gridData.grabExcessVerticalSpace = true;
        bottomTab.setLayoutData(gridData);
        bottomTab.setLinesVisible(true);
        bottomTab.setHeaderVisible(true);

        final TableColumn col_Name = new TableColumn(bottomTab, SWT.NONE);
        col_Name.setText("Name");
        col_Name.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        final TableColumn col_RFA = new TableColumn(bottomTab, SWT.NONE);
        col_RFA.setText("HIS Record Type");
        col_RFA.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        final TableColumn col_Corr = new TableColumn(bottomTab, SWT.NONE);
        col_Corr.setText("Number of Correction Requests");
        col_Corr.addListener(SWT.Selection, SortListenerFactory.getListener(0));

        final TableColumn col_targetDate = new TableColumn(bottomTab, SWT.NONE);
        col_targetDate.setText("Target Date");
        col_targetDate.addListener(SWT.Selection, SortListenerFactory.getListener(5));

        final TableColumn col_Status = new TableColumn(bottomTab, SWT.NONE);
        col_Status.setText("Status");
        col_Status.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        final TableColumn col_FacName = new TableColumn(bottomTab, SWT.NONE);
        col_FacName.setText("Facility Name");
        col_FacName.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        final TableColumn col_FacID = new TableColumn(bottomTab, SWT.NONE);
        col_FacID.setText("Facility ID");
        col_FacID.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        final TableColumn col_StateCd = new TableColumn(bottomTab, SWT.NONE);
        col_StateCd.setText("State Code");
        col_StateCd.addListener(SWT.Selection, SortListenerFactory.getListener(1));

        /**
         * get the assessment_ids.<br>
         * for exporting and error checking this is necessary.
         */
        final TableColumn col_assID = new TableColumn(bottomTab, SWT.NONE);
        col_assID.setText("ID");
        col_assID.addListener(SWT.Selection, SortListenerFactory.getListener(0));
        // The record ID column cannot be resized by the user. The resize listener below sets
        // widths for the other eight columns only.
        col_assID.setResizable(false);

        group_bottom.addControlListener(new ControlAdapter() {
            @Override
            public void controlResized(final ControlEvent e) {
                Rectangle area = group_bottom.getClientArea();
                Point preferredSize = bottomTab.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                int width = area.width - 2 * bottomTab.getBorderWidth();
                if (preferredSize.y > area.height + bottomTab.getHeaderHeight()) {
                    // Subtract the scrollbar width from the total column width
                    // if a vertical scrollbar will be required
                    Point vBarSize = bottomTab.getVerticalBar().getSize();
                    width -= vBarSize.x;
                }
                Point oldSize = bottomTab.getSize();
                // Widths are fractions of the available width, and the fractions add up to 1.33.
                // With 1000 pixels, name gets 300, facility name 400, target date 70 and state
                // code 60, so together the columns are wider than the visible area.
                if (oldSize.x != area.width) {
                    // tableViewer is not auto-sized yet
                    // (better to wait for the next resize
                    // operation)
                    col_Name.setWidth((int) (width * 0.3));
                    col_RFA.setWidth((int) (width * 0.1));
                    col_Corr.setWidth((int) (width * 0.15));
                    col_targetDate.setWidth((int) (width * 0.07));
                    col_Status.setWidth((int) (width * 0.1));
                    col_FacName.setWidth((int) (width * 0.4));
                    col_FacID.setWidth((int) (width * 0.15));
                    col_StateCd.setWidth((int) (width * 0.06));
                }
            }
        });

        // Starts in new-export mode to match index 0 of the export type combo: only the records
        // group is shown, titled for inclusion in the export.
        sashForm.setMaximizedControl(group_bottom);
        group_bottom.setText("HIS Records to be Included in the Export");

        /*
         * selection and action buttons
         */
        Composite btns_bg = new Composite(parent, 4);
        btns_bg.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));
        gridLayout = new GridLayout();
        gridLayout.marginHeight = 0;
        gridLayout.marginWidth = 0;
        gridLayout.numColumns = 2;
        btns_bg.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 3;
        gridData.heightHint = 30;
        btns_bg.setLayoutData(gridData);

        Composite btns = new Composite(btns_bg, 4);
        btns.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));

        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 1;
        gridData.heightHint = 30;
        btns.setLayoutData(gridData);
        btns.setLayout(new RowLayout());
        // This GridData replaces the one set just above, so the left composite is aligned to the
        // beginning and centred vertically with a 30 pixel height hint.
        gridData = new GridData(GridData.BEGINNING, GridData.CENTER, true, false, 1, 1);
        gridData.heightHint = 30;
        btns.setLayoutData(gridData);

        selectAll_btn = new Button(btns, SWT.PUSH);
        selectAll_btn.setText("Se&lect All");
        selectAll_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Select all H I S Records. All H I S Records will checked for inclusion in the export file.";
            }
        });

        selectAll_btn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event e) {

                switch(e.type) {
                    case SWT.Selection:
                        // Checks every row whatever its status. The Export handler later unchecks
                        // rows whose status is neither EXPORT_READY nor EXPORTED.
                        for (int i = 0; i < bottomTab.getItemCount(); i++) {
                            bottomTab.getItem(i).setChecked(true);
                        }
                        break;
                }
            }
        });

        clearSelection_btn = new Button(btns, SWT.PUSH);
        clearSelection_btn.setText("&Clear Selection");
        clearSelection_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Clear selection of H I S Records. All H I S Records will be unchecked.";
            }
        });

        clearSelection_btn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event e) {
                switch(e.type) {
                    case SWT.Selection:
                        // Unchecks every row. exportList is not touched here; it is rebuilt from
                        // the check marks the next time Export is pressed.
                        for (int i = 0; i < bottomTab.getItemCount(); i++) {
                            bottomTab.getItem(i).setChecked(false);
                        }
                        break;
                }
            }
        });

        Composite btns2 = new Composite(btns_bg, 4);
        btns2.setBackground(newColor(parent.getDisplay(), 255, 255,
                255));

        gridData = new GridData(GridData.FILL, GridData.FILL, true,
                false);
        gridData.horizontalSpan = 1;
        gridData.heightHint = 30;
        btns2.setLayoutData(gridData);
        btns2.setLayout(new RowLayout());
        gridData = new GridData(GridData.END, GridData.CENTER, true, false, 1, 1);
        gridData.heightHint = 30;
        btns2.setLayoutData(gridData);
        printAssBtn = new Button(btns2, SWT.PUSH);
        printAssBtn.setText("&Print HIS Records List");
        printAssBtn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Print HIS Records list.";
            }
        });

        printAssBtn.addListener(SWT.Selection, new Listener() {
            public void handleEvent(final Event e) {

                switch(e.type) {
                    case SWT.Selection:
                        // Printing needs at least one row. An empty table shows the shared error
                        // box titled "Nothing to Print" and returns.
                        if (bottomTab.getItemCount() == 0) {
                            messageBox.setMessage("There are no HIS Records in the list.");
                            messageBox.setText("Nothing to Print");
                            messageBox.open();
                            return;
                        }
                        PrintDialog dialog = new PrintDialog(parent.getShell());

                        PrinterData printerData = dialog.open();
                        // A null PrinterData means the print dialog was cancelled, so nothing is
                        // printed and no Printer is created.
                        if (printerData != null) {
                            Printer printer = new Printer(printerData);
                            StringBuffer exportContents = new StringBuffer();
                            TableItem item = null;
                            String title = "New Export List";
                            try {
                                // The title follows the export type, and any exception from
                                // getExportType leaves the new-export title in place.
                                if (getExportType() == 1) {
                                    title = "Previous Export List";
                                }
                            }
                            catch (Exception e1) {
                                e1.printStackTrace();
                            }
                            exportContents.append("HART " + title + "\n"
                                    + " " + "\n");
                            // Every row is printed whether checked or not. Each contributes its
                            // name, record type, correction count, target date and status,
                            // followed by blank lines, and the confidentiality text from Messages
                            // closes the report.
                            for (int i = 0; i < bottomTab.getItemCount(); i++) {
                                item = bottomTab.getItem(i);
                                exportContents.append("Name:" + item.getText(0)
                                        + "\n" + "HIS Record Type: " + item.getText(1)
                                        + "\n" + "Number of Correction Requests: "
                                        + item.getText(2) + "\n"
                                        + "Target Date: " + item.getText(3)
                                        + "\n" + "Status: " + item.getText(4)
                                        + "\n" + " " + "\n" + " " + "\n");
                            }
                            exportContents.append("\n" + Messages.getString("Report.Confidentiality")
                                    + "\n");

                            WrappingPrinter p = null;
                            try {
                                p = new WrappingPrinter(
                                        printer,
                                        "Export List",
                                        exportContents.toString());
                                p.print();
                            }
                            catch (Exception exc) {
                                final MessageBox mb = new MessageBox(
                                        parent.getShell(),
                                        SWT.OK | SWT.ICON_ERROR);
                                mb.setMessage(exc.getMessage());
                                mb.open();
                            }
                            // The Printer is disposed after the attempt whether or not
                            // WrappingPrinter raised an error, which was shown in its own error
                            // box.
                            printer.dispose();
                        }
                    break;
                }
            }
        });

        errChkBtn = new Button(btns2, SWT.PUSH);
        errChkBtn.setText("&Error Check");
        errChkBtn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Check the currently selected HIS Records for errors.";
            }
        });

        errChkBtn.addListener(SWT.Selection, new Listener() {
            public void handleEvent(final Event e) {
                switch(e.type) {
                    case SWT.Selection:
                        // Collects the record IDs from column 8 of every checked row, whatever
                        // their status, and passes them to showErrorsFrom with an empty custom
                        // message.
                        ArrayList<String> assList = new ArrayList<String>();
                        for (int i = 0; i < bottomTab.getItemCount(); i++) {
                            if (bottomTab.getItem(i).getChecked()) {
                                final TableItem item = bottomTab.getItem(i);
                                assList.add(item.getText(8));
                            }
                        }
                        showErrorsFrom("", assList, parent.getShell());
                    break;
                }
            }
        });

        expBtn = new Button(btns2, SWT.PUSH);
        expBtn.setText("E&xport");
        expBtn.addListener(SWT.Selection, new Listener() {
            @SuppressWarnings("deprecation")
            public void handleEvent(final Event e) {

                switch(e.type) {
                    case SWT.Selection:

                        String atype = "";
                        // Submission index 0 gives "P" and index 1 gives "T"; any other index
                        // leaves it empty. The value is stored in the batch record and passed to
                        // Export.exportToXML.
                        if (subType.getSelectionIndex() == 0) {
                            atype = "P";
                        }
                        else if (subType.getSelectionIndex() == 1) {
                            atype = "T";
                        }
                        final String type = atype;
                        // Validation runs before anything is written. A blank path, a blank file
                        // name or a name failing the pattern each shows the shared error box and
                        // stops the export.
                        if (filePath_txt.getText().trim().isEmpty()) {
                            messageBox.setText("Assessment Export Error");
                            messageBox.setMessage("Please set an output destination (export path.)");
                            messageBox.open();
                            return;
                        }

                        if (fileName_txt.getText().trim().isEmpty()) {
                            messageBox.setText("Nothing to Print");
                            messageBox.setMessage("Please set a file name.");
                            messageBox.open();
                            return;
                        }

                        // The pattern needs at least one character and accepts none of backslash,
                        // slash, colon, asterisk, question mark, angle brackets or vertical bar.
                        // So "march" passes, while "march/april" and "a:b" are rejected.
                        if (!(fileName_txt.getText().matches("^[^\\\\/:*?<>|]+$"))) {
                            messageBox.setMessage("Not a valid Windows filename.");
                            messageBox.open();
                            return;
                        }

                        int sel_cnt = 0;

                        /**
                         * checks on whether items have been selected/checked in the bottom checklist
                         */
                        for (int i = 0; i < bottomTab.getItemCount(); i++) {
                            if (bottomTab.getItem(i).getChecked()) {
                                final TableItem item = bottomTab.getItem(i);
                                if (item.getText(4).trim().toUpperCase().equalsIgnoreCase(
                                        "EXPORT_READY")) {
                                    sel_cnt++;
                                }
                                else if (item.getText(4).trim()
                                        .toUpperCase().equalsIgnoreCase(
                                                "EXPORTED")) {
                                    sel_cnt++;
                                }
                            }
                        }

                        if (sel_cnt == 0) {
                            messageBox.setMessage("No HIS Records have been selected to be exported.");
                            messageBox.open();
                            return;
                        }

                        String exportType = "";
                        // Index 0 yields ".ZIP" and index 1 ".TXT". This extension builds the
                        // existence check, the stored export location and the final message.
                        if (fileType.getSelectionIndex() == 0) {

                            exportType = ".ZIP";
                        }
                        else if (fileType.getSelectionIndex() == 1) {

                            exportType = ".TXT";
                        }
                        /**
                         * final variables required by progress bar.
                         */
                        final String export_type = exportType;
                        final String export_description;
                        final String export_filename = fileName_txt.getText();
                        final String export_directory = filePath_txt.getText();

                        // The existence check uses folder plus name plus extension, such as
                        // C:\exp\ plus march plus .ZIP. If the file exists, an overwrite dialog
                        // result of 1 or -1 aborts; any other result continues.
                        File expFile = new File(filePath_txt.getText()
                                + fileName_txt.getText() + export_type);

                        if (expFile.exists()) {
                            int response = openExportOverwriteDialog();
                            if (response == 1
                                    || response == -1) {
                                return;
                            }
                        }

                        // Clear cached list
                        exportList.clear();

                        // Builds exportList from checked rows with an accepted status, and
                        // unchecks checked rows with any other status. The list therefore holds
                        // exactly the rows counted above.
                        for (int i = 0; i < bottomTab.getItemCount(); i++) {
                            if (bottomTab.getItem(i).getChecked()) {
                                final TableItem item = bottomTab.getItem(i);
                                if (item.getText(4).trim()
                                        .toUpperCase()
                                        .equalsIgnoreCase(
                                                "EXPORT_READY")) {
                                    exportList.add(createExportData(item));
                                }
                                else if (item.getText(4).trim()
                                        .toUpperCase()
                                        .equalsIgnoreCase(
                                                "EXPORTED")) {
                                    exportList.add(createExportData(item));
                                }
                                else {
                                    bottomTab.getItem(i).setChecked(false);
                                }
                            }
                        }
                        
                        // Semicolons are removed from the description, and backslashes and single
                        // quotes are doubled, so "Tom's; list" becomes "Tom''s list". A blank
                        // result becomes the record count, such as "4 HIS Records." for four rows.
                        String eDescription = desc_txt.getText().replace(";", "");
                        
                        eDescription = eDescription.replace("\\", "\\\\");
                        eDescription = eDescription.replace("'","''");

                        if (eDescription.trim().equalsIgnoreCase("")) {
                            eDescription = Integer.toString(exportList.size()) + " HIS Records.";
                        }
                        export_description = eDescription;
                        

                        final ProgressMonitorDialog dialog = new ProgressMonitorDialog(
                                parent.getShell());
                        // set export method
                        final int max = exportList.size();
                        // The worker thread iterates this clone, and max gives the number of
                        // progress units it reports.
                        final ArrayList<ExportData> expList = (ArrayList<ExportData>) exportList
                                .clone();
                        // When the exportTXT property is "true", the file type is forced to 1
                        // whatever the combo shows. Otherwise the combo index decides.
                        Boolean exportTXT = Boolean.parseBoolean(PropertiesUtil.getProperty(
                                "exportTXT", "false"));
                        final int fType;
                        if (exportTXT) {
                            fType = 1;
                        }
                        else {
                            fType = fileType.getSelectionIndex(); // 0
                            // for
                            // xml;
                            // 1
                            // for
                            // txt
                        }
                        final String path = filePath_txt.getText();

                        // Filled on the worker thread with records whose status changed, and read
                        // here after dialog.run has returned.
                        final ArrayList<ExportData> notExported = new ArrayList<ExportData>();
                        // loop through exportList each time
                        // check status field for change
                        // excluded the ones have been
                        // changed.
                        String fileName = "";
                        // This is the file deleted when the run fails or is cancelled. Its
                        // lowercase extension follows fType.
                        if (fType == 1) {
                            fileName = path + export_filename + ".txt";
                        }
                        else {
                            fileName = path + export_filename + ".zip";
                        }

                        try {
                            // run(true, true, ...) forks the work onto a non-UI thread and offers
                            // a Cancel button, and the call returns only when the runnable ends.
                            // An InterruptedException thrown inside comes back as itself; other
                            // failures arrive wrapped in InvocationTargetException.
                            dialog.run(true, true, new IRunnableWithProgress() {
                                public void run(final IProgressMonitor monitor) throws InterruptedException {
                                    monitor.beginTask("Starting Export ...", max);
                                    int batchID = -1;
                                    
                                    try {
                                        // The batch record is saved before any file is written, so
                                        // its ID is available to stamp on each exported topic
                                        // afterwards. A save failure cancels the monitor and ends
                                        // the run as an interruption.
                                        batchID = getBatchID(
                                                export_description,
                                                export_directory,
                                                export_filename, export_type,
                                                type);
                                    }
                                    catch (PersistenceException ex) {
                                        monitor.setCanceled(true);
                                        monitor.done();
                                        throw new InterruptedException(ex.getMessage());
                                    }
                                    String exportLocation = "";
                                    ExportData exportData = null;
                                    // Export.expFileCount is a static counter shared with Export.
                                    // It is zeroed here and read after the run as the number of
                                    // records written.
                                    Export.expFileCount = 0;

                                    ArrayList<String> ids = new ArrayList<String>();
                                    ArrayList<ExportData> written = new ArrayList<ExportData>();
                                    ZipOutputStream xmlOutputFile = null;
                                    FileOutputStream fileOutput = null;

                                    // The zip stream is opened and filled only when fType is 0.
                                    if (fType == 0) {
                                        try {
                                            exportLocation =
                                                    path
                                                            + export_filename
                                                            + ".zip";
                                            fileOutput = new FileOutputStream(exportLocation);
                                            xmlOutputFile = new ZipOutputStream(new BufferedOutputStream(fileOutput));

                                            // The loop stops early once the user cancels. Records
                                            // handled so far stay in ids and written, but the
                                            // cancellation check below prevents their update.
                                            for (Integer x = 0; x < expList.size()
                                                    && !monitor.isCanceled(); x++) {
                                                exportData = expList.get(x);
                                                monitor.setTaskName("Processing "
                                                        + (x + 1) + " of "
                                                        + max);
                                                monitor.worked(1);
                                                String currentStatus = "EXPORT_READY";
                                                String assessmentID = exportData.getID();
                                                //It wouldn't hurt to double check the current state of each His record before export
                                                TopicDAO topicDAO = new TopicDAO();
                                                // The status is read again from the database, so a
                                                // record changed since the table was loaded is
                                                // caught here. A failed lookup counts as an empty
                                                // status, which excludes the record.
                                                try {
                                                     Topic myTopic = (Topic) topicDAO.find(assessmentID);
                                                     currentStatus = myTopic.getStatus();
                                                 }
                                                 catch (SearchException se) {
                                                     currentStatus = "";
                                                 }
                                                if (!currentStatus.equals("EXPORT_READY") && ! currentStatus.equals("EXPORTED")) {
                                                    //Make a note and do not attempt to export this particular record
                                                    notExported.add(exportData);
                                                }
                                                else 
                                                {
	                                                // Receives the open zip stream, the submission type,
	                                                // sqlString, the record and its loop index x.
	                                                String assessmentId = Export.exportToXML(
	                                                        xmlOutputFile, type,
	                                                        sqlString,
	                                                        exportData, x);
	                                                // A non-empty returned ID means the record went into
	                                                // the zip. ids and written grow together, so index i
	                                                // pairs each ID with its ExportData in the update
	                                                // loop below.
	                                                if (assessmentId != null && !assessmentId.equals("")) {
	                                                    ids.add(assessmentId);
	                                                    written.add(exportData);
	                                                }
                                                }
                                            }
                                            // ZipOutputStream refuses to finish without at least
                                            // one entry, so a dummy entry is added when no record
                                            // was written.
                                            if (Export.expFileCount == 0) {
                                                Export.addDummyEntry(xmlOutputFile);
                                            }
                                            xmlOutputFile.close();
                                        }

                                        catch (FileNotFoundException e) {
                                            // Open and write failures are turned into
                                            // InterruptedException. The handler outside then
                                            // deletes the file and shows the message in the
                                            // "Export cancelled" box.
                                            throw new InterruptedException(e.getMessage());
                                        }
                                        catch (IOException e) {
                                            throw new InterruptedException(e.getMessage());
                                        }
                                        finally {
                                            // The finally block closes the streams again in case
                                            // an exception skipped the close above. Closing the
                                            // zip stream also closes the file stream beneath it.
                                            try {
                                                if (xmlOutputFile != null) {
                                                    xmlOutputFile.close();
                                                }
                                            }
                                            catch (IOException closeEx) {
                                                // the underlying file stream is closed below
                                            }
                                            try {
                                                if (fileOutput != null) {
                                                    fileOutput.close();
                                                }
                                            }
                                            catch (IOException closeEx) {
                                                // nothing more can be released here
                                            }
                                        }
                                    }

                                    monitor.done();
                                    // A cancelled run stops here, before any topic is updated, and
                                    // the handler outside deletes the output file.
                                    if (monitor.isCanceled()) {
                                        throw new InterruptedException("Export HIS Records(s) was cancelled.");
                                    }
                                    // update data
                                    int i = 0;
                                    // For each written record, loads its Topic, lets
                                    // Export.updateAfterExport apply the batch ID, and fires a
                                    // property change through AbstractionManager when the topic is
                                    // not null.
                                    for (String topicId : ids) {
                                        exportData = written.get(i);
                                        Topic t = getTopic(topicId);
                                        Export export = new Export();
                                        export.updateAfterExport(t, exportData, batchID);
                                        if (t != null) {
                                            AbstractionManager.getInstance().firePropertyChange(t);
                                        }
                                        i++;
                                    }
                                }

                            });

                        }
                        catch (InvocationTargetException it) {
                            // Any other failure inside the run deletes the output file and shows
                            // the cause in the shared error box.
                            it.printStackTrace();
                            Export.deleteFile(fileName);
                            messageBox.setText("Assessment Export Error");
                            messageBox.setMessage("An error occured during export. " + it.getCause());
                            messageBox.open();
                            return;
                        }
                        catch (InterruptedException ie) {
                            // If the export has been cancelled, delete the export file created
                            Export.deleteFile(fileName);
                            // This local box, with an information icon, shadows the shared error
                            // box. The interruption message may describe a cancellation, a failed
                            // batch save or a file error.
                            final MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION);
                            messageBox.setText("Export cancelled");
                            messageBox.setMessage(String.valueOf(ie.getMessage()));
                            messageBox.open();
                            return;
                        }

                        try {
                            String notification = "";
                            ExportData data = null;
                            // Builds one sentence per skipped record, such as "Doe, Jane was not
                            // exported because the status has changed. ". Any non-empty text is
                            // shown in a popup opened under a busy cursor.
                            for (int i = 0; i < notExported.size(); i++) {
                                data = notExported.get(i);
                                String name = data.getName();
                                notification += name + " was not exported because the status has changed. ";
                            }
                            if (notification.length() > 1) {
                                int[] locs = new int[] {
                                    SWT.OK
                                };
                                final PopupMessageDialog popupMessageDialog = new PopupMessageDialog(
                                        parent.getShell());
                                popupMessageDialog.setMessage(notification);
                                popupMessageDialog.setButtons(locs);
                                popupMessageDialog.setTitle("Status Change Notice");
                                popupMessageDialog.setDefaultButtonIndex(0);
                                popupMessageDialog.setImage(SWT.ICON_INFORMATION);

                                BusyIndicator.showWhile(parent.getShell().getDisplay(), new Runnable() {
                                    public void run() {
                                        popupMessageDialog.open();
                                    }
                                });

                            }
                            int exportCount = Export.expFileCount;
                            // A count of zero means nothing went into the zip. The tables are
                            // reloaded, the page is reset and a failure box is shown.
                            if (exportCount == 0) {
                                Database.loadPrevExportList(prevExpTab);
                                resetPage(parent.getShell());
                                messageBoxInfo.setText("Export failed");
                                messageBoxInfo.setMessage("No HIS Records have passed export.");
                                messageBoxInfo.open();
                                return;
                            }
                            String assessmentsCountLab = "";
                            String trailAssessmentCountMsg = " HIS Records ";
                            // finalCount is the number of selected records that were not written.
                            // With 5 selected and 3 written, the message adds a note that 2 did
                            // not pass.
                            int finalCount = exportList.size() - exportCount;
                            if (finalCount == 1) {
                                trailAssessmentCountMsg = " HIS Records ";
                            }
                            String trailMsg = "";
                            if (finalCount != 0) {
                                trailMsg = System.getProperty("line.separator") + "NOTE: "
                                        + Integer.toString(finalCount) + trailAssessmentCountMsg
                                        + "didn't pass the export process.";
                            }
                            String exportSubmitType = "";
                            // The closing advice depends on the file type index: 0 asks for the
                            // file to be submitted, and 1 notes that flat files are not submitted.
                            if (fileType.getSelectionIndex() == 0) {
                                exportSubmitType = "Please submit the file to the national system.";
                            }
                            else if (fileType.getSelectionIndex() == 1) {
                                exportSubmitType = "Please note that flat files do not "
                                        + "get submitted to the national database.";
                            }

                            // The singular wording is used only when exactly one record was
                            // written. Otherwise the message reads, for example, "Export process
                            // complete - 3 HIS Records were exported. ... (C:\exp\march.ZIP)".
                            if (exportCount == 1) {
                                assessmentsCountLab = " HIS Records was ";
                            }
                            else {
                                assessmentsCountLab = " HIS Records were ";
                            }

                            final MessageBox msgBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION);
                            msgBox.setText("Export complete");
                            msgBox.setMessage("Export process complete - "
                                    + exportCount + assessmentsCountLab
                                    + "exported.  " + exportSubmitType
                                    + " (" + path + export_filename
                                    + export_type + ")" + trailMsg);
                            msgBox.open();

                            prevExpTab.removeAll();
                            Database.loadPrevExportList(prevExpTab);
                            resetPage(parent.getShell());
                        }
                        catch (Exception e2) {
                            // An error while reporting still reloads the previous exports and
                            // resets the page before the message is shown.
                            Database.loadPrevExportList(prevExpTab);
                            resetPage(parent.getShell());
                            resetPage(parent.getShell());
                            messageBox.setMessage("An error occured during export. " + e2.toString());
                            messageBox.open();
                            return;
                        }
                        Database.loadPrevExportList(prevExpTab);
                        resetPage(parent.getShell());
                    break;
                }
            }
        });

        expBtn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "Export the currently selected HIS Records.";
            }
        });

        // Initial fill: the list of previous exports plus, through resetPage in new-export mode,
        // the export-ready records.
        Database.loadPrevExportList(prevExpTab);
        resetPage(parent.getShell());
        // Setting column 0 as the sort column is required by triggerSort, which notifies the
        // listeners of the current sort column and expects it to be set.
        bottomTab.setSortColumn(bottomTab.getColumn(0));
        bottomTab.setSortDirection(SWT.UP);
        return parent;
    }

    /**
     * causes the page to refresh the current model list and to attempt to
     * reselect the selected items again.
     * 
     * @param ids ArrayList to refresh.
     */
    public void refreshPage(final ArrayList<String> ids) {
        // Dispatches on the export type. The given ids restore check marks only in new-export
        // mode, since previous-export mode takes its own snapshot. Exceptions are printed, not
        // rethrown.
        bottomTab.setFocus();
        try {
            if (getExportType() == 0) {

                refreshExportReady(ids);
            }
            else {

                refreshPrevExp();
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }
    }

    /**
     * Copy the current list of HIS Records IDs that have been checked.
     * 
     * @param table
     */
    private ArrayList<String> snapshotCheckList(final Table table) {
        // Returns the trimmed column 8 IDs of the checked rows, in table order. The list is empty
        // when nothing is checked.
        final ArrayList<String> ids = new ArrayList<String>();

        for (int i = 0; i < table.getItemCount(); i++) {
            TableItem item = table.getItem(i);
            if (table.getItem(i).getChecked()) {
                ids.add(item.getText(8).trim());
            }
        }

        return ids;
    }

    public void refreshExportReady(ArrayList<String> ids) throws SearchException {
        // A null ids means keeping what the user has checked now. The snapshot must be taken
        // before removeAll clears the table; the records are then reloaded and matching rows
        // rechecked.
        if (ids == null) {
            ids = snapshotCheckList(bottomTab);
        }
        bottomTab.removeAll();
        Database.loadExportReadyAssessments(bottomTab, theParent.getShell());
        resetCheckList(bottomTab, ids);
    }

    public void refreshPrevExp() throws SearchException {

        // Check marks and the selected export are captured before both tables are cleared and
        // reloaded.
        ArrayList<String> ids = snapshotCheckList(bottomTab);
        int selectedPrev = 0;
        String bID = null;
        try {
            // With no export selected, getSelectionIndex returns -1 and getItem(-1) throws. The
            // exception is printed, bID stays null, and the lower table is left empty after the
            // reload.
            selectedPrev = prevExpTab.getSelectionIndex();
            final TableItem ti = prevExpTab.getItem(selectedPrev);
            bID = ti.getText(3);
        }
        catch (Exception e) {

            e.printStackTrace();
        }
        bottomTab.removeAll();
        prevExpTab.removeAll();
        Database.loadPrevExportList(prevExpTab);

        try {
            // The same row index is selected after the reload, so the selection follows position
            // in the table rather than the batch ID.
            prevExpTab.select(selectedPrev);
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        if (bID != null) {
            Database.loadPrevExportList_assessments(bottomTab, theParent.getShell(), bID);
        }
        resetCheckList(bottomTab, ids);
    }

    /**
     * Returns 0 for a new export and 1 for a previous export. It returns -1 if no item is
     * selected.
     */
    public int getExportType() throws Exception {

        return exportType.getSelectionIndex();
    }

    /**
     * resets the check states of the items in the list.
     * 
     * @param ids ArrayList<String>.
     */
    private void resetCheckList(final Table table, final ArrayList<String> ids) {
        // Both lists are cleared first, so after a refresh exportList is empty until Export is
        // pressed again.
        exportList.clear();
        selectedIDList.clear();
        boolean tiSet = false;
        for (int i = 0; i < table.getItemCount(); i++) {
            TableItem item = table.getItem(i);
            // A row matches when its trimmed ID is in ids. The first match is scrolled to the top,
            // even when its status keeps it unchecked.
            if (ids.contains(item.getText(8).trim())) {
                if (!tiSet) {
                    tiSet = true;
                    table.setTopIndex(i);
                }
                // Only EXPORTED or EXPORT_READY rows (ignoring case) are rechecked. For ids 12 and
                // 40, where row 12 is in another status and row 40 is EXPORTED, only row 40 is
                // checked.
                if (table.getItem(i).getText(4)
                        .equalsIgnoreCase("EXPORTED") ||
                        table.getItem(i).getText(4)
                        .equalsIgnoreCase("EXPORT_READY")) {
                    table.getItem(i).setChecked(true);
                    if (!selectedIDList.contains(table.getItem(i).getText(8))) {
                        selectedIDList.add(table.getItem(i).getText(8));
                    }
                }
            }
        }
    }

    /**
     * converts a TableItem to a new ExportData object.
     * 
     * @param TableItem item.
     * @return ExportData ed.
     */
    private ExportData createExportData(final TableItem item) {
        // Copies name, record type, correction count, target date and ID from columns 0, 1, 2, 3
        // and 8. An empty correction count becomes "00", and the error text starts empty.
        ExportData ed = new ExportData();
        ed.setName(item.getText(0));
        ed.setRFA(item.getText(1));
        String correction = item.getText(2);
        if (item.getText(2).isEmpty()) {
            correction = "00";
        }
        ed.setCorr(correction);
        ed.setTargetDate(item.getText(3));
        ed.setID(item.getText(8));
        ed.setError("");
        return ed;
    }

    /**
     * Runs the error check on the given HIS Records and shows the results.
     * 
     * @param customMsg String.
     * @param assList ArrayList of HIS Record ids.
     * @param shell Shell.
     */
    private static void showErrorsFrom(final String customMsg, final ArrayList<?> assList,
            final Shell shell) {

        // Runs on a progress thread. For each ID it asks Export for an XML file, opens it, lets
        // VUTUtil.appendEW add findings to vutResults, and deletes the file. The results are then
        // shown as a success box or as the list window.
        final ProgressMonitorDialog dialog = new ProgressMonitorDialog(shell);
        final int max = assList.size();
        @SuppressWarnings("unchecked") final ArrayList<String> asmtList = (ArrayList<String>) assList
                .clone();
        final String msg = customMsg;

        if (asmtList.size() > 0) {
            try {
                dialog.run(true, true, new IRunnableWithProgress() {
                    public void run(final IProgressMonitor monitor) throws InterruptedException {
                        monitor.beginTask("Loading data specs ...", max);
                        monitor.subTask("Loading data specs...");
                        // The spec collections load once per check, before the first record is
                        // processed.
                        HospiceSpecCollections.loadHospiceSpecCollections();
                        InputStream xmlIS = null;
                        String assID = "";
                        String fileLoc = "";
                        for (Integer x = 0; x < asmtList.size()
                                && !monitor.isCanceled(); x++) {
                            assID = asmtList.get(x).toString();
                            monitor.setTaskName("Processing " + (x + 1)
                                    + " of " + max);
                            monitor.worked(1);
                            ExportReturnResult result = Export.xmlInputStream(assID);
                            fileLoc = result.getLocation();
                            xmlIS = null;
                            try {
                                // If the file cannot be opened, the stream stays null and is still
                                // passed on to VUTUtil.appendEW along with the result's length
                                // errors.
                                xmlIS = new BufferedInputStream(
                                        new FileInputStream(fileLoc));
                            }
                            catch (FileNotFoundException e1) {

                            }
                            // The record's display name is looked up by ID so the findings can
                            // name the record they belong to.
                            String name = Database.getNameFrom(assID);
                            VUTUtil.appendEW(msg, xmlIS, false, name, true, vutResults, result.getLengthErrors());
                            // The XML file produced for the record is deleted once the record has
                            // been checked.
                            Export.deleteFile(fileLoc);
                        }
                        monitor.done();
                        // After a cancellation the findings gathered so far are discarded by the
                        // handler below, which clears vutResults.
                        if (monitor.isCanceled()) {
                            throw new InterruptedException(
                                    "HIS Records error check was cancelled.");
                        }
                    }
                });

            }
            catch (InvocationTargetException e) {
                e.printStackTrace();
                MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
                messageBox.setText("Error check failed");
                messageBox.setMessage("An error occured during the error check. " + e.getCause());
                messageBox.open();
                vutResults.clear();
                return;
            }
            catch (InterruptedException e) {
                MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION);
                messageBox.setText("Error check cancelled");
                messageBox.setMessage(String.valueOf(e.getMessage()));
                messageBox.open();
                vutResults.clear();
                return;
            }

            // An empty vutResults means no checked record produced any error or warning line.
            if (vutResults.size() == 0) {

                MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION);
                messageBox.setText("Check complete");
                messageBox.setMessage("All HIS Records within the file have passed without error or warning.");
                messageBox.open();
            }
            else {

                // there exist some errors and/or warnings display them
                listVUTErrors(shell);
            }
        }
        else {
            // With no IDs, no progress dialog is opened and only this information box appears.
            MessageBox messageBox = new MessageBox(shell,
                    SWT.ICON_INFORMATION);
            messageBox.setText("No HIS Records chosen");
            messageBox.setMessage("Please choose HIS Records to check.");
            messageBox.open();
        }
    }

    /**
     * populates the string array for displaying in a shell list.
     * 
     * @param shell Shell.
     */
    private static void listVUTErrors(final Shell shell) {
        // Opens a modeless child shell listing the findings, with a Save to File button. open
        // returns at once, so vutResults is emptied while the window keeps its own copy of the
        // lines.
        final Shell parent = new Shell(shell, SWT.BORDER | SWT.MAX | SWT.MIN | SWT.CLOSE | SWT.RESIZE);
        parent.setMinimumSize(new org.eclipse.swt.graphics.Point(500, 400));
        parent.setSize(new org.eclipse.swt.graphics.Point(750, 550));
        parent.setText("Status report");
        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        gridLayout.marginTop = 15;
        gridLayout.marginBottom = 15;
        gridLayout.marginWidth = 15;
        parent.setLayout(gridLayout);

        GridData gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
        parent.setLayoutData(gridData);
        final List lstEW = new List(parent,
                SWT.SINGLE | SWT.H_SCROLL | SWT.V_SCROLL);
        gridData = new GridData(GridData.FILL, GridData.FILL, true, true);
        gridData.horizontalSpan = 3;
        lstEW.setLayoutData(gridData);

        Button browse_btn = new Button(parent, SWT.PUSH);
        browse_btn.setSize(new org.eclipse.swt.graphics.Point(70, 28));
        browse_btn.setText("&Save to File");
        browse_btn.addListener(SWT.Selection, new Listener() {
            @Override
            public void handleEvent(final Event e) {

                switch(e.type) {
                    case SWT.Selection:
                        try {
                            // The save dialog suggests errorCheck.txt, and a null result means it
                            // was cancelled. Each list line is written with the platform
                            // separator, the writer is closed in finally, and a write failure is
                            // shown on the report shell.
                            FileDialog dlg = new FileDialog(parent, SWT.SAVE);
                            dlg.setFileName("errorCheck.txt");
                            String fileName = dlg.open();
                            if (fileName != null) {

                                Writer output = null;
                                output = new BufferedWriter(new FileWriter(fileName));
                                try {
                                    for (Integer lst = 0; lst < lstEW.getItemCount(); lst++) {
                                        output.write(lstEW.getItem(lst)
                                                .toString() + NEWLINE);
                                    }
                                }
                                finally {
                                    output.close();
                                }
                            }
                        }
                        catch(IOException ioe) {
                            MessageBox messageBox = new MessageBox(parent, SWT.ICON_ERROR);
                            messageBox.setText("Save failed");
                            messageBox.setMessage("The list could not be saved. " + ioe.getMessage());
                            messageBox.open();
                        }
                        break;
                }
            }
        });

        gridData = new GridData(GridData.END, GridData.BEGINNING, false, false);                
        browse_btn.setLayoutData(gridData);
        browse_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
            @Override
            public void getName(final AccessibleEvent event) {
                event.result = "To save the list of files to a text file, press space bar.  The "
                        + "dialog that appears will be a standard microsoft save file dialog.";
            }
        });

        for (int i = 0; i < vutResults.size(); i++) {
            lstEW.add(vutResults.get(i));
        }
        parent.open();
        vutResults.clear();
    }

    private void resetPage(final Shell shell) {

        // Clears the inputs and restores the export folder from the exportPathOption property,
        // which is empty if never set. It then resets the file and submission combos to index 0.
        bottomTab.removeAll();
        desc_txt.setText("");
        filePath_txt.setText("");
        fileName_txt.setText("");

        fileType.select(0);
        filePath_txt.setText(PropertiesUtil.getProperty("exportPathOption", ""));
        subType.select(0);
        // In new-export mode both tables are reloaded. In previous-export mode only the list of
        // exports is reloaded, and the lower table stays empty until an export is picked.
        if (exportType.getSelectionIndex() == 0) {

            prevExpTab.removeAll();
            Database.loadExportReadyAssessments(bottomTab, shell);
            Database.loadPrevExportList(prevExpTab);
        }
        else if (exportType.getSelectionIndex() == 1) {

            prevExpTab.removeAll();
            Database.loadPrevExportList(prevExpTab);
        }
    }

    /**
     * Saves a new export record and returns its batch id.
     * 
     * @param export_description String.
     * @param export_directory String.
     * @param export_filename String.
     * @param export_type String.
     * @param type String.
     * @return int.
     * @throws PersistenceException
     */
    private int getBatchID (
        final String export_description, final String export_directory, final String export_filename,
        final String export_type, final String type) throws PersistenceException {
        // Saves an Exports record holding the description, the location (folder plus name plus
        // extension, such as C:\exp\march.ZIP), the current time, the submission type and the
        // fixed mdsver "3.0". It returns the batch ID read from the record after eDAO.save; a save
        // failure propagates as PersistenceException.
        int currentBatchID = -1;
        StringBuilder sb = new StringBuilder();
        Calendar c1 = Calendar.getInstance();
        Exports e = new Exports();
        e.setExportDes(export_description);
        e.setExportLoc(sb.append(export_directory).append(export_filename).append(export_type).toString());
        e.setExportDate(c1.getTime());
        e.setSubType(type);
        e.setMdsver("3.0");
        eDAO.save(e);
        sb.delete(0, sb.length());
        currentBatchID = e.getBatchId();

        return currentBatchID;
    }

    /**
     * Returns a persistable Topic object.
     * 
     * @param topicId
     * @return Topic abs.
     */
    private static Topic getTopic(final String topicId) {
        // Queries topics by id and returns the first match. On SearchException the trace is
        // printed and a new, empty Topic is returned in its place.
        CriteriaQuery cq = new CriteriaQuery();
        Topic abs = new Topic();
        cq = new CriteriaQuery();
        TopicDAO topicDAO = new TopicDAO();
        cq.add(new Criterion[] {
            Restrictions.eq("id", topicId)
        });
        try {
            java.util.List<Topic> daos = topicDAO.find(cq);
            abs = (Topic) daos.get(0);
        }
        catch (SearchException e1) {

            DataModelUtil.printStackTrace(e1);
        }

        return abs;
    }

    /**
     * calls the dialog to be displayed.
     * 
     * @return int (whether cancelled or not.)
     */
    private int openExportOverwriteDialog() {
        // Opens the overwrite dialog under a busy cursor and returns its getButton value. The
        // Export handler aborts on 1 or -1.
        final ExportOverwriteDialog dialog = new ExportOverwriteDialog(theParent.getShell());

        BusyIndicator.showWhile(theParent.getShell().getDisplay(), new Runnable() {
            public void run() {
                dialog.open();
            }
        });

        return dialog.getButton();
    }

    /**
     * Returns the lower records table, the same object as the public bottomTab field.
     */
    public Table getAssessmentInfoTable() {
        return bottomTab;
    }

    private Color newColor(final Display display, final int red, final int green, final int blue) {
        // Each color is recorded so the parent's dispose listener can release it.
        final Color color = new Color(display, red, green, blue);
        colors.add(color);
        return color;
    }

    private void copyTopic(final TableItem item, final TopicLT topic) {
        // Fills only columns 0 to 4 from a TopicLT; the caller sets the ID in column 8 itself. The
        // date shows the discharge date as yyyy-MM-dd, or stays blank without one.
        item.setText(0, topic.getPatient().getFullName());
        item.setText(1, topic.getName());
        item.setText(2, topic.getCorrectionNum());
        if (topic.getDischargeDate() != null) {
            item.setText(3, DateUtils.getDate(topic.getDischargeDate(), "yyyy-MM-dd"));
        }
        else {
            item.setText(3, "");
        }
        item.setText(4, topic.getStatus());
    }

    private void copyTopic(final TableItem item, final Topic topic) {
        // Fills all nine columns, taking the name from getResidentFullName. The date falls back
        // from the discharge date to the admit date, and facility name, ID and state code come
        // from the patient's provider.
        item.setText(0, getResidentFullName(topic));
        item.setText(1, topic.getName());
        item.setText(2, topic.getCorrectionNum());
        if (topic.getDischargeDate() != null) {
            item.setText(3, DateUtils.getDate(topic.getDischargeDate(), "yyyy-MM-dd"));
        }
        else {
            item.setText(3, DateUtils.getDate(topic.getAdmitDate(), "yyyy-MM-dd"));
        }
        item.setText(4, topic.getStatus());
        item.setText(5, topic.getPatient().getProvider().getFacilityName());
        item.setText(6, topic.getPatient().getProvider().getFacilityId());
        item.setText(7, topic.getPatient().getProvider().getFacilityStateCode());
        item.setText(8, topic.getId());
    }

    private void processTopicData(final TopicLT topic) {
        // Looks for the row whose column 8 matches the topic ID, ignoring case. In new-export mode
        // a row no longer EXPORT_READY is removed; in previous-export mode the row's columns are
        // refreshed.
        final boolean isNew = exportType.getSelectionIndex() == 0;
        for (int i = 0; i < bottomTab.getItemCount(); i++) {
            final TableItem ti = bottomTab.getItem(i);
            if (ti.getText(8).equalsIgnoreCase(topic.getId())) {
                if (isNew) {
                    if (!topic.getStatus().equalsIgnoreCase("EXPORT_READY")) {
                        // Update Status - Removing it from the list as the Topic doesn't belong here any more
                        bottomTab.remove(i);
                    }
                }
                else {
                    // Update status - Topic should be in the list and may need re-highlighted
                    copyTopic(ti, topic);
                }
                return;
            }
        }
        // When no row matches, a row is added only in new-export mode and only for an EXPORT_READY
        // topic. Column 8 is set separately because the TopicLT copy leaves it empty.
        if (isNew) {
            // Is it a new topic that has the status EXPORT-READY?
            if (topic.getStatus().equalsIgnoreCase("EXPORT_READY")) {
                // Add the record - it existed already but wasn't ready for export
                final TableItem ti = new TableItem(bottomTab, 0);
                copyTopic(ti, topic);
                ti.setText(8, topic.getId());
                // Resort the list based on the first column
                triggerSort();
            }
        }
    }

    private void processTopicData(final Topic topic) {
        // Same matching and mode rules as the TopicLT version. Here copyTopic fills every column,
        // including the ID.
        final boolean isNew = exportType.getSelectionIndex() == 0;
        for (int i = 0; i < bottomTab.getItemCount(); i++) {
            final TableItem ti = bottomTab.getItem(i);
            if (ti.getText(8).equalsIgnoreCase(topic.getId())) {
                if (isNew) {
                    if (!topic.getStatus().equalsIgnoreCase("EXPORT_READY")) {
                        // Update Status - Removing it from the list as the Topic doesn't belong here any more
                        bottomTab.remove(i);
                    }
                }
                else {
                    // Update status - Topic should be in the list and may need re-highlighted
                    copyTopic(ti, topic);
                }
                return;
            }
        }
        if (isNew) {
            // Is it a new topic that has the status EXPORT-READY?
            if (topic.getStatus().equalsIgnoreCase("EXPORT_READY")) {
                // Add the record - it existed already but wasn't ready for export
                final TableItem ti = new TableItem(bottomTab, 0);
                copyTopic(ti, topic);
                // Resort the list based on the first column
                triggerSort();
            }
        }
    }

    /**
     * Public so it can be registered with a property change source outside this class. syncExec
     * runs the update on the UI thread and blocks the sender until the table has changed.
     */
    public PropertyChangeListener tableUpdater = new PropertyChangeListener()  {
        public void propertyChange(final PropertyChangeEvent event) {
            Display.getDefault().syncExec(new Runnable() {
            public void run() {
                try {
                    // Events whose source is not the ExportsManager singleton are ignored, as are
                    // new values other than Topic and TopicLT. Any exception is printed and not
                    // rethrown.
                    if (event.getSource() != ExportsManager.getInstance()) {
                        return;
                    }
                    if (event.getNewValue() instanceof Topic) {
                        final Topic topic = (Topic) event.getNewValue();
                        processTopicData(topic);
                        return;
                    }else if (event.getNewValue() instanceof TopicLT) {
                        final TopicLT topicLT = (TopicLT) event.getNewValue();
                        processTopicData(topicLT);
                        return;
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();

                }
            }
            });
        }
    };

    /**
     * Force an update of the table by performing sort on the sort column.
     */
    private void triggerSort() {
        // Sends two Selection notifications with a null event to the current sort column's
        // listeners. It needs the sort column set at the end of createControl.
        bottomTab.getSortColumn().notifyListeners(SWT.Selection, null);
        // Undo the sort direction changing
        bottomTab.getSortColumn().notifyListeners(SWT.Selection, null);
    }

    private static String getResidentFullName(final Topic t) {

        // LAST_NAME and FIRST_NAME from the assessment history take priority, and blank or
        // whitespace values fall back to the patient record. The result is "Doe, Jane", or just
        // "Doe" when the first name is blank.
        String lname = t.getAssessmentHistoryValue("LAST_NAME");

        if (StringUtils.isBlank(StringUtils.stripToEmpty(lname))) {
            lname = t.getPatient().getLastName();
        }

        String fname = t.getAssessmentHistoryValue("FIRST_NAME");
        if (StringUtils.isBlank(StringUtils.stripToEmpty(fname))) {
            fname = t.getPatient().getFirstName();
        }
        StringBuilder fullName = new StringBuilder().append(lname);
        if (StringUtils.isNotBlank(StringUtils.stripToEmpty(fname))) {
            fullName.append(", ").append(fname);
        }
        return fullName.toString();
    }
}

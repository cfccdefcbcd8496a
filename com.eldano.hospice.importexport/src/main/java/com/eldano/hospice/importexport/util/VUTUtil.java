/*
 * Runs Vut validation on an assessment stream and appends its messages, under a per-file header,
 * to a shared results list. It also reports whether the file must go back to data entry.
 * listVUTErrors later shows the collected results in a status window that can save them to a text
 * file. Callers fill vutResults through appendEW, one call per file, then pass the list to
 * listVUTErrors, which empties it once shown. Closing that window re-enables the composite that
 * was passed in.
 */
package com.eldano.hospice.importexport.util;

import com.eldano.hospice.importexport.code.Vut;
import com.eldano.hospice.importexport.ui.Messages;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;

public class VUTUtil {

    /**
     * Platform line separator, written after each list line when the report is saved.
     */
    private static String NEWLINE = System.getProperty("line.separator");

    /**
     * Passes an empty length-error list, so only the Vut messages can set the result.
     */
    public static boolean appendEW(String customMsg, InputStream assID, boolean doNotDisplayWarnings, String name,
            boolean justErrorCheck, ArrayList<String> vutResults) {
        return appendEW(customMsg, assID, doNotDisplayWarnings, name, justErrorCheck, vutResults,
                new ArrayList<String>());
    }

    /**
     * 
     * @param customMsg String Not used
     * @param assID InputStream File to vut validate
     * @param doNotDisplayWarnings boolean Flag to indicate whether or not warnings
     * should be displayed
     * @param name String Name of the file to append to the message
     * @param justErrorCheck boolean Is this just for an error check
     * @param vutResults ArrayList <String> Current group of results
     * @param lengthErrors ArrayList <String> Length error messages to add to the results
     * @return boolean Does the edit need to be sent to DATA_ENTRY
     */
    public static boolean appendEW(String customMsg, InputStream assID, boolean doNotDisplayWarnings, String name,
            boolean justErrorCheck, ArrayList<String> vutResults, ArrayList<String> lengthErrors) {

        // Becomes true only through the fatal marker below or through length errors when Vut
        // returned nothing.
        boolean editErrors = false;

        ArrayList<String> collection = Vut.ValidateAsmtIS(assID, doNotDisplayWarnings, justErrorCheck);

        vutResults.add("Validation Results for: " + name);

        if (collection.size() > 0) {

            // Vut marks fatal errors by ending its list with this exact message, and only the last
            // entry is compared.
            if (collection.get(collection.size() - 1).equals("Fatal Errors, setting status to DATA_ENTRY")) {

                // In error-check mode the marker line is removed before the messages are copied,
                // so the user does not see it; otherwise it stays in the report.
                if (justErrorCheck) {
                    collection.remove(collection.size() - 1);
                }
                editErrors = true;

            }

            // Length errors follow the Vut messages; on this branch they are listed but do not set
            // editErrors themselves.
            vutResults.addAll(collection);

            /* If length errors exists, then add those messages. */
            if (lengthErrors.size() > 0) {
                for (String error : lengthErrors) {
                    vutResults.add(error);
                }
            }

            // A blank entry separates one file's block from the next.
            vutResults.add(" ");

        } else {

            // With no Vut messages, length errors alone decide the result. For example, an empty
            // collection and two length errors add the header, both errors and a blank line, and
            // return true. With neither, only the header and blank line are added and false is
            // returned.
            if (lengthErrors.size() > 0) {

                if (lengthErrors.size() > 0) {
                    for (String error : lengthErrors) {
                        vutResults.add(error);
                    }
                }

                editErrors = true;

            }

            vutResults.add(" ");

        }

        return editErrors;

    }

    /**
     * This method will simply list the errors that are inside of the vut result array.
     * @param inComp
     *            Composite Composite from which to derive the shell
     * @param vutResults
     *            ArrayList Results to list; cleared once shown.
     */
    public static void listVUTErrors(final Composite inComp, ArrayList<String> vutResults) {

        Shell shell = inComp.getShell();
        // The status window is owned by the caller's shell, which is also used for centring below.
        final Shell parent = new Shell(shell, 3280);

        parent.setMinimumSize(new Point(500, 400));
        parent.setSize(new Point(750, 550));

        parent.setText("Status report");

        GridLayout gridLayout = new GridLayout();
        gridLayout.numColumns = 3;
        gridLayout.marginTop = 15;
        gridLayout.marginBottom = 15;
        gridLayout.marginWidth = 15;
        parent.setLayout(gridLayout);

        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        parent.setLayoutData(gridData);

        // A single-selection list spanning all three grid columns, holding one line per result.
        final List lstEW = new List(parent, SWT.V_SCROLL | SWT.H_SCROLL | SWT.SINGLE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        gridData.horizontalSpan = 3;
        lstEW.setLayoutData(gridData);

        Button browse_btn = new Button(parent, SWT.PUSH);
        browse_btn.setSize(new Point(70, 28));
        browse_btn.setText("&Save to File");

        browse_btn.addListener(SWT.Selection, new Listener() {

            @Override
            public void handleEvent(Event e) {

                switch (e.type) {
                    case SWT.Selection:
                        try {
                            FileDialog dlg = new FileDialog(parent, SWT.SAVE);
                            dlg.setFileName("errorCheck.txt");

                            // open returns null when the user cancels, and then nothing is
                            // written.
                            String fileName = dlg.open();
                            if (fileName != null) {
                                Writer output = null;
                                output = new BufferedWriter(new FileWriter(fileName));
                                try {
                                    // Every list line is written, followed by the confidentiality
                                    // text; the finally block closes the writer even if a write
                                    // fails.
                                    for (Integer lst = 0; lst < lstEW.getItemCount(); lst++) {
                                        output.write(lstEW.getItem(lst).toString() + NEWLINE);
                                    }
                                    output.write(Messages.getString("Report.Confidentiality"));
                                } finally {
                                    output.close();
                                }
                            }

                        } catch (IOException e1) {
                            // Any IOException from creating or writing the file is shown in an
                            // error box titled like the window.
                            MessageBox box = new MessageBox(parent, SWT.ICON_ERROR | SWT.OK);
                            box.setText(parent.getText());
                            // String.valueOf shows the text "null" when the exception has no
                            // message.
                            box.setMessage(String.valueOf(e1.getMessage()));
                            box.open();
                            break;
                        }
                    break;
                }

            }
        });

        gridData = new GridData(3, 1, false, false);
        browse_btn.setLayoutData(gridData);
        browse_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {

            @Override
            public void getName(AccessibleEvent e) {
                // Name read by screen readers for the save button.
                e.result = "To save the list of files to a text file, press space bar.  The dialog that appears will be a standard microsoft save file dialog.";
            }

        });

        // Copies the results into the list widget, which keeps its own items.
        for (int i = 0; i < vutResults.size(); i++) {
            lstEW.add((String) vutResults.get(i));
        }

        Rectangle bounds = shell.getBounds();
        Rectangle rect = parent.getBounds();

        // Centres the window over the caller's shell. For example, shell x 100 and width 1000 with
        // a window width of 750 gives x = 100 + 125 = 225.
        int x = bounds.x + (bounds.width - rect.width) / 2;
        int y = bounds.y + (bounds.height - rect.height) / 2;

        parent.setLocation(x, y);

        parent.open();

        // Emptied after the widget is filled, so the window still shows the lines while the
        // caller's list starts fresh for the next batch.
        vutResults.clear();

        // Whatever state inComp was in before, closing the window enables it again.
        parent.addListener(SWT.Close, new Listener() {

            @Override
            public void handleEvent(Event event) {
                inComp.setEnabled(true);

            }

        });

    }

}

/*
 * Imports a zip of HIS record XML files and error-checks such zips, running the work under
 * cancellable progress dialogs and showing the collected messages afterwards. importXMLFile reruns
 * an ImportXML task in a loop. When the task stops with an InterruptedException, the user answers
 * a "New Patient" popup and a fresh task is built with the skip, count and choice carried forward.
 * errorCheck walks the zip entries, builds a display name from resident fields and hands each XML
 * entry to VUTUtil. Both collect text lines in a list, which showEWList or VUTUtil.listVUTErrors
 * then shows.
 */
package com.eldano.hospice.importexport.code;

import com.eldano.hospice.dao.util.ResidentMap;
import com.eldano.hospice.importexport.ui.Messages;
import com.eldano.hospice.importexport.util.HospiceSpecCollections;
import com.eldano.hospice.importexport.util.LoadXMLFile;
import com.eldano.hospice.importexport.util.SortedProperties;
import com.eldano.hospice.importexport.util.VUTUtil;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.SWT;
import org.eclipse.swt.accessibility.AccessibleAdapter;
import org.eclipse.swt.accessibility.AccessibleEvent;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Monitor;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.dialog.PopupMessageDialog;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;

public class ImportZip 
{
	/**
	 * Platform line separator, appended after each report line so the text box and the saved file
	 * show one message per line.
	 */
	private static String NEWLINE = System.getProperty("line.separator");
	/**
	 * Loops until the import finishes, fails or is cancelled, then shows a summary chosen by the
	 * final import count. Any collected messages are shown in the status report window first.
	 */
	public static void importXMLFile(final Composite parent, final String fileLocation, final String facID,
			final String stateCD, final boolean useUserFacID, final boolean markExported,
			final boolean newPatWarning,final boolean doNotDisplayWarnings)
	{
		// Shared across every pass of the loop, since each new ImportXML gets the same list, so
		// messages from earlier passes are kept until the end.
		ArrayList<String> vutResults = new ArrayList<String>();
		int importCount = 0;
		boolean isFinished = false;
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(
				parent.getShell());
		// Resume state (skip, importCount, addResident) that is passed into each new ImportXML
		// after a popup answer.
		int skip = 0;
		int addResident = 0;
		ImportXML importXML = null;
		boolean wasCancelled = false;
		MessageBox messageBoxInfo = new MessageBox(parent.getShell(),SWT.ICON_INFORMATION);
		for (; !isFinished;)
		{
			
			try
			{
				importXML = new ImportXML(fileLocation,facID, stateCD, useUserFacID, markExported,newPatWarning, doNotDisplayWarnings, skip, importCount, addResident, vutResults);
				// Forked and cancellable. Exceptions thrown by the task arrive wrapped in
				// InvocationTargetException, while InterruptedException is rethrown as is.
				dialog.run(true, true, importXML);
				isFinished = true;
			}
			catch (InvocationTargetException e)
			{
				// On failure, any messages gathered so far are shown before the error box, and the
				// method returns without the summary.
				if (vutResults.size() > 0)
				{
					parent.setEnabled(false);
					showEWList(vutResults,parent.getDisplay(),parent.getShell(),parent);
				}
				ByteArrayOutputStream baos = DataModelUtil.printStackTrace(e);
				LogUtils.log("ERROR IN IMPORTZIP.JAVA: " + e.toString() + "\n" + baos.toString(),"EC");
				messageBoxInfo.setText("Import failed");
				messageBoxInfo.setMessage("The import failed: " + String.valueOf(e.getTargetException()));
				messageBoxInfo.open();

				// The failure is logged and reported. No summary box is shown on this path.
				return;
			}
			catch (InterruptedException e)
			{
				// An InterruptedException can also come from a task that has already finished, and
				// then the loop simply ends without asking anything.
				if (importXML.isFinished())
				{
					isFinished = true;
					break;
				}
								
				
				// Yes, No and Cancel buttons, with index 2 (Cancel) as the default.
				final int[] buttons = {SWT.YES, SWT.NO, SWT.CANCEL};
				final PopupMessageDialog popupMessageDialog = new PopupMessageDialog (parent.getShell());
				popupMessageDialog.setMessage(e.getMessage());
				popupMessageDialog.setButtons(buttons);
				popupMessageDialog.setTitle("New Patient");
				popupMessageDialog.setDefaultButtonIndex(2);
				
				// The popup is opened inside showWhile, so the display shows a busy cursor while
				// it is open.
				BusyIndicator.showWhile (parent.getShell().getDisplay(), new Runnable () 
				{
					public void run () 
					{
						popupMessageDialog.open();
					}
				});
				
				int response = popupMessageDialog.getSelectedButton();
				// One less than the task's current count. For example, a current count of 5 gives
				// skip 4 for the next ImportXML.
				skip = importXML.getCurrentCount() - 1;
				importCount = importXML.getImportCount();
				// A response of 128 sets addResident to 2 and 64 sets it to 1. Any other response
				// ends the import as cancelled.
				if (response == 128)
					addResident = 2;
				else if (response == 64)
					addResident = 1;
				else
				{
					// The cancel marker and the privacy statement are added to the results so they
					// appear in the status report.
					vutResults.add("[IMPORT CANCELLED]");
					ImportXML.addPrivacyStatementToImportPopUp(vutResults);
					isFinished = true;
					wasCancelled = true;
					break;
				}	
			}
		}
		
		// The count read after the loop drives the summary. The branches for a count of 1 and
		// above 1 behave the same, and a negative count shows nothing.
		importCount = importXML.getImportCount();
		// The prefix is used only in the branches where records were imported.
		String msg = "Import is complete.  ";
		if (wasCancelled)
			msg = "Import was cancelled.  ";
		if (importCount == 0)
		{
			if (vutResults.size() > 0)
			{
				// The parent stays disabled while the report shell is open, and the shell's close
				// listener enables it again.
				parent.setEnabled(false);
				showEWList(vutResults,parent.getDisplay(),parent.getShell(),parent);
			}
			if (wasCancelled)
			{
				messageBoxInfo.setText("Import cancelled");
				messageBoxInfo.setMessage("The import was cancelled.");
			}
			else
			{
				messageBoxInfo.setText("Import failed");
				messageBoxInfo.setMessage("No HIS Records appear to have passed import.");
			}
			messageBoxInfo.open();
			
		}
		else if (importCount > 1)
		{
			if (vutResults.size() > 0)
			{
				parent.setEnabled(false);
				showEWList(vutResults,parent.getDisplay(),parent.getShell(),parent);
			}
			messageBoxInfo.setText("Import complete");
			messageBoxInfo.setMessage(msg + Integer.toString(importCount) + " HIS Record(s) imported.");
			messageBoxInfo.open();
		}
		else if (importCount == 1)
		{
			if (vutResults.size() > 0)
			{
				parent.setEnabled(false);
				showEWList(vutResults,parent.getDisplay(),parent.getShell(),parent);
			}
			messageBoxInfo.setText("Import complete");
			messageBoxInfo.setMessage(msg + Integer.toString(importCount) + " HIS Record(s) imported.");
			messageBoxInfo.open();
		}
	}

	/**
	 * Builds a separate resizable "Status Report" shell with a read-only text box holding each
	 * line of the collection and a button to save it. The shell is centred on the primary monitor
	 * and opened, and then the collection is emptied. With an empty collection it returns before
	 * the shell is opened.
	 */
	private static void showEWList(List<String> collection,Display display, final Shell parentShell, final Composite parentComp)
	{
		MessageBox messageBox = new MessageBox(parentShell,SWT.ICON_INFORMATION);
		final Shell parent = new Shell(parentShell, SWT.BORDER | SWT.CLOSE | SWT.MIN | SWT.MAX | SWT.RESIZE);
		// On close, re-enables parentComp if it still exists. Otherwise it gives focus back to
		// parentShell if that still exists.
		parent.addListener(SWT.Close, new Listener() 
		{
	    	public void handleEvent(final Event event) 
	    	{
	    		if ((parentComp != null) && (!parentComp.isDisposed()))
	    			parentComp.setEnabled(true);
	    		else if ((parentShell != null) && (!parentShell.isDisposed()))
	    			parentShell.setFocus();
	    	}
		});
		
		
		parent.setMinimumSize (new org.eclipse.swt.graphics.Point(500, 400));
		parent.setSize(new org.eclipse.swt.graphics.Point(750, 550));
		parent.setText("Status Report");
		
		// Three-column grid, with the text box spanning all three columns so it fills the width
		// above the button.
		GridLayout gridLayout = new GridLayout ();
		gridLayout.numColumns = 3;
		gridLayout.marginTop = 15;
		gridLayout.marginBottom = 15;
		gridLayout.marginWidth = 15;
		parent.setLayout (gridLayout);
		
		GridData gridData = new GridData(SWT.FILL,SWT.FILL, true, true);
		parent.setLayoutData(gridData);

		
		final Text txtLst = new Text(parent, SWT.MULTI | SWT.BORDER | SWT.V_SCROLL | SWT.WRAP | SWT.READ_ONLY);
		gridData = new GridData(SWT.FILL,SWT.FILL, true, true);
		gridData.horizontalSpan = 3;
		txtLst.setLayoutData(gridData);
		
		Button browse_btn = new Button( parent, SWT.PUSH );
		browse_btn.setSize(new org.eclipse.swt.graphics.Point(70, 28));
		browse_btn.setText("&Save to File");
		browse_btn.addListener( SWT.Selection, new Listener() 
		{
			public void handleEvent( Event e )
			{
				switch (e.type) 
				{
					case SWT.Selection:
					{
						// Declared outside the try so the finally block can close it whether or
						// not the write failed.
						Writer output = null;
						try
						{
							FileDialog dlg = new FileDialog( parent, SWT.SAVE );
							dlg.setFilterExtensions(new String[] {"*.txt"});
							dlg.setFileName("errorCheck.txt");
							String fileName = dlg.open(); 
							// The dialog returns null when the user cancels it, and then nothing
							// is written.
							if(fileName != null )
							{
								output = new BufferedWriter(new FileWriter(fileName));
								// The confidentiality text from Messages is written before the
								// report text.
								output.write(Messages.getString("Report.Confidentiality"));
								output.write(txtLst.getText());
								output.flush();
							}		
						} 
						catch ( IOException e1 ) 
						{
							MessageBox errBox = new MessageBox(parent, SWT.ICON_ERROR);
							errBox.setText("Save failed");
							errBox.setMessage("The status report could not be saved: " + String.valueOf(e1.getMessage()));
							errBox.open();
						} 
						finally 
						{
							// Errors raised while closing are ignored, so only write failures
							// reach the error box.
							try 
							{
								if ( output != null )
								{
									output.close();
								}
							} 
							catch ( IOException e1 ){}
						}
					}
				}
			}
		});
		
		gridData = new GridData(3, 1, false, false);
		browse_btn.setLayoutData(gridData);

		browse_btn.getAccessible().addAccessibleListener(new AccessibleAdapter() {
		      public void getName(AccessibleEvent event) {
		         event.result = "To save the list of files to a text file, press space bar.  The dialog that appears will be a standard microsoft save file dialog.";
		      }
		});

		// Each entry is appended followed by NEWLINE.
		for (int i=0; i < collection.size(); i++)
			txtLst.append(collection.get(i) + NEWLINE);
		
	    Monitor primary = parent.getDisplay().getPrimaryMonitor();
	    Rectangle bounds = primary.getBounds ();
	    Rectangle rect = parent.getBounds ();
	    // Centring example: a monitor at x 0 with width 1920 and a shell width of 750 gives x =
	    // (1920 - 750) / 2 = 585.
	    int x = bounds.x + (bounds.width - rect.width) / 2;
	    int y = bounds.y + (bounds.height - rect.height) / 2;
	    parent.setLocation (x, y); 
	    if (collection.size() == 0)
	    {
		    messageBox.setText("Check complete");
		    messageBox.setMessage("All HIS Records within the file have passed without error or warning.");
		    return;
	    }
	    
	    
		parent.open();
		// Emptied only after its lines have been copied into the text box, so the window still
		// shows them.
		collection.clear();


	}
	/**
	 * Validates every XML entry in the zip under a progress dialog. If messages were collected
	 * they go to VUTUtil.listVUTErrors; otherwise a pass message is shown. Open or read failures
	 * and cancellation all end in an "Error check cancelled" box.
	 */
	public static void errorCheck(final String msg,final Composite parent, final String file, final boolean doNotDispWarn) throws Exception
	{
		ProgressMonitorDialog dialog = new ProgressMonitorDialog(parent.getShell());
		// Final copies, so the anonymous runnable can capture the arguments.
		final String fileName = file;
		final String customMsg = msg;
		final ArrayList<String> vutResults = new ArrayList<String>();
		final boolean doNotDisplayWarnings = doNotDispWarn;
		try 
		{
			dialog.run(true, true, new IRunnableWithProgress() 
			{
				public void run(IProgressMonitor monitor) throws InterruptedException 
				{
					ZipFile zipfile;
					try
					{
						// An open failure is turned into an InterruptedException so it is reported
						// through the cancelled box.
						zipfile = new ZipFile(fileName);
					}
					catch (IOException e1)
					{
						throw new InterruptedException(e1.getMessage());
					}
					// Counts every entry, XML or not, and progress advances one unit per entry.
					int max = zipfile.size();
					int x = 1;
					monitor.beginTask("Loading data specs ...", max);
					// The specs are loaded once, before any entry is validated.
					HospiceSpecCollections.loadHospiceSpecCollections();
					Enumeration<? > zippedAss = zipfile.entries();
					// Cancel is only checked between entries, so the entry being processed always
					// finishes first.
					while ((zippedAss.hasMoreElements()) && (!monitor.isCanceled()))
					{
						monitor.setTaskName("Processing " + x + " of " + max);
						x++;
						monitor.worked(1);
						ZipEntry ze = (ZipEntry) zippedAss.nextElement();
						String xmlFileName = ze.getName();
						// Takes the last four characters. For example, "a.xml" gives ".xml", while
						// a name shorter than four characters gives "" and is listed as skipped.
						String xmlFileExt = xmlFileName.length() >= 4
								? xmlFileName.substring(xmlFileName.length() - 4,xmlFileName.length()) : "";
						if (xmlFileExt.equalsIgnoreCase(".xml"))
						{
							try
							{
								String fName = "";
								String lName = "";
								String mName = "";
								// Parallel arrays indexed together, so the form-name array must be
								// at least as long as the DB-name array.
								String[] residentFormNames = ResidentMap.getFrmNames();
								String[] residentDBNames = ResidentMap.getDbNames();
								// map upper-cased resident DB names to their form field names
								SortedProperties fieldNamesPropFile= new SortedProperties();
								for (int i = 0; i < residentDBNames.length; i++) { 
									fieldNamesPropFile.setProperty(residentDBNames[i].toUpperCase(), residentFormNames[i]);
								}
								// The entry is opened twice: this stream is consumed to read the
								// names, and a new stream is passed to VUTUtil.
								InputStream xmlFile = zipfile.getInputStream(ze);
								Properties xmlData = LoadXMLFile.loadXMLAsProperties(xmlFile);
								Enumeration<?> e = fieldNamesPropFile.propertyNames();
								while (e.hasMoreElements())
								{
									String key =  (String) e.nextElement();
									String value = fieldNamesPropFile.getProperty(key);
									// Missing fields default to "". For example, Smith, Ann and no
									// middle initial give "Smith, Ann ".
									String xmlValue = xmlData.getProperty(value,"");
									if (key.equals("FIRST_NAME"))
										fName = xmlValue;
									else if (key.equals("LAST_NAME"))
										lName = xmlValue;
									else if (key.equals("MIDDLE_INIT"))
										mName = xmlValue;
								}
								String name = lName + ", " + fName + " " + mName;
								monitor.subTask("Name: " + name);
								// Receives the shared results list together with the custom
								// message, the warning flag and the derived name.
								VUTUtil.appendEW(customMsg,zipfile.getInputStream(ze),doNotDisplayWarnings,name,true,vutResults);
							}
							catch (IOException e1)
							{
								// A read failure closes the zip and aborts the whole check rather
								// than skipping the entry.
								try
								{
									zipfile.close();
								}
								catch (IOException e2)
								{
								}
								throw new InterruptedException(e1.getMessage());
							}
						}
						else
						{
							// A blank line follows each skipped-file note so entries stay
							// separated in the report.
							vutResults.add("[SKIPPED FILE] " + xmlFileName + " does not have an XML file extension");
							vutResults.add(" ");
						}
							
						
					}
					try
					{
					zipfile.close();
					}
					catch (IOException e)
					{
						throw new InterruptedException(e.getMessage());
					}
					monitor.done();
					// Cancellation is signalled only after the zip is closed and the monitor is
					// done.
					if (monitor.isCanceled())
						throw new InterruptedException("HIS Record error check was cancelled.");
				}
			});
		} 
		catch (InvocationTargetException e) 
		{
			// Exceptions thrown by the task are also shown under the "Error check cancelled"
			// title, with the text of the underlying exception.
			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION);
			messageBox.setText("Error check cancelled");
			messageBox.setMessage(String.valueOf(e.getTargetException()));
			messageBox.open();
			return;
		} 
		catch (InterruptedException e) 
		{
			MessageBox messageBox = new MessageBox(parent.getShell(), SWT.ICON_INFORMATION);
			messageBox.setText("Error check cancelled");
			messageBox.setMessage(String.valueOf(e.getMessage()));
			messageBox.open();
			return;
		}
		
		if (vutResults.size() == 0)
		{
			MessageBox messageBox = new MessageBox(parent.getShell(),SWT.ICON_INFORMATION);
			messageBox.setText("Check complete");
			// The warnings flag decides whether the pass message mentions warnings.
			if (doNotDisplayWarnings)
				messageBox.setMessage("All HIS Records within the file have passed without error.");
			else
				messageBox.setMessage("All HIS Records within the file have passed without error or warning.");
			messageBox.open();
			return;
		}
		VUTUtil.listVUTErrors(parent.getShell(), vutResults);

	}


}

/*
 * Shows a modal Yes/No dialog asking whether to overwrite an existing export file, and records
 * which button closed it. open creates the shell, lets the inner form lay out the optional
 * question icon, the message and both buttons, then centres the shell and runs an event loop until
 * the shell is disposed. Each button carries its id as data. The shared listener stores that id
 * through setButton and closes the shell, after which getButton gives YES_BTN (0) or NO_BTN (1).
 */
package com.eldano.hospice.importexport.ui;

import com.eldano.hospice.dao.dt.Topic;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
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
import org.ifmc.qms.report.dialog.widget.TextFieldEditor;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.ui.widget.WhiteSettings;

/**
 * Asks the user whether an already existing export file should be overwritten.
 *
 */
public class ExportOverwriteDialog extends Dialog {
   
	class ReportDialogForm extends DefaultForm
	{
		/**
		 * Lays out a two-column grid with the icon, when present, in the first column and the
		 * message in the second. The button row spans both columns. It reads dialogShell, so it
		 * may only run after open has created the shell.
		 */
		protected Control createClientArea(Composite parent, IWidgetSettings settings)
		{

			Composite panel = new Composite(parent, settings.getStyle("Composite.Style"));
			settings.setupControl(panel);
			GridLayout layout = new GridLayout();
			layout.numColumns = 2;
			panel.setLayout(layout);
			Image image = getImage();
			if (image != null)
			{
				lbImage = new Label(panel, SWT.NONE);
				// Transparent pixels of the icon are drawn in the label's background colour.
				image.setBackground(lbImage.getBackground());
				lbImage.setImage(image);
				setGridData(lbImage, SWT.CENTER, false, SWT.BEGINNING, false);
			}
			String msg = "The File you are attempting to export already exists, Overwrite file?";
			lbMessage = new Label(panel, SWT.WRAP);
			lbMessage.setText(msg);
			GridData data = new GridData(SWT.FILL, GridData.CENTER, true, false);
			// The width hint makes the SWT.WRAP label break the message at 380 pixels rather than
			// widening the shell.
			data.widthHint = 380;
			lbMessage.setLayoutData(data);
			GridData gridData = new GridData();
			Composite buttonInfo = new Composite(panel, SWT.NONE);
			gridData = new GridData(SWT.CENTER, SWT.CENTER, true, true);
			gridData.horizontalSpan = 2;
			buttonInfo.setLayoutData(gridData);
			RowLayout buttonRowLayout = new RowLayout();
			buttonRowLayout.spacing = 5;
			buttonInfo.setLayout(buttonRowLayout);
			settings.setupControl(buttonInfo);
			Button okButton = new Button(buttonInfo, settings.getStyle("Button.Style"));
			settings.setupControl(okButton);
			okButton.setText("&Yes");
			// The listener casts this data back to Integer, so every button it serves must carry
			// an Integer.
			okButton.setData(new Integer(YES_BTN));
			RowData rowData = new RowData();
			rowData.width = 60;
			okButton.setLayoutData(rowData);
			okButton.addSelectionListener(btnSelListener);
			Button cancelBtn = new Button(buttonInfo, settings.getStyle("Button.Style"));
			settings.setupControl(cancelBtn);
			cancelBtn.setText("&No");
			cancelBtn.setData(new Integer(NO_BTN));
			rowData = new RowData();
			rowData.width = 60;
			cancelBtn.setLayoutData(rowData);
			cancelBtn.addSelectionListener(btnSelListener);
			// Yes becomes the shell's default button. Keyboard focus ends on No, because
			// cancelBtn.setFocus runs last.
			dialogShell.setDefaultButton(okButton);
			buttonInfo.setFocus();
			cancelBtn.setFocus();
			buttonInfo.setBackground(lbMessage.getBackground());
			dialogShell.setBackground(lbMessage.getBackground());
			panel.layout(true);
			panel.setBackground(lbMessage.getBackground());
			return panel;
		}



	}

	/**
	 * Stores the pressed button's id and closes the dialog.
	 */
	class ButtonSelectionListener extends SelectionAdapter
	{
		public void widgetSelected(SelectionEvent e)
		{
			// Reads the id stored by createClientArea. Closing the shell ends the event loop in
			// open.
			Button b = (Button) e.widget;

			setButton(((Integer) b.getData()).intValue());
			dialogShell.close();

		}
	}

   private Topic model;
   static final int YES_BTN = 0, NO_BTN = 1;
   private int action = 0;
   private TextFieldEditor textFieldEditor;
   private ButtonSelectionListener btnSelListener = new ButtonSelectionListener();
   /**
    * Stays at -1 unless a button is pressed, so a dialog closed from the window trim reports -1.
    */
   private int button = -1;
   private Shell dialogShell;
   private Label lbMessage; 
   private Label lbImage;  

   public ExportOverwriteDialog( Shell parentShell ) {
      super( parentShell );
   }

   /**
    * Shows the dialog and blocks until it is closed.
    */
   public void open(){
     String title = "File Already Exists";
     // The shell must be assigned before createControl, because the form and getSWTImage both read
     // dialogShell.
     dialogShell = new Shell( getParent(), SWT.APPLICATION_MODAL | SWT.DIALOG_TRIM );     
      Display display = getParent().getDisplay();
      WhiteSettings setting = new WhiteSettings();
     
      GridLayout layout = new GridLayout();
      dialogShell.setLayout(layout);

      setting.setupControl(dialogShell);
      ReportDialogForm reportDialogForm = new ReportDialogForm();
      reportDialogForm.createControl(dialogShell, setting);
      dialogShell.pack();
      Point size = dialogShell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
      Rectangle screenSize = display.getPrimaryMonitor().getBounds();
      // Centres on the primary monitor, not on the parent. Example: a 1920x1080 monitor and a
      // 500x150 shell give x = 710 and y = 465.
      int x = (screenSize.width - size.x) / 2;
      int y = (screenSize.height - size.y) / 2;
      dialogShell.setLocation(x, y);
      dialogShell.setText(title);
      dialogShell.open();
      // Blocks the caller by dispatching events, sleeping when none are pending, until the shell
      // is disposed.
      while (!dialogShell.isDisposed()) {
          if (!display.readAndDispatch()) display.sleep();
      }
   }

  

   public Topic getModel() {
      return model;
   }

   public void setModel( Topic model ) {
      this.model = model;
   }

   /**
    * Answer the value of action.
    * @return the value of action
    */
   public int getAction() {
      return action;
   }

   /**
    * Return the SWT image, or null if it could not be computed for any
    * reason
    */
   private Image getImage() {
           return getSWTImage(SWT.ICON_QUESTION);
   }

   /**
    * Return the SWT image, or null if it could not be computed for any
    * reason
    */
   private Image getSWTImage(int imageID) {
           // try to get it from an SWT dialog
           Shell shell = dialogShell;
           if (shell==null) {
                   shell = dialogShell;
           }
           // failing that, use the current display
           Display display;
           if (shell==null) {
                   display = Display.getCurrent();
           } else {
                   display = shell.getDisplay();
           }
           // run the extraction on the UI thread
           final int id = imageID;
           // A one-element array carries the image out of the Runnable, which can only capture
           // final locals.
           final Image[] image = new Image[1];
           final Display d = display;
           Runnable r = new Runnable() {
                   public void run() {
                           image[0] = d.getSystemImage(id);
                   }
           };
           
           // syncExec waits for the Runnable and runs it at once when called on the UI thread. The
           // system image belongs to the display, and callers must not dispose it.
           display.syncExec(r);
           return image[0];
   }

   /**
    * Sets a new GridData with the given alignments on the control.
    * @param component the control to lay out
    * @param horizontalAlignment the horizontal alignment
    * @param grabExcessHorizontalSpace whether to grab excess horizontal space
    * @param verticalAlignment the vertical alignment
    * @param grabExcessVerticalSpace whether to grab excess vertical space
    */
   private void setGridData(Control component, int horizontalAlignment,
           boolean grabExcessHorizontalSpace, int verticalAlignment,
           boolean grabExcessVerticalSpace) {
           GridData gd = new GridData();
           gd.horizontalAlignment = horizontalAlignment;
           gd.grabExcessHorizontalSpace = grabExcessHorizontalSpace;
           gd.verticalAlignment = verticalAlignment;
           gd.grabExcessVerticalSpace = grabExcessVerticalSpace;
           component.setLayoutData(gd);
   }

	public int getButton() {
		return button;
	}

	public void setButton(int button) {
		this.button = button;
	}

}

/*
 * Builds field editors for form questions on top of a base factory. Each editor is taken from its
 * property editor and given the enable508 flag and its question. A validate strategy is then set
 * before its controls are built. Once the controls exist, they are sized and tuned. Text,
 * date-time and note fields get fixed width hints, combo drop-downs show ten items, and labels
 * wider than a share of the active window's shell width are capped.
 */
package com.eldano.hospice.topic.ui.editors;

import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.topic.ui.forms.editors.FormEditorValueAdapterFactory;
import org.ifmc.qms.ui.model.attribute.editor.ComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.DateTimeFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.FilteredComboBoxFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.IFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.NoteFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.StringFieldEditor;
import org.ifmc.qms.ui.model.attribute.editor.StringFieldEditorEx;

public class FormEditorFactory extends org.ifmc.qms.topic.ui.forms.editors.FormEditorFactory {
	/**
	 * Share of the shell width a label may take; with a 1000-pixel-wide shell, labels are capped
	 * at 600 pixels.
	 */
	private final double ratio = 0.6;

	public FormEditorFactory(FormEditorValueAdapterFactory adapterFactory) {
		super(adapterFactory);
	}

	/**
	 * preConfig runs before the controls are built and postConfig after, because postConfig reads
	 * the created controls and their layout data.
	 */
	protected QMSFieldEditor createFieldEditor(PropertyEditor propertyEditor, Composite parent,
			boolean enable508) {
		QMSFieldEditor fieldEditor = propertyEditor.getFieldEditor(parent);
		fieldEditor.setEnable508(enable508);
		if (fieldEditor instanceof ComboBoxFieldEditor) {
			ComboBoxFieldEditor combo = (ComboBoxFieldEditor) fieldEditor;
			combo.setDropDown(true);
		}
		fieldEditor.setQuestion(propertyEditor.getQuestion());
	    preConfig(fieldEditor);
		Control[] ctrls = ((IFieldEditor) fieldEditor).getControls(parent);
	    postConfig(fieldEditor, ctrls);
		return fieldEditor;
	}

	/**
	 * The two-argument form always passes true for enable508.
	 */
	protected QMSFieldEditor createFieldEditor(PropertyEditor propertyEditor, Composite parent) {
		return createFieldEditor(propertyEditor, parent, true);
	}

	private void postConfig(QMSFieldEditor fieldEditor, Control[] controls) {
		// The second control, when it is a composite with a grid layout, gets a 5-pixel margin at
		// top and bottom.
		if (controls.length > 1 && controls[1] instanceof Composite) {
	      Layout gl = ((Composite)controls[1]).getLayout();
	      if (gl instanceof GridLayout) {
	    	  ((GridLayout) gl).marginHeight = 5;
	      }
		}
		// Date and date-time editors skip this branch; date-time editors get their own width
		// further down.
		if (fieldEditor instanceof StringFieldEditorEx && !((fieldEditor instanceof DateFieldEditor) || fieldEditor instanceof DateTimeFieldEditor)) {
			GridData gd = (GridData) ((StringFieldEditor) fieldEditor).getTextControl().getLayoutData();
			// Existing GridData is reused so its other settings survive, and a new one is made
			// only when none was set.
			if (gd == null)
				gd = new GridData();
			gd.widthHint = 100;
			((StringFieldEditor) fieldEditor).getTextControl().setLayoutData(gd);
		}
		else if (fieldEditor instanceof FilteredComboBoxFieldEditor) {
			((FilteredComboBoxFieldEditor) fieldEditor).getFilteredComboField().setVisibleItemCount(10);
		}
		else if (fieldEditor instanceof ComboBoxFieldEditor) {
			((ComboBoxFieldEditor) fieldEditor).getComboField().setVisibleItemCount(10);
		}
		else if (fieldEditor instanceof DateTimeFieldEditor) {
			// The hint goes on the second control, so the editor must return at least two
			// controls.
			GridData gd = new GridData();
			gd.widthHint = 150;
			controls[1].setLayoutData(gd);
		}
        else if (fieldEditor instanceof NoteFieldEditor) {
            // Note fields get a 400 by 50 pixel area on their second control.
            GridData gd = new GridData();
            gd.widthHint = 400;
            gd.heightHint = 50;
            controls[1].setLayoutData(gd);
        }
		// Wrap labels that are wider than the allowed share of the shell width
		Composite labelContainer = (Composite) fieldEditor.getLabelComposite();
		// The label is taken as the first child of the label composite.
		Label label = ((Label) labelContainer.getChildren()[0]);
		// computeSize(-1, -1) asks for the unconstrained preferred size. With a 1000-pixel shell,
		// a 700-pixel label exceeds 600 and gets a 600-pixel width hint.
		if (label.computeSize(-1, -1).x > getTextWidth()) {
			GridData gd = new GridData();
			gd.widthHint = getTextWidth();
			label.setLayoutData(gd);
		}
	}
	/**
	 * Text and combo editors both get validate strategy 1, and all other editor types are left as
	 * they are.
	 */
	private void preConfig(QMSFieldEditor fieldEditor) {
	  if (fieldEditor instanceof StringFieldEditor) {
	    ((StringFieldEditor) fieldEditor).setValidateStrategy(1);
	  }
	  else if (fieldEditor instanceof ComboBoxFieldEditor) {
	    ((ComboBoxFieldEditor) fieldEditor).setValidateStrategy(1);
	  }
	}

	/**
	 * Reads the active window's shell on each call, so the limit follows the current window size;
	 * an active workbench window must exist.
	 */
	private int getTextWidth() {
		return (int) (ratio * PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell().getBounds().width);
	}
}

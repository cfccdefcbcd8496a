package org.ifmc.qms.ui.model.attribute.editor;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;

/**
 * The controls of a field on screen.
 */
public interface IFieldEditor {

	/** The field's label and input controls, made in the parent on the first call. */
	Control[] getControls(Composite parent);
}

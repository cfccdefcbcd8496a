package org.ifmc.qms.datamodel;

import org.ifmc.qms.emf.ModelObject;

/**
 * Whether a question's answer is written to the exported record files.
 */
public enum ExportType implements ModelObject.Literal {

	FALSE, TRUE;

	@Override
	public int getValue() {
		return ordinal();
	}
}

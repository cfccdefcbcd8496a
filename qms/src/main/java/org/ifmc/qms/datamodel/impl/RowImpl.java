/*
 * A grid row that reads its selected answers from the selected feature DatamodelPackage declares
 * for Row.
 */
package org.ifmc.qms.datamodel.impl;

import org.eclipse.emf.common.util.EList;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Row;
import org.ifmc.qms.emf.ModelObject;

public class RowImpl extends ModelObject implements Row {
	@SuppressWarnings("unchecked")
	@Override
	public EList<Answer> getSelected() {
		return (EList<Answer>) get("selected");
	}
}

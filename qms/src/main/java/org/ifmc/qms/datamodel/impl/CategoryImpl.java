/*
 * A category that reads its description and its questions by feature name from the features
 * DatamodelPackage declares for Category.
 */
package org.ifmc.qms.datamodel.impl;

import org.eclipse.emf.common.util.EList;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.emf.ModelObject;

@SuppressWarnings("unchecked")
public class CategoryImpl extends ModelObject implements Category {
	@Override
	public String getDescription() {
		return (String) get("description");
	}

	@Override
	public EList<Question> getQuestion() {
		return (EList<Question>) get("question");
	}
}

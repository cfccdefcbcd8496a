/*
 * A question that reads each value by feature name from the Question features of DatamodelPackage
 * and casts it to the type declared there. Enumeration values become the Java enums: Display and
 * ExportType by constant name, Decision by literal.
 */
package org.ifmc.qms.datamodel.impl;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.common.util.Enumerator;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Decision;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.ExportType;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.datamodel.Row;
import org.ifmc.qms.emf.ModelObject;

@SuppressWarnings("unchecked")
public class QuestionImpl extends ModelObject implements Question {
	@Override
	public String getName() {
		return (String) get("name");
	}

	@Override
	public String getDescription() {
		return (String) get("description");
	}

	@Override
	public String getShortdescription() {
		return (String) get("shortdescription");
	}

	@Override
	public Display getDisplayType() {
		// The stored enumerator's name must be a Display constant name, or valueOf throws
		// IllegalArgumentException.
		return Display.valueOf(((Enumerator) get("displayType")).getName());
	}

	@Override
	public ExportType getExport() {
		return ExportType.valueOf(((Enumerator) get("export")).getName());
	}

	@Override
	public EList<Answer> getAnswer() {
		return (EList<Answer>) get("answer");
	}

	@Override
	public EList<Answer> getSelected() {
		return (EList<Answer>) get("selected");
	}

	@Override
	public EList<Row> getRow() {
		return (EList<Row>) get("row");
	}

	@Override
	public String getLookup() {
		return (String) get("lookup");
	}

	@Override
	public String getMaxLength() {
		return (String) get("maxLength");
	}

	@Override
	public Decision getEnable() {
		return decision(get("enable"));
	}

	@Override
	public void setEnable(Decision enable) {
		set("enable", enable);
	}

	@Override
	public Decision getRequired() {
		return decision(get("required"));
	}

	@Override
	public boolean isSetRequired() {
		// True only when required was set explicitly, even to false; getRequired alone gives false
		// for both cases.
		return isSet("required");
	}

	@Override
	public String getSkip() {
		return (String) get("skip");
	}

	@Override
	public String getEdit() {
		return (String) get("edit");
	}

	@Override
	public String getEditMessage() {
		return (String) get("editMessage");
	}

	@Override
	public int getEditSeverity() {
		// editSeverity is declared as EINT with default 2, so the value is an Integer to unbox.
		return (Integer) get("editSeverity");
	}

	/** The stored value is the enumeration's literal as read ("true" or "false"), or the constant set. */
	private static Decision decision(Object value) {
		// Decision.valueOf would fail on the lowercase names, hence the literal comparison; any
		// literal other than true reads as FALSE.
		return Decision.TRUE.getLiteral().equals(((Enumerator) value).getLiteral()) ? Decision.TRUE : Decision.FALSE;
	}
}

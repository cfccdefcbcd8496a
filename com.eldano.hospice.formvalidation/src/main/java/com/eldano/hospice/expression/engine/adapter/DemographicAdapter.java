/*
 * Answers a field lookup from the expression engine with a value from the current topic model's
 * demographic record, wrapped as single typed data.
 */
package com.eldano.hospice.expression.engine.adapter;

import java.util.Date;

import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.expression.engine.adapter.AdapterUtil;
import org.ifmc.qms.expression.engine.adapter.IDemographic;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.topic.util.DemographicModelUtil;

public class DemographicAdapter implements IDemographic {
	@Override
	public Data getFieldValue(String field) {
		DataTypes.Type type = null;
		Demographic demo = ModuleUtil.getCurrentTopicManager()
				.getModel().getDemographic();
		Object value = new DemographicModelUtil().getDemographicProperty(demo,
				field);
		// The type is chosen from the raw property value before conversion: a Date gives Date, any
		// Number gives Number, and anything else, null included, gives String.
		if (value instanceof Date) {
			type = DataTypes.Type.Date;
		} else if (value instanceof Number) {
			type = DataTypes.Type.Number;
		} else {
			type = DataTypes.Type.String;
		}
		return new SingleData(AdapterUtil.convertToReqdFormat(value), type);
	}
}

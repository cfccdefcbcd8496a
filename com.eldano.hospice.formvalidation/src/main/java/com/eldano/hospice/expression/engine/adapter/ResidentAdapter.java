/*
 * Answers expression-engine field lookups from the patient on the current topic request,
 * converting the value to the engine's format and tagging it Date, Number or String.
 */
package com.eldano.hospice.expression.engine.adapter;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.topic.CARTTopicRequest;

import java.util.Date;

import org.ifmc.qms.expression.engine.adapter.AdapterUtil;
import org.ifmc.qms.expression.engine.adapter.IResident;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.util.ModuleUtil;

public class ResidentAdapter implements IResident {
	@Override
	public Data getFieldValue(String field) {
		DataTypes.Type type = null;
		// Unlike the demographic adapter, the type test here runs on the converted value, so the
		// type follows whatever the conversion returns.
		Object value = AdapterUtil.convertToReqdFormat(getPatientField(field));
		if (value instanceof Date) {
			type = DataTypes.Type.Date;
		} else if (value instanceof Number) {
			type = DataTypes.Type.Number;
		} else {
			type = DataTypes.Type.String;
		}
		return new SingleData(value, type);
	}

	private Object getPatientField(String resField) {
		TopicManager topicManager = (TopicManager) ModuleUtil
				.getCurrentTopicManager();
		 CARTTopicRequest ctrequest=(CARTTopicRequest)topicManager.getModuleRequest();
		 Patient patient =ctrequest.getPatient();
		
		
		// Only the key birthdate is mapped, matched case-sensitively; any other key yields null,
		// which still goes through conversion and typing.
		if (resField.equals("birthdate")) {
			return patient.getBirthDate();
		}
		return null;
	}
}

/*
 * Builds key-to-FormData maps from a patient record and from a demographic's properties, and wraps
 * each map in a FormValidationAdapter so validation expressions can read the values. Patient data
 * yields two entries: "birthdate" typed Date and "genderCode" typed String. Demographic data
 * yields one entry per property, typed by the property's Display kind. The initialize methods
 * create an adapter, apply the map and return it still open, and closeValidator releases it.
 */
package com.eldano.hospice.topic.ui.util;

import com.eldano.hospice.dao.dt.Patient;

import java.text.ParseException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.entity.demographic.Display;
import org.ifmc.qms.entity.demographic.Property;
import org.ifmc.qms.expression.engine.adapter.AdapterUtil;
import org.ifmc.qms.expression.engine.data.DataTypes.Type;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.view.handlers.formvalidation.FormValidationAdapter;

public class CARTFormValidationUtil {
	public static Map<String, FormData> createPatientDataMapFromPatientObject(Patient patient) {
		Map<String, FormData> patData = new HashMap<String, FormData>();
		
		String bdateStr = "";
		// A ParseException is swallowed, leaving bdateStr at its initial value, so the "birthdate"
		// key is still added with Date type.
		try {
			bdateStr = BirthdateUtil.getDisplayFormattedDateString(patient.getBirthDate(), patient.getBirthDateSubmitCode());
		} catch (ParseException e) {
			
		}
		

		FormData fd = new FormData(new SingleData(bdateStr, Type.Date));
		patData.put("birthdate", fd);
		
		fd = new FormData(new SingleData(patient.getGenderCode(), Type.String));
		patData.put("genderCode", fd);

		return patData;
	}

	public static Map<String, FormData> createAbstractionDataMapFromDemographic(Demographic demo) {
		List<Property> demoProps = demo.getProperty();
		Map<String, FormData> demoData = new HashMap<String, FormData>();

		// Keys are property names, so a later property with the same name replaces an earlier one
		// in the HashMap; values go through AdapterUtil.convertToReqdFormat before wrapping.
		for (Property prop : demoProps) {
			FormData fd = new FormData(
			        new SingleData(AdapterUtil.convertToReqdFormat(prop.getValue()), getExpressionEngineType(prop.getType())));
			demoData.put(prop.getName(), fd);
		}

		return demoData;
	}
	
	/**
	 * Only DATE and NUMBER get their own engine types; every other Display kind maps to String,
	 * and a null type throws NullPointerException from equals.
	 */
	public static Type getExpressionEngineType(Display type) {
		if(type.equals(Display.DATE)) {
			return Type.Date;
		} else if(type.equals(Display.NUMBER)) {
			return Type.Number;
		} else {
			return Type.String;
		}
	}
	
	public static FormValidationAdapter initializePatientExpressionService(Patient patient) {
		FormValidationAdapter fva = new FormValidationAdapter("Patient");
		fva.applyData(createPatientDataMapFromPatientObject(patient));

		return fva;
	}
	
	public static FormValidationAdapter initializeDemographicExpressionService(Demographic demo, String version, boolean isSwingBed) {
		// The adapter is named after the assessment XML name chosen from the version and swing-bed
		// flag.
		String assessment = DataModelUtil.getAssessmentDeterminationXMLName(version, isSwingBed);
		FormValidationAdapter fva = new FormValidationAdapter(assessment);
		fva.applyData(createAbstractionDataMapFromDemographic(demo));

		return fva;
	}
	
	/**
	 * Overloads fill defaults: isSwingBed false, then version "3.0".
	 */
	public static FormValidationAdapter initializeDemographicExpressionService(Demographic demo, String version) {
		return initializeDemographicExpressionService(demo, version, false);
	}
	
	public static FormValidationAdapter initializeDemographicExpressionService(Demographic demo) {
		return initializeDemographicExpressionService(demo, "3.0");
	}
	
	public static void closeValidator(FormValidationAdapter fva) {
        // Null is accepted, so a finally block can pass an adapter whose creation failed.
        if (fva != null) {
            fva.close();
            fva = null;
        }
    }
}

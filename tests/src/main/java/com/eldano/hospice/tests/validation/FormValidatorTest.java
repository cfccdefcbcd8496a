package com.eldano.hospice.tests.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.ExpressionEngine;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.expression.engine.data.DataTypes.Type;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException.Severity;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.session.SessionManager;
import org.junit.Test;

import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.method.MethodUtil;
import com.eldano.hospice.method.MethodUtil.TableTypes;

/**
 * The five validators, as the screens ask for them by name, on good and faulty forms: the errors are
 * given as "item code".
 */
public class FormValidatorTest {

	/** A form of the fields and values that follow each other; list values are list fields. */
	private static Map<String, FormData> form(Object... fieldsAndValues) {
		Map<String, FormData> form = new LinkedHashMap<String, FormData>();
		for (int i = 0; i < fieldsAndValues.length; i += 2) {
			Object value = fieldsAndValues[i + 1];
			form.put((String) fieldsAndValues[i], new FormData(new SingleData(value, value instanceof List ? Type.List : Type.String)));
		}
		return form;
	}

	private static List<String> errors(String validator, Map<String, FormData> form) throws Exception {
		List<String> errors = new ArrayList<String>();
		for (List<ValidationError> item : FormValidatorFactory.createValidator(validator).doValidate(form).values()) {
			for (ValidationError error : item) {
				errors.add(error.getItem() + " " + error.getCode());
			}
		}
		return errors;
	}

	private static final List<String> NONE = Collections.emptyList();

	@Test
	public void facility() throws Exception {
		Map<String, FormData> good = form("FAC_ID", "FAC77", "FAC_NAME", "Hill Hospice", "STATE_CD", "IA", "A0100B", "161234",
				"FAC_PHONE", "5155551234", "PROVIDER_PREFERENCES", Arrays.asList("HA-HART Admission"));
		assertEquals(NONE, errors("facility", good));
		Map<String, FormData> faulty = form("FAC_ID", "FAC77", "FAC_NAME", " ", "STATE_CD", "IA", "A0100B", "161234",
				"FAC_PHONE", "515555123", "PROVIDER_PREFERENCES", new ArrayList<String>());
		assertEquals(Arrays.asList("FAC_NAME 03900002", "FAC_PHONE 03900007", "PROVIDER_PREFERENCES 03900011"), errors("facility", faulty));

		User admin = new User();
		admin.setId("admin");
		SessionManager.newInstance().getCurrentSession().setAttribute("USER", admin);
		Provider facility = new Provider();
		facility.setFacilityName("Hill Hospice");
		facility.setFacilityId("FAC77");
		new ProviderDAO().save(facility);
		try {
			assertEquals(NONE, errors("facility", form("PRVDR_ID", "FAC77")));
			assertEquals(Arrays.asList("PRVDR_ID 03900012"), errors("facility", form("PRVDR_ID", "FAC78")));
		} finally {
			new ProviderDAO().delete(null, facility);
		}
	}

	@Test
	public void userAndTheLastSystemAdministrator() throws Exception {
		Map<String, FormData> newUser = form("USER_ID", "nurse7", "USER_1ST_NAME", "Ann", "USER_LAST_NAME", "Lee",
				"USER_ROLE_ID", "Data Entry", "USER_ACTVTN_DT", "01-04-2021", "USER_PROVIDER", "FAC77", "USER_TRMNTN_DT", "");
		assertEquals(NONE, errors("user", newUser));
		Map<String, FormData> admin = form("USER_ID", "admin", "USER_1ST_NAME", "System", "USER_LAST_NAME", "Administrator",
				"USER_ROLE_ID", "System Administrator", "USER_ACTVTN_DT", "01-04-2021", "USER_PROVIDER", "FAC77",
				"USER_TRMNTN_DT", "12-31-2030", "USER_PHNE_NUM", "515 555 12");
		assertEquals(Arrays.asList("USER_PHNE_NUM 03910007", "USER_TRMNTN_DT 03910009"), errors("user", admin));
	}

	@Test
	public void patientAgeAndRace() throws Exception {
		Map<String, FormData> good = form("A0500A", "Ann", "A0500C", "Lee", "A0800", "2", "A0900", "03-15-1940", "A1000", "F", "FAC_ID", "FAC77");
		assertEquals(NONE, errors("patient", good));
		Calendar tenYearsAgo = Calendar.getInstance();
		tenYearsAgo.add(Calendar.YEAR, -10);
		Map<String, FormData> faulty = form("A0500A", "", "A0500C", "Lee", "A0800", "2",
				"A0900", new SimpleDateFormat("MM-dd-yyyy").format(tenYearsAgo.getTime()), "A1000", "Z", "FAC_ID", "FAC77");
		assertEquals(Arrays.asList("A1000 03980001", "A0500A 03980002", "A0900 03980007"), errors("patient", faulty));
		// a birth date of a year alone: the age rule's method cannot judge it (INFO) and gives no error
		assertEquals(NONE, errors("patient", form("A0900", "1940")));
	}

	@Test
	public void newRecordDatesAndTypes() throws Exception {
		Map<String, FormData> good = form("AdmitDate", "10-15-2020", "TOPIC", "HA-HART Admission", "VALID_DT", "10-15-2020",
				"VALID_DT_RANGE", "10-15-2020", "SELECTED_TOPICS", Arrays.asList("HA-HART Admission", "HD-HART Discharge"));
		assertEquals(NONE, errors("demographic", good));
		Map<String, FormData> faulty = form("AdmitDate", "", "TOPIC", "HA-HART Admission", "VALID_DT", "01-15-2013",
				"VALID_DT_RANGE", "01-15-2013", "SELECTED_TOPICS", Arrays.asList("HA-HART Admission"));
		assertEquals(Arrays.asList("AdmitDate 03950001", "VALID_DT 03950003", "SELECTED_TOPICS 03950005"), errors("demographic", faulty));
		// a changed record's date in another time period
		Map<String, FormData> changed = form("CURRENT_TOPIC", "HD-HART Discharge", "VALID_CROSS_DISCHARGE_DT", "10-15-2020",
				"NEW_VALID_CROSS_DISCHARGE_DT", "03-15-2019");
		assertEquals(Arrays.asList("NEW_VALID_CROSS_DISCHARGE_DT 03950008"), errors("demographic", changed));
	}

	@Test
	public void recordDischargeBeforeAdmission() throws Exception {
		Map<String, FormData> good = form("TOPIC", "HD-HART Discharge", "A0220", "10-15-2020", "A0270", "11-02-2020",
				"AdmitDate", "10-15-2020", "DischargeDate", "11-02-2020");
		assertEquals(NONE, errors("topic", good));
		Map<String, FormData> faulty = form("TOPIC", "HD-HART Discharge", "A0220", "10-15-2020", "A0270", "10-02-2020",
				"AdmitDate", "10-15-2020", "DischargeDate", "11-02-2020");
		assertEquals(Arrays.asList("A0270 03960002"), errors("topic", faulty));
	}

	/** A rule runs only on a field the form gives to be validated, with every field it reads. */
	@Test
	public void aFormValidatesSomeOfItsFields() throws Exception {
		Map<String, FormData> tab = form("USER_ROLE_ID", "", "USER_ID", "nurse7");
		tab.put("USER_ID", new FormData(new SingleData("", Type.String), false));
		assertEquals(Arrays.asList("USER_ROLE_ID 03910004"), errors("user", tab));
	}

	/**
	 * The engine: "or" does not run its right side when the left holds; a method that cannot judge its
	 * input fails with INFO, one that fails otherwise, or a method that does not exist, with ERROR.
	 */
	@Test
	public void expressions() throws Exception {
		Map<String, Data> blank = Collections.singletonMap("A", (Data) new SingleData("", Type.String));
		String age = "ValidatePatientAge(A, A, 'MM-dd-yyyy', 'HA-HART Admission', 18)";
		assertTrue(ExpressionEngine.isTrue("IsEmpty(A) or " + age, blank));
		assertEquals(Severity.INFO, failure(age, blank).getSeverity());
		assertEquals(Severity.ERROR, failure("IsValidLength(A, 'ten')", blank).getSeverity());
		assertEquals(Severity.ERROR, failure("IsValid(A)", blank).getSeverity());
		// the code tables that rule helpers look codes up in
		assertTrue(MethodUtil.containsCode(new Context(), null, null, TableTypes.procedures, Arrays.asList("NONE", "RACE"), "F"));
	}

	private static ExpressionEngineException failure(String expression, Map<String, Data> values) {
		try {
			ExpressionEngine.isTrue(expression, values);
		} catch (ExpressionEngineException e) {
			return e;
		}
		throw new AssertionError(expression);
	}
}

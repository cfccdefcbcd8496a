/*
 * Turns an unsaved record, its patient and provider into a CARTTopicRequest, makes it the
 * session's CURRENT_MODULE and creates its module manager. Expressions evaluated with a fresh
 * Context then read the record's fields, and close() clears the module and managers after each
 * test.
 */
package com.eldano.hospice.tests.validation;

import static org.junit.Assert.assertEquals;

import java.text.SimpleDateFormat;

import org.ifmc.qms.expression.engine.ExpressionEngine;
import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.session.SessionManager;
import org.junit.After;
import org.junit.Test;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.util.CARTTopicUtil;

/**
 * Expressions read the open record's demographic and patient ("Demographic.x", "Resident.x") through the
 * adapters that the form validation plug-in registers.
 */
public class ExpressionAdaptersTest {

	@After
	public void close() {
		SessionManager.newInstance().getCurrentSession().setAttribute("CURRENT_MODULE", null);
		ModuleManagerFactory.getInstance().clearManagers();
	}

	@Test
	public void theOpenRecordsFields() throws Exception {
		SimpleDateFormat day = new SimpleDateFormat("MM-dd-yyyy");
		Patient patient = new Patient();
		patient.setProvider(new Provider());
		patient.setBirthDate(day.parse("03-15-1940"));
		Topic record = new Topic();
		record.setName("HA-HART Admission");
		record.setVersion("3.0");
		record.setTargetDate(day.parse("10-15-2020"));
		record.setAdmitDate(day.parse("10-15-2020"));
		record.setPatient(patient);
		CARTTopicRequest request = CARTTopicUtil.createCARTTopicRequest(record);
		SessionManager.newInstance().getCurrentSession().setAttribute("CURRENT_MODULE", request);
		// The returned manager is not used. The call only has to create the manager for the
		// request before expressions run.
		ModuleManagerFactory.getInstance().getModuleManager(request);
		Context context = new Context();
		// The admit date comes back as a string in the MM-dd-yyyy pattern.
		assertEquals("10-15-2020", ExpressionEngine.evaluate("Demographic.AdmitDate", context));
		// Born 03-15-1940 and admitted 10-15-2020, the patient is 80. The method gives false for
		// that age with limit 18, so its negation is TRUE.
		assertEquals(Boolean.TRUE, ExpressionEngine.evaluate(
				"not ValidatePatientAge(Resident.birthdate, Demographic.AdmitDate, 'MM-dd-yyyy', 'HA-HART Admission', 18)", context));
	}
}

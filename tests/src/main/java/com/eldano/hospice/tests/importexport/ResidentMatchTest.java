/*
 * Checks how records are matched to stored patients, both on import and from the patient screen.
 * Before each test, two providers, RM1 and RM2 in IA, are saved with one patient each: JANE at RM1
 * and JOHN at RM2, both DOE with gender 2 and the same birth date. After each test, all four rows
 * are deleted. The first test follows the import path, where the facility is validated first and
 * then handed to the match. The second test calls the matcher directly, once with each search
 * flag.
 */
package com.eldano.hospice.tests.importexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.importexport.util.FacilityUtil;
import com.eldano.hospice.importexport.util.ResidentUtil;
import com.eldano.qutf.admin.model.patient.IPatient;
import com.eldano.qutf.residentmatch.checker.ResidentMatch;
import com.eldano.qutf.residentmatch.checker.ResidentMatchResult;

/**
 * The resident match: the import's (enhanced, through ResidentUtil) and the patient screen's basic one.
 */
public class ResidentMatchTest {

	private final ProviderDAO providers = new ProviderDAO();
	private final PatientDAO patients = new PatientDAO();
	/**
	 * Set in store() before each test and deleted in remove() after it.
	 */
	private Provider here, elsewhere;
	private Patient jane, john;

	private Provider provider(String facId) throws Exception {
		Provider p = new Provider();
		p.setFacilityName("Hospice " + facId);
		p.setFacilityId(facId);
		p.setFacilityStateCode("IA");
		providers.save(p);
		return p;
	}

	private Patient patient(Provider provider, String first, String ssn) throws Exception {
		Patient p = new Patient();
		p.setFirstName(first);
		p.setLastName("DOE");
		p.setSocialSecurityNumber(ssn);
		p.setGenderCode("2");
		p.setBirthDate(new SimpleDateFormat("yyyyMMdd").parse("19450307"));
		p.setBirthDateSubmitCode("S");
		p.setProvider(provider);
		patients.save(p);
		return p;
	}

	@Before
	public void store() throws Exception {
		here = provider("RM1");
		elsewhere = provider("RM2");
		jane = patient(here, "JANE", "123456789");
		john = patient(elsewhere, "JOHN", "987654321");
	}

	@After
	public void remove() throws Exception {
		patients.delete(jane, john);
		providers.delete(here, elsewhere);
	}

	/**
	 * The items an imported record carries for Jane at RM1. The name is in mixed case and the SSN
	 * has dashes, while the stored patient has upper case and digits only; the match below
	 * succeeds all the same.
	 */
	private Properties record(String birthDate) {
		Properties xml = new Properties();
		xml.setProperty("FAC_ID", "RM1");
		xml.setProperty("STATE_CD", "IA");
		xml.setProperty("A0500A", "Jane");
		xml.setProperty("A0500C", "Doe");
		xml.setProperty("A0600A", "123-45-6789");
		xml.setProperty("A0800", "2");
		xml.setProperty("A0900", birthDate);
		return xml;
	}

	@Test
	public void importedRecordMatchesItsPatientSilentlyOnEveryItemAndWithAWarningOnFewer() throws Exception {
		FacilityUtil facility = new FacilityUtil();
		ArrayList<String> results = new ArrayList<String>();
		// isValidFacID must find RM1 in IA and add no message, since results is later checked to
		// be empty.
		assertTrue(facility.isValidFacID(record("19450307"), "", "", false, results));
		ResidentUtil residents = new ResidentUtil();
		// With every item equal, the match returns Jane's id and writes nothing to results.
		assertTrue(residents.isResidentMatch(results, record("19450307"), facility, new HashMap<String, Set<IPatient>>()));
		assertEquals(jane.getId(), residents.getPatientID());
		assertEquals(0, results.size());
		// With the birth date one day off, the match still succeeds but adds a warning naming
		// criteria set 11: SSN, gender and facility.
		assertTrue(residents.isResidentMatch(results, record("19450308"), facility, new HashMap<String, Set<IPatient>>()));
		assertEquals("[PATIENT MATCH] JANE DOE has been partially matched to an existing record "
				+ "(criteria set 11: SSN, gender, facility) and will be used for the importing of the HIS record.", results.get(0));
	}

	@Test
	public void basicMatchSearchesTheStateAndEnhancedOnlyTheFacilityId() throws Exception {
		// A new patient at RM1 carrying John's SSN and gender, while John is stored under RM2.
		Patient moved = new Patient();
		moved.setSocialSecurityNumber("987654321");
		moved.setGenderCode("2");
		moved.setProvider(here);
		ResidentMatch match = new ResidentMatch();
		// With the flag false, the candidates include John under the other facility, and he
		// matches by criteria number 5. With the flag true, this patient is not matched at all.
		Map<String, Set<IPatient>> map = match.findPatientsForResidentMatch(patients, providers, moved, new HashMap<String, Set<IPatient>>(), false);
		ResidentMatchResult basic = match.residentMatchCriteria(map, moved);
		assertEquals(john.getId(), basic.getExistingIPatient().getId());
		assertEquals(5, basic.getResidentMatchNumber());
		map = match.findPatientsForResidentMatch(patients, providers, moved, new HashMap<String, Set<IPatient>>(), true);
		assertFalse(match.residentMatchCriteria(map, moved).isMatched());
	}
}

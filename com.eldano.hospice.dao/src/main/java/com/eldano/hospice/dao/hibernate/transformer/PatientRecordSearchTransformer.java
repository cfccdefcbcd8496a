/*
 * Maps each 26-column search row, by fixed position, into a Patient with its Provider attached.
 * Columns 0 to 18 fill patient fields, 19 to 24 fill provider fields, and 25 fills the
 * hide-resident flag. The query's select list must keep exactly this order and these types, since
 * each cast throws ClassCastException on a mismatch, while null values pass through unchanged.
 */
package com.eldano.hospice.dao.hibernate.transformer;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;

import java.util.Date;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

public class PatientRecordSearchTransformer implements ResultTransformer {

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		Patient pat = new Patient();
		Provider prov = new Provider();
		
		pat.setId((String) tuple[0]);
		pat.setBirthDate((Date) tuple[1]);
		pat.setFirstName((String) tuple[2]);
		pat.setGenderCode((String) tuple[3]);
		pat.setLastName((String) tuple[4]);
		pat.setMedicaidNumber((String) tuple[5]);
		pat.setMedicareNumber((String) tuple[6]);
		pat.setMiddleInitial((String) tuple[7]);
		pat.setRaceCode((String) tuple[8]);
		pat.setSocialSecurityNumber((String) tuple[9]);
		pat.setSuffix((String) tuple[10]);
		pat.setHideResident((Integer) tuple[11]);
		pat.setA0550((String) tuple[12]);
		pat.setA1400((String) tuple[13]);
		pat.setBirthDateSubmitCode((String) tuple[14]);
		pat.setCreateDate((Date) tuple[15]);
		pat.setCreateUser((String) tuple[16]);
		pat.setUpdateDate((Date) tuple[17]);
		pat.setUpdateUser((String) tuple[18]);
		
		prov.setId((String) tuple[19]);
		prov.setFacilityName((String) tuple[20]);
		prov.setFacilityId((String) tuple[21]);
		prov.setFacilityStateCode((String) tuple[22]);
		prov.setFacilityCmsCertificationNumber((String) tuple[23]);
		prov.setFacilityNationalProviderId((String) tuple[24]);
		
		// Runs after the index 11 assignment, so tuple[25] is the value the Patient keeps.
		pat.setHideResident((Integer) tuple[25]);
		
		pat.setProvider(prov);
		
		return pat;
	}

	@Override
	public List transformList(List paramList) {
		return paramList;
	}

}

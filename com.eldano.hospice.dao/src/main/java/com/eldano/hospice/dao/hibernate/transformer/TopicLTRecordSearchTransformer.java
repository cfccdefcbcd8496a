/*
 * Converts each 18-column record-search row, by fixed position, into a TopicLT with a Patient and
 * Provider attached. Columns 0 to 3 are record identity, 4 to 6 patient name, 7 to 10 provider id
 * and facility, 11 to 16 record workflow fields, and 17 the patient's hide-resident flag. The
 * select list must keep this order and these types.
 */
package com.eldano.hospice.dao.hibernate.transformer;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.TopicLT;

import java.util.Date;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

public class TopicLTRecordSearchTransformer implements ResultTransformer {

	@Override
	public Object transformTuple(Object[] tuple, String[] aliases) {
		TopicLT topicLT = new TopicLT();
		Patient pat = new Patient();
		Provider prov = new Provider();
		
		topicLT.setId((String) tuple[0]);
		topicLT.setCorrectionNum((String) tuple[1]);
		topicLT.setTargetDate((Date) tuple[2]);
		topicLT.setName((String) tuple[3]);
		
		pat.setFirstName((String) tuple[4]);
		pat.setLastName((String) tuple[5]);
		pat.setMiddleInitial((String) tuple[6]);
		
		prov.setId((String) tuple[7]);		
		prov.setFacilityName((String) tuple[8]);
		prov.setFacilityId((String) tuple[9]);
		prov.setFacilityStateCode((String) tuple[10]);
		
		topicLT.setReasonForRecord((String) tuple[11]);
		topicLT.setStatus((String) tuple[12]);
		topicLT.setAbstractor((String) tuple[13]);
		topicLT.setExportDate((Date) tuple[14]);
		topicLT.setVersion((String) tuple[15]);
		topicLT.setRowLocked((String) tuple[16]);
		
		// Cast to Integer, unlike the other columns, so the query must return this column as an
		// integer value.
		pat.setHideResident((Integer) tuple[17]);
		
		pat.setProvider(prov);
		topicLT.setPatient(pat);
				
		return topicLT;
	}

	@Override
	public List transformList(List paramList) {
		return paramList;
	}

}

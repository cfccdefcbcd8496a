/*
 * Converts each 11-column row of a previous export, by fixed position, into a TopicLT with a
 * Patient and Provider attached. It reads the same first 10 columns as TopicLTExportTransformer,
 * plus the record status in column 10.
 */
package com.eldano.hospice.dao.hibernate.transformer;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.TopicLT;

import java.util.Date;
import java.util.List;

import org.hibernate.transform.ResultTransformer;

public class TopicLTPreviousExportTransformer implements ResultTransformer{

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
		
		prov.setFacilityName((String) tuple[7]);
		prov.setFacilityId((String) tuple[8]);
		prov.setFacilityStateCode((String) tuple[9]);
		// Status comes after the facility columns, so the select list must place it last.
		topicLT.setStatus((String) tuple[10]);
		
		pat.setProvider(prov);
		topicLT.setPatient(pat);
				
		return topicLT;
	}

	@Override
	public List transformList(List paramList) {
		return paramList;
	}

}

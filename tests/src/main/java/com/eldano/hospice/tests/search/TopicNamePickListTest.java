/*
 * Saves one patient with three records, two of them sharing a name, and checks that the search's
 * record-type pick list offers each name once, in sorted order. Names from other data in the
 * database are dropped with retainAll before the comparison.
 */
package com.eldano.hospice.tests.search;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.search.criteria.adapter.abstraction.TopicNameLazyStructuredContentAdapter;

public class TopicNamePickListTest {

	@Test
	public void theRecordSearchOffersEachRecordTypeOnceInOrder() throws Exception {
		Patient p = new Patient();
		p.setFirstName("Lin");
		p.setLastName("Pick");
		new PatientDAO().save(p);
		// ZZ-Discharge is saved twice, and once before ZA-Admission, so the same check covers both
		// the removal of duplicates and the sorting.
		for (String name : new String[] { "ZZ-Discharge", "ZA-Admission", "ZZ-Discharge" }) {
			Topic t = new Topic();
			t.setName(name);
			t.setStatus("NEW");
			t.setPatient(p);
			new TopicDAO().save(t);
		}
		List<Object> names = new ArrayList<Object>(Arrays.asList(new TopicNameLazyStructuredContentAdapter().getElements(null)));
		// retainAll keeps the adapter's order and drops every other name.
		names.retainAll(Arrays.asList("ZZ-Discharge", "ZA-Admission"));
		assertEquals(Arrays.asList("ZA-Admission", "ZZ-Discharge"), names);
	}
}

package com.eldano.qutf.residentmatch.checker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.search.criteria.adapter.patient.PatientSearchResultAdapter;
import com.eldano.hospice.search.engine.PatientQueryBuilder;
import com.eldano.hospice.search.engine.PatientQueryBuilderEnhanced;
import com.eldano.qutf.admin.model.patient.IPatient;

/**
 * The resident match: whether a patient is one the database already has. The patients it may be are those of
 * the facilities in the patient's state (enhanced: of the facilities with the patient's facility ID in that
 * state), kept per provider id; the numbered criteria sets of the patient queries are tried in turn, the
 * strongest first, and the first set whose items all equal those of a candidate gives the match.
 */
public class ResidentMatch {

	/** The items a criteria set compares, with the names the match message gives them. */
	private enum Item {
		SSN("SSN"), BIRTH_DATE("birth date"), BIRTH_SUBMIT_CODE("birth date submit code"), GENDER("gender"),
		FACILITY("facility"), STATE("state"), NAMES("first and last name"), BIRTH_MONTH_YEAR("birth month and year");

		final String text;

		Item(String text) {
			this.text = text;
		}
	}

	/** The criteria sets in the order they are tried: the set's number, then its items. */
	private static final Object[][] SETS = {
		{ 1, new Item[] { Item.SSN, Item.BIRTH_DATE, Item.BIRTH_SUBMIT_CODE, Item.GENDER, Item.FACILITY } },
		{ 4, new Item[] { Item.SSN, Item.BIRTH_DATE, Item.BIRTH_SUBMIT_CODE, Item.GENDER, Item.STATE } },
		{ 10, new Item[] { Item.SSN, Item.BIRTH_DATE, Item.BIRTH_SUBMIT_CODE, Item.STATE } },
		{ 11, new Item[] { Item.SSN, Item.GENDER, Item.FACILITY } },
		{ 5, new Item[] { Item.SSN, Item.GENDER, Item.STATE } },
		{ 3, new Item[] { Item.BIRTH_DATE, Item.BIRTH_SUBMIT_CODE, Item.GENDER, Item.STATE, Item.NAMES } },
		{ 6, new Item[] { Item.GENDER, Item.FACILITY, Item.NAMES, Item.BIRTH_MONTH_YEAR } } };

	/** Whether the state item also asks for the same facility ID. */
	private boolean enhanced;

	/**
	 * Puts the patients that the new patient may be under its provider's id in the map.
	 *
	 * @param enhanced whether only the facilities with the patient's facility ID are searched
	 */
	public Map<String, Set<IPatient>> findPatientsForResidentMatch(PatientDAO patientDAO, ProviderDAO providerDAO,
			Patient newPatient, Map<String, Set<IPatient>> patientMap, boolean enhanced)
			throws HibernateException, SearchException {
		this.enhanced = enhanced;
		Provider provider = providerDAO.find(newPatient.getProvider().getId());
		SearchCriteria state = criteria(PatientQueryBuilder.STATECODE, provider.getFacilityStateCode());
		IQuery query = enhanced
				? new PatientQueryBuilderEnhanced().buildQuery(state,
						criteria(PatientQueryBuilderEnhanced.FACID, provider.getFacilityId()))
				: new PatientQueryBuilder().buildQuery(state);
		patientMap.put(provider.getId(), new HashSet<IPatient>(patientDAO.find(query)));
		return patientMap;
	}

	private static SearchCriteria criteria(String fieldName, String value) {
		SearchCriteria c = new SearchCriteria();
		c.setFieldName(fieldName);
		c.setValue(value);
		c.setOp(Operator.EQ);
		return c;
	}

	/**
	 * Matches the new patient against the patients kept under its provider's id (the patient itself, when
	 * stored, excepted); names and the birth month and year are compared by the patient search's result adapter.
	 */
	public ResidentMatchResult residentMatchCriteria(Map<String, Set<IPatient>> patientMap, Patient newPatient)
			throws SearchException {
		Set<IPatient> candidates = patientMap.get(newPatient.getProvider().getId());
		if (candidates == null) {
			candidates = Collections.emptySet();
		}
		for (Object[] set : SETS) {
			List<Item> items = Arrays.asList((Item[]) set[1]);
			List<Patient> found = new ArrayList<Patient>();
			for (IPatient candidate : candidates) {
				if (!candidate.getId().equals(newPatient.getId()) && matches((Patient) candidate, newPatient, items)) {
					found.add((Patient) candidate);
				}
			}
			if (items.contains(Item.NAMES)) {
				new PatientSearchResultAdapter().applyResidentMatchCriteriaLastAndFirstNames(newPatient, found);
			}
			if (items.contains(Item.BIRTH_MONTH_YEAR) && !found.isEmpty()) {
				new PatientSearchResultAdapter().applyResidentMatchCriteriaMonthYearBirthdate(newPatient, found, null);
			}
			if (!found.isEmpty()) {
				List<String> texts = new ArrayList<String>();
				for (Item item : items) {
					texts.add(item == Item.STATE && enhanced ? "state and facility ID" : item.text);
				}
				return new ResidentMatchResult((Integer) set[0],
						"(criteria set " + set[0] + ": " + StringUtils.join(texts, ", ") + ")", found.get(0));
			}
		}
		return new ResidentMatchResult(0, "", null);
	}

	/** Whether every item but the names has a value and the same one in both. */
	private boolean matches(Patient p, Patient n, List<Item> items) {
		for (Item item : items) {
			if (!matches(p, n, item)) {
				return false;
			}
		}
		return true;
	}

	private boolean matches(Patient p, Patient n, Item item) {
		switch (item) {
		case SSN:
			return same(p.getSocialSecurityNumber(), n.getSocialSecurityNumber());
		case BIRTH_DATE:
			return same(day(p.getBirthDate()), day(n.getBirthDate()));
		case BIRTH_SUBMIT_CODE:
			return same(p.getBirthDateSubmitCode(), n.getBirthDateSubmitCode());
		case GENDER:
			return same(p.getGenderCode(), n.getGenderCode());
		case FACILITY:
			return same(p.getProvider().getId(), n.getProvider().getId());
		case STATE:
			return same(p.getProvider().getFacilityStateCode(), n.getProvider().getFacilityStateCode())
					&& (!enhanced || same(p.getProvider().getFacilityId(), n.getProvider().getFacilityId()));
		case BIRTH_MONTH_YEAR:
			// compared by the adapter, which needs both birth dates and the submit code
			return p.getBirthDate() != null && n.getBirthDate() != null && p.getBirthDateSubmitCode() != null;
		default:
			return true;
		}
	}

	private static boolean same(String a, String b) {
		return StringUtils.isNotBlank(a) && a.equals(b);
	}

	private static String day(Date date) {
		return date == null ? null : new SimpleDateFormat("yyyyMMdd").format(date);
	}
}

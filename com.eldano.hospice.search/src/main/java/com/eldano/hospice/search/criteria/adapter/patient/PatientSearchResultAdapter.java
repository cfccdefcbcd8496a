/*
 * Narrows lists of Patient results in place, either by general search criteria or by matching a
 * new Patient against existing records. The name and birth-month methods first build criteria and
 * pass them to the inherited populate step; only when one of them names an encrypted field do they
 * walk the list and remove non-matches. apply hands the per-Patient check to the inherited apply,
 * while the other methods compare names, birth month and year, or submit codes directly.
 */
package com.eldano.hospice.search.criteria.adapter.patient;

import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.search.criteria.adapter.AbstractSearchResultAdapter;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.ListIterator;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.search.util.SearchException;

public class PatientSearchResultAdapter extends AbstractSearchResultAdapter
{
	/**
	 * Only criteria on encrypted fields are checked here; if none name such a field, results is
	 * left unchanged.
	 */
	public void apply(List<Patient> results, List<SearchCriteria> cList) throws SearchException
	{
		super.populateEncryptedSearchCriteriaCollection(cList);
		
		if (super.haveSearchForEncryptedFields)
		{
			Patient resident = null;
			final ListIterator<Patient> li = results.listIterator();
			
			while (li.hasNext())
			{
				resident = li.next();
				
				super.apply(li, resident);
			}
		}
		//else...none of the search criteria specify encrypted fields so don't do anything
	}

	/**
	 * The criteria only tell the populate step whether a name field is encrypted. The filter then
	 * compares ignoring case, so "SMITH" matches "Smith", and it removes a Patient when either
	 * name differs.
	 */
	public void applyResidentMatchCriteriaLastAndFirstNames(Patient newPatient,
			List<Patient> results) throws SearchException
	{
		final SearchCriteria lastNameCriteria = new SearchCriteria();
		lastNameCriteria.setFieldName("lastName");
		lastNameCriteria.setValue(newPatient.getLastName());
		lastNameCriteria.setOp(Operator.EQ);
		
		final SearchCriteria firstNameCriteria = new SearchCriteria();
		firstNameCriteria.setFieldName("firstName");
		firstNameCriteria.setValue(newPatient.getFirstName());
		firstNameCriteria.setOp(Operator.EQ);
		
		super.populateEncryptedSearchCriteriaCollection(Arrays.asList(new SearchCriteria[]{lastNameCriteria, firstNameCriteria}));
		
		if (super.haveSearchForEncryptedFields)
		{
			Patient resident = null;
			ListIterator<Patient> li = results.listIterator();
			
			while (li.hasNext())
			{
				resident = li.next();
				if ((! StringUtils.equalsIgnoreCase(newPatient.getFirstName(), resident.getFirstName())) ||
						(! StringUtils.equalsIgnoreCase(newPatient.getLastName(), resident.getLastName())))
				{
					li.remove();
				}
			}
		}
	}	
	
	
	/**
	 * Keeps only the results whose birth date submit code equals submitCode exactly, case
	 * included.
	 */
	public void applyResidentMatchBirthSubmitCodeCriteria(Patient newPatient, List<Patient> results, String submitCode) throws SearchException
	{
		Patient resident = null;
		ListIterator<Patient> li = results.listIterator();
		
		while (li.hasNext()) {
			resident = li.next();
			
			String patSubmitCode = resident.getBirthDateSubmitCode();
			if(!patSubmitCode.equals(submitCode))
				li.remove();
		}
	}
	
	/**
	 * The same pattern as the first and last name match, on the last name alone.
	 */
	public void applyResidentMatchCriteriaLastName(Patient newPatient, List<Patient> results) throws SearchException {
		final SearchCriteria lastNameCriteria = new SearchCriteria();
		lastNameCriteria.setFieldName("lastName");
		lastNameCriteria.setValue(newPatient.getLastName());
		lastNameCriteria.setOp(Operator.EQ);
		
		super.populateEncryptedSearchCriteriaCollection(Arrays.asList(new SearchCriteria[]{lastNameCriteria}));
		
		if (super.haveSearchForEncryptedFields)
		{
			Patient resident = null;
			ListIterator<Patient> li = results.listIterator();
			
			while (li.hasNext())
			{
				resident = li.next();
				if (! StringUtils.equalsIgnoreCase(newPatient.getLastName(), resident.getLastName())) {
					li.remove();
				}
			}
		}
	}
	
	/**
	 * The range runs from the first of the new Patient's birth month up to the first of the next
	 * month. It only decides whether birthDate is encrypted; the filter compares month and year
	 * directly.
	 */
	public void applyResidentMatchCriteriaMonthYearBirthdate(Patient newPatient, List<Patient> results, String birthSubmitCode) throws SearchException 
	{
		final SearchCriteria fromDateCriteria = new SearchCriteria();
		final SearchCriteria toDateCriteria = new SearchCriteria();
		fromDateCriteria.setFieldName("birthDate");
		toDateCriteria.setFieldName("birthDate");
		
		final Calendar birthDate = Calendar.getInstance();
		birthDate.setTime(newPatient.getBirthDate());
		
		// we'll start the criteria with the month and year of the birthdate of
		// the current assessment, and go from there
		int fromYear = birthDate.get(Calendar.YEAR);
		int fromMonth = birthDate.get(Calendar.MONTH);
		
		// prep for the to criteria
		int toYear = fromYear;
		int toMonth = fromMonth + 1;
		
		// Calendar months run 0 to 11, so a December birth rolls over: 15 Dec 1940 gives from 1
		// Dec 1940 and to 1 Jan 1941.
		if (toMonth > Calendar.DECEMBER) {
			toMonth = Calendar.JANUARY;
			toYear = toYear + 1;
		}
		
		Date fromDate = new Date(new GregorianCalendar(fromYear, fromMonth, 1, 0, 0, 0).getTimeInMillis());
		fromDateCriteria.setValue(fromDate);
		fromDateCriteria.setOp(Operator.GTE);
		
		Date toDate = new Date(new GregorianCalendar(toYear, toMonth, 1, 0, 0, 0).getTimeInMillis());
		toDateCriteria.setValue(toDate);
		toDateCriteria.setOp(Operator.LT);

		super.populateEncryptedSearchCriteriaCollection(Arrays.asList(new SearchCriteria[]{fromDateCriteria, toDateCriteria}));
		
		if (super.haveSearchForEncryptedFields)
		{
			Date resultBirthdate = null;
			Calendar calendar;
			Patient resident = null;
			int residentYear;
			int residentMonth;
			int newPatientYear;
			int newPatientMonth;
			
			
			ListIterator<Patient> iter = results.listIterator();
			
			while (iter.hasNext())
			{
				resident = iter.next();

				resultBirthdate = resident.getBirthDate();
				calendar = Calendar.getInstance();
				calendar.setTime(resultBirthdate);
				residentMonth = calendar.get(Calendar.MONTH);
				residentYear = calendar.get(Calendar.YEAR);
				
				calendar = Calendar.getInstance();
				calendar.setTime(newPatient.getBirthDate());
				newPatientMonth = calendar.get(Calendar.MONTH);
				newPatientYear = calendar.get(Calendar.YEAR);
				
				// Existing records submitted with month and year only are excluded
				if (resident.getBirthDateSubmitCode().equalsIgnoreCase("M")) {
					// This test comes before the month and year test, so a record coded "M" is
					// removed even when both match.
					iter.remove();
				}
				// Keep records whose birth month and year match the new record
				else if (residentMonth == newPatientMonth && residentYear == newPatientYear) {
				
				}
				else {
					// A different month or year is removed; a match falls into the empty branch
					// above and stays, e.g. born 3 May 1950 against 28 May 1950.
					iter.remove();
				}
			}
		}
	}
}

/*
 * Builds and runs patient searches and supplies the patient-specific pieces to the abstract search
 * builder: mapping of field names, projected properties, a provider alias, a PatientDAO, and
 * handling of single-letter coded values. Ordinary criteria go through daoSpecificSearch and come
 * back shaped by PatientRecordSearchTransformer. Encrypted criteria are queried separately,
 * projecting only the id plus each encrypted field. getCompareField then reads those values back
 * from a Patient by field name.
 */
package com.eldano.hospice.search.searchutil;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.hibernate.transformer.CustomPatientIDAndSingleFieldTransformer;
import com.eldano.hospice.dao.hibernate.transformer.PatientRecordSearchTransformer;

import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.search.ui.forms.SearchArea;
import org.ifmc.qms.search.util.SearchCriteria;

/**
 * The Class PatientEditorPatientSearchFormQueryBuilderAndEncryptedResultsFilter.
 */
public class PatientEditorPatientSearchFormQueryBuilderAndEncryptedResultsFilter extends AbstractSearchFormQueryBuilderAndEncryptedResultsFilter {

	/**
	 * Instantiates a new patient editor patient search form query builder and encrypted results
	 * filter.
	 * 
	 * @param criteriaStart the criteria
	 * @param searchArea the search area
	 */
	public PatientEditorPatientSearchFormQueryBuilderAndEncryptedResultsFilter(SearchCriteria[] criteriaStart, SearchArea searchArea)
	{
		super(criteriaStart, searchArea);

		// daoSpecificSearch passes this transformer to find, so it decides the shape of each row
		// in the normal result list.
		setResultTransformer(new PatientRecordSearchTransformer());
	}

	/* (non-Javadoc)
	 * @see com.eldano.hospice.search.searchutil.AbstractSearchFormQueryBuilderAndEncryptedResultsFilter#customSearchFieldName(java.lang.String)
	 */
	@Override
	String customSearchFieldName(String searchFieldName)
	{
		// The match ignores case, so "provider" also maps here; the dotted path resolves through
		// the "provider" alias added in setAlias.
		if (searchFieldName.equalsIgnoreCase("Provider") ) return "provider.facilityId";
		return searchFieldName;
	}

	@Override
	Object getCompareField(String searchFieldName, Object dbObject)
	{
		// Any object that is not a Patient makes this cast throw ClassCastException.
		Patient pat = (Patient) dbObject;

		// Stays null for any field name not matched below, so that field compares as null.
		Object compareField = null;
		if (searchFieldName.equalsIgnoreCase("firstName")) compareField = pat.getFirstName();
		else if (searchFieldName.equalsIgnoreCase("lastName")) compareField = pat.getLastName();
		else if (searchFieldName.equalsIgnoreCase("suffix")) compareField = pat.getSuffix();
		else if (searchFieldName.equalsIgnoreCase("middleInitial")) compareField = pat.getMiddleInitial();
		else if (searchFieldName.equalsIgnoreCase("medicaidNumber")) compareField = pat.getMedicaidNumber();
		else if (searchFieldName.equalsIgnoreCase("medicareNumber")) compareField = pat.getMedicareNumber();
		else if (searchFieldName.equalsIgnoreCase("socialSecurityNumber")) compareField = pat.getSocialSecurityNumber();
		else if (searchFieldName.equalsIgnoreCase("birthDate")) compareField = pat.getBirthDate();

		return compareField;
	}

	/* (non-Javadoc)
	 * @see com.eldano.hospice.search.searchutil.AbstractSearchFormQueryBuilderAndEncryptedResultsFilter#setCaseSensitiveStringEncryptedSearchCriteria()
	 */
	@Override
	void setCaseSensitiveStringEncryptedSearchCriteria()
	{
		// Each name here has a matching branch in getCompareField; a name added here without one
		// would always compare as null.
		caseSensitiveStringEncryptedSearchCriteria = new String[] {"firstName", "lastName", "suffix", "middleInitial", "medicaidNumber", "medicareNumber", "socialSecurityNumber", "birthDate"};
	}

	@Override
	void setProjectionListPropertyNames()
	{
		// The provider.* entries rely on the "provider" alias added in setAlias.
		projectionListPropertyNames =
				new String[] {"id", "birthDate", "firstName", "genderCode", "lastName",
						"medicaidNumber", "medicareNumber", "middleInitial", "raceCode",
						"socialSecurityNumber", "suffix", "hideResident", "a0550", "a1400",
						"birthDateSubmitCode",
						"createDate", "createUser", "updateDate", "updateUser",
						"provider.id", "provider.facilityName", "provider.facilityId",
						"provider.facilityStateCode", "provider.facilityCmsCertificationNumber", "provider.facilityNationalProviderId", "hideResident"};
	}

	@Override
	boolean shouldThisFieldNameBeSkipped(String scFieldName)
	{
		// No criteria field is skipped for the patient form.
		return false;
	}

	/**
	 * Sets the alias.
	 *
	 * @param query the new alias
	 */
	@Override
	void setAlias(CriteriaQuery query)
	{
		query.add(new Alias[] { new Alias("provider", "provider") });
	}

	/* (non-Javadoc)
	 * @see com.eldano.hospice.search.searchutil.AbstractSearchFormQueryBuilderAndEncryptedResultsFilter#searchShellText()
	 */
	@Override
	String searchShellText()
	{
		return "HART Search Progress";
	}

	/* (non-Javadoc)
	 * @see com.eldano.hospice.search.searchutil.AbstractSearchFormQueryBuilderAndEncryptedResultsFilter#setDAOObjectType(java.lang.Object)
	 */
	@Override
	Object setDAOObjectType(Object dao)
	{
		// Ignores its argument and always returns a new PatientDAO; every later cast of dao to
		// PatientDAO relies on this.
		return new PatientDAO();
	}

	/* (non-Javadoc)
	 * @see com.eldano.hospice.search.searchutil.AbstractSearchFormQueryBuilderAndEncryptedResultsFilter#daoSpecificSearch(org.ifmc.qms.hibernate.dao.CriteriaQuery)
	 */
	@Override
	Collection<?> daoSpecificSearch(CriteriaQuery query)
	{
		try {
			// On SearchException the stack trace is printed and null is returned, not an empty
			// collection.
			return ((PatientDAO) dao).find(query, getProjectionListPropertyNames(), getResultTransformer());
		} catch (SearchException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	Collection<?> encryptedCriteriaSearch()
	{
		try {
			CustomPatientIDAndSingleFieldTransformer cpisft = new CustomPatientIDAndSingleFieldTransformer();
			cpisft.setObj(new Patient());
			LinkedHashMap<String, Object> methods = new LinkedHashMap<String, Object>();
			// Slot 0 holds "id", so the array is one longer than the set; for criteria firstName
			// and birthDate it becomes {"id", "firstName", "birthDate"}.
			String[] projList = new String[encryptedSearchCriteriaSet.size() + 1];
			Iterator<SearchCriteria> it = encryptedSearchCriteriaSet.iterator();
			// The map values only mark each column's type, String for text and Date for birthDate;
			// LinkedHashMap keeps the same order as projList.
			methods.put("id", new String());
			projList[0] = "id";
			int i = 1;
			while (it.hasNext())
			{
				String fieldName = it.next().getFieldName();
				// A repeated field name overwrites its map entry but still takes a new projList
				// slot.
				if (fieldName.equalsIgnoreCase("birthDate")) methods.put(fieldName, new Date());
				else methods.put(fieldName, new String());
				projList[i++] = fieldName;
			}

			cpisft.setMethods(methods);

			// Runs the shared query from getQuery() with the id-plus-encrypted-field projection
			// instead of the full projection list.
			return ((PatientDAO) dao).find(getQuery(), projList, cpisft);
		} catch (SearchException e) {
			e.printStackTrace();
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.eldano.hospice.search.searchutil.AbstractSearchFormQueryBuilderAndEncryptedResultsFilter#setTotalRecordsForPagingModel()
	 */
	@Override
	void setTotalRecordsForPagingModel()
	{
		try {
			// If count fails, the paging model's total is left as it was.
			pagingModel.setTotalRecords(((PatientDAO) dao).count(query));
		} catch (SearchException e) {
			e.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see com.eldano.hospice.search.searchutil.AbstractSearchFormQueryBuilderAndEncryptedResultsFilter#searchValueSearchFormSpecificAdjustments(java.lang.Object, java.lang.String)
	 */
	@Override
	Object searchValueSearchFormSpecificAdjustments(Object searchValue, String searchFieldName)
	{
		// For these coded fields only the first character is kept, so a value whose string form is
		// "F..." becomes "F"; an empty value throws StringIndexOutOfBoundsException and a null one
		// throws NullPointerException.
		if (  searchFieldName.equalsIgnoreCase("a1400") || searchFieldName.equalsIgnoreCase("raceCode")
				|| searchFieldName.equalsIgnoreCase("genderCode") )
			searchValue = searchValue.toString().substring(0,1);

		return searchValue;
	}

	@Override
	String getRowIdForObject(Object o)
	{
		// The row key is the patient's id; any other object gets null.
		if (o instanceof Patient)
		{
			Patient patObject = (Patient) o;
			return patObject.getId();
		}
		return null;
	}
	
	/**
	 * Pre validation on the criteria.
	 *
	 * @param criteria the criteria
	 * @return true if the criteria are valid
	 */
	public boolean isValidSearchCriteria(SearchCriteria[] criteria)
	{
		// birthDate is the only field checked as a date.
		HashSet<String> searchDateFields = new HashSet<String>();
		searchDateFields.add("birthDate");
		// An empty message means the criteria are valid; the method runs a second time to build
		// the dialog text.
		if (!validateSearchCriteria(criteria, searchDateFields).isEmpty())
		{
			// Needs an active workbench window to own the error dialog.
			MessageDialog.openError(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), "Search Error",
					validateSearchCriteria(criteria, searchDateFields));
			return false;
		}
		return true;
	}
}

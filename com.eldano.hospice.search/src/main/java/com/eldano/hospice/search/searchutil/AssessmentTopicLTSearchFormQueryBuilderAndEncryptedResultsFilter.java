/*
 * Specializes the search for TopicLT records read through TopicLTDAO, with patient first and last
 * names matched in memory rather than in the query. Provider and hideResident are mapped onto
 * paths under the patient and provider aliases that setAlias adds. Plain searches project a fixed
 * property list through TopicLTRecordSearchTransformer. Encrypted searches project only the id and
 * the name columns through a custom transformer. isValidSearchCriteria checks five date fields and
 * reports errors in a dialog.
 */
package com.eldano.hospice.search.searchutil;

import com.eldano.hospice.dao.TopicLTDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.hibernate.transformer.CustomTopicLTTransformEncryptedSearchData;
import com.eldano.hospice.dao.hibernate.transformer.TopicLTRecordSearchTransformer;

import java.util.Collection;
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

public class AssessmentTopicLTSearchFormQueryBuilderAndEncryptedResultsFilter extends
        AbstractSearchFormQueryBuilderAndEncryptedResultsFilter {

    public AssessmentTopicLTSearchFormQueryBuilderAndEncryptedResultsFilter(SearchCriteria[] criteriaStart, SearchArea sa) {
        super(criteriaStart, sa);
        setResultTransformer(new TopicLTRecordSearchTransformer());
    }

    @Override
    String customSearchFieldName(String searchFieldName) {
        // Names map to paths under the aliases from setAlias; any other name is used unchanged.
        if(searchFieldName.equalsIgnoreCase("Provider")){
            return "provider.facilityId";
        } else if(searchFieldName.equalsIgnoreCase("hideResident")){
        	return "patient.hideResident";
        }

        return searchFieldName;
    }

    @Override
    String getCompareField(String searchFieldName, Object dbObject) {
        // Supports only the two encrypted name fields; any other field yields an empty string.
        TopicLT tlt = (TopicLT) dbObject;
        String compareField = "";
        if (searchFieldName.equalsIgnoreCase("firstName")) {
            compareField = tlt.getPatient().getFirstName();
        } else if (searchFieldName.equalsIgnoreCase("lastName")) {
            compareField = tlt.getPatient().getLastName();
        }
        return compareField;
    }

    @Override
    void setCaseSensitiveStringEncryptedSearchCriteria() {
        // These names must match criterion names exactly, including case.
        caseSensitiveStringEncryptedSearchCriteria = new String[] { "firstName", "lastName" };
    }

    @Override
    void setProjectionListPropertyNames() {
        projectionListPropertyNames = new String[] { "id", "correctionNum", "targetDate", "name", "patient.firstName",
                "patient.lastName", "patient.middleInitial", "provider.id", "provider.facilityName", "provider.facilityId",
                "provider.facilityStateCode", "reasonForRecord", "status", "abstractor", "exportDate", "version", "rowLocked", "patient.hideResident" };
    }

    @Override
    boolean shouldThisFieldNameBeSkipped(String scFieldName) {
        // No criterion is skipped.
        return false;
    }

    @Override
    String searchShellText() {
        return "HART HIS Record Search Progress";
    }

    @Override
    Object setDAOObjectType(Object dao) {
        // A new DAO for each run; the argument is not read.
        return new TopicLTDAO();
    }

    @Override
    Collection<?> daoSpecificSearch(CriteriaQuery query) {
        // Prints the stack trace and returns null on a search error.
        try {
            return ((TopicLTDAO) dao).find(query, getProjectionListPropertyNames(), getResultTransformer());
        } catch (SearchException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    Collection<?> encryptedCriteriaSearch() {
        try {
            CustomTopicLTTransformEncryptedSearchData ctlttesd = new CustomTopicLTTransformEncryptedSearchData();
            ctlttesd.setObj(new Patient());
            LinkedHashMap<String, Object> methods = new LinkedHashMap<String, Object>();
            // Slot 0 holds id, then one slot per encrypted criterion; e.g. firstName and lastName
            // give id, patient.firstName and patient.lastName, with the two names in the set's
            // iteration order.
            String[] projList = new String[encryptedSearchCriteriaSet.size() + 1];
            Iterator<SearchCriteria> it = (Iterator<SearchCriteria>) encryptedSearchCriteriaSet.iterator();
            methods.put("id", new String());
            projList[0] = "id";
            int i = 1;
            while (it.hasNext()) {
                String fieldName = it.next().getFieldName();
                // Name fields become paths under the patient alias and are registered as patient
                // columns; any other field is registered as a TopicLT column.
                if (fieldName.equalsIgnoreCase("firstName") || fieldName.equalsIgnoreCase("lastName")) {
                    methods.put("patient." + fieldName, new String());
                    fieldName = "patient." + fieldName;
                    ctlttesd.addPatientColumn(fieldName);
                } else {
                    ctlttesd.addTopicLTColumn(fieldName);
                }
                methods.put(fieldName, new String());
                projList[i] = fieldName;
                i++;
            }
            ctlttesd.setMethods(methods);
            // Runs the shared query, which holds the non-encrypted restrictions and aliases but no
            // paging model, because run skips setPagingForm before this search.
            return ((TopicLTDAO) dao).find(getQuery(), projList, ctlttesd);
        } catch (SearchException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    void setTotalRecordsForPagingModel() {
        try {
            // On a search error the total is left unchanged.
            pagingModel.setTotalRecords(((TopicLTDAO) dao).count(query));
        } catch (SearchException e) {
            e.printStackTrace();
        }
    }

    @Override
    Object searchValueSearchFormSpecificAdjustments(Object searchValue, String searchFieldName) {
        return searchValue;
    }

    @Override
    void setAlias(CriteriaQuery query) {
        // Provider is reached through the patient under alias provider, matching the
        // provider.facilityId path from customSearchFieldName.
        query.add(new Alias("patient", "patient"));
        query.add(new Alias("patient.provider", "provider"));
    }

    @Override
    String getRowIdForObject(Object o) {
        // Rows that are not TopicLT give null.
        if (o instanceof TopicLT) {
            TopicLT topicLTObject = (TopicLT) o;
            return topicLTObject.getId();
        }
        return null;

    }
    
    /**
     * Returns false and shows a Search Error dialog on the active workbench window when any of the
     * five date fields fails the MM-dd-yyyy check; the dialog message comes from a second
     * validation call with the same input.
     */
    public boolean isValidSearchCriteria(SearchCriteria[] criteria) {
    	
    	HashSet<String> searchDateFields = new HashSet<String>();

		// Add the Date Fields
		searchDateFields.add("targetDate");
		searchDateFields.add("admitDate");
		searchDateFields.add("dischargeDate");
		searchDateFields.add("exportDate");
		searchDateFields.add("abstractionDate");

		if (!validateSearchCriteria(criteria, searchDateFields).isEmpty()) {
			MessageDialog.openError(PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getShell(), "Search Error",
					validateSearchCriteria(criteria,
							searchDateFields));
			return false;
		}
		return true;
	}
}

/*
 * Turns an array of search criteria into a Hibernate criteria query, runs it inside a JFace
 * progress dialog, and returns the rows found. In run, criteria whose field names are in
 * caseSensitiveStringEncryptedSearchCriteria are kept out of the query and collected in
 * encryptedSearchCriteriaSet, and all other criteria become restrictions on the shared query.
 * Subclasses supply the field mapping, aliases, DAO, projections and the searches themselves
 * through the abstract hooks. When encrypted criteria are present, the query runs unpaged and the
 * rows are filtered in memory. The current page is then fetched again by id. Otherwise the query
 * is paged through the search form's PagingModel.
 */
package com.eldano.hospice.search.searchutil;

import com.eldano.hospice.dao.dt.Provider;

import java.lang.reflect.InvocationTargetException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.MatchMode;
import org.hibernate.criterion.Restrictions;
import org.hibernate.transform.ResultTransformer;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.paging.model.PagingModel;
import org.ifmc.qms.search.ui.forms.SearchArea;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.util.DateUtils;

public abstract class AbstractSearchFormQueryBuilderAndEncryptedResultsFilter implements IRunnableWithProgress {

    /**
     * Criteria given to the constructor, walked once per run.
     */
    private SearchCriteria[] criteriaInput;
    /**
     * Result of the last run, returned by start; the in-memory filter removes rows through its
     * iterator, so any collection a subclass search returns must support removal.
     */
    private Collection<?> returnResults;
    /**
     * Encrypted criteria found during run; package-private so subclasses can build their
     * projection from it, and cleared after filtering so a later run starts empty.
     */
    HashSet<SearchCriteria> encryptedSearchCriteriaSet = new HashSet<SearchCriteria>();
    /**
     * Field names matched in memory instead of in the query, filled by the subclass hook during
     * construction; the in-memory comparisons themselves ignore case.
     */
    protected String[] caseSensitiveStringEncryptedSearchCriteria;
    protected String[] projectionListPropertyNames;

    private SearchArea sa;
    /**
     * Shared query: restrictions from run, subclass aliases and the paging model from
     * setPagingForm all go here, and subclass count and find calls read it.
     */
    protected CriteriaQuery query = new CriteriaQuery();
    protected ResultTransformer resultTransformer;
    /**
     * Records per page given to a PagingModel that setPagingForm creates when the form has none.
     */
    protected int maxRecords = 100;

    /**
     * Replaced by setDAOObjectType on each run; subclasses cast it to their own DAO type.
     */
    Object dao = null;
    /**
     * Paging model of the search form, fetched or created by setPagingForm; subclasses write its
     * total record count.
     */
    PagingModel pagingModel;

    /**
     * Both abstract setters run before sa is assigned, so subclass overrides of them must not use
     * the search area.
     */
    public AbstractSearchFormQueryBuilderAndEncryptedResultsFilter(SearchCriteria[] criteriaStart, SearchArea sa) {
        criteriaInput = criteriaStart;
        setCaseSensitiveStringEncryptedSearchCriteria();
        setProjectionListPropertyNames();
        this.sa = sa;
    }

    /**
     * Opens the progress dialog, titles it with searchShellText, and runs this search in a
     * separate, cancelable thread; pmd.run returns once run has finished, after which the shell is
     * disposed and the rows set by run are returned.
     */
    public Collection<?> start(Shell parent) throws InvocationTargetException, IndexOutOfBoundsException,
            InterruptedException {
        ProgressMonitorDialog pmd = new ProgressMonitorDialog(parent);
        pmd.open();
        Shell shell = pmd.getShell();
        shell.setText(searchShellText());
        shell.update();
        pmd.run(true, true, this);

        shell.dispose();
        return returnResults;
    }

    /**
     * Performs the search.
     * 
     */
    public void run(IProgressMonitor monitor) throws InvocationTargetException, IndexOutOfBoundsException,
            InterruptedException {
        // A total of -1 means unknown work, so the bar is indeterminate.
        monitor.beginTask("Searching database", -1);

        monitor.worked(0);
        monitor.subTask("Scanning data...");

        boolean includesEncryptedSearchCriteria = false;
        // Each criterion takes one of three paths: skipped by the subclass, held back as an
        // encrypted criterion, or turned into a restriction after name mapping, value conversion
        // and subclass adjustment.
        for (SearchCriteria sc : criteriaInput) {
            // skip these as they are not included in the search
            if (!shouldThisFieldNameBeSkipped(sc.getFieldName())) {
                String searchFieldName = sc.getFieldName();
                if (isCaseSensitiveStringEncryptedSearchCriteria(searchFieldName, sc)) {
                    // encrypted criteria are applied later by filtering the results
                    includesEncryptedSearchCriteria = true;
                } else {
                    searchFieldName = customSearchFieldName(searchFieldName);
                    Object searchValue = formatSearchValueBasedOnType(sc);
                    searchValue = searchValueSearchFormSpecificAdjustments(searchValue, searchFieldName);
                    addHibernateRestrictionsBasedOnOperator(searchFieldName, searchValue, sc);
                }
            }
        }

        // Aliases must be on the query before setPagingForm, because the subclass count runs
        // against this same query.
        setAlias(query);
        dao = setDAOObjectType(dao);

        // paging form only set if we aren't also filtering the data based on encrypted data
        if (!includesEncryptedSearchCriteria) {
            setPagingForm(dao);
        }

        if (includesEncryptedSearchCriteria) {
            returnResults = encryptedCriteriaSearch();
        } else {
            returnResults = daoSpecificSearch(query);
        }

        // The filter runs only when encrypted criteria were collected, and clearing the set lets
        // the same object run again.
        if (!encryptedSearchCriteriaSet.isEmpty()) {
            iterateThroughListAndAdjustForEncryptedCriteria(includesEncryptedSearchCriteria, monitor);
            encryptedSearchCriteriaSet.clear();
        }

        monitor.worked(1);

        // Cancellation is checked only after the search and filter have completed.
        if (monitor.isCanceled()) {
            throw new InterruptedException();
        }

        monitor.done();
    }

    /**
     * Matches the name exactly, including case, against the subclass list; a match also records
     * the criterion in encryptedSearchCriteriaSet, so run calls this once per criterion.
     */
    public boolean isCaseSensitiveStringEncryptedSearchCriteria(String searchFieldName, SearchCriteria sc) {
        if (ArrayUtils.contains(caseSensitiveStringEncryptedSearchCriteria, searchFieldName)) {
            encryptedSearchCriteriaSet.add(sc);
            return true;
        }
        return false;
    }

    abstract String customSearchFieldName(String searchFieldName);

    /**
     * A Provider field, in any case, takes element 1 of an array value, the facility id of a
     * Provider, or the value as a String. Display type 3 parses the text as MM-dd-yyyy in the
     * English locale into a Date at the start of that day, and on a parse error the original
     * string is returned. Types 2 and 4 and every other type return the value itself; for 2 and 4
     * the casts only check that it is a String.
     */
    public Object formatSearchValueBasedOnType(SearchCriteria sc) {
        int scDisplayType = sc.getDisplayType();
        Object searchValue = sc.getValue();
        if (sc.getFieldName().equalsIgnoreCase("Provider")) {
            if (searchValue instanceof Object[]) {
                Object[] searchValueArray = (Object[]) searchValue;
                searchValue = (String) searchValueArray[1];
            } else {
                if (searchValue instanceof Provider) {
                    Provider prov = (Provider) searchValue;
                    searchValue = prov.getFacilityId();
                } else {
                    searchValue = (String) searchValue;
                }
            }

        } else {
            if (scDisplayType == 2) {
                searchValue = (String) searchValue;
            } else {
                if (scDisplayType == 3) {
                    DateFormat format = new SimpleDateFormat("MM-dd-yyyy", Locale.ENGLISH);
                    try {
                        Date date = (Date) format.parse((String) sc.getValue());
                        searchValue = date;
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    if (scDisplayType == 4) {
                        searchValue = (String) searchValue;
                    }
                }
            }
        }
        return searchValue;
    }

    /**
     * Matches the operator name, ignoring case, to the Restrictions call; LIKE becomes a
     * case-insensitive contains match and needs a String value. An operator outside these seven
     * adds no restriction.
     */
    public void addHibernateRestrictionsBasedOnOperator(String searchFieldName, Object searchValue, SearchCriteria sc) {
        if (sc.getOp().toString().equalsIgnoreCase("EQ")) {
            query.add(Restrictions.eq(searchFieldName, searchValue));
        } else if (sc.getOp().toString().equalsIgnoreCase("NE")) {
            query.add(Restrictions.ne(searchFieldName, searchValue));
        } else if (sc.getOp().toString().equalsIgnoreCase("LIKE")) {
            query.add(Restrictions.ilike(searchFieldName, (String) searchValue, MatchMode.ANYWHERE));
        } else if (sc.getOp().toString().equalsIgnoreCase("GT")) {
            query.add(Restrictions.gt(searchFieldName, searchValue));
        } else if (sc.getOp().toString().equalsIgnoreCase("GTE")) {
            query.add(Restrictions.ge(searchFieldName, searchValue));
        } else if (sc.getOp().toString().equalsIgnoreCase("LT")) {
            query.add(Restrictions.lt(searchFieldName, searchValue));
        } else if (sc.getOp().toString().equalsIgnoreCase("LTE")) {
            query.add(Restrictions.le(searchFieldName, searchValue));
        }
    }

    /**
     * Applies each encrypted criterion to returnResults in turn and removes non-matching rows
     * through the iterator, so several criteria combine as AND. A null field value is compared as
     * an empty string, and a null search value removes every row. Dates support EQ, NE, GT, GTE,
     * LT and LTE. Other values support LIKE as a case-insensitive substring test, and EQ and NE
     * ignoring case. Any other operator keeps the row. The flag marks that filtering happened
     * here, which also triggers paging of the surviving rows.
     */
    public void iterateThroughListAndAdjustForEncryptedCriteria(boolean onlyEncryptedSearchCriteria, IProgressMonitor monitor) {
        Iterator<SearchCriteria> scit = encryptedSearchCriteriaSet.iterator();

        while (scit.hasNext()) {
            SearchCriteria sc = scit.next();
            String searchValue = (String) sc.getValue();
            String searchFieldName = sc.getFieldName();
            String scOp = sc.getOp().toString();
            Iterator resultsCopyIt = returnResults.iterator();

            while (resultsCopyIt.hasNext()) {
                Object dbobject = resultsCopyIt.next();

                // compareField is what we are actually searching for in the existing set
                Object compareFieldObject = getCompareField(searchFieldName, dbobject);
                if (compareFieldObject == null) {
                    compareFieldObject = "";
                }
                String compareField = compareFieldObject.toString();
                if (compareField == null || searchValue == null) {
                    resultsCopyIt.remove();
                } else {

                    // Check the Date Types First
                    if (compareFieldObject instanceof Date) {
                        if (compareFieldObject instanceof Date) {
                            Object searchValueDate = formatSearchValueBasedOnType(sc);
                            Date compareFieldDate = (Date) compareFieldObject;
                            if (scOp.equalsIgnoreCase("EQ")) {
                                if (!compareFieldDate.equals((Date) searchValueDate)) {
                                    resultsCopyIt.remove();
                                }
                            } else if (scOp.equalsIgnoreCase("NE")) {
                                if (compareFieldDate.equals((Date) searchValueDate)) {
                                    resultsCopyIt.remove();
                                }
                            } else if (scOp.equalsIgnoreCase("GT")) {
                                if (!compareFieldDate.after((Date) searchValueDate)) {
                                    resultsCopyIt.remove();
                                }
                            } else if (scOp.equalsIgnoreCase("GTE")) {
                                // GTE keeps dates after or equal to the search date; LTE below
                                // mirrors this with before.
                                if (!compareFieldDate.after((Date) searchValueDate) && !compareFieldDate.equals((Date) searchValueDate)) {
                                    resultsCopyIt.remove();
                                }
                            } else if (scOp.equalsIgnoreCase("LT")) {
                                if (!compareFieldDate.before((Date) searchValueDate)) {
                                    resultsCopyIt.remove();
                                }
                            } else if (scOp.equalsIgnoreCase("LTE")) {
                                if (!compareFieldDate.before((Date) searchValueDate) && !compareFieldDate.equals((Date) searchValueDate)) {
                                    resultsCopyIt.remove();
                                }
                            }
                        }
                    } else {
                        if (scOp.equalsIgnoreCase("LIKE")) {
                            if (!compareField.toUpperCase().contains(searchValue.toUpperCase())) {
                                resultsCopyIt.remove();
                            }
                        } else if (scOp.equalsIgnoreCase("EQ")) {
                            if (!compareField.equalsIgnoreCase(searchValue)) {
                                resultsCopyIt.remove();
                            }
                        } else if (scOp.equalsIgnoreCase("NE")) {
                            if (compareField.equalsIgnoreCase(searchValue)) {
                                resultsCopyIt.remove();
                            }
                        }
                    }
                }
            }
        }

        // Paging after filtering: the count made by setPagingForm is replaced by the number of
        // surviving rows, and only the current page is fetched again.
        if (onlyEncryptedSearchCriteria && returnResults.size() > 0) {
            // adjust the paging model to reflect the new number of results
            setPagingForm(dao);
            pagingModel.setTotalRecords(returnResults.size());

            // build the new list based off the paging model and CriteriaQuery type retrieve
            int end = pagingModel.getEndPosition();
            int start = pagingModel.getStartPosition();
            CriteriaQuery idQuery = new CriteriaQuery();
            Disjunction disjunction = Restrictions.disjunction();
            HashSet<String> rowIds = new HashSet<String>();
            Iterator resultsCopyIt = returnResults.iterator();
            // Reads rows up to end and keeps the ids of those at index start or later, in the
            // collection's iteration order; e.g. start 20 and end 40 read 40 rows and keep the ids
            // of rows 20 to 39.
            for (int i = 0; resultsCopyIt.hasNext() && i < end; i++) {
                setAlias(idQuery);
                Object o = resultsCopyIt.next();
                String rowId = getRowIdForObject(o);
                if (i >= start) {
                    disjunction.add(Restrictions.eq("id", rowId));
                    rowIds.add(rowId);
                }
            }
            // A page start past the last surviving row leaves no ids, so the result becomes empty
            // and no second query is made.
            if (rowIds.isEmpty()) {
                returnResults.clear();
                return;
            }
            // One OR of id equalities fetches the whole page in a single subclass search.
            idQuery.add(disjunction);

            List<Object[]> newList = (List<Object[]>) daoSpecificSearch(idQuery);

            returnResults.clear();
            returnResults = newList;
        }
    }

    /**
     * Takes the search form's paging model or creates one with maxRecords per page. It then lets
     * the subclass count the total with the current query and copies the start position and page
     * size onto the query. It must run after restrictions and aliases are added.
     */
    public void setPagingForm(Object dao) {
        PagingForm pf = (PagingForm) sa.getSearchForm().getPagingForm();
        pagingModel = pf.getPagingModel();
        if (pagingModel == null) {
            pagingModel = new PagingModel();
            pagingModel.setRecordsPerPage(getMaxRecords());
            pf.setPagingModel(pagingModel);
        }

        setTotalRecordsForPagingModel();

        org.ifmc.qms.hibernate.dao.PagingModel hpm = new org.ifmc.qms.hibernate.dao.PagingModel();
        hpm.setStart(pagingModel.getStartPosition());
        hpm.setMaxLength(pagingModel.getRecordsPerPage());
        query.setPagingModel(hpm);
    }

    public void setMaxRecords(int maxRecords) {
        this.maxRecords = maxRecords;
    }

    public int getMaxRecords() {
        return maxRecords;
    }

    abstract void setTotalRecordsForPagingModel();

    /**
     * Returns the row's value for an encrypted field; the filter treats null as an empty string.
     */
    abstract Object getCompareField(String searchFieldName, Object dbObject);

    abstract void setCaseSensitiveStringEncryptedSearchCriteria();

    abstract void setProjectionListPropertyNames();

    public String[] getProjectionListPropertyNames() {
        return projectionListPropertyNames;
    }

    abstract boolean shouldThisFieldNameBeSkipped(String scFieldName);

    abstract void setAlias(CriteriaQuery query);

    abstract String searchShellText();

    /**
     * The returned object is stored in dao by run.
     */
    abstract Object setDAOObjectType(Object dao);

    public void setResultTransformer(ResultTransformer resultTransformer) {
        this.resultTransformer = resultTransformer;
    }

    public ResultTransformer getResultTransformer() {
        return resultTransformer;
    }

    /**
     * Result becomes returnResults when no criterion is encrypted, and is also used to fetch a
     * page by id.
     */
    abstract Collection<?> daoSpecificSearch(CriteriaQuery query);

    /**
     * Returned collection is filtered in place by removal, so it must allow removal.
     */
    abstract Collection<?> encryptedCriteriaSearch();

    public CriteriaQuery getQuery() {
        return query;
    }

    abstract Object searchValueSearchFormSpecificAdjustments(Object searchValue, String searchFieldName);

    /**
     * Id compared with property id when the current page is fetched again.
     */
    abstract String getRowIdForObject(Object o);

    /**
     * Returns an empty string when every listed date field holds a valid MM-dd-yyyy value, and
     * otherwise one two-line message per bad date. A criterion is checked when its name equals a
     * listed field, ignoring case.
     */
    protected String validateSearchCriteria(SearchCriteria[] criteria, HashSet<String> searchDateFields) {

        String msg = "";
        // process each search criterion
        for (int i = 0; i < criteria.length; i++) {
            SearchCriteria sc = criteria[i];
            String fieldName = sc.getFieldName();

            // check the date fields for a valid format
            for (String searchDateField : searchDateFields) {
                if (fieldName.equalsIgnoreCase(searchDateField)) {
                    if (!DateUtils.isValidDate(sc.getValue().toString(), "MM-dd-yyyy")) {
                        msg = msg + "Invalid Date: [" + sc.getValue().toString() + "].\n" + "Date must be in MM-DD-YYYY format.\n";
                    }

                }
            }
        }
        return msg;
    }

}

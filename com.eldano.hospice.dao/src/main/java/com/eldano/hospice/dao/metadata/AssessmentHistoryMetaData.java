package com.eldano.hospice.dao.metadata;

import com.eldano.hospice.dao.Activator;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.ProviderMap;
import com.eldano.hospice.dao.util.ResidentMap;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.eclipse.core.runtime.Assert;
import org.eclipse.emf.common.util.EList;
import org.hibernate.SessionFactory;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.type.BigDecimalType;
import org.hibernate.type.BigIntegerType;
import org.hibernate.type.BinaryType;
import org.hibernate.type.BooleanType;
import org.hibernate.type.ByteType;
import org.hibernate.type.CharacterType;
import org.hibernate.type.CustomType;
import org.hibernate.type.DateType;
import org.hibernate.type.DoubleType;
import org.hibernate.type.FloatType;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.ManyToOneType;
import org.hibernate.type.ShortType;
import org.hibernate.type.StringType;
import org.hibernate.type.TextType;
import org.hibernate.type.TimeType;
import org.hibernate.type.TimestampType;
import org.hibernate.type.Type;
import org.ifmc.qms.birthdate.BirthdateSubmitCode;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * The class responsible for creating the assessment history data based on the
 * {@link Patient} (resident) {@link ClassMetadata}.
 */
public class AssessmentHistoryMetaData {
    /**
     * The column names from the <code>provider</code> table to ignore.
     */
    private final String[] ignoreTheseProviderColumnNames = {
        "CREATE_DATE",
        "CREATE_USER",
        "UPDATE_DATE",
        "UPDATE_USER",
        "ID",
        "PROVIDER_ID"
    };
    /**
     * The table column names from the <code>patient</code> table to ignore.
     */
    private final String[] ignoreThesePatientColumnNames = {
        "ID",
        "RSDNT_PROVIDER_ID",
        "CREATE_DATE",
        "CREATE_USER",
        "UPDATE_DATE",
        "UPDATE_USER",
        "UNIQUE_ID",
        "UNIQUE_ID"
    };
    /**
     * The source table column names to ignore when looking for changed assessment
     * history data.
     */
    private final String[] ignoreTheseDbColumnNames = {
        "ID",
        "RSDNT_PROVIDER_ID",
        "PROVIDER_ID",
        "CREATE_DATE",
        "CREATE_USER",
        "UPDATE_DATE",
        "UPDATE_USER"
    };
    /**
     * The mapping of POJO property names to form field names.
     */
    private Map<String, String> pojoPropertyToFormFieldMapping = new HashMap<String, String>();

    /**
     * Constructor.
     */
    public AssessmentHistoryMetaData() {
        super();
        int i;

        // Keys are upper-cased to match the lookups in getFieldDisplayName and
        // getAnswerDisplayText. Each fldName entry is paired with the frmName entry at the same
        // index. The resident map is loaded second, so it wins on a duplicate key.
        for (i = 0; i < ProviderMap.fldName.length; ++i) {
            pojoPropertyToFormFieldMapping.put(
                StringUtils.upperCase(ProviderMap.fldName[i]),
                ProviderMap.frmName[i]
            );
        }

        for (i = 0; i < ResidentMap.fldName.length; ++i) {
            pojoPropertyToFormFieldMapping.put(
                StringUtils.upperCase(ResidentMap.fldName[i]),
                ResidentMap.frmName[i]
            );
        }
    }
    
    /**
     * Creates a new {@link Set} of {@link Patient} item assessment history data.
     * @param resident the resident item to be used when creating the assessment
     * history items.
     * @return the {@link Set} of {@link AssessmentHistory} items.
     * @throws HibernateException
     */
    public Set<AssessmentHistory> createAssessmentHistoryCollection(
            final Patient resident) throws HibernateException {
        if (resident == null) {
            throw new NullArgumentException("resident");
        }

        final SessionFactory sf = Activator.getDefault().getSessionFactory();
        // residentCopy is the same object as resident, so the default create date and user below
        // are written onto the caller's Patient.
        final Patient residentCopy = resident;

        Set<AssessmentHistory> ahCol = new TreeSet<AssessmentHistory>();

        ClassMetadata cmd = null;

        cmd = sf.getClassMetadata(Patient.class);

        if (residentCopy.getCreateDate() == null) {
            residentCopy.setCreateDate(new Date());
        }

        // The create user is filled in only when a session exists for the current perspective.
        // Otherwise it stays null. "SYSTEM" is used when the session has no USER attribute.
        if (residentCopy.getCreateUser() == null) {
            final ISession session = SessionManager.newInstance().getSession(
                    PerspectiveUtils.getCurrentPerspectiveId());

            if (session != null) {
                final IUser user = (User) session.getAttribute("USER");

                residentCopy.setCreateUser(user != null ? user.getId() : "SYSTEM");
            }
        }

        ahCol.addAll(processAssessmentHistoryData(cmd, residentCopy));

        cmd = sf.getClassMetadata(Provider.class);
        // When the Patient has no provider, processAssessmentHistoryData finds neither entity type
        // and returns an empty set, so no provider items are added.
        ahCol.addAll(processAssessmentHistoryData(cmd, resident.getProvider()));

        return ahCol;
    }

    /**
     * Creates a new {@link AssessmentHistory} item for the patient's
     * assessment history collection.
     * @param qcode the question code for the item.
     * @param value the value's string representation for the item. For
     * instances where an object is being held as the value, its 
     * <code>toString</code> method is to be used.
     * @return a new {@link AssessmentHistory} object, which cannot return null.
     */
    private AssessmentHistory createAssessmentHistoryRecord(
            final String qcode,
            final String value) {
        if (qcode == null) {
            throw new NullArgumentException("qcode");
        }

        // isWhitespace is also true for an empty string, so empty codes and values are rejected
        // too.
        if (StringUtils.isWhitespace(qcode)) {
            throw new IllegalArgumentException(
                "qcode cannot have a white spaced question code.");
        }

        if (value == null) {
            throw new NullArgumentException("value");
        }

        if (StringUtils.isWhitespace(value)) {
            throw new IllegalArgumentException(
                "value cannot have a blank or white spaced value.");
        }

        final AssessmentHistory newAh = new AssessmentHistory();

        // Codes are stored upper-cased, which is why every lookup compares codes ignoring case.
        // Name and description both receive the value, and change detection compares against both.
        newAh.setQuestionCode(StringUtils.upperCase(qcode));
        newAh.setDescription(value);
        newAh.setName(value);

        return newAh;
    }

    /**
     * Returns a collection of {@link SortedSet} objects containing assessment 
     * history items where the item's question codes are those originating from the POJO class type.
     * @param ignoreQCodes the question codes to ignore.
     * @param propertyColumnNames the POJO property column names.
     * @param assessmentHistoryCollection the assessment history collection.
     * @param targetCollection the resulting collection of database column names.
     */
    private void getAssessmentHistoryItems(
            final String[] ignoreQCodes,
            final String[] propertyColumnNames,
            final Set<AssessmentHistory> assessmentHistoryCollection,
            final SortedSet<AssessmentHistory> targetCollection) {
        if (assessmentHistoryCollection.isEmpty()) {
            return;
        }

        if (propertyColumnNames != null) {
            AssessmentHistory ahItem = null;
            String ahItemQcode = null;

            for (int i = 0; i < propertyColumnNames.length; ++i) {
                // Ignored column names are skipped. History items with those codes are never moved
                // out of the master set.
                if (!isInIt(ignoreQCodes, propertyColumnNames[i])) {
                    Iterator<AssessmentHistory> masterAhIter =
                        assessmentHistoryCollection.iterator();

                    while (masterAhIter.hasNext()) {
                        ahItem = masterAhIter.next();

                        if (ahItem != null) {
                            ahItemQcode = ahItem.getQuestionCode();

                            if (!StringUtils.equalsIgnoreCase(
                                    propertyColumnNames[i], ahItemQcode)) {
                                continue;
                            }

                            targetCollection.add(ahItem);
                            // Matched items are moved, not copied: each item leaves the master set
                            // so that later passes cannot claim it.
                            masterAhIter.remove();
                        }
                    }

                }
            }
        }
    }
    
    /**
     * Looks for data that has been changed in the POJO item.
     * @param pojo the POJO item to evaluate for differences.
     * @param assessmentHistorySet the corresponding assessment history items to
     * compare against.
     * @param model the model used to obtain display text.
     * @return a {@link SortedMap} object containing the question code and old
     * and new values for the item, which cannot return null. For items
     * that are unequal, the collection is as follows:
     * <p>
     * <ul>
     * <li>First Entry: Old Value Display Text</li>
     * <li>Second Entry: New Value Raw Text</li>
     * <li>Third Entry: Field Display Name</li>
     * <li>Fourth Entry: New Display Text</li>
     * </ul>
     * For items that are added, the first element is empty, but the others
     * are populated the same.
     * </p>
     * @throws HibernateException
     */
    public SortedMap<String, String[]> getChangedData(
            final Object pojo,
            final Set<AssessmentHistory> assessmentHistorySet,
            final Model model) throws HibernateException {
        if (assessmentHistorySet == null) {
            throw new NullArgumentException("assessmentHistorySet");
        }

        // An empty history set returns before pojo and model are checked, so null arguments are
        // accepted in that case.
        if (assessmentHistorySet.isEmpty()) {
            return new TreeMap<String, String[]>();
        }

        if (pojo == null) {
            throw new NullArgumentException("pojo");
        }

        if (model == null) {
            throw new NullArgumentException("model");
        }

        final SortedMap<String, String[]> changedCollection =
            new TreeMap<String, String[]>();
        final SessionFactory sf = Activator.getDefault().getSessionFactory();

        ClassMetadata cmdEntity = null;

        cmdEntity = sf.getClassMetadata(pojo.getClass());

        // Metadata that is not a SingleTableEntityPersister, or a class with no metadata, yields
        // an empty map.
        if (cmdEntity instanceof SingleTableEntityPersister) {
            final SingleTableEntityPersister singleTableEntityPersister =
                (SingleTableEntityPersister) cmdEntity;

            getChangedData(singleTableEntityPersister, assessmentHistorySet,
                pojo, changedCollection, model);

            cmdEntity = null;
        }

        return changedCollection;
    }

    /**
     * Assesses the differences between the assessment history items and the POJO
     * property values whose names correspond to an assessment item's question code.
     * Differences are considered as such:
     * <ul>
     * <li>All differences are posted to the changed collection that has been provided.</li>
     * <li>POJO item's value, specified as a property, is transformed to a string and updated
     * to the changed collection when its corresponding value string differs from the value
     * held in its matching assessment history item's name property.</li>
     * </ul>
     * @param singleTableEntityPersister the entity persister containing the POJO item's information.
     * @param assessmentHistorySet the assessment history items to compare against.
     * @param pojo the POJO item having its values about to be transformed to strings to be used
     * as it's values to compare against.
     * @param changedCollection the collection that is to get the changed items. If the map
     * does not have a correlating entry by key, it is added to the map.
     * @param model the model to use to get the display names.
     * @throws HibernateException
     */
    private void getChangedData(
            final SingleTableEntityPersister singleTableEntityPersister,
            final Set<AssessmentHistory> assessmentHistorySet,
            final Object pojo,
            final SortedMap<String, String[]> changedCollection,
            final Model model) throws HibernateException {
        final StrBuilder sb = new StrBuilder();
        
        final Class<?> clazz = pojo.getClass();

        final boolean isProviderType = pojo instanceof Provider;
        final boolean isPatientType = pojo instanceof Patient;

        final Provider provider = isProviderType ? (Provider) pojo : null;
        final Patient patient = isPatientType ? (Patient) pojo : null;

        final String[] classPropertyNames =
            singleTableEntityPersister.getPropertyNames();
        final String[] propertyDbColumnNames =
            getPropertyColumnNames(singleTableEntityPersister);
        final SortedSet<String> leftOverPropertyDbColumnNames =
            new TreeSet<String>();

        for (int i = 0; i < propertyDbColumnNames.length; ++i) {
            if (!isInIt(
                    isPatientType ? ignoreThesePatientColumnNames :
                        isProviderType ? ignoreTheseProviderColumnNames :
                            ignoreTheseDbColumnNames, propertyDbColumnNames[i])) {
                leftOverPropertyDbColumnNames.add(propertyDbColumnNames[i]);
            }
        }

        if (classPropertyNames != null) {
            AssessmentHistory ahItem = null;
            String ahItemQcode = null;
            // The birth submit code is read from the stored history before any comparison. The old
            // birth date is then shown with the code it was recorded under, while the new date
            // uses the Patient's current code. For a Provider, the new date uses FULL_DATE.
            String beforeBirthSubmitCd = null;
            Iterator<AssessmentHistory> ahItemIter;
            boolean valuesEqual = true;

            ahItemIter = assessmentHistorySet.iterator();

            while (ahItemIter.hasNext()) {
                ahItem = ahItemIter.next();

                if ((ahItem != null) &&
                        StringUtils.equalsIgnoreCase("BIRTH_SUBMIT_CODE", ahItem.getQuestionCode())) {
                    beforeBirthSubmitCd = ahItem.getName();
                    break;
                }
            }

            // The index i pairs each property with its column. This relies on
            // getPropertyColumnNames returning the columns in property order.
            for (int i = 0; i < propertyDbColumnNames.length &&
                    i < classPropertyNames.length; i++) {
                ahItemIter = assessmentHistorySet.iterator();

                while (ahItemIter.hasNext()) {
                    ahItem = ahItemIter.next();

                    if (ahItem == null) {
                        continue;
                    }

                    ahItemQcode = ahItem.getQuestionCode();

                    if (!StringUtils.equalsIgnoreCase(
                            propertyDbColumnNames[i], ahItemQcode)) {
                        ahItemQcode = null;
                        ahItem = null;
                        continue;
                    } else if (isInIt(isPatientType ? 
                            ignoreThesePatientColumnNames :
                                isProviderType ? 
                                        ignoreTheseProviderColumnNames :
                                            ignoreTheseDbColumnNames, ahItemQcode)) {
                        continue;
                    }

                    final Type propertyType =
                        singleTableEntityPersister.getPropertyType(
                            classPropertyNames[i]);

                    try {
                        sb.clear();

                        final Method worker =
                            clazz.getMethod(sb.append("get").append(
                                StringUtils.capitalize(
                                    classPropertyNames[i])).toString());
                        // The getter is looked up reflectively as "get" plus the capitalized
                        // property name. A property without such a public getter ends in a
                        // HibernateException. Reflection and parse failures, including a
                        // ParseException from getAnswerDisplayText, are logged with their cause,
                        // then rethrown as HibernateException with a message only.
                        final Object value =
                            isPatientType ? worker.invoke(patient) :
                                isProviderType ? worker.invoke(provider) : null;
                        final String strFormatted =
                            getFormattedString(propertyType, value, propertyDbColumnNames[i]);
                        final String ahItemDescription = ahItem.getDescription();
                        final String ahItemName = ahItem.getName();

                        // equals is case-sensitive, so the exact-case comparison applies only when
                        // the mapped column is spelled exactly "first_name" or "last_name". Any
                        // other spelling falls through to the case-insensitive branch, where a
                        // change in letter case alone is not reported.
                        if (propertyDbColumnNames[i].equals("first_name") ||
                                propertyDbColumnNames[i].equals("last_name"))
                        {
                            // Despite its name, valuesEqual is true when the values differ. That
                            // is, strFormatted is non-null and does not match either the item's
                            // description or its name. A null strFormatted, which is returned for
                            // a many-to-one PROVIDER_ID column, is never reported as a change.
                            valuesEqual = strFormatted != null &&
                                (!StringUtils.equals(strFormatted, ahItemDescription) ||
                                        !StringUtils.equals(strFormatted, ahItemName));
                        } else {
                            valuesEqual = strFormatted != null &&
                                (!StringUtils.equalsIgnoreCase(strFormatted, ahItemDescription) ||
                                        !StringUtils.equalsIgnoreCase(strFormatted, ahItemName));
                        }

                        if (valuesEqual) {
                            changedCollection.put(
                                propertyDbColumnNames[i],
                                new String[] {
                                    getAnswerDisplayText(
                                        model,
                                        classPropertyNames[i],
                                        ahItem.getName(),
                                        beforeBirthSubmitCd),
                                        strFormatted,
                                        getFieldDisplayName(
                                                model,
                                                classPropertyNames[i]
                                            ),
                                        getAnswerDisplayText(
                                            model,
                                            classPropertyNames[i],
                                            strFormatted,
                                            (isPatientType &&
                                                (patient != null)) ?
                                                    patient.getBirthDateSubmitCode() :
                                                        BirthdateSubmitCode.FULL_DATE.getValue()
                                        )
                                }
                            );
                        }
                    } catch (final Exception e) {
                        final String msg = MessageFormat.format(
                                "Unable to get the assessment history for " +
                                		"the object {0} with property name {1} " +
                                		"and its corresponding column of {2}.",
                                clazz.getName(),
                                classPropertyNames[i],
                                propertyDbColumnNames[i]
                            );

                        LogUtils.log(msg, getClass().getPackage().getName(), e);

                        throw new HibernateException(msg);
                    }

                    leftOverPropertyDbColumnNames.remove(propertyDbColumnNames[i]);
                    // Only the first history item whose code matches this column is compared. The
                    // column is then treated as present in the history, so it does not get an
                    // "added" entry below.
                    break;
                }
            }

            if (!leftOverPropertyDbColumnNames.isEmpty()) {
                getChangedData(singleTableEntityPersister, changedCollection, model,
                    pojo, classPropertyNames, propertyDbColumnNames,
                    leftOverPropertyDbColumnNames);
            }
        }
    }

    /**
     * Details for each item that exists in the POJO class instance but is
     * absent in the corresponding assessment history collection.
     * @param singleTableEntityPersister the entity persister related to the POJO class.
     * @param changedCollection the collection to contain all of the differences.
     * @param model the model used for obtaining display text.
     * @param pojo the POJO class instance.
     * @param propertyDbColumnNames the POJO class instance's ordered 
     * property column names.
     * @param classPropertyNames the POJO class instance's ordered
     * property names.
     * @param leftOverPropertyDbColumnNames the column names left over for processing.
     * @throws HibernateException
     */
    private void getChangedData(
            final SingleTableEntityPersister singleTableEntityPersister,
            final SortedMap<String, String[]> changedCollection,
            final Model model,
            final Object pojo,
            final String[] classPropertyNames,
            final String[] propertyDbColumnNames,
            final SortedSet<String> leftOverPropertyDbColumnNames) throws HibernateException {
        // These columns exist on the entity but have no history item. Each resulting entry has an
        // empty old value in position 0.
        if (!leftOverPropertyDbColumnNames.isEmpty()) {
            final StrBuilder sb = new StrBuilder();

            final Class<?> clazz = pojo.getClass();
            final boolean isPatientType = pojo instanceof Patient;
            final boolean isProviderType = pojo instanceof Provider;
            final Provider provider = isProviderType ? (Provider) pojo : null;
            final Patient patient = isPatientType ? (Patient) pojo : null;

            String dbColumnName = null;
            Iterator<String> strIter;

            for (int i = 0; i < propertyDbColumnNames.length; ++i) {
                strIter = leftOverPropertyDbColumnNames.iterator();

                while (strIter.hasNext()) {
                    dbColumnName = strIter.next();

                    if (!StringUtils.equalsIgnoreCase(propertyDbColumnNames[i], dbColumnName)) {
                        continue;
                    }

                    final Type propertyType =
                        singleTableEntityPersister.getPropertyType(
                            classPropertyNames[i]);

                    try {
                        sb.clear();

                        final Method worker =
                            clazz.getMethod(sb.append("get").append(
                                StringUtils.capitalize(
                                    classPropertyNames[i])).toString());
                        final Object value =
                            isPatientType ? worker.invoke(patient) :
                                isProviderType ? worker.invoke(provider) : null;
                        final String strFormatted =
                            getFormattedString(propertyType, value, propertyDbColumnNames[i]);

                        // Only non-blank values count as added. The column is removed from the
                        // leftover set even when blank, so each column is handled once. The key is
                        // the leftover name, which matches the column name ignoring case.
                        if (StringUtils.isNotBlank(strFormatted)) {
                            changedCollection.put(
                                dbColumnName,
                                new String[] {
                                    StringUtils.EMPTY,
                                    strFormatted,
                                    getFieldDisplayName(model, classPropertyNames[i]),
                                    getAnswerDisplayText(
                                        model,
                                        classPropertyNames[i],
                                        strFormatted,
                                        (isPatientType &&
                                            (patient != null)) ?
                                                patient.getBirthDateSubmitCode() :
                                                    BirthdateSubmitCode.FULL_DATE.getValue())
                                }
                            );
                        }

                        strIter.remove();
                    } catch (final Exception e) {
                        final String msg = MessageFormat.format(
                                "Unable to create the assessment history for " +
                                        "the object {0} with property name {1} " +
                                        "and its corresponding column of {2}.",
                                clazz.getName(),
                                classPropertyNames[i],
                                propertyDbColumnNames[i]);

                        LogUtils.log(msg, getClass().getPackage().getName(), e);
                        throw new HibernateException(msg);
                    }
                }

                sb.clear();
            }
        }
    }

    /**
     * Returns the POJO (resident) class member equivalent's display name.
     * @param model THe model from which to find the question name.
     * THis object cannot be null.
     * @param pojoPropertyName the name of the POJO (resident)
     * class property whose question's display name is to be found.
     * @return the description of the first matching question, which
     * cannot return null. A return value of an empty string indicates
     * that there is no field display name to show.
     */
    private String getFieldDisplayName(
            final Model model,
            final String pojoPropertyName) {
        // formId is null for a property that is in neither map. In that case only a question with
        // a null name can match, and an empty string is returned.
        final String formId = pojoPropertyToFormFieldMapping.get(
            StringUtils.upperCase(pojoPropertyName));
        final List<Category> categories =
            DataModelUtil.hideCategories(model);

        Category cat = null;
        List<Question> questions = null;
        Question question = null;
        ListIterator<Question> quesIter;

        String fieldDisplayName = null;

        final ListIterator<Category> catIter = categories.listIterator();

        // The first matching question in category order wins.
        categoryLoop: while (catIter.hasNext()) {
            cat = catIter.next();
            questions = cat.getQuestion();
            quesIter = questions.listIterator();

            while (quesIter.hasNext()) {
                question = quesIter.next();

                if (StringUtils.equalsIgnoreCase(question.getName(), formId)) {
                    fieldDisplayName = question.getDescription();
                    break categoryLoop;
                }
            }
        }
        
        return fieldDisplayName != null ? fieldDisplayName :
            StringUtils.EMPTY;
    }

    /**
     * To get display text of the answers in overview.
     * @param model Model to be looked into.
     * @param pojoPropertyName Name of the pojo property.
     * @param values The id of the answer.
     * @param birthSubmitCd the birth submit code.
     * @return The answer display description.
     * @throws ParseException
     */
    private String getAnswerDisplayText(
            final Model model,
            final String pojoPropertyName,
            final String values,
            final String birthSubmitCd) throws ParseException {
        final String formId = pojoPropertyToFormFieldMapping.get(
            StringUtils.upperCase(pojoPropertyName));
        final List<Category> categories =
            DataModelUtil.hideCategories(model);

        Category cat = null;
        List<Question> questions = null;
        Question question = null;

        EList<Answer> fieldDisplayAnswers = null;
        final StringBuffer answerDisplay = new StringBuffer();

        categoryLoop: for (final ListIterator<Category> catIter =
            categories.listIterator(); catIter.hasNext();) {
            cat = catIter.next();
            questions = cat.getQuestion();

            for (final ListIterator<Question> quesIter =
                questions.listIterator(); quesIter.hasNext();) {
                question = quesIter.next();

                if (StringUtils.equalsIgnoreCase(question.getName(), formId)) {
                    fieldDisplayAnswers = question.getAnswer();

                    // A birth value must be in yyyy-MM-dd form to be reformatted by the submit
                    // code. With no code, the raw value is returned unchanged.
                    if (question.getDisplayType().equals(Display.BIRTH)) {
                        if (birthSubmitCd != null) {
                            return BirthdateUtil.getDisplayFormattedDateString(
                                BirthdateUtil.getDateFromString(values, "yyyy-MM-dd"), birthSubmitCd);
                        } else {
                            return values;
                        }
                    } else if (question.getDisplayType().equals(Display.CHECKBOX)) {
                        for (int i = 0; i < fieldDisplayAnswers.size(); i++) {
                            // "|NA" anywhere in the value shows only "Not Assessed". This takes
                            // effect only when the question has at least one answer, since the
                            // check sits inside the answer loop.
                            if (values.contains("|NA")) {
                                answerDisplay.append("Not Assessed");
                                break;
                            } else {
                                // Results follow the order of the answer list, not of the values.
                                // Tokens are split on commas and are not trimmed. For example,
                                // "A,C" with answers A "Pain", B "Nausea", C "Fatigue" gives
                                // "Pain, Fatigue". The separator is added once the text is longer
                                // than one character.
                                StringTokenizer st = new StringTokenizer(values, ",");

                                while (st.hasMoreTokens()) {
                                    if (fieldDisplayAnswers.get(i).getName().equalsIgnoreCase(st.nextToken())) {
                                        if (answerDisplay.length() > 1) {
                                            answerDisplay.append(", ");
                                        }

                                        answerDisplay.append(fieldDisplayAnswers.get(i).getDescription());
                                    }
                                }
                            }
                        }
                    } else if (question.getDisplayType().equals(Display.COMBO)) {
                        for (int i = 0; i < fieldDisplayAnswers.size(); i++) {
                            // The answer name is trimmed but the value is not. Every matching
                            // description is appended with no separator.
                            if (fieldDisplayAnswers.get(i).getName().trim().equalsIgnoreCase(values)) {
                                answerDisplay.append(fieldDisplayAnswers.get(i).getDescription());
                            }
                        }
                    } else {
                        return values;
                    }

                    break categoryLoop;
                }
            }
        }
        
        // When no question matches the form id, or no answer matches the value, the result is an
        // empty string.
        return answerDisplay.toString() != null ? answerDisplay.toString() :
            StringUtils.EMPTY;
    }

    /**
     * Returns the value as a string.
     * @param propType the property type of the field.
     * @param value the value to be expanded.
     * @param propertyColumnName the corresponding property column name.
     * @return the value's corresponding string representation; null for a
     * many-to-one <code>PROVIDER_ID</code> column.
     */
    private String getFormattedString(
            final Type propType,
            final Object value,
            final String propertyColumnName) {
        // A null value gives an empty string for every type, except a many-to-one PROVIDER_ID
        // column, which stays null.
        String strFormatted = null;

        if (propType instanceof StringType || propType instanceof TextType) {
            strFormatted = (value != null) ? value.toString() : StringUtils.EMPTY;
        } else if (propType instanceof CharacterType) {
            strFormatted =
                (value != null) ? ((Character) value).toString() : StringUtils.EMPTY;
        } else if (propType instanceof DateType) {
            if (StringUtils.equalsIgnoreCase(propertyColumnName, "BIRTH_DT")) {
                strFormatted =
                    value != null ? DateUtils.getDate((Date) value, "yyyy-MM-dd") : StringUtils.EMPTY;
            } else {
                strFormatted =
                    value != null ? DateFormatUtils.ISO_DATE_FORMAT.format(value) : StringUtils.EMPTY;
            }
        } else if (propType instanceof TimeType) {
            // Time values are rendered as their time of day.
            strFormatted =
                value != null ? DateFormatUtils.ISO_TIME_NO_T_FORMAT.format(value) : StringUtils.EMPTY;
        } else if (propType instanceof TimestampType) {
            strFormatted =
                value != null ? FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(value) : StringUtils.EMPTY;
        } else if (propType instanceof IntegerType) {
            strFormatted =
                value != null ? ((Integer) value).toString() : StringUtils.EMPTY;
        } else if (propType instanceof LongType) {
            strFormatted =
                value != null ? ((Long) value).toString() : StringUtils.EMPTY;
        } else if (propType instanceof DoubleType) {
            strFormatted =
                value != null ? ((Double) value).toString() : StringUtils.EMPTY;
        } else if (propType instanceof FloatType) {
            strFormatted =
                value != null ? ((Float) value).toString() : StringUtils.EMPTY;
        } else if (propType instanceof ByteType) {
            strFormatted =
                value != null ? ((Byte) value).toString() : StringUtils.EMPTY;
        } else if (propType instanceof BinaryType) {
            // Bytes render as a list, for example {1, 2} becomes "[1, 2]".
            strFormatted =
                value != null ? Arrays.toString((byte[]) value) : StringUtils.EMPTY;
        } else if (propType instanceof BooleanType) {
            // Any text other than "true", ignoring case, becomes "false".
            strFormatted =
                value != null ? String.valueOf(Boolean.parseBoolean(value.toString())) :
                    StringUtils.EMPTY;
        } else if (propType instanceof ShortType) {
            strFormatted =
                value != null ? ((Short) value).toString() : StringUtils.EMPTY;
        } else if (propType instanceof BigDecimalType) {
            // Plain notation is used, so 1E+3 is rendered as "1000".
            strFormatted =
                value != null ? new BigDecimal(value.toString()).toPlainString() : StringUtils.EMPTY;
        } else if (propType instanceof BigIntegerType) {
            strFormatted =
                value != null ? new BigInteger(value.toString()).toString() : StringUtils.EMPTY;
        } else if (propType instanceof ManyToOneType) {
            if (!StringUtils.equalsIgnoreCase(
                    "PROVIDER_ID",
                    propertyColumnName)) {
                strFormatted = value != null ? value.toString() : StringUtils.EMPTY;
            }
        } else if (propType instanceof CustomType) {
            if (StringUtils.equalsIgnoreCase(
                    propertyColumnName,
                    "BIRTH_DT")) {
                // A BIRTH_DT value that is not a Date falls back to its toString form.
                try {
                    strFormatted =
                        (value != null) ?
                                DateUtils.getDate((Date) value, "yyyy-MM-dd") :
                                    StringUtils.EMPTY;
                } catch (final Exception e) {
                    strFormatted = value != null ? value.toString() :
                        StringUtils.EMPTY;
                }
            } else {
                strFormatted = (value != null) ? value.toString() :
                    StringUtils.EMPTY;
            }
        } else {
            strFormatted = (value != null) ? value.toString() :
                StringUtils.EMPTY;

            // Types not listed above still produce their toString form. They are logged so that a
            // new mapping type can be noticed.
            LogUtils.log(
                MessageFormat.format(
                    "Unexpected Hibernate Type encountered {0} for column name {1}.",
                    propType.getClass().getName(),
                    propertyColumnName),
                    getClass().getPackage().getName(),
                    4);
        }

        return strFormatted;
    }

    /**
     * Loads up the string array with the corresponding values for the
     * database columns.
     * @param singleTableEntityPersister the entity persister for the
     * entity class.
     * @return the string array of the corresponding database column
     * names to the entity's property values in order of the
     * entity's property values.
     */
    private String[] getPropertyColumnNames(
            final SingleTableEntityPersister singleTableEntityPersister) {
        final String[] propertyColumnNames =
            new String[singleTableEntityPersister.getPropertyNames().length];

        String[] oneItem = null;

        for (int i = 0; i < singleTableEntityPersister.getPropertyNames().length; ++i) {
            oneItem = singleTableEntityPersister.getPropertyColumnNames(i);
            // Only the first column of each property is kept. Each property is assumed to map to
            // at least one column.
            propertyColumnNames[i] = oneItem[0];
            oneItem = null;
        }

        return propertyColumnNames;
    }

    /**
     * determines whether a string exists in a string array return
     * true when found.
     * @param list the list where the item is being looked for;
     * @param itemId the string being looked for.
     * @return true if the item exists, otherwise false.
     */
    private boolean isInIt(final String[] list, final String itemId) {
        if (list == null) {
            return false;
        }

        boolean foundIt = false;

        for (int i = 0; i < list.length; ++i) {
            // Matching ignores case. A null list never matches.
            if (StringUtils.equalsIgnoreCase(list[i], itemId)) {
                foundIt = true;
                break;
            }
        }

        return foundIt;
    }

    /**
     * Modifies and adds the associated items to the assessment history
     * collection as per the changed collection that is passed on.
     * @param assessmentHistoryCollection the collection used to store
     * the associated assessment history items. This collection is then
     * to be added into the item hosting the datamodel.
     * @param itemsToBeUpdated the items from the original
     * collection that are to be updated with the changes in the
     * changedCollection object.
     * @param ignoreTheseColumnNames the column names to ignore from
     * the changed collection when looking for changes. This array
     * is optional and can be passed on as null.
     * @param changedItems the collection containing the differences in
     * the original items.
     * @return true if the items were modified, otherwise false
     * if there was no need to make any changes.
     */
    private boolean populateAssessmentHistoryCollectionForUpdate(
            final Set<AssessmentHistory> assessmentHistoryCollection,
            final Set<AssessmentHistory> itemsToBeUpdated,
            final String[] ignoreTheseColumnNames,
            final SortedMap<String, String[]> changedItems) {
        Map.Entry<String, String[]> changedEntry = null;
        AssessmentHistory ahItem = null;
        String[] values = null;
        Iterator<AssessmentHistory> ahIter;
        final List<Map.Entry<String, String[]>> leftOverItems =
            new ArrayList<Map.Entry<String, String[]>>();

        final Iterator<Map.Entry<String, String[]>> changedIter =
            changedItems.entrySet().iterator();

        while (changedIter.hasNext()) {
            changedEntry = changedIter.next();

            if (isInIt(ignoreTheseColumnNames, changedEntry.getKey())) {
                // This removes ignored keys from the caller's changedItems map itself, not from a
                // copy.
                changedIter.remove();
            } else {
                leftOverItems.add(changedEntry);
            }
        }

        changedEntry = null;
        boolean isUpdated = false;
        boolean valuesEqual = true;

        final Iterator<Map.Entry<String, String[]>> changedEntryIter =
            changedItems.entrySet().iterator();

        while (changedEntryIter.hasNext()) {
            changedEntry = changedEntryIter.next();
            ahIter = itemsToBeUpdated.iterator();

            while (ahIter.hasNext()) {
                ahItem = ahIter.next();

                if (!StringUtils.equalsIgnoreCase(changedEntry.getKey(), ahItem.getQuestionCode())) {
                    continue;
                }

                values = changedEntry.getValue();

                if (values == null || values.length == 0) {
                    continue;
                }

                if (ahItem.getQuestionCode().equals("FIRST_NAME") ||
                        ahItem.getQuestionCode().equals("LAST_NAME"))
                {
                    // values[0] is the old display text and values[1] is the new raw text, as
                    // built by getChangedData. The two are compared exactly for the first and last
                    // name codes and case-insensitively for all others.
                    valuesEqual = StringUtils.equals(values[0], values[1]);
                } else {
                    valuesEqual = StringUtils.equalsIgnoreCase(values[0], values[1]);
                }

                if (!valuesEqual || StringUtils.isBlank(values[1])) {
                    // An entry that reached this point differs between old and new, or clears the
                    // value, so it is not added again as a new item. An entry whose old and new
                    // values compare equal and whose new value is not blank stays in leftOverItems
                    // and is created as a new record further down.
                    leftOverItems.remove(changedEntry);

                    if (isInIt(ignoreTheseColumnNames, ahItem.getQuestionCode())) {
                        ahIter.remove();
                    } else {
                        // A blank new value removes the stored item instead of storing an empty
                        // answer. Iteration continues after a removal, but stops after the first
                        // item that is updated.
                        if (StringUtils.isBlank(values[1])) {
                            ahIter.remove();
                            isUpdated = true;
                        } else {
                            ahItem.setName(values[1]);
                            ahItem.setDescription(values[1]);
                            isUpdated = true;
                            break;
                        }
                    }
                }
            }
        }

        if (!leftOverItems.isEmpty()) {
            String key = null;
            final ListIterator<Map.Entry<String, String[]>> loIter =
                leftOverItems.listIterator();

            while (loIter.hasNext()) {
                changedEntry = loIter.next();
                values = changedEntry.getValue();
                key = changedEntry.getKey();
                
                if (StringUtils.length(key) == 0 || values == null || values.length == 0) {
                    continue;
                }

                // createAssessmentHistoryRecord rejects a null or whitespace value. A leftover
                // entry with a blank values[1] therefore raises IllegalArgumentException here.
                itemsToBeUpdated.add(createAssessmentHistoryRecord(key, values[1]));
                isUpdated = true;
            }
        }

        assessmentHistoryCollection.addAll(itemsToBeUpdated);

        return isUpdated;
    }

    /**
     * Processes the POJO (resident) class metadata and stores and converts the
     * information into {@link AssessmentHistory} items.
     * @param cmd the class metadata to be used when creating the
     * assessment history items.
     * @param pojo the POJO class instance. If the class does
     * not match the class using the class metadata, then it is ignored.
     * @return the set of assessment history items that are derived
     * from the POJO instance.
     * @throws HibernateException
     */
    private Set<AssessmentHistory> processAssessmentHistoryData(
            final ClassMetadata cmd,
            final Object pojo) throws HibernateException {
        final StrBuilder sb = new StrBuilder();
        final Set<AssessmentHistory> ahCol = new TreeSet<AssessmentHistory>();

        // Metadata of any other persister kind yields an empty set.
        if (cmd instanceof SingleTableEntityPersister) {
            final SingleTableEntityPersister step = (SingleTableEntityPersister) cmd;
            final String[] propertyColumnNames =
                new String[step.getPropertyNames().length];
            String[] oneItem = null;

            for (int i = 0; i < step.getPropertyNames().length; ++i) {
                oneItem = step.getPropertyColumnNames(i);
                propertyColumnNames[i] = oneItem[0];
                oneItem = null;
            }

            Method worker = null;
            Object value = null;
            String strFormatted = null;
            Type propType = null;
            final String[] propertyNames = cmd.getPropertyNames();

            // The loop runs only when the property and column arrays have the same length. If they
            // differ, no items are produced at all.
            for (int i = 0; i < propertyColumnNames.length && i < propertyNames.length && 
                    propertyNames.length == propertyColumnNames.length; i++) {
                propType = cmd.getPropertyType(propertyNames[i]);

                try {
                    boolean isPatientType = (pojo instanceof Patient);
                    boolean isProviderType = (pojo instanceof Provider);

                    if ((isPatientType && isInIt(ignoreThesePatientColumnNames,
                            propertyColumnNames[i])) || (isProviderType &&
                                isInIt(ignoreTheseProviderColumnNames,
                                    propertyColumnNames[i]))) {
                        continue;
                    }

                    if (isPatientType) {
                        final Class<Patient> residentClass =
                            Patient.class;
                        final Patient resident = (Patient) pojo;
    
                        sb.clear();
    
                        worker =
                            residentClass.getMethod(sb.append("get").append(
                                StringUtils.capitalize(
                                    propertyNames[i])).toString());
    
                        value = worker.invoke(resident);
    
                        if (propType instanceof ManyToOneType &&
                                StringUtils.equalsIgnoreCase(
                                    "PROVIDER_ID",
                                    propertyColumnNames[i])) {
                            strFormatted =
                                value != null ? resident.getProvider().getId() : StringUtils.EMPTY;
                        }
                    } else if (isProviderType) {
                        final Class<Provider> providerClass =
                            Provider.class;
    
                        sb.clear();
    
                        worker =
                            providerClass.getMethod(sb.append("get").append(
                                StringUtils.capitalize(propertyNames[i])).toString());
    
                        value = worker.invoke(pojo);
                    }

                    // strFormatted is already set only for the Patient's many-to-one PROVIDER_ID
                    // column. getFormattedString returns null for that column, so the provider id
                    // has to be read here instead.
                    if (strFormatted == null) {
                        strFormatted = getFormattedString(propType, value, propertyColumnNames[i]);
                    }

                    // Null values are never recorded, even when their formatted string would be
                    // non-blank. Blank strings are skipped as well, because
                    // createAssessmentHistoryRecord rejects them.
                    if ((value != null) && StringUtils.isNotBlank(strFormatted)) {
                        ahCol.add(createAssessmentHistoryRecord(propertyColumnNames[i], strFormatted));
                    }
                } catch (final Throwable t) {
                    final String msg =
                        MessageFormat.format("Unable to populate the " +
                                "assessment history for the object {0} with " +
                                "property name {1} and its corresponding column " +
                                "of {2}.",
                            pojo.getClass().getName(),
                            propertyNames[i],
                            propertyColumnNames[i]);

                    LogUtils.log(msg, getClass().getPackage().getName(), t);

                    throw new HibernateException(msg);
                } finally {
                    // Resetting strFormatted runs on every pass, including the continue above.
                    // Without it, a provider id set for one column would pass the null check for
                    // later columns and be recorded under their codes.
                    propType = null;
                    worker = null;
                    value = null;
                    strFormatted = null;
                }
            }

            return ahCol;
        }

        return ahCol;
    }

    /**
     * Modifies and adds the associated items to the assessment history
     * collection as per the changed collection that is passed on.
     * @param assessmentHistoryCollection the collection used to store
     * the associated assessment history items. This collection is then
     * to be added into the item hosting the datamodel.
     * @param changedItems the collection containing the differences in
     * the original items.
     * @param pojo the POJO object.
     * @return true indicates that an item was updated or added, otherwise
     * no further action is required.
     * @throws HibernateException
     * @throws IllegalArgumentException if <code>pojo</code> is not an object
     * of type {@link Patient} or {@link Provider}.
     */
    public boolean updateAssessmentHistoryCollection(
            final Set<AssessmentHistory> assessmentHistoryCollection,
            final SortedMap<String, String[]> changedItems,
            final Object pojo) throws HibernateException {
        if (assessmentHistoryCollection == null) {
            throw new NullArgumentException("assessmentHistoryCollection");
        }

        if (changedItems == null) {
            throw new NullArgumentException("changedItems");
        } else if (changedItems.isEmpty()) {
            // An empty change map returns false before pojo is checked.
            return false;
        }
        
        if (pojo == null) {
            throw new NullArgumentException("pojo");
        }

        final StrBuilder sb = new StrBuilder();

        if (!(pojo instanceof Patient) && !(pojo instanceof Provider)) {
            sb.append("Only classes of type ").append(
                Patient.class.getName()).append(" or ").append(
                    Provider.class.getName()).append(
                        " are assessment history items.");

            throw new IllegalArgumentException(sb.toString());
        }

        final SessionFactory sf = Activator.getDefault().getSessionFactory();

        ClassMetadata cmdEntity = null;

        final SortedSet<AssessmentHistory> dontUpdateThese =
            new TreeSet<AssessmentHistory>();
        final SortedSet<AssessmentHistory> updateThese =
            new TreeSet<AssessmentHistory>();

        final boolean isPatientType = pojo instanceof Patient;
        final boolean isProviderType = pojo instanceof Provider;

        cmdEntity = sf.getClassMetadata(Patient.class);

        if (cmdEntity instanceof SingleTableEntityPersister) {
            SingleTableEntityPersister singleTableEntityPersister =
                (SingleTableEntityPersister) cmdEntity;

            // The Patient pass runs before the Provider pass. Because matched items are removed
            // from the master set, a question code present in both tables always lands in the
            // Patient bucket. Both passes always run, whatever the type of pojo, so that the other
            // entity's items are kept as they are.
            getAssessmentHistoryItems(ignoreThesePatientColumnNames,
                getPropertyColumnNames(singleTableEntityPersister),
                assessmentHistoryCollection,
                isPatientType ? updateThese : dontUpdateThese);

            cmdEntity = null;
        }

        cmdEntity = sf.getClassMetadata(Provider.class);

        if (cmdEntity instanceof SingleTableEntityPersister) {
            SingleTableEntityPersister singleTableEntityPersister =
                (SingleTableEntityPersister) cmdEntity;

            getAssessmentHistoryItems(ignoreTheseProviderColumnNames,
                getPropertyColumnNames(singleTableEntityPersister),
                assessmentHistoryCollection,
                isProviderType ? updateThese : dontUpdateThese);

            cmdEntity = null;
        }

        assessmentHistoryCollection.clear();
        assessmentHistoryCollection.addAll(dontUpdateThese);

        // Order matters here: every history item has already been moved out of the caller's set
        // into one of the two buckets, so clearing the set and refilling it from dontUpdateThese
        // keeps only the other entity's items. Items whose question code matched no column of
        // either table, or matched an ignored column, are dropped at this point. The caller's set
        // is the same object that is handed on below, where the updated and new items for this
        // entity are added back.
        dontUpdateThese.clear();

        // Within the update itself is where any entries missing from the
        // current collection are added into the new collection.
        final boolean isUpdated = populateAssessmentHistoryCollectionForUpdate(
            assessmentHistoryCollection, updateThese,
            isPatientType ? ignoreThesePatientColumnNames :
                isProviderType ? ignoreTheseProviderColumnNames :
                    ignoreTheseDbColumnNames, changedItems);

        updateThese.clear();

        return isUpdated;
    }
    
    /**
     * Returns the names of the member fields of the parameter class that are encrypted.
     * @param singleTableEntityPersister the entity used for evaluating the class.
     * @return the member field names.
     */
    public String[] getEncryptedPojoFieldNames(
            final SingleTableEntityPersister singleTableEntityPersister) {
        Assert.isNotNull(singleTableEntityPersister);

        final Type[] propertyTypes = singleTableEntityPersister.getPropertyTypes();
        final String[] memberNames = singleTableEntityPersister.getPropertyNames();
        final List<String> encryptedMemberNames = new ArrayList<String>();

        for (int i = 0; i < memberNames.length && i < propertyTypes.length; ++i) {
            // A property counts as encrypted when its Hibernate type name contains "Encrypted",
            // ignoring case.
            if (StringUtils.containsIgnoreCase(
                    propertyTypes[i].getName(),
                    "Encrypted")) {
                encryptedMemberNames.add(memberNames[i]);
            }
        }

        return encryptedMemberNames.toArray(new String[0]);
    }
}

package com.eldano.hospice.dao;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.metadata.AssessmentHistoryMetaData;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.lang.time.DateFormatUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.eclipse.core.runtime.Assert;
import org.hibernate.criterion.Restrictions;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.persister.entity.SingleTableEntityPersister;
import org.hibernate.type.StringType;
import org.hibernate.type.TextType;
import org.hibernate.type.Type;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.util.LogUtils;

/**
 * {@link CARTGenericDAO} for {@link AssessmentHistory} objects. The assessment history of a
 * 	{@link Topic} is built from the {@link Patient} and {@link Provider} data in a generic way.
 */
public class AssessmentHistoryDAO extends CARTGenericDAO<AssessmentHistory, String> {
	
	/**
	 * Helper class to deal with assessment history tasks
	 */
	private final AssessmentHistoryMetaData ahmd = new AssessmentHistoryMetaData();

	/**
	 * Some objects, {@link Topic}, {@link Patient}, {@link Provider}, etc. are extence independant.
	 * 	Thus you must not save objects of type <code>AssessmentHistory</code> directly.
	 * 	They must be added to those types of objects and then cascaded as part
	 * 	of that persistence request.
	 * <p>
	 * If you do attempt to save an object of this type a <code>PersistenceException</code>
	 * 	will be thrown.
	 */
	@Override
	public void save(final AssessmentHistory obj) throws PersistenceException {
		// This always throws. Items reach the database only through their Topic.
		throw new PersistenceException("Objects of type AssessmentHistory must be saved by adding them to a Topic object");
	}//public void save(final AssessmentHistory obj)
	
	/**
	 * Because of the design of {@link AssessmentHistory} it cannot be saved directly.
	 * 	Instead it must be added to a {@link Topic} object and {@link Topic} object
	 * 	will then save the {@link AssessmentHistory} object in a cascade save operation.
	 * <p>
	 * The patient and provider data is processed into a single {@link AssessmentHistory}
	 * 	collection which is what the rest of the application expects.
	 * 
	 * @param topic
	 * 
	 * @return True if all goes well; otherwise false.
	 * 
	 * @throws HibernateException If a hibernate error occurs.
	 */
	public boolean createAssessmentHistory(final Topic topic, final Patient patient, final Provider provider) throws HibernateException {
		final org.hibernate.SessionFactory sf = Activator.getDefault().getSessionFactory();
		ClassMetadata cmd = null;
		String[] propertyNames = null;
		
		/*
		 * Guard Clause
		 */
		if (topic == null) {
			// A null topic is reported as false. Nothing is deleted or built.
			return false;
		}
		
		/*
		 * Remove any previous assessment history that may exist in the topic object.
		 * 	The assessment history for a topic has to do with the patient and provider
		 * 	information at the time the topic was created therefore we should only
		 * 	create the assessment history once.
		 */
		final Set<AssessmentHistory> oldAssessmentHistoryList = topic.getAssessmentHistory();
		// A failure to delete an old item is logged, and the rebuild still goes ahead.
		final AssessmentHistoryDAO dao = new AssessmentHistoryDAO();
		try {
			if (oldAssessmentHistoryList != null) {
				AssessmentHistory oldAssessmentHistory;
				for (Iterator<AssessmentHistory> iterator = oldAssessmentHistoryList.iterator(); iterator.hasNext();) {
					oldAssessmentHistory = iterator.next();
					dao.delete(oldAssessmentHistory);
				}
			}
		} catch (Exception e) {
			LogUtils.log(e.getMessage(), "AG", e);
			e.printStackTrace();
		}
		
		final HashSet<AssessmentHistory> assessmentHistoryList = new HashSet<AssessmentHistory>();
		cmd = sf.getClassMetadata(Patient.class);
		propertyNames = cmd.getPropertyNames();
		
		// A create date is set before the properties are read. CREATE_DATE is not skipped for
		// patients, so this makes sure the patient's create date can yield a record.
		if (patient.getCreateDate() == null) {
			patient.setCreateDate(new Date());
		}
		//Do the patient first
		assessmentHistoryList.addAll(processAssessmentHistoryData(cmd, propertyNames, patient));
		//now do the provider
		cmd = sf.getClassMetadata(Provider.class);
		// The provider records are added to the same set as the patient records.
		propertyNames = cmd.getPropertyNames();
		assessmentHistoryList.addAll(processAssessmentHistoryData(cmd, propertyNames, provider));
		
		// This replaces the topic's whole collection. The new items are persisted by the topic
		// save below, not by this DAO.
		topic.setAssessmentHistory(assessmentHistoryList);
		final TopicDAO tdao = new TopicDAO();
		try {
			// Saving goes through TopicDAO because save() in this class always refuses
			// AssessmentHistory.
			tdao.save(topic);
			return true;
		} catch (final PersistenceException e) {
			// A persistence failure is handled here and reported as false, not rethrown.
			ExceptionHandler.handleException(e, true);
			return false;
		}
	}//public boolean createAssessmentHistory(final Topic topic, final Patient patient, final Provider provider)

	/**
	 * The DB column name will be used as the qcode value. Those that are NULL or ALL WHITE SPACE
	 *  will be ignored.
	 * 
	 * @param cmd
	 * @param propertyNames
	 * @param pojo Typically {@link Patient} or {@link Provider}
	 * 
	 * @return See description
	 */
	private HashSet<AssessmentHistory> processAssessmentHistoryData(final ClassMetadata cmd, final String[] propertyNames, final Object pojo) throws HibernateException {
		final HashSet<AssessmentHistory> ahCol = new HashSet<AssessmentHistory>();
		
		// Only single-table mappings are handled. Any other mapping yields an empty set.
		if (cmd instanceof SingleTableEntityPersister) {
			final SingleTableEntityPersister step = (SingleTableEntityPersister) cmd;

			// Holds the first column name of each property, index-aligned with the property names.
			final String[] propertyColumnNames = new String[step.getPropertyNames().length];
			String[] oneItem = null;
			for (int i = 0, ilen = step.getPropertyNames().length; i < ilen; i++) {
				oneItem = step.getPropertyColumnNames(i);
				propertyColumnNames[i] = oneItem[0];
				oneItem = null;
			}//for (int i = 0, ilen = step.getPropertyNames().length; i < ilen; i++)
			
			java.lang.reflect.Method worker = null;
			Object value = null;
			String strFormatted = null;
			org.hibernate.type.Type propType = null;
			// The loop below runs only when the property and column arrays have the same length.
			// If they differ, the object yields no records at all, rather than records paired with
			// the wrong column.
			Class<?> zclass;
			/*
			 * For EACH property name and column in that single table...
			 */
			for (int i = 0; (propertyColumnNames != null) && (i < propertyColumnNames.length) && (i < propertyNames.length) && (propertyNames.length == propertyColumnNames.length); i++) {
				propType = cmd.getPropertyType(propertyNames[i]);
				
				try {
					if (pojo instanceof Patient) {
						// Patients skip only the ID column, so their audit columns become history
						// records. This list, and the provider list below, must match the ignore
						// lists in the update methods. Otherwise those methods treat these items
						// as stray or missing.
						if (!isInIt(new String[]{"ID"}, propertyColumnNames[i])) {
							zclass = Patient.class;
							Patient resident = null;
							resident = (Patient) pojo;
							// Every mapped, non-skipped property needs a public "get"-prefixed
							// getter, e.g. lastName -> getLastName. A missing getter ends up as
							// the HibernateException below.
							worker = zclass.getMethod("get" + StringUtils.capitalize(propertyNames[i]));
							value = worker.invoke(resident);
							if ((propType instanceof org.hibernate.type.ManyToOneType) && (StringUtils.equalsIgnoreCase("PROVIDER_ID", propertyColumnNames[i]))) {
								// For the patient's PROVIDER_ID, the referenced provider's id is
								// stored, not a rendering of the provider entity. A patient with
								// no provider gets "", which the blank check then drops.
								strFormatted = (value != null ? resident.getProvider().getId() : "");
							}//if ((propType instanceof org.hibernate.type.ManyToOneType) && (StringUtils.equalsIgnoreCase("PROVIDER_ID", propertyColumnNames[i])))
						}//if (!isInIt(new String[]{"ID"}, propertyColumnNames[i]))
					} else if (pojo instanceof Provider) {
						// Providers skip ID, PROVIDER_ID and the four audit columns. The update
						// methods ignore exactly the same six columns for Provider.
						if (!isInIt(new String[]{"ID", "PROVIDER_ID", "CREATE_DATE", "CREATE_USER", "UPDATE_DATE", "UPDATE_USER"}, propertyColumnNames[i])) {
							zclass = Provider.class;
							worker = zclass.getMethod("get" + StringUtils.capitalize(propertyNames[i]));
							value = worker.invoke(((Provider) pojo));
						}//if (!isInIt(new String[]{"ID", "PROVIDER_ID", ...}, propertyColumnNames[i]))
					}//else if (pojo instanceof Provider)
					
					// strFormatted is already set only for the patient's PROVIDER_ID column.
					// Skipping the formatter there keeps the provider id instead of the null that
					// getFormattedString returns for that column.
					if (strFormatted == null) {
						strFormatted = getFormattedString(propType, value, propertyColumnNames[i]);
					}//if (strFormatted == null)
					
					// A skipped column leaves value null, so it never produces a record. A
					// non-null value that formats to blank, such as an empty string, is also
					// dropped.
					if ((value != null) && (StringUtils.isNotBlank(strFormatted))) {
						//We will use the database column as the qcode. We will use the formatted property value as the value.
						ahCol.add(createAssessmentHistoryRecord(propertyColumnNames[i], strFormatted));
					}//if ((value != null) && (StringUtils.isNotBlank(strFormatted)))
				} catch (final Throwable t) {
					// Any failure, reflection included, aborts the whole build. The cause is
					// logged here, and the thrown exception carries only the message.
					final String msg = MessageFormat.format("Unable to populate the assessment history for the object {0} with property name {1} and its corresponding column of {2}.", pojo.getClass().getName(), propertyNames[i], propertyColumnNames[i]);
					LogUtils.log(msg, getClass().getPackage().getName(), t);
					throw new HibernateException(msg);
				} finally {
					propType = null;
					worker = null;
					value = null;
					strFormatted = null;
					zclass = null;
				}//try/catch/finally
				
				
			}//for (int i = 0; i < propertyColumnNames.length; i++)
		}//if (cmd instanceof SingleTableEntityPersister)

		return ahCol;
	}//processAssessmentHistoryData

	/**
	 * 
	 * @param list See description
	 * @param itemId See description
	 * 
	 * @return True if the value of itemId is contained in the String array (case insensitive); otherwise false.
	 */
	private boolean isInIt(final String[] list, final String itemId) {
		// The match ignores case, e.g. "id" matches "ID". A null itemId matches only a null entry.
		boolean foundIt = false;
		for (int i = 0, ilen = list.length; i < ilen; i++) {
			if (StringUtils.equalsIgnoreCase(list[i], itemId)) {
				foundIt = true;
				break;
			}//if (list[i].equalsIgnoreCase(itemId))
		}//for (int i = 0, ilen = list.length; i < ilen; i++)
		
		return foundIt;
	}//private boolean isInIt(final String[] list, final String itemId)

	/**
	 * 
	 * @param propType The {@link Type} object.
	 * @param value The object associated with the type (argument @param propType
	 * @param propertyColumnName The column that will be used (the name) in the {@link AssessmentHistory} object name and value.
	 * 
	 * @return Whatever value is found or created; null for a many-to-one PROVIDER_ID column.
	 */
	private String getFormattedString(final org.hibernate.type.Type propType, final Object value, final String propertyColumnName) {
		String strFormatted = null;
		
		// Null values format to "" in every branch except a many-to-one PROVIDER_ID, where the
		// result stays null. Callers treat both as "no value".
		if ((propType instanceof StringType) || (propType instanceof TextType)) {
			strFormatted = (value != null ? value.toString() : "");
		} else if (propType instanceof org.hibernate.type.CustomType) {
			if ((propType.getName().contains("EncryptedDateAsStringType")) || (propType.getName().contains("EncryptedBirthDateAsStringType"))) {
				// Birth dates use BirthdateUtil's format. Other encrypted dates use the
				// year-month-day pattern.
				if (StringUtils.equalsIgnoreCase(propertyColumnName, "BIRTH_DT")) {
					strFormatted = (value != null ? BirthdateUtil.getDbFormattedDateString((Date) value) : "");
				} else {
					strFormatted = (value != null ? DateFormatUtils.ISO_DATE_FORMAT.format(value) : "");
				}//if/else
			}//if (propType.getName().contains("EncryptedDateAsStringType")...
			else {
				strFormatted = (value != null ? value.toString() : "");
			}
		}//else if (propType instanceof CustomType)
		else if (propType instanceof org.hibernate.type.CharacterType) {
			strFormatted = (value != null ? ((Character) value).toString() : "");
		} else if (propType instanceof org.hibernate.type.DateType) {
			//We will be using the ISO standard.
			if (StringUtils.equalsIgnoreCase(propertyColumnName, "BIRTH_DT")) {
				strFormatted = (value != null ? BirthdateUtil.getDbFormattedDateString((Date) value) : "");
			} else {
				strFormatted = (value != null ? DateFormatUtils.ISO_DATE_FORMAT.format(value) : "");
			}//if/else
		} else if (propType instanceof org.hibernate.type.TimeType) {
			//We will be using the ISO standard.
			strFormatted = (value != null ? DateFormatUtils.ISO_TIME_NO_T_FORMAT.format(value) : "");
		} else if (propType instanceof org.hibernate.type.TimestampType) {
			// Timestamps keep the time of day down to the second. Other dates keep only
			// year-month-day.
			strFormatted = (value != null ? FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss").format(value) : "");
		} else if (propType instanceof org.hibernate.type.IntegerType) {
			strFormatted = (value != null ? ((Integer) value).toString() : "");
		} else if (propType instanceof org.hibernate.type.LongType) {
			strFormatted = (value != null ? ((Long) value).toString() : "");
		} else if (propType instanceof org.hibernate.type.DoubleType) {
			strFormatted = (value != null ? ((Double) value).toString() : "");
		} else if (propType instanceof org.hibernate.type.FloatType) {
			strFormatted = (value != null ? ((Float) value).toString() : "");
		} else if (propType instanceof org.hibernate.type.ByteType) {
			strFormatted = (value != null ? ((Byte) value).toString() : "");
		} else if (propType instanceof org.hibernate.type.BinaryType) {
			// Bytes render as a list, e.g. {1, 2} -> "[1, 2]".
			strFormatted = (value != null ? Arrays.toString((byte[]) value) : "");
		} else if (propType instanceof org.hibernate.type.BooleanType) {
			// Anything whose text is not "true", ignoring case, becomes "false".
			strFormatted = (value != null ? String.valueOf(Boolean.parseBoolean(value.toString())) : "");
		} else if (propType instanceof org.hibernate.type.ShortType) {
			strFormatted = (value != null ? ((Short) value).toString() : "");
		} else if (propType instanceof org.hibernate.type.BigDecimalType) {
			// toPlainString avoids exponent notation, e.g. 1E+3 -> "1000".
			strFormatted = (value != null ? (new BigDecimal(value.toString())).toPlainString() : "");
		} else if (propType instanceof org.hibernate.type.BigIntegerType) {
			strFormatted = (value != null ? (new BigInteger(value.toString())).toString() : "");
		} else if (propType instanceof org.hibernate.type.ManyToOneType) {
			// The provider reference is left null here. The build step sets the provider id
			// itself, and the update step keeps the stored value.
			if (!StringUtils.equalsIgnoreCase("PROVIDER_ID", propertyColumnName)) {
				strFormatted = (value != null ? value.toString() : "");
			}
		} else {
			// Unknown types still produce their toString text, and the type is logged.
			strFormatted = (value != null ? value.toString() : "");
			LogUtils.log(MessageFormat.format("Unexpected Hibernate Type encountered {0} for column name {1}.", propType.getClass().getName(), propertyColumnName), getClass().getPackage().getName(), 4);
		}//else
		
		return strFormatted;
	}//getFormattedString
	
	/**
	 * 
	 * @param qcode See description
	 * @param value See description
	 * 
	 * @return A complete {@link AssessmentHistory} object; never null.
	 */
	private AssessmentHistory createAssessmentHistoryRecord(final String qcode, final String value) {
		if (qcode == null) {
			throw new NullArgumentException("qcode");
		}//if (qcode == null)
		// An empty qcode counts as whitespace and is rejected as well.
		if (StringUtils.isWhitespace(qcode)) {
			throw new IllegalArgumentException("qcode cannot have a white spaced question code.");
		}//if (StringUtils.isWhitespace(qcode))
		if (value == null) {
			throw new NullArgumentException("value");
		}//if (value == null)
		if (StringUtils.isWhitespace(value)) {
			throw new IllegalArgumentException("value cannot have a blank or white spaced value.");
		}//if (StringUtils.isWhitespace(value))
		
		final AssessmentHistory newAh = new AssessmentHistory();
		// The qcode is stored upper-cased, e.g. "provider_id" -> "PROVIDER_ID". Matching elsewhere
		// ignores case anyway.
		newAh.setQuestionCode(StringUtils.upperCase(qcode));
		// Description and name always hold the same value. The update step compares both.
		newAh.setDescription(value);
		newAh.setName(value);

		return newAh;
	}//createAssessmentHistoryRecord

	/**
	 * If the {@link Provider} data in {@link Topic} assessment history collection is different
	 * 	from that in the {@link Provider} object of {@link Patient} in the {@link Topic}
	 * 	object it will be reconciled to match the {@link Patient} {@link Provider} object.
	 * <p>
	 * What that means is that if the {@link Provider} of {@link Patient} has changed his
	 * 	last name the assessment history data that has the {@link Provider} last name
	 * 	(as one example) will contain the data set prior to that change thus we must update
	 * 	it to match the current state vs. the previous state of the {@link Provider} object.
	 * <p>
	 * This works in a cascade fashion. If the {@link Provider} object changes in any way
	 * 	the {@link Patient} object referencing that provider is reconciled and if any
	 * 	{@link Topic} object referencing that patient object then the {@link Provider}
	 * 	information in the assessment history collection is reconciled to match the {@link Provider}
	 * 	object associated to the {@link Patient} object in the {@link Topic}.
	 * <p>
	 * @param topicPojo See description
	 * 
	 * @throws HibernateException 
	 */
	public void updateAssessmentHistoryCollectionProvider(final Topic topicPojo) throws HibernateException {
		/*
		 * Guard Clauses
		 */
		if (topicPojo == null) {
			throw new NullArgumentException("topicPojo");
		}//if (topicPojo == null)
		
		final Set<AssessmentHistory> assessmentHistoryCollection = topicPojo.getAssessmentHistory();
		if (assessmentHistoryCollection == null) {
			throw new NullArgumentException("topicPojo.getAssessmentHistory()");
		}//if (assessmentHistoryCollection == null)
		final Patient patient = topicPojo.getPatient();
		if (patient == null) {
			throw new NullArgumentException("topicPojo.getPatient()");
		}//if (patient == null)
		final Provider provider = (Provider) patient.getProvider();
		if (provider == null) {
			throw new NullArgumentException("topicPojo.getPatient.getProvider()");
		}//if (provider == null)
		// The empty check comes after the null checks, so a null patient or provider still throws
		// even when there is nothing to reconcile.
		if (assessmentHistoryCollection.isEmpty()) {
			return;
		}//if (assessmentHistoryCollection.isEmpty())
		
		Activator.getDefault().getConfiguration();		
		final org.hibernate.SessionFactory sf = Activator.getDefault().getSessionFactory();


		ClassMetadata cmdEntity = null;
		// A TreeSet without a comparator needs AssessmentHistory to be Comparable. Items that
		// compare equal under its natural order are kept only once.
		SortedSet<AssessmentHistory> nonProviderItems = new TreeSet<AssessmentHistory>();
		SortedSet<AssessmentHistory> providerItems = new TreeSet<AssessmentHistory>();
		
		//Get Patient data. Patient data is the non Provider collection items of assessmentHistoryCollection
		cmdEntity = sf.getClassMetadata(Patient.class);
		if (cmdEntity instanceof SingleTableEntityPersister) {
			final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) cmdEntity;

			//Ignore the id of the object
			getAssessmentHistoryItems(new String[]{"ID"}, singleTableEntityPersister, assessmentHistoryCollection, nonProviderItems);
			// Patient columns are pulled out first, so a qcode that is also a non-ignored provider
			// column stays with the patient items and is not reconciled against the provider.
			cmdEntity = null;
		}//if (cmdEntity instanceof SingleTableEntityPersister)
			
		//Get ProviderEntity
		cmdEntity = sf.getClassMetadata(Provider.class);
		if (cmdEntity instanceof SingleTableEntityPersister) {
			final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) cmdEntity;
			// This must match the columns skipped for providers in processAssessmentHistoryData.
			final String[] ignoreTheseColumnNames = {"CREATE_DATE", "CREATE_USER", "UPDATE_DATE", "UPDATE_USER", "ID", "PROVIDER_ID"};

			getAssessmentHistoryItems(ignoreTheseColumnNames, singleTableEntityPersister, assessmentHistoryCollection, providerItems);
			// Clearing and refilling with the patient items drops every item that matched neither
			// a patient column nor a provider column. The provider items are re-added by the next
			// call.
			assessmentHistoryCollection.clear();
			assessmentHistoryCollection.addAll(nonProviderItems);
			nonProviderItems.clear();
			nonProviderItems = null;
			// This moves each provider item back into the topic's collection with the provider's
			// current values. It also adds records for provider columns that had no history yet.
			populateAssessmentHistoryCollectionForUpdate(provider,  assessmentHistoryCollection, providerItems, ignoreTheseColumnNames, singleTableEntityPersister);
			cmdEntity = null;

			providerItems.clear();
			providerItems = null;
		}//if (cmdEntity instanceof SingleTableEntityPersister)
	}//updateAssessmentHistoryCollectionProvider
	
	/**
	 * Updates the qualifying {@link Topic}s (all that are not <b>EXPORTED</b>, that have
	 * 	{@link Patient}s who have a {@link Provider} object whose id is the same value
	 * 	as the parameter provider's ID value.)<br>
	 * <p>
	 * What it actually does is get all of the patients associated with the provider and then
	 * 	gets all of the non-exported topics for each of those patients. We then update each topic
	 * 	with the latest provider data.
	 * <p>
	 * @param provider See description
	 * 
	 * @throws HibernateException 
	 */
	public void updateAssessmentHistoryCollectionProvider(final Provider provider) throws HibernateException {
		//Guard Clause
		if (provider == null) {
			// A null provider is a silent no-op, unlike the Topic overload, which throws.
			return;
		}//if (provider == null)

		CriteriaQuery cq = new CriteriaQuery();
		cq.add(Restrictions.eq("provider.id", provider.getId()));
		final PatientDAO patDao = new PatientDAO();
		final List<Patient> patients = patDao.find(cq);
		
		//Quit if there are not any patients
		if (patients.isEmpty()) {
			return;
		}//if (patients.isEmpty())
		
		final TopicDAO tDao = new TopicDAO();
		Patient pat;
		Topic topic;
		for (final ListIterator<Patient> pIter = patients.listIterator(); pIter.hasNext();) {
			pat = pIter.next();
			cq = new CriteriaQuery();
			cq.add(Restrictions.eq("patient.id", pat.getId()));
			// Exported topics are never reconciled.
			cq.add(Restrictions.ne("status", "EXPORTED"));
			final List<Topic> topics = tDao.find(cq);
			if (!topics.isEmpty()) {
				for (final ListIterator<Topic> tIter = topics.listIterator(); tIter.hasNext();) {
					topic = tIter.next();
					updateAssessmentHistoryCollectionProvider(topic);
					// Each topic is saved as soon as it is updated. A failure stops the loop, and
					// topics saved earlier are not revisited.
					tDao.save(topic);
				}//for (final ListIterator<Topic> tIter = topics.listIterator(); tIter.hasNext();)
			}//if (!topics.isEmpty())
		}//for (final ListIterator<Patient> pIter = patients.listIterator(); pIter.hasNext();)
	}//public void updateAssessmentHistoryCollectionProvider(final Provider provider)

	/**
	 * The parameter values in <b>collectionNeedingUpdated</b> are ones that we would like to come up with a value for
	 * 	in the returned {@link Set}. Under some conditions they cannot be found.
	 * 
	 * @param assessmentHistoryCollection See description. This is the complete {@link Set} of {@link AssessmentHistory} attributes.  The items that are needing reconciliation
	 *  		have previously been removed from the parameter <code>assessmentHistoryCollection</code>.
	 * @param collectionNeedingUpdated See description.
	 * @param ignoreTheseColumnNames When processing <code>singleTableEntityPersister</code> ignore these items.
	 * @param singleTableEntityPersister The persister of the class of the <code>obj</code> parameter; must be non-null.
	 * @param obj Either a {@link Patient} or a {@link Provider} object.
	 * 
	 * @throws HibernateException 
	 */
	private void populateAssessmentHistoryCollectionForUpdate(final Object obj, final Set<AssessmentHistory> assessmentHistoryCollection, final Set<AssessmentHistory> collectionNeedingUpdated, final String[] ignoreTheseColumnNames, final SingleTableEntityPersister singleTableEntityPersister) throws HibernateException {
		/*
		 * Guard Clauses
		 */
		if (obj == null) {
			throw new NullArgumentException("obj");
		}//if (obj == null)
		// Only Patient and Provider values can be read. Any other type is rejected before any
		// change is made.
		if (!(obj instanceof Patient) && !(obj instanceof Provider)) {
			throw new IllegalArgumentException("Only org.ifmc.cart.dao.dt.Patient and org.ifmc.cart.dao.dt.Provider are currently assessment history items.");
		}//if (!(obj instanceof Patient) && !(obj instanceof Provider))
		
		//Guard Clauses
		if (assessmentHistoryCollection == null) {
			throw new NullArgumentException("assessmentHistoryCollection");
		}//if (assessmentHistoryCollection == null)
		if (collectionNeedingUpdated == null) {
			throw new NullArgumentException("collectionNeedingUpdated");
		}//if (collectionNeedingUpdated == null)
		if (ignoreTheseColumnNames == null) {
			throw new NullArgumentException("ignoreTheseColumnNames");
		}//if (ignoreTheseColumnNames == null)
		if (singleTableEntityPersister == null) {
			throw new NullArgumentException("singleTableEntityPersister");
		}//if (singleTableEntityPersister == null)
		
		final Class<?> clazz = obj.getClass();
		Provider provider = null;
		Patient patient = null;
		if (obj instanceof Patient) {
			patient = (Patient) obj;
		} else if (obj instanceof Provider) {
			provider = (Provider) obj;
		}//else if (obj instanceof Provider)

		final String[] classPropertyNames = singleTableEntityPersister.getPropertyNames();
		final String[] propertyColumnNames = getPropertyColumnNames(singleTableEntityPersister);
		
		// Missing metadata leaves the collection as it is. The moved-out items in
		// collectionNeedingUpdated are then not returned to it.
		if ((classPropertyNames == null) || (propertyColumnNames == null) || (classPropertyNames.length == 0) || (propertyColumnNames.length == 0)) {  //Quit if nothing to do.
			return;
		}//if ((classPropertyNames == null) || (propertyColumnNames == null) || (classPropertyNames.length == 0) || (propertyColumnNames.length == 0))
		
		AssessmentHistory ahItem = null;
		String ahItemQcode = null;
		boolean ignoreThisOne = false;
		
		for (int i = 0; (i < propertyColumnNames.length) && (i < classPropertyNames.length); i++) {
			// Check to see if we are to ignore this item or not.
			ignoreThisOne = isInIt(ignoreTheseColumnNames, propertyColumnNames[i]);

			if (!ignoreThisOne) {
				//Iterate through the collection each time; it gets smaller each
				//	successive time as the matched items are removed from it.
				for (final Iterator<AssessmentHistory> itemsNeedingUpdatedIter = collectionNeedingUpdated.iterator(); itemsNeedingUpdatedIter.hasNext();) {
					// Only the first item with a matching qcode is moved back; the loop then
					// breaks. A second item with the same qcode stays in collectionNeedingUpdated
					// and is not returned to the topic.
					ahItem = itemsNeedingUpdatedIter.next();
					if (ahItem == null) {
						continue;
					}//if (ahItem == null)
					
					ahItemQcode = ahItem.getQuestionCode();

					//If we found the needed item in the collection...
					if (StringUtils.equalsIgnoreCase(propertyColumnNames[i], ahItemQcode)) {
						final org.hibernate.type.Type propType = singleTableEntityPersister.getPropertyType(classPropertyNames[i]);
						try {
							// As in the build step, a getter named "get" plus the capitalized
							// property name must exist on the object's class.
							final java.lang.reflect.Method worker = clazz.getMethod("get" + StringUtils.capitalize(classPropertyNames[i]));
							Object value = null;

							if (patient != null) {
								value = worker.invoke(patient);
							} else if (provider != null) {
								value = worker.invoke(provider);
							}//else if (provider != null)
							
							final String strFormatted = getFormattedString(propType, value, propertyColumnNames[i]);
							
							/*
							 * The values did not match therefore the values of ahItem are changed to
							 * 	the current ones before it is added back.
							 */
							if ((strFormatted != null) && (StringUtils.isNotBlank(strFormatted)) && (!StringUtils.equalsIgnoreCase(strFormatted, ahItem.getDescription()) || !StringUtils.equalsIgnoreCase(strFormatted, ahItem.getName()))) {
								// The item is rewritten only when the current value is non-blank
								// and differs, ignoring case, from its description or name. A
								// property that is now null or blank keeps its old history value.
								ahItem.setDescription(strFormatted);
								ahItem.setName(strFormatted);

								/*
								 * It was in assessmentHistoryCollection and we removed it from
								 * 	assessmentHistoryCollection before, so we add it back here.
								 */
								assessmentHistoryCollection.add(ahItem);
								itemsNeedingUpdatedIter.remove();
							} else {
								/*
								 * Add the item back unchanged.  It was in
								 * 	assessmentHistoryCollection and we removed it from assessmentHistoryCollection
								 * 	before.
								 */
								assessmentHistoryCollection.add(ahItem);
								// The item goes back unchanged when its formatted value is equal,
								// null or blank. This includes the PROVIDER_ID column, whose
								// formatted value is null.
								itemsNeedingUpdatedIter.remove();
							}//if/else the list item and strFormatted are NOT EQUAL otherwise they are EQUAL or there is no value
						}//try
						catch (final Exception e) {
							final String msg = MessageFormat.format("Unable to update the assessment history for the object {0} with property name {1} and its corresponding column of {2}.", clazz.getName(), classPropertyNames[i], propertyColumnNames[i]);
							LogUtils.log(msg, getClass().getPackage().getName(), e);
							throw new HibernateException(msg);
						} finally {
							ahItemQcode = null;
							ahItem = null;
						}//try/catch/finally
						
						//No sense in continuing when we found what we think are unique qode ids.
						break;
					} else {
						ahItemQcode = null;
						ahItem = null;
					}//else [we did not find a match in the list of the qcodes so there MIGHT not have been an existing value captured for the qcode]
				}//for (final Iterator<AssessmentHistory> itemsNeedingUpdatedIter ...
			}//if (!ignoreThisOne)
		}//for (int i = 0; (i < propertyColumnNames.length) && (i < classPropertyNames.length); i++)
		
		/*
		 * At this point we have processed all of the collectionNeedingUpdated items and they should all 
		 * 	now be in the assessmentHistoryCollection.  If not then we have something else to investigate.
		 */
		
		Set<AssessmentHistory> isItInHereCollection = new TreeSet<AssessmentHistory>();
		// The copy is consumed instead of the live collection, so matched items are removed only
		// from the copy and the topic keeps all of them.
		isItInHereCollection.addAll(assessmentHistoryCollection);

		for (int i = 0; (i < propertyColumnNames.length) && (i < classPropertyNames.length); i++) {
			//Check to see if we are to ignore this item or not
			ignoreThisOne = isInIt(ignoreTheseColumnNames, propertyColumnNames[i]);

			if (!ignoreThisOne) {
				boolean foundTheItemId = false;
				
				for (final Iterator<AssessmentHistory> iter = isItInHereCollection.iterator(); iter.hasNext();) {
					ahItem = iter.next();
					if (ahItem == null) {
						continue;
					}//if (ahItem == null)
					
					ahItemQcode = ahItem.getQuestionCode();
						
					if (StringUtils.equalsIgnoreCase(ahItemQcode, propertyColumnNames[i])) {
						foundTheItemId = true;
						// Removing the match means a second column with the same name needs a
						// second item of its own to count as present.
						iter.remove();
						break;
					}//if (StringUtils.equalsIgnoreCase(ahItemQcode, propertyColumnNames[i]))
				}//for (final Iterator<AssessmentHistory> iter = isItInHereCollection.iterator(); iter.hasNext();)
				
				//If we did not find it then we did not have any existing so we need to do a simple insert.
				if (!foundTheItemId) {
					// No item exists for this column, so a new one is built from the current
					// value. Ignored columns never get one, and a blank or null value creates
					// nothing.
					final org.hibernate.type.Type propType = singleTableEntityPersister.getPropertyType(classPropertyNames[i]);
					try {
						java.lang.reflect.Method worker = clazz.getMethod("get" + StringUtils.capitalize(classPropertyNames[i]));
						Object value = null;
						
						if (patient != null) {
							value = worker.invoke(patient);
						} else if (provider != null) {
							value = worker.invoke(provider);
						}//else if (provider != null)
					
						String strFormatted = getFormattedString(propType, value, propertyColumnNames[i]);
						if ((strFormatted != null) && (StringUtils.isNotBlank(strFormatted))) {
							//Add the new column/property association
							AssessmentHistory ahItemNew = createAssessmentHistoryRecord(propertyColumnNames[i], strFormatted);
							if (ahItemNew != null) {
								assessmentHistoryCollection.add(ahItemNew);
							}//if (ahItemNew != null)
						}//if ((strFormatted != null) && (StringUtils.isNotBlank(strFormatted)))

					}//try
					catch (final Exception e) {
						final String msg = MessageFormat.format("Unable to add the assessment history for the object {0} with property name {1} and its corresponding column of {2}.", clazz.getName(), classPropertyNames[i], propertyColumnNames[i]);
						LogUtils.log(msg, getClass().getPackage().getName(), e);
						throw new HibernateException(msg);
					}//try/catch
				}//if (!foundTheItemId)
			}//if (!ignoreThisOne)
		}//for (i = 0; i < propertyColumnNames.length; i++)
		
		isItInHereCollection.clear();
	}//populateAssessmentHistoryCollectionForUpdate


	/**
	 * Helper method to retrieve all of the property column names from 
	 * 	a {@link SingleTableEntityPersister} object.<br>
	 * <p>
	 * I extracted this out of the several places where it is being used
	 * 	in the DAO applies to.
	 * <p>
	 * @param singleTableEntityPersister See description
	 * 
	 * @return See description
	 */
	private String[] getPropertyColumnNames(final SingleTableEntityPersister singleTableEntityPersister) {
		final String[] propertyColumnNames = new String[singleTableEntityPersister.getPropertyNames().length];
		String[] oneItem = null;
		for (int i = 0, ilen = singleTableEntityPersister.getPropertyNames().length; i < ilen; i++) {
			oneItem = singleTableEntityPersister.getPropertyColumnNames(i);
			// Only the first column of each property is kept. A property mapped to two columns
			// contributes just its first, and index i stays aligned with getPropertyNames().
			propertyColumnNames[i] = oneItem[0];
			oneItem = null;
		}//for (int i = 0, ilen = singleTableEntityPersister.getPropertyNames().length; i < ilen; i++)
		
		return propertyColumnNames;
	}//getPropertyColumnNames(final SingleTableEntityPersister singleTableEntityPersister)

	/**
	 * Helper method.  With a couple of the methods floating around there where the same exact code
	 * 	was repeated I decided to encapsulate it into this method for easier readability and maintenance.
	 * <p>
	 * Moves every item of <code>assessmentHistoryCollection</code> whose qcode matches a column
	 * 	of <code>singleTableEntityPersister</code> (other than the ignored ones) into
	 * 	<code>targetCollection</code>.
	 * <p>
	 * @param ignoreQCodes See description
	 * @param singleTableEntityPersister See description
	 * @param assessmentHistoryCollection See description
	 * @param targetCollection See description
	 */
	private void getAssessmentHistoryItems(final String[] ignoreQCodes, final SingleTableEntityPersister singleTableEntityPersister, final Set<AssessmentHistory> assessmentHistoryCollection, final SortedSet<AssessmentHistory> targetCollection) {
		/*
		 * Guard Clauses
		 */
		if (ignoreQCodes == null) {
			throw new NullArgumentException("ignoreQCodes");
		}//if (ignoreQCodes == null)
		if (singleTableEntityPersister == null) {
			throw new NullArgumentException("singleTableEntityPersister");
		}//if (singleTableEntityPersister == null)
		if (assessmentHistoryCollection == null) {
			throw new NullArgumentException("assessmentHistoryCollection");
		}//if (assessmentHistoryCollection == null)
		if (targetCollection == null) {
			throw new NullArgumentException("targetCollection");
		}//if (targetCollection == null)
		if (assessmentHistoryCollection.isEmpty()) {
			return;
		}//if (assessmentHistoryCollection.isEmpty())

		// Columns are matched only by each property's first column.
		final String[] propertyColumnNames = getPropertyColumnNames(singleTableEntityPersister);
		if (propertyColumnNames == null) { //Quit if nothing to do.
			return;
		}//if (propertyColumnNames == null)

		AssessmentHistory ahItem = null;
		boolean ignoreThisItem = false;
		for (int i = 0; i < propertyColumnNames.length; i++) {
			ignoreThisItem = isInIt(ignoreQCodes, propertyColumnNames[i]);
			if (!ignoreThisItem) {
				// Removal goes through the iterator so the source set can shrink while it is being
				// walked.
				for (final Iterator<AssessmentHistory> masterAhIter = assessmentHistoryCollection.iterator(); masterAhIter.hasNext();) {
					ahItem = masterAhIter.next();
					if (ahItem == null) {
						continue;
					}//if (ahItem == null) 
					final String ahItemQcode = ahItem.getQuestionCode();

					//We expect to find the QCode value in the ahItem object.
					if (StringUtils.equalsIgnoreCase(propertyColumnNames[i], ahItemQcode)) {
						// Unlike the update pass, every item matching a column is moved,
						// duplicates included. Null items are skipped and left where they are.
						targetCollection.add(ahItem);
						masterAhIter.remove();
					}//if [we found the item in the assessmentHistoryCollection list]
				}//for (final Iterator<AssessmentHistory> masterAhIter = assessmentHistoryCollection.iterator(); masterAhIter.hasNext();)
			}//if (!ignoreThisItem)
		}//for (int i = 0; i < propertyColumnNames.length; i++)
	}//getAssessmentHistoryItems

	/**
	 * See java.doc for {@link #updateAssessmentHistoryCollectionProvider(Topic)}
	 * <p>
	 * @param topicPojo See {@link #updateAssessmentHistoryCollectionProvider(Topic)}
	 * 
	 * @throws HibernateException
	 * 
	 * @see #updateAssessmentHistoryCollectionProvider(Topic)
	 */
	public void updateAssessmentHistoryCollectionPatient(final Topic topicPojo) throws HibernateException {
		/*
		 * Guard Clauses
		 */
		if (topicPojo == null) {
			throw new NullArgumentException("topicPojo");
		}//if (topicPojo == null)
		final Patient resident = topicPojo.getPatient();
		if (resident == null) {
			throw new NullArgumentException("topicPojo.getPatient()");
		}//if (resident == null)
		final Provider provider = (Provider) resident.getProvider();
		if (provider == null) {
			throw new NullArgumentException("topicPojo.getPatient().getProvider()");
		}
		final Set<AssessmentHistory> assessmentHistoryCollection = topicPojo.getAssessmentHistory();
		if (assessmentHistoryCollection == null) {
			throw new NullArgumentException("topicPojo.getAssessmentHistory()");
		}//if (assessmentHistoryCollection == null)
		if (assessmentHistoryCollection.isEmpty()) {
			return;
		}
		
		Activator.getDefault().getConfiguration();		
		final org.hibernate.SessionFactory sf = Activator.getDefault().getSessionFactory();


		ClassMetadata cmdEntity = null;
		SortedSet<AssessmentHistory> nonPatientItems = new TreeSet<AssessmentHistory>();
		SortedSet<AssessmentHistory> patientItems = new TreeSet<AssessmentHistory>();
				
		//Get the PROVIDER data. The PROVIDER data is everything BUT the audit columns, ID and PROVIDER_ID.
		cmdEntity = sf.getClassMetadata(Provider.class);
		if (cmdEntity instanceof SingleTableEntityPersister) {
			final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) cmdEntity;
			// Provider items are separated first here, the reverse of the provider update. Shared
			// qcodes therefore stay with the provider side and are not refreshed from the patient.
			getAssessmentHistoryItems(new String[]{"CREATE_DATE", "CREATE_USER", "UPDATE_DATE", "UPDATE_USER", "ID", "PROVIDER_ID"}, singleTableEntityPersister, assessmentHistoryCollection, nonPatientItems);
			cmdEntity = null;
		}//if (cmdEntity instanceof SingleTableEntityPersister)
			
		//Get the PATIENT data from the PatientEntity
		cmdEntity = sf.getClassMetadata(Patient.class);
		if (cmdEntity instanceof SingleTableEntityPersister) {
			final SingleTableEntityPersister singleTableEntityPersister = (SingleTableEntityPersister) cmdEntity;
			// Patients ignore only ID, matching processAssessmentHistoryData.
			final String[] ignoreTheseColumnNames = {"ID"};

			getAssessmentHistoryItems(ignoreTheseColumnNames, singleTableEntityPersister, assessmentHistoryCollection, patientItems);
			// This mirrors the provider update: items matching neither table are dropped, and the
			// patient items come back through populateAssessmentHistoryCollectionForUpdate.
			assessmentHistoryCollection.clear();
			assessmentHistoryCollection.addAll(nonPatientItems);
			nonPatientItems.clear();
			nonPatientItems = null;
			populateAssessmentHistoryCollectionForUpdate(resident,  assessmentHistoryCollection, patientItems, ignoreTheseColumnNames, singleTableEntityPersister);
			cmdEntity = null;
			
			patientItems.clear();
			patientItems = null;
		}//if (cmdEntity instanceof SingleTableEntityPersister)
	}//updateAssessmentHistoryCollectionPatient
	
	/**
	 * See detailed java.doc at {@link AssessmentHistoryMetaData#getChangedData(Object, Set, Model)}
	 * <p>
	 * @param pojo See detailed java.doc at {@link AssessmentHistoryMetaData#getChangedData(Object, Set, Model)}
	 * @param model See detailed java.doc at {@link AssessmentHistoryMetaData#getChangedData(Object, Set, Model)}
	 * 
	 * @return See detailed java.doc at {@link AssessmentHistoryMetaData#getChangedData(Object, Set, Model)}
	 * 
	 * @throws HibernateException 
	 * 
	 * @see AssessmentHistoryMetaData#getChangedData(Object, Set, Model)
	 */
	public SortedMap<String, String[]> getChangedData(final Object pojo, final Set<AssessmentHistory> assessmentHistorySet, final Model model) throws HibernateException {
		if (assessmentHistorySet == null) {
			throw new NullArgumentException("assessmentHistorySet");
		}//if (assessmentHistorySet == null)
		// An empty set returns an empty map before the pojo and model checks, so those may be null
		// in that case.
		if (assessmentHistorySet.isEmpty()) {
			return new TreeMap<String, String[]>();
		}//if (assessmentHistorySet.isEmpty())
		if (pojo == null) {
			throw new NullArgumentException("topicPojo");
		}//if (pojo == null)
		if (model == null) {
			throw new NullArgumentException("model");
		}//if (model == null)
		
		final AssessmentHistoryMetaData ahmd = new AssessmentHistoryMetaData();
		
		return ahmd.getChangedData(pojo, assessmentHistorySet, model);
	}//public SortedMap<String, String[]> getChangedData(final Object pojo, final Set<AssessmentHistory> assessmentHistorySet, final Model model)
	
	/**
	 * See detailed java.doc at {@link AssessmentHistoryMetaData#createAssessmentHistoryCollection(Patient)}
	 * <p>
	 * @param resident See detailed java.doc at {@link AssessmentHistoryMetaData#createAssessmentHistoryCollection(Patient)}
	 * 
	 * @return See detailed java.doc at {@link AssessmentHistoryMetaData#createAssessmentHistoryCollection(Patient)}
	 * 
	 * @throws HibernateException 
	 * 
	 * @see AssessmentHistoryMetaData#createAssessmentHistoryCollection(Patient)
	 */
	public Set<AssessmentHistory> createAssessmentHistoryCollection(final Patient resident) throws HibernateException {
		/*
		 * Guard Clause
		 */
		if (resident == null) {
			throw new NullArgumentException("resident");
		}//if (resident == null)
		
		final AssessmentHistoryMetaData ahmd = new AssessmentHistoryMetaData();
		
		return ahmd.createAssessmentHistoryCollection(resident);
	}//public Set<AssessmentHistory> createAssessmentHistoryCollection(final Patient resident)
	
	/**
	 * See detailed java.doc at {@link AssessmentHistoryMetaData#updateAssessmentHistoryCollection(Set, SortedMap, Object)}
	 * <p>
	 * @param assessmentHistorySet See detailed java.doc at {@link AssessmentHistoryMetaData#updateAssessmentHistoryCollection(Set, SortedMap, Object)}
	 * @param changedItems See detailed java.doc at {@link AssessmentHistoryMetaData#updateAssessmentHistoryCollection(Set, SortedMap, Object)}
	 * @param pojo See detailed java.doc at {@link AssessmentHistoryMetaData#updateAssessmentHistoryCollection(Set, SortedMap, Object)}
	 * 
	 * @return See detailed java.doc at {@link AssessmentHistoryMetaData#updateAssessmentHistoryCollection(Set, SortedMap, Object)}
	 * 
	 * @throws HibernateException 
	 * 
	 * @see AssessmentHistoryMetaData#updateAssessmentHistoryCollection(Set, SortedMap, Object)
	 */
	public boolean updateAssessmentHistoryCollection(final Set<AssessmentHistory> assessmentHistorySet, final SortedMap<String, String[]> changedItems, final Object pojo) throws HibernateException {
		/*
		 * Guard Clauses
		 */
		if (assessmentHistorySet == null) {
			throw new NullArgumentException("assessmentHistorySet");
		}//if (assessmentHistorySet == null)
		if (changedItems == null) {
			throw new NullArgumentException("changedItems");
		}//if (changedItems == null)
		// No changes returns false before the pojo is checked.
		if (changedItems.isEmpty()) {
			return false;
		}//if (changedItems.isEmpty())
		if (pojo == null) {
			throw new NullArgumentException("pojo");
		}//if (pojo == null)
		
		final StrBuilder sb = new StrBuilder();
		if (!(pojo instanceof Patient) && !(pojo instanceof Provider)) {
			sb.append("Only classes of type ").append(Patient.class.getName()).append(" or ").append(Provider.class.getName()).append(" are assessment history items.");
			throw new IllegalArgumentException(sb.toString());
		}//if (!(pojo instanceof Patient) && !(pojo instanceof Provider))
		
		final AssessmentHistoryMetaData ahmd = new AssessmentHistoryMetaData();
		return ahmd.updateAssessmentHistoryCollection(assessmentHistorySet, changedItems, pojo);
	}//public boolean updateAssessmentHistoryCollection(Set<AssessmentHistory> assessmentHistorySet, SortedMap<String, String[]> changedItems, Object pojo)

	/**
	 * Look at the code for {@link AssessmentHistoryMetaData#getEncryptedPojoFieldNames(SingleTableEntityPersister)}.
	 * <p>
	 * @param pojo See description
	 * 
	 * @return See description
	 * 
	 * @throws HibernateException If a Hibernate error occurs.
	 * 
	 * @see AssessmentHistoryMetaData#getEncryptedPojoFieldNames(SingleTableEntityPersister) 
	 */
	public String[] getEncryptedStringPojoFieldNames(final Object pojo) throws HibernateException {
		//Guard Clauses
		Assert.isNotNull(pojo);
		// Anything other than Patient or Provider is rejected before the session factory is used.
		final boolean isPatientPojo = (pojo instanceof Patient);
		final boolean isProviderPojo = (pojo instanceof Provider);
		if (!isPatientPojo && !isProviderPojo) {
			throw new IllegalArgumentException("Only Patient and Provider objects are supported.");
		}//if (!isPatientPojo && !isProviderPojo)
		
		/*
		 * Local Attributes
		 */
		final org.hibernate.SessionFactory sf = Activator.getDefault().getSessionFactory();
		ClassMetadata cmdEntity = null;
		
		if (pojo instanceof Patient) {
			//Get the PATIENT data from the PatientEntity
			cmdEntity = sf.getClassMetadata(Patient.class);
		} else if (pojo instanceof Provider) {
			cmdEntity = sf.getClassMetadata(Provider.class);
		} else {
			LogUtils.log(MessageFormat.format("{0} is an unsupported type.", pojo.getClass().getName()), getClass().getName());
		}//if/elseif/else
		// The cast needs a single-table mapping. The other methods here skip work when the mapping
		// is not single-table, but this one does not.
		return cmdEntity != null ? ahmd.getEncryptedPojoFieldNames((SingleTableEntityPersister) cmdEntity) : new String[0];
	}//getEncryptedStringPojoFieldNames
	
}//public class AssessmentHistoryDAO

/*
 * Turns one parsed XML record, held as Properties keyed by item code, into a saved Topic for a
 * patient, along with its assessment-determination rows, answers and one measure. addAssessment
 * computes the target date and topic name. It builds determination rows from a bundled model file
 * through processDocAssDeter and appendIns, and answers from the data-model topic through
 * processDoc, then saves the Topic. updateStatus then validates the XML stream through appendEW
 * and writes the final status. isDuplicate and stackRecords query saved topics that share patient
 * and dates; stackRecords links them under one origId. The static topicList must map each
 * ITM_SBST_CD value to a topic name before any lookup. fileCnt, importCount, xProp and XList
 * accumulate across calls on one instance.
 */
package com.eldano.hospice.importexport.util;

import com.eldano.app.APPPlugin;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Measure;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.importexport.code.Database;
import com.eldano.hospice.importexport.code.ImportXML;
import com.eldano.hospice.importexport.code.Vut;
import com.eldano.hospice.report.util.ReportUtil;
import com.eldano.hospice.resources.ResourcesPlugin;

import java.io.InputStream;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class AssessmentUtil {
	/**
	 * Shared by every instance; maps the ITM_SBST_CD value to a topic name, and determineTopicName
	 * returns null for any code not put here.
	 */
	public static Properties topicList = new Properties();
	/**
	 * Both values are fixed once when the class initializes, so every topic created in this JVM
	 * records that user and that same abstraction date, however much later the import runs.
	 */
	private static String currentUserId = Database.getCurrentUser();
	private static Date todaysDate = Calendar.getInstance().getTime();
	/**
	 * xProp receives question+answer keys whose XML value is "0" for checkbox questions, and XList
	 * receives one "name#answers" entry per such question; neither is cleared in this class, so
	 * they grow with each record handled by the instance.
	 */
	private Properties xProp = new Properties();
	private ArrayList<String> XList = new ArrayList<String>();
	/**
	 * fileCnt and importCount both rise by one in each updateStatus call, that is once per saved
	 * topic; fileCnt feeds the "Processing file... n of m" message.
	 */
	private int fileCnt = 0;
	private int importCount = 0;
	private static CommonManager commonManager;
	private String topicId;

	public String getTopicId() {
		return topicId;
	}

	public void setTopicId(String topicId) {
		this.topicId = topicId;
	}

	public int getFileCnt() {
		return this.fileCnt;
	}

	public int getImportCount() {
		return this.importCount;
	}

	/**
	 * Reads ITM_SBST_CD, defaulting to "Unknown", and looks it up in topicList; the result is null
	 * when topicList has no entry for that code.
	 */
	public static String determineTopicName(Properties xmlData) {
		String recID = xmlData.getProperty("ITM_SBST_CD", "Unknown");
		return (String) topicList.getProperty(recID);
	}

	/**
	 * Treats the record as a duplicate when any saved topic matches on topic name, patient,
	 * correction number (default "00") and admit date, after the same measure filter used by
	 * stackRecords. For "XX" records a match also needs the stored A0250 determination to equal
	 * the incoming A0250 ignoring case. At most one message plus a blank line is added to results
	 * per call.
	 */
	public boolean isDuplicate(Properties xmlData, String patientID,
			List<String> results, Date admitDate, Date dischargeDate) {
		boolean isDuplicate = false;

		String fName = "";
		String lName = "";
		String ssn = "";

		String xmlCorrectionNum = xmlData.getProperty("CRCTN_NUM", "00");
		// These names and the SSN only fill the duplicate message; any failure here is swallowed
		// and leaves the fields empty.
		try {
			fName = xmlData.getProperty("A0500A", "");
			lName = xmlData.getProperty("A0500C", "");
			ssn = ImportXML.convertToSSN(xmlData.getProperty("A0600A", ""));
		} catch (Exception e) {
		}

		String topicName = determineTopicName(xmlData);
		CriteriaQuery q = new CriteriaQuery();
		q.add(new Order[] { Order.asc("correctionNum") });
		q.add(new Criterion[] { Restrictions.eq("name", topicName) });
		q.add(new Criterion[] { Restrictions.eq("patient.id", patientID) });
		q.add(new Criterion[] { Restrictions.eq("correctionNum",
				xmlCorrectionNum) });
		q.add(new Criterion[] { Restrictions.eq("admitDate", admitDate) });

		String asc = xmlData.getProperty("ITM_SBST_CD", "");
		// No default here: for an "XX" record A0250 must be present, because
		// reasonForRecord.equals is called on it below.
		String reasonForRecord = xmlData.getProperty("A0250");
		// The measure filter: "XX" with A0250 "01" excludes topicMeasure "HD" and any other A0250
		// excludes "HA"; "HA" excludes "HD"; "HD" excludes "HA"; any other code adds no measure
		// filter. Only "XX" also narrows by discharge date, and only when one is given.
		if (asc.equals("XX")) {
			if (dischargeDate != null) {
				q.add(new Criterion[] { Restrictions
						.eq("dischargeDate", dischargeDate) });
			}
			if (reasonForRecord.equals("01")) {
				q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HD") });
			} else {
				q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HA") });
			}
		} else if (asc.equals("HA")) {
			q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HD") });
		} else if (asc.equals("HD")) {
			q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HA") });
		}

		List<Topic> topics = null;

		TopicDAO topicDao = new TopicDAO();
		// A failed search is treated as no matching topics, so the record is reported as not a
		// duplicate.
		try {
			topics = topicDao.find(q);
		} catch (SearchException e) {
			topics = new ArrayList<Topic>();
		}

		String dupeMessage = null;
		int dupMsgCntr = 0;
		ListIterator<Topic> li = topics.listIterator();
		while (li.hasNext()) {
			Topic lTopic = (Topic) li.next();
			boolean notXXWithSameRFR = true;
			// For "XX" the last A0250 determination found on the stored topic is compared; a topic
			// with none leaves rFR as "" and so matches only an empty incoming value.
			if (asc.equals("XX")) {
				notXXWithSameRFR = false;
				Iterator<AssessmentDetermination> adIt = lTopic
						.getAssessmentDetermination().iterator();
				String rFR = "";
				while (adIt.hasNext()) {
					AssessmentDetermination ad = (AssessmentDetermination) adIt
							.next();
					if (ad.getQuestionCode().equalsIgnoreCase("A0250")) {
						rFR = ad.getName();
					}
				}
				if (rFR.equalsIgnoreCase(reasonForRecord)) {
					notXXWithSameRFR = true;
				}
			}
			if (notXXWithSameRFR) {
				isDuplicate = true;
				dupeMessage = MessageFormat
						.format("[DUPLICATE] {0} for {1} {2} {3} appears to be a duplicate.  This HIS record will not be imported.",
								new Object[] { topicName, fName, lName, ssn });
				// dupMsgCntr keeps the message to one per call even when several stored topics
				// match; isDuplicate still becomes true on any match.
				if (dupMsgCntr == 0) {
					results.add(dupeMessage);
					dupMsgCntr++;
					results.add("");
				}
			}
		}
		return isDuplicate;
	}

	/**
	 * Links saved topics that share patient, target date and admit date under the same measure
	 * filter as isDuplicate. It keeps those whose stored A0250 starts with the incoming A0250, in
	 * correctionNum order. The first kept topic's id becomes origId for all kept topics. The topic
	 * returned last by the query is planned as EXPORT_READY and every earlier one as EXPORTED,
	 * while OUTDATED topics stay OUTDATED. With fewer than two kept topics nothing changes, and
	 * the method returns "" in every case.
	 */
	public String stackRecords(Properties xmlData, String patientID,
			Date admitDate, Date dischargeDate) {
		String asc = xmlData.getProperty("ITM_SBST_CD", "");
		String reasonForRecord = xmlData.getProperty("A0250");
		// calcTargetDate parses A0220 or A0270 according to the record type, so topics only stack
		// when their stored targetDate equals the same parsed day.
		Date targetDate = calcTargetDate(xmlData);
		CriteriaQuery q = new CriteriaQuery();
		q.add(new Order[] { Order.asc("correctionNum") });
		q.add(new Criterion[] { Restrictions.eq("patient.id", patientID) });
		q.add(new Criterion[] { Restrictions.eq("targetDate", targetDate) });
		q.add(new Criterion[] { Restrictions.eq("admitDate", admitDate) });
		if (asc.equals("XX")) {
			if (dischargeDate != null) {
				q.add(new Criterion[] { Restrictions
						.eq("dischargeDate", dischargeDate) });
			}
			if (reasonForRecord.equals("01")) {
				q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HD") });
			} else {
				q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HA") });
			}
		} else if (asc.equals("HA")) {
			q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HD") });
		} else if (asc.equals("HD")) {
			q.add(new Criterion[] { Restrictions.ne("topicMeasure", "HA") });
		}

		TopicDAO topicDao = new TopicDAO();
		List<Topic> topics = null;
		try {
			topics = topicDao.find(q);
		} catch (SearchException e) {
			topics = new ArrayList<Topic>();
		}

		Topic topic = null;
		AssessmentInfo assInfo = null;
		String newStatus = "EXPORTED";
		List<AssessmentInfo> assessments = new ArrayList<AssessmentInfo>();
		ListIterator<Topic> li = topics.listIterator();
		while (li.hasNext()) {
			topic = li.next();

			// The planned status depends on position in the full query result: for example, with
			// corrections 00, 01 and 02 all returned, 00 and 01 are planned EXPORTED and 02
			// EXPORT_READY.
			if (!li.hasNext()) {
				newStatus = "EXPORT_READY";
			}

			// The last A0250 determination on the topic wins; a topic without one keeps "" and
			// passes startsWith only when the incoming A0250 is also "".
			String infoReasonForRecord = "";
			Set<AssessmentDetermination> assessmentDetermination = topic
					.getAssessmentDetermination();
			if (assessmentDetermination != null) {
				Iterator<AssessmentDetermination> i = assessmentDetermination
						.iterator();
				while (i.hasNext()) {
					AssessmentDetermination ad = (AssessmentDetermination) i
							.next();
					String qc = ad.getQuestionCode();
					String value = ad.getName();
					if (qc.equals("A0250")) {
						infoReasonForRecord = value;
					}
				}
			}
			if (infoReasonForRecord.startsWith(reasonForRecord)) {
				assInfo = new AssessmentInfo();
				assInfo.setAssId(topic.getId());
				assInfo.setAssStatus(topic.getStatus());
				assInfo.setOrigId(topic.getOrigId());
				assInfo.setNewStatus(newStatus);
				assInfo.setReasonForRecord(infoReasonForRecord);
				assessments.add(assInfo);
			}
		}

		// A single topic, or none, needs no linking, so the method stops before touching any
		// stored topic.
		if (assessments.size() < 2) {
			return "";
		}

		int counter = 0;
		String origId = null;
		Iterator<AssessmentInfo> ai = assessments.iterator();
		while (ai.hasNext()) {
			AssessmentInfo info = ai.next();

			// The first kept topic is rewritten only when its status differs from the plan or it
			// has no origId yet; it then points origId at its own id.
			if (counter == 0) {
				origId = info.getAssId();
				if (!StringUtils.equals(info.getAssStatus(),
						info.getNewStatus())
						|| info.getOrigId() == null) {
					try {
						topic = (Topic) topicDao.find(info.getAssId());
						if (topic != null) {
							String newStackedStatus = info.getNewStatus();
							if (info.getAssStatus().equals("OUTDATED")) {
								newStackedStatus = "OUTDATED";
							}
							topic.setStatus(newStackedStatus);
							topic.setOrigId(origId);
							try {
								topicDao.save(topic);
							} catch (PersistenceException e) {
								LogUtils.log(
										MessageFormat
												.format("Unable to save assessment id {0}.",
														new Object[] { info
																.getAssId() }),
										AssessmentUtil.class.getPackage()
												.getName(), e);
							}
						}
					} catch (SearchException e) {
						LogUtils.log(
								MessageFormat.format(
										"Unable to find assessment id {0}.",
										new Object[] { info.getAssId() }),
								AssessmentUtil.class.getPackage().getName(), e);
					}
				}
			} else if ((!info.getAssStatus().equals("OUTDATED")
					&& !StringUtils.equals(info.getAssStatus(),
							info.getNewStatus()))
					|| (!StringUtils.equals(info.getOrigId(), origId))) {
				try {
					topic = (Topic) topicDao.find(info.getAssId());
					if (topic != null) {
						String newStackedStatus = info.getNewStatus();
						if (info.getAssStatus().equals("OUTDATED")) {
							newStackedStatus = "OUTDATED";
						}
						topic.setStatus(newStackedStatus);
						topic.setOrigId(origId);
						try {
							topicDao.save(topic);
						} catch (PersistenceException e) {
							LogUtils.log(MessageFormat.format(
									"Unable to save assessment id {0}.",
									new Object[] { info.getAssId() }), AssessmentUtil.class
									.getPackage().getName(), e);
						}
					}
				} catch (SearchException e2) {
					LogUtils.log(
							MessageFormat.format(
									"Unable to save assessment id {0}.",
									new Object[] { info.getAssId() }),
							AssessmentUtil.class.getPackage().getName(), e2);
				}
			}
			counter++;
		}

		return "";
	}

	/**
	 * Publishes STATE_CD to the session as visibleState. It builds and saves a new Topic with
	 * status IN_USE, determinations, answers and one measure, records its id through setTopicId,
	 * and lets updateStatus validate xmlFile and set the final status. A missing patient or failed
	 * save is logged and rethrown with a message naming the patient or topic.
	 */
	public void addAssessment(Properties xmlData, InputStream xmlFile,
			int numOfFiles, String patientID, boolean markExported,
			boolean doNotDisplayWarnings, List<String> results,
			String HospiceVersion, Date admitDate, Date dischargeDate,
			boolean editErrors) throws Exception {

		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		String state = xmlData.getProperty("STATE_CD", "");
		session.setAttribute("visibleState", state);

		String correctionNumber = xmlData.getProperty("CRCTN_NUM", "00");
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
		df.setLenient(false);

		Date targetDate = calcTargetDate(xmlData);

		String topicName = determineTopicName(xmlData);
		// topicMeasure is the first two characters of the topic name, for example "ABXY" gives
		// "AB"; a name shorter than two characters or a null name throws here before any database
		// work.
		String topicMeasure = topicName.substring(0, 2);

		PatientDAO pDao = new PatientDAO();
		Patient patient = null;
		try {
			patient = (Patient) pDao.find(patientID);
		} catch (SearchException e1) {
			String errMsg = MessageFormat
					.format("Unable to find patient id {0}.  Unable to create HIS record {1}.", new Object[] {
							patientID, topicName });
			LogUtils.log(errMsg, AssessmentUtil.class.getPackage().getName(),
					e1);
			throw new SearchException(errMsg);
		}

		Topic topic = new Topic();
		// Child rows are built before the save, so they receive whatever id the new Topic already
		// holds at this point.
		HashSet<AssessmentDetermination> adSet = addAssessmentDetermination(
				xmlData, topic.getId(), results);
		HashSet<Answer> answers = addAnswers(xmlData, topic.getId(), results);
		HashSet<Measure> measures = addMeasure(topicName);

		topic.setName(topicName);
		topic.setPatient(patient);
		// IN_USE is only interim: updateStatus below overwrites it with DATA_ENTRY, EXPORT_READY,
		// EXPORTED or OUTDATED.
		topic.setStatus("IN_USE");
		topic.setVersion(HospiceVersion);
		topic.setAbstractionDate(todaysDate);
		topic.setDischargeDate(dischargeDate);
		topic.setAdmitDate(admitDate);
		topic.setTotalAbstractionTime(0);
		topic.setAbstractor(currentUserId);
		topic.setExportDate(null);
		topic.setImportDate(new Date());
		topic.setCreateDate(new Date());
		topic.setCreateUser(currentUserId);
		topic.setCorrectionNum(correctionNumber);
		topic.setTargetDate(targetDate);
		topic.setTopicMeasure(topicMeasure);
		topic.setAssessmentDetermination(adSet);
		topic.setAnswers(answers);
		topic.setMeasures(measures);

		TopicDAO topicDao = new TopicDAO();
		try {
			topicDao.save(topic);
		} catch (PersistenceException e) {
			String errMsg = MessageFormat
					.format("Unable to create assessment for patient {0} with HIS record {1} with the admission date of {2}.",
							new Object[] { patient.getFullName(), topicName,
									admitDate });
			LogUtils.log(errMsg, AssessmentUtil.class.getPackage().getName(),
					e);
			throw new PersistenceException(errMsg);
		}
		// Stored so a caller can read the saved topic's id through getTopicId after this call
		// returns.
		setTopicId(topic.getId());

		// Must follow the save, because updateStatus finds the topic by id and saves it again; it
		// also consumes xmlFile through validation.
		updateStatus(xmlFile, numOfFiles, xmlData, topic.getId(),
				markExported, doNotDisplayWarnings, results);
	}

	/**
	 * Reads the model file from the ResourcesPlugin class path and turns each row string from
	 * processDocAssDeter into an AssessmentDetermination. Any exception is logged and the set
	 * built so far is returned, which may be partial or empty.
	 */
	private HashSet<AssessmentDetermination> addAssessmentDetermination(
			Properties xmlData, String topicId, List<String> results) {
		HashSet<AssessmentDetermination> adSet = new HashSet<AssessmentDetermination>();
		try {
			InputStream topFile = ResourcesPlugin.class
					.getResourceAsStream("/HART/Assessment/Assessment.model");
			ArrayList<StringBuffer> qcodeIns = processDocAssDeter(topFile,
					xmlData, topicId, true, null);

			for (int i = 0; i < qcodeIns.size(); i++) {
				String insToStr = ((StringBuffer) qcodeIns.get(i)).toString();
				// Each row string from appendIns has the form ('id', 'topic', 'name', 'desc',
				// 'ans') with its values escaped by a backslash, so the quoted values in order give
				// name at index 2, description at 3 and answer at 4; for example ('i1', 't1', 'Q1',
				// 'O\'B', '01') gives Q1, O'B and 01.
				List<String> adValues = new ArrayList<String>();
				Matcher value = Pattern.compile("'((?:\\\\.|[^'\\\\])*)'").matcher(insToStr);
				while (value.find()) {
					adValues.add(StringEscapeUtils.unescapeJava(value.group(1)));
				}
				// Only question code, description and answer are kept; the generated id and topic
				// id in the row string are not copied onto the object.
				AssessmentDetermination ad = new AssessmentDetermination();
				ad.setQuestionCode(adValues.get(2));
				ad.setDescription(adValues.get(3));
				ad.setName(adValues.get(4));
				adSet.add(ad);
			}
			return adSet;
		} catch (Exception x) {
			LogUtils.log(
					"AssessmentUtil.addAssessmentDetermination: Trying to load assessment determination",
					getClass().getName(), x);
		}
		return adSet;
	}

	/**
	 * Parses the model XML and visits every element in document order. Elements with a non-empty
	 * name attribute are handled by their displayType: CHECKBOX, COMBO, TEXT or DISPLAYTEXT, or
	 * one of the four DATE types. Each matching answer becomes one row string through appendIns,
	 * and elements of any other type produce nothing. Empty XML values add no row because
	 * appendIns skips them. A parse or runtime error is logged and the rows collected so far are
	 * returned.
	 */
	private ArrayList<StringBuffer> processDocAssDeter(InputStream assModel,
			Properties xmlData, String topicID, boolean assDet,
			ArrayList<String> specialItemInsList) {
		ArrayList<StringBuffer> insertValues = new ArrayList<StringBuffer>();
		DocumentBuilder builder;
		Element question_element = null;

		String qType = "";
		String name = "";
		String nameStr;

		StringBuffer ansCollect = new StringBuffer();
		StringBuffer addToArray = new StringBuffer();
		boolean addQuestionToArray;

		NodeList answerNodeList = null;

		String node_Name = "";
		Element ansElement = null;
		String getAns = "";

		NodeList descriptionNodeList = null;
		String node_Name2 = "";
		String descStr = "";

		String getXmlAns = "";

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			builder = factory.newDocumentBuilder();
			Document doc = builder.parse(assModel);
			doc.getDocumentElement().normalize();
			// "*" returns all descendant elements, including the answer and description children
			// also handled inside the question branches below.
			NodeList list = doc.getElementsByTagName("*");
			for (int x = 0; x < list.getLength(); x++) {
				StringBuffer insertStatement = new StringBuffer();
				question_element = (Element) list.item(x);

				qType = question_element.getAttribute("displayType").trim();
				qType.replace(" ", "");
				name = question_element.getAttribute("name").trim();
				if (!name.equals("")) {
					nameStr = name;
					addQuestionToArray = true;
					if (qType.equalsIgnoreCase("CHECKBOX")) {
						ansCollect.setLength(0);
						answerNodeList = question_element.getChildNodes();
						addToArray.setLength(0);
						for (int answerIdx = 0; answerIdx < answerNodeList
								.getLength(); answerIdx++) {
							node_Name = answerNodeList.item(answerIdx)
									.getNodeName();
							if (node_Name.equalsIgnoreCase("answer")) {
								ansElement = (Element) answerNodeList
										.item(answerIdx);
								getAns = ansElement.getAttribute("name").trim();

								// Look up xml file property
								getXmlAns = xmlData.getProperty(nameStr
										+ getAns, "");
								if (getXmlAns.equalsIgnoreCase("")) {
									getXmlAns = xmlData
											.getProperty(nameStr, "");
								}
								ansCollect.append(getAns);
								// if xml property is 1 insert into database
								if (getXmlAns.equalsIgnoreCase("1")) {
									descriptionNodeList = ansElement
											.getChildNodes();
									if (descriptionNodeList.getLength() > 0) {
										for (int descIdx = 0; descIdx < descriptionNodeList
												.getLength(); descIdx++) {
											node_Name2 = descriptionNodeList
													.item(descIdx).getNodeName();
											if ((node_Name2
													.equalsIgnoreCase("description"))
													&& (descriptionNodeList
															.item(descIdx)
															.getTextContent() != null)) {
												// Populate
												// description
												descStr = descriptionNodeList
														.item(descIdx)
														.getTextContent();

												appendIns(insertStatement,
														topicID, name, getAns,
														descStr, assDet,
														specialItemInsList);
												// A fresh buffer after each emitted row keeps one
												// row per list entry; when appendIns appends nothing
												// the same empty buffer is reused.
												if (insertStatement.length() > 0) {
													insertValues
															.add(insertStatement);
													insertStatement = new StringBuffer();
												}
											}
										}
									}
								} else if (getXmlAns.equalsIgnoreCase("-")) {
									descriptionNodeList = ansElement
											.getChildNodes();
									if (descriptionNodeList.getLength() > 0) {
										for (int descIdx = 0; descIdx < descriptionNodeList
												.getLength(); descIdx++) {
											node_Name2 = descriptionNodeList
													.item(descIdx).getNodeName();
											// In the "-" case every non-text child counts, not
											// only description elements, and each becomes a row
											// with "|NA" appended to the answer name.
											if ((!node_Name2
													.equalsIgnoreCase("#text"))
													&& (descriptionNodeList
															.item(descIdx)
															.getTextContent() != null)) {
												// Populate
												// description
												descStr = descriptionNodeList
														.item(descIdx)
														.getTextContent();
												appendIns(insertStatement,
														topicID, name, getAns
																+ "|NA",
														descStr, assDet,
														specialItemInsList);
												if (insertStatement.length() > 0) {
													insertValues
															.add(insertStatement);
													insertStatement = new StringBuffer();
												}
											}
										}
									}
								} else {
									if (getXmlAns.equals("0")) {
										if (addQuestionToArray) {
											addToArray.append(name);
											addToArray.append("#");
											addQuestionToArray = false;
										}
										xProp.setProperty(name + getAns,
												getXmlAns);
									}
								}
							}
						}
						// The XList entry joins the question name, "#" and all answer names with
						// "-" removed; for "Q1" with answers "A" and "-B", where A is "0", it
						// becomes "Q1#AB".
						if (addToArray.length() != 0) {
							ansCollect.replace(
									0,
									ansCollect.length(),
									ansCollect.toString().replaceAll("-", ""));
							addToArray.append(ansCollect);
							XList.add(addToArray.toString());
						}
					} else if (qType.equalsIgnoreCase("COMBO")) { // OK to insert
																	// question
						if (nameStr.equals("VERSION")) {
							nameStr = "ITM_SET_VRSN_CD";
							getXmlAns = xmlData.getProperty(nameStr, "");
							// A version value shorter than three characters throws here, and the
							// outer catch then ends the whole walk with only the rows collected so
							// far.
							getXmlAns = getXmlAns.substring(0, 3); // substring
																	// to get
																	// only the
																	// first 3
																	// digits
																	// of the
																	// version,
																	// ignore the
																	// correction
																	// number
						} else { // look up xml file property
							getXmlAns = xmlData.getProperty(nameStr, "");
						}

						answerNodeList = question_element.getChildNodes();
						addToArray.setLength(0);
						for (int answerIdx = 0; answerIdx < answerNodeList
								.getLength(); answerIdx++) {
							node_Name = answerNodeList.item(answerIdx)
									.getNodeName();
							if (node_Name.equalsIgnoreCase("answer")) {
								ansElement = (Element) answerNodeList
										.item(answerIdx);
								getAns = ansElement.getAttribute("name").trim();

								// The COMBO match ignores case here, unlike processDoc, which
								// compares answer names exactly.
								if (getXmlAns.equalsIgnoreCase(getAns)) {
									descriptionNodeList = ansElement
											.getChildNodes();
									if (descriptionNodeList.getLength() > 0) {
										for (int descIdx = 0; descIdx < descriptionNodeList
												.getLength(); descIdx++) {
											node_Name2 = descriptionNodeList
													.item(descIdx).getNodeName();
											if ((node_Name2
													.equalsIgnoreCase("description"))
													&& (descriptionNodeList
															.item(descIdx)
															.getTextContent() != null)) {
												descStr = descriptionNodeList
														.item(descIdx)
														.getTextContent();
												appendIns(insertStatement,
														topicID, name, getAns,
														descStr, assDet,
														specialItemInsList);
												if (insertStatement.length() > 0) {
													insertValues
															.add(insertStatement);
												}
											}
										}
									}
								}
							}
						}
					} else if ((qType.equalsIgnoreCase("TEXT"))
							|| (qType.equalsIgnoreCase("DISPLAYTEXT"))) {
						getXmlAns = xmlData.getProperty(nameStr, "");
						// The raw XML value is stored as both answer and description.
						appendIns(insertStatement, topicID, name, getXmlAns,
								getXmlAns, assDet, specialItemInsList);
						if (insertStatement.length() > 0) {
							insertValues.add(insertStatement);
						}
					} else if ((qType.equalsIgnoreCase("DATE"))
							|| (qType.equalsIgnoreCase("DATE_NA"))
							|| (qType.equalsIgnoreCase("DATE_ONLY"))
							|| (qType.equalsIgnoreCase("DATE_ONGOING"))) {
						getXmlAns = xmlData.getProperty(nameStr, "");
						// yyyyMMdd values are stored in MM-dd-yyyy form; other strings pass
						// through unchanged.
						appendIns(insertStatement, topicID, name,
								xmlToAnsDate(getXmlAns),
								xmlToAnsDate(getXmlAns), assDet,
								specialItemInsList);
						if (insertStatement.length() > 0) {
							insertValues.add(insertStatement);
						}
					} else if (qType.trim().equals("")) {
					}
				}
			}
			return insertValues;
		} catch (Exception e) {
			LogUtils.log(
					"AssessmentUtil.processDoc: " + e.getMessage(),
					"KH");
		}
		return insertValues;
	}

	/**
	 * Loads the data-model topic that ReportUtil returns for this topic name, target date and its
	 * time period. Each processDoc entry becomes an Answer, using entry 1 as question code, entry
	 * 2 as name and entry 3 as description, with rowId 0. visibleState is set from STATE_CD again
	 * before the topic is loaded.
	 */
	private HashSet<Answer> addAnswers(Properties xmlData, String topicID,
			List<String> results) {

		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		String state = xmlData.getProperty("STATE_CD", "");
		session.setAttribute("visibleState", state);

		Date targetDate = calcTargetDate(xmlData);
		TimePeriod tp = ProjectUtils.findTimeFrameForDate(targetDate);

		String topicName = determineTopicName(xmlData);
		org.ifmc.qms.topic.Topic topic = ReportUtil.getTopic(
				topicName, targetDate, tp);

		ArrayList<String> qcode_name_value = new ArrayList<String>();

		HashSet<Answer> answerList = new HashSet<Answer>();

		ArrayList<ArrayList<Object>> insertList = processDoc(topic, xmlData,
				results, topicID, false, qcode_name_value);
		Iterator<ArrayList<Object>> answersListIterator = insertList.iterator();
		while (answersListIterator.hasNext()) {
			ArrayList<Object> tempArray = (ArrayList<Object>) answersListIterator
					.next();
			Answer answer = new Answer();
			answer.setQuestionCode(tempArray.get(1).toString());
			answer.setDescription(tempArray.get(3).toString());
			answer.setRowId(0);
			answer.setName(tempArray.get(2).toString());
			answerList.add(answer);
		}
		qcode_name_value.clear();
		return answerList;
	}

	/**
	 * Returns a set with one Measure named by the first two characters of topicName, the same
	 * value addAssessment stores as topicMeasure; for example "ABXY" gives "AB".
	 */
	private HashSet<Measure> addMeasure(String topicName) {
		StringBuffer asb = new StringBuffer();
		asb.append("Insert into measure (ID, TOPIC_ID, NAME) ");
		asb.append("Values ('");
		asb.append(Database.createId());
		asb.append("', '");
		asb.append("', '");
		asb.append("'); ");
		HashSet<Measure> measureSet = new HashSet<Measure>();
		Measure measure = new Measure();
		String assessmentType = topicName.substring(0, 2);
		measure.setName(assessmentType);
		measureSet.add(measure);
		return measureSet;
	}

	/**
	 * Counts the file, validates xmlFile and picks a status: DATA_ENTRY on fatal errors, otherwise
	 * EXPORTED when markExported is set, else EXPORT_READY. A non-DATA_ENTRY record with A0250
	 * "01" uses A0220, and with "09" uses A0270, as an 8-character yyyyMMdd date. If that date
	 * lies 731 or more whole days before now, the status becomes OUTDATED. The topic is then
	 * loaded by id and saved with the result.
	 */
	private void updateStatus(InputStream xmlFile, int numOfFiles,
			Properties xmlData, String topicID, boolean markExported,
			boolean doNotDisplayWarnings, List<String> results) {
		this.fileCnt += 1;
		this.importCount += 1;
		String xmlFN = "";
		String xmlLN = "";
		long dateDifference;
		try {
			xmlFN = xmlData.getProperty("A0500A", "");
			xmlLN = xmlData.getProperty("A0500C", "");
		} catch (Exception e) {
		}

		// justErrorCheck is passed as true, so appendEW strips the trailing fatal line from its
		// own message list before reporting.
		boolean editErrors = appendEW("Processing file... " + this.fileCnt
				+ " of " + numOfFiles, xmlFile, doNotDisplayWarnings, xmlLN
				+ ", " + xmlFN, true, results);
		String status = "EXPORT_READY";
		if (editErrors) {
			status = "DATA_ENTRY";
		} else {
			if (markExported) {
				status = "EXPORTED";
			}
		}

		String a0250 = xmlData.getProperty("A0250", "");
		Date targetDate = null;
		String targetDateStr = "";
		dateDifference = 0L;
		// Only records bound for export are checked for age; DATA_ENTRY records and blank A0250
		// values skip the date logic.
		if (((status.equals("EXPORT_READY")) || ((markExported) && (status == "EXPORTED")))
				&& (StringUtils.isNotBlank(a0250))) {
			if (a0250.length() == 2) {
				if (a0250.equals("01")) {
					String admitDate = xmlData.getProperty("A0220", "");
					if ((StringUtils.isNotBlank(admitDate))
							&& (admitDate.length() == 8)) {
						targetDateStr = admitDate;
					}
				} else if (a0250.equals("09")) {
					String dischargeDate = xmlData.getProperty("A0270", "");
					if ((StringUtils.isNotBlank(dischargeDate))
							&& (dischargeDate.length() == 8)) {
						targetDateStr = dischargeDate;
					}
				}
				// The yyyyMMdd string is split into yyyy-MM-dd and parsed strictly; an impossible
				// day fails the parse, leaves dateDifference at 0 and keeps the status.
				if (!targetDateStr.equals("")) {
					String targetYear = targetDateStr.substring(0, 4);
					String targetMM = targetDateStr.substring(4, 6);
					String targetDD = targetDateStr.substring(6, 8);
					targetDateStr = MessageFormat.format("{0}-{1}-{2}",
							targetYear, targetMM, targetDD);
					DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
					try {
						df.setLenient(false);
						targetDate = df.parse(targetDateStr);
						Date date = new Date();
						long diff = date.getTime() - targetDate.getTime();
						// TimeUnit truncates to whole days: 730 days and 23 hours counts as 730
						// and keeps the status, while 731 days gives OUTDATED.
						dateDifference = TimeUnit.DAYS.convert(diff,
								TimeUnit.MILLISECONDS);
					} catch (ParseException e) {
					}
				}
			}
			if (dateDifference >= 731L) {
				status = "OUTDATED";
			}
		}
		// The status is written only after validation and the age check, so a search failure here
		// is printed and leaves the saved topic at IN_USE.
		Topic myTopic = null;
		try {
			TopicDAO topicDao = new TopicDAO();
			TopicDAO topicDAO = new TopicDAO();
			myTopic = (Topic) topicDAO.find(topicID);
			myTopic.setStatus(status);
			topicDao.save(myTopic);
		} catch (PersistenceException e) {
			String errMsg = MessageFormat
					.format("Unable to update the status for patient {0} with HIS record {1} with the admission date of {2}.",
							new Object[] {
									myTopic.getPatient().getFullName(),
									myTopic.getName(), myTopic.getAdmitDate() });
			LogUtils.log(errMsg, AssessmentUtil.class.getPackage().getName(),
					e);
		} catch (SearchException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs Vut.ValidateAsmtIS on the stream. With no messages it adds a header for name, then a
	 * passed line and a blank line, and returns false. With messages it returns true only when the
	 * last one is the fatal line, which it removes from the collection in justErrorCheck mode
	 * before adding a fatal notice to results. Other messages return false and add nothing.
	 */
	public static boolean appendEW(String customMsg, InputStream assID,
			boolean doNotDisplayWarnings, String name, boolean justErrorCheck,
			List<String> results) {
		boolean editErrors = false;
		ArrayList<String> collection = Vut.ValidateAsmtIS(assID,
				doNotDisplayWarnings, justErrorCheck);
		if (collection.size() <= 0) {
			boolean warning = false;
			// The warning scan covers every entry already in results, including those left by
			// earlier records that share the list, so one earlier "[WARNING]" marks later clean
			// records as passed with warnings.
			for (int i = 0; i < results.size(); i++) {
				String x = (String) results.get(i);
				if (x.contains("[WARNING]")) {
					warning = true;
					break;
				}
			}
			results.add("#Validation Results for: " + name);
			if (warning) {
				results
						.add("-HIS record has passed with warning(s).");
			} else {
				results
						.add("-HIS record has passed without error or warning.");
			}
			results.add(" ");
			return editErrors;
		}
		if (((String) collection.get(collection.size() - 1))
				.equals("Fatal Errors, setting status to DATA_ENTRY")) {
			if (justErrorCheck) {
				collection.remove(collection.size() - 1);
			}
			results.add(" ");
			results.add("Fatal Errors, setting status to DATA_ENTRY");
			results.add(" ");
			editErrors = true;
		}

		return editErrors;
	}

	/**
	 * Appends nothing when ans is empty or the question is A1600 or ASMNTDT, so callers skip the row
	 * by checking the buffer length; a caller that emits several rows takes a new buffer for each.
	 * Rows built without assDet go through appendInsRP with row '0' and parent NULL.
	 * Assessment-determination rows escape backslash, quote, double quote and underscore; for
	 * example, O'B becomes O\'B.
	 */
	private static void appendIns(StringBuffer insertStatement, String topicID,
			String name, String ans, String desc, boolean assDet,
			ArrayList<String> specialItemInsList) {
		String ins;
		if (ans.length() > 0) {
			if (!assDet) {
				appendInsRP(insertStatement, topicID, name, ans, desc, "'0'",
						"NULL"); // R=row P=parent
			} else {
				ans = ans.replace("\\", "\\\\").replace("'", "\\'").replace(
						"\"", "\\\"").replace("_", "\\_");
				desc = desc.replace("\\", "\\\\").replace("'", "\\'").replace(
						"\"", "\\\"").replace("_", "\\_");

				if ((!name.equalsIgnoreCase("A1600"))
						&& (!name.equalsIgnoreCase("ASMNTDT"))) {
					ins = "('" + Database.createId() + "', '" + topicID
							+ "', '" + name + "', '" + desc + "', '" + ans
							+ "') ";
					insertStatement.append(ins);
				}
			}
		}
	}

	/**
	 * Builds one row string of the form ('id', 'topic', 'name', 'desc', row, 'ans', parent)
	 * followed by ", ". row and parent are inserted without quotes, so callers pass them already
	 * quoted or as NULL. Backslash, single quote and double quote are escaped but not underscore;
	 * for example O'B becomes O\'B.
	 */
	private static void appendInsRP(StringBuffer insertStatement,
			String topicID, String name, String ans, String desc, String row,
			String parent) {
		ans = ans.replace("\\", "\\\\").replace("'", "\\'").replace("\"",
				"\\\"");
		desc = desc.replace("\\", "\\\\").replace("'", "\\'").replace("\"",
				"\\\"");
		String ins = "('" + Database.createId() + "', '" + topicID + "', '"
				+ name + "', '" + desc + "', " + row + ", '" + ans + "', "
				+ parent + "), ";
		insertStatement.append(ins);
	}

	/**
	 * Walks the categories and questions that DataModelUtil.hideCategories and hideQuestions
	 * return for the data-model topic. Each named question becomes a list of [topicID, name,
	 * answer, description, assDet, specialItemInsList]. Checkbox answers follow the same "1", "-"
	 * and "0" rules as processDocAssDeter, but take descriptions from the data model. Any
	 * exception is logged and the entries gathered so far are returned.
	 */
	private ArrayList<ArrayList<Object>> processDoc(
			org.ifmc.qms.topic.Topic topic, Properties xmlData,
			List<String> results, String topicID, boolean assDet,
			ArrayList<String> specialItemInsList) {
		List<Category> el = DataModelUtil.hideCategories(topic);
		Iterator<Category> it = el.iterator();
		Category cat = null;
		List<Question> q;
		Iterator<Question> ques;
		Question question;
		ArrayList<ArrayList<Object>> insertList = new ArrayList<ArrayList<Object>>();

		String name = "";
		String nameStr;

		StringBuffer ansCollect = new StringBuffer();
		StringBuffer addToArray = new StringBuffer();
		boolean addQuestionToArray;

		String getAns = "";

		String descStr = "";

		String getXmlAns = "";

		try {
			while (it.hasNext()) {
				cat = (Category) it.next();
				q = DataModelUtil.hideQuestions(cat);
				ques = q.iterator();
				while (ques.hasNext()) {
					question = (Question) ques.next();
					Display display = question.getDisplayType();
					name = question.getName();
					if (!name.equals("")) {
						nameStr = name;
						addQuestionToArray = true;
						// CHECKBOX_2STATE is handled exactly like CHECKBOX.
						if ((display == Display.CHECKBOX)
								|| (display == Display.CHECKBOX_2STATE)) {
							ansCollect.setLength(0);
							addToArray.setLength(0);
							for (org.ifmc.qms.datamodel.Answer dataAnswer : question
									.getAnswer()) {
								getAns = dataAnswer.getName();

								// Look up xml file property
								getXmlAns = xmlData.getProperty(nameStr
										+ getAns, "");
								if (getXmlAns.equalsIgnoreCase("")) {
									getXmlAns = xmlData
											.getProperty(nameStr, "");
								}
								ansCollect.append(getAns);
								// if xml property is 1 insert into database
								if (getXmlAns.equalsIgnoreCase("1")) {
									descStr = dataAnswer.getDescription();
									ArrayList<Object> answers = new ArrayList<Object>();
									answers.add(topicID);
									answers.add(name);
									answers.add(getAns);
									answers.add(descStr);
									answers.add(Boolean.valueOf(assDet));
									answers.add(specialItemInsList);

									insertList.add(answers);
								} else if (getXmlAns.equalsIgnoreCase("-")) {
									descStr = dataAnswer.getDescription();
									ArrayList<Object> answers = new ArrayList<Object>();
									answers.add(topicID);
									answers.add(name);
									answers.add(getAns + "|NA");
									answers.add(descStr);
									answers.add(Boolean.valueOf(assDet));
									answers.add(specialItemInsList);

									insertList.add(answers);
								} else {
									if (getXmlAns.equals("0")) {
										if (addQuestionToArray) {
											addToArray.append(name);
											addToArray.append("#");
											addQuestionToArray = false;
										}
										xProp.setProperty(name + getAns,
												getXmlAns);
									}
								}
							}
							if (addToArray.length() != 0) {
								ansCollect.replace(0, ansCollect.length(),
										ansCollect.toString().replaceAll("-",
												""));
								addToArray.append(ansCollect);
								XList.add(addToArray.toString());
							}
						} else if (display == Display.COMBO) { // OK to insert
																// question
							getXmlAns = xmlData.getProperty(nameStr, "");

							addToArray.setLength(0);
							for (org.ifmc.qms.datamodel.Answer dataAnswer : question
									.getAnswer()) {
								getAns = dataAnswer.getName();

								// Exact, case-sensitive match, and only the first matching answer
								// is taken because of the break.
								if (getAns.equals(getXmlAns)) {
									descStr = dataAnswer.getDescription();
									ArrayList<Object> answers = new ArrayList<Object>();
									answers.add(topicID);
									answers.add(name);
									answers.add(getAns);
									answers.add(descStr);
									answers.add(Boolean.valueOf(assDet));
									answers.add(specialItemInsList);

									insertList.add(answers);
									break;
								}
							}
						} else if ((display == Display.TEXT)
								|| (display == Display.DISPLAYTEXT)) {
							// A TEXT or DISPLAYTEXT question always yields an entry, even when the
							// XML value is empty, so the topic gets an Answer with an empty name.
							getXmlAns = xmlData.getProperty(nameStr, "");
							// A0600A is passed through ImportXML.convertToSSN before storing, the
							// same conversion isDuplicate applies for its message.
							if (name.equalsIgnoreCase("A0600A")) {
								getXmlAns = ImportXML.convertToSSN(getXmlAns);
							}
							ArrayList<Object> answers = new ArrayList<Object>();
							answers.add(topicID);
							answers.add(name);
							answers.add(getXmlAns);
							answers.add(getXmlAns);
							answers.add(Boolean.valueOf(assDet));
							answers.add(specialItemInsList);

							insertList.add(answers);
						} else if ((display == Display.DATE)
								|| (display == Display.DATE_NA)
								|| (display == Display.DATE_ONGOING)
								|| (display == Display.DATE_ONLY)
								|| (display == Display.BIRTH)) {
							// BIRTH is converted here along with the date types, unlike the model
							// walk; xmlToAnsDate yields null for a digit string that matches the
							// pattern but fails the strict parse.
							getXmlAns = xmlData.getProperty(nameStr, "");
							ArrayList<Object> answers = new ArrayList<Object>();
							answers.add(topicID);
							answers.add(name);
							answers.add(xmlToAnsDate(getXmlAns));
							answers.add(xmlToAnsDate(getXmlAns));
							answers.add(Boolean.valueOf(assDet));
							answers.add(specialItemInsList);

							insertList.add(answers);
						}
					}
				}
			}
			return insertList;
		} catch (Exception e) {
			LogUtils.log(
					"AssessmentUtil.processDoc: " + e.getMessage(),
					"KH");
		}
		return insertList;
	}

	/**
	 * Chooses the date field by ITM_SBST_CD: "HA" uses A0220, "HD" uses A0270, and "XX" uses A0220
	 * when A0250 is "01" and A0270 otherwise. Any other code returns null. ITM_SBST_CD and the
	 * chosen field must be present, since equals is called on them. A blank "  -  -    " value or
	 * a strict yyyyMMdd parse failure also returns null.
	 */
	public Date calcTargetDate(Properties xmlData) {
		String targetDateStr = "";
		String ascType = xmlData.getProperty("ITM_SBST_CD");

		if (ascType.equals("HA")) {
			targetDateStr = xmlData.getProperty("A0220");
		} else if (ascType.equals("HD")) {
			targetDateStr = xmlData.getProperty("A0270");
		} else if (ascType.equals("XX")) {
			String reasonForRecord = xmlData.getProperty("A0250");
			if (reasonForRecord.equals("01")) {
				targetDateStr = xmlData.getProperty("A0220");
			} else {
				targetDateStr = xmlData.getProperty("A0270");
			}
		}
		if (targetDateStr.equals("")) {
			return null;
		}

		if (targetDateStr.equals("  -  -    ")) {
			return null;
		}

		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		try {
			sdf.setLenient(false);
			Date targetDate = sdf.parse(targetDateStr);
			return targetDate;
		} catch (ParseException e) {
			DataModelUtil.printStackTrace(e);
		}
		return null;
	}

	/**
	 * Accepts only eight digits in yyyyMMdd form with years 1800 to 2099, months 01 to 12 and days
	 * 01 to 31, and returns them as MM-dd-yyyy. The strict parse rejects days beyond the month's
	 * length, such as day 31 in a 30-day month, and returns null. Any string not matching the
	 * pattern, including an empty one, is returned unchanged.
	 */
	private static String xmlToAnsDate(String name) {
		String orig = name;
		String strDate = name;

		if (name.matches("^(18|19|20)\\d\\d(0[1-9]|1[012])(0[1-9]|[12][0-9]|3[01])$")) {
			try {
				SimpleDateFormat sdfSource = new SimpleDateFormat("yyyyMMdd");
				sdfSource.setLenient(false);

				Date date = sdfSource.parse(strDate);
				SimpleDateFormat sdfDestination = new SimpleDateFormat(
						"MM-dd-yyyy");
				strDate = sdfDestination.format(date);
				name = strDate;
			} catch (ParseException pe) {
				return null;
			}
			return name;
		}

		return orig;
	}

	/**
	 * The "1.01" start value is always replaced by what ProjectUtils.getVersion returns for the
	 * application name and the record's target date, which may be null.
	 */
	public String getHospiceDataSpecVersion(Properties prop) throws Exception {
		String hospiceDataSpecVersion = "1.01";

		Date targetDate = calcTargetDate(prop);
		hospiceDataSpecVersion = ProjectUtils.getVersion(APPPlugin.appName(), targetDate);
		return hospiceDataSpecVersion;
	}

	/**
	 * Snapshot of one stacked topic for stackRecords: its id, current status, planned status,
	 * current origId and stored A0250 value.
	 */
	private class AssessmentInfo {
		private String assId;
		private String assStatus;
		private String newStatus;
		private String origId;
		private String reasonForRecord;

		public String getReasonForRecord() {
			return reasonForRecord;
		}

		public String getAssId() {
			return assId;
		}

		public void setAssId(String assId) {
			this.assId = assId;
		}

		public String getAssStatus() {
			return assStatus;
		}

		public void setAssStatus(String assStatus) {
			this.assStatus = assStatus;
		}

		public String getNewStatus() {
			return newStatus;
		}

		public void setNewStatus(String newStatus) {
			this.newStatus = newStatus;
		}

		public String getOrigId() {
			return origId;
		}

		public void setOrigId(String origId) {
			this.origId = origId;
		}

		public void setReasonForRecord(String reasonForRecord) {
			this.reasonForRecord = reasonForRecord;
		}
	}
}

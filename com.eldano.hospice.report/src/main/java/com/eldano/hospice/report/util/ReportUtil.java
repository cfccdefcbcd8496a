/*
 * Static helpers that resolve a topic's time period, project resources and data models, and turn
 * their question definitions into report rows. In the main path, createReportQuestions loads the
 * stored topic by id and picks a TimePeriod by target date or version, with fallbacks. It then
 * loads the topic's resources and the matching assessment determination model.
 * putTopicIntoReportTables builds measure rows from the topic's visible categories and
 * determination rows from that model. getTopicQuestions instead flattens question codes into plain
 * strings. The private loaders catch exceptions and return null, so callers check results for
 * null.
 */
package com.eldano.hospice.report.util;

import com.eldano.app.APPPlugin;
import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.dao.Activator;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.ReportAssDeterQuestions;
import com.eldano.hospice.dao.dt.ReportMeasureQuestions;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.util.CommonManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.hibernate.SessionFactory;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class ReportUtil {

	private static CommonManager commonManager;

	/**
	 * Returns the first period of the current project whose start and end equal the arguments
	 * exactly, as Date.equals compares them, or null when none does.
	 */
	public static TimePeriod getTimePeriodForSelectedDates(Date startDate,
			Date endDate) {
		Collection<TimePeriod> timePeriods = ProjectUtils
				.getTimePeriodsForCurrentProject(APPPlugin.appName());
		for (Iterator i = timePeriods.iterator(); i.hasNext();) {
			TimePeriod tp = (TimePeriod) i.next();
			Date selStartDate = ((XMLCalendar)(Object)tp.getStartDate()).getDate();
			Date selEndDate = ((XMLCalendar)(Object)tp.getEndDate()).getDate();
			if (selStartDate.equals(startDate) && selEndDate.equals(endDate)) {
				return tp;
			}
		}
		return null;
	}

	public static String getVersion(String topicName, Date date,
			String perspective) {
		String version = ProjectUtils.getVersion(APPPlugin.appName(),
				topicName, date);
		return version;
	}

	public static SessionFactory getSessionFactory() throws HibernateException {
		SessionFactory s = Activator.getDefault().getSessionFactory();
		return s;
	}

	/**
	 * Collects question codes from the topic, then the Facility, Patient and Assessment models in
	 * that order. A missing model is skipped, duplicates are kept, and a null topic gives null.
	 */
	public static ArrayList<String> getTopicQuestions(Topic topic,
			Date admitDate, TimePeriod tp) {
		if (topic != null) {

			ArrayList<String> questions = new ArrayList<String>();

			// get the set of questions for the topic
			List<Category> categories = DataModelUtil.hideCategories(topic);
			getQuestionsFromTopicsModel(categories, questions);

			// getProjectResourcesModel loads by model name only, so tp and admitDate do not change
			// which Facility, Patient or Assessment model is read.
			QMSProjectResources pr = getProjectResourcesModel(tp, "Facility",
					admitDate);
			if (pr != null) {

				Model model = pr.getModel();
				if (model != null) {

					List<Category> fCategories = model.getCategory();

					getQuestionsFromTopicsModel(fCategories, questions);
				}
			}

			pr = getProjectResourcesModel(tp, "Patient", admitDate);
			if (pr != null) {

				Model model = pr.getModel();
				if (model != null) {

					List<Category> rCategories = model.getCategory();

					getQuestionsFromTopicsModel(rCategories, questions);
				}
			}

			pr = getProjectResourcesModel(tp, "Assessment", admitDate);
			if (pr != null) {

				Model model = pr.getModel();
				if (model != null) {

					List<Category> aCategories = model.getCategory();

					getQuestionsFromTopicsModel(aCategories, questions);
				}
			}

			return questions;
		}

		return null;
	}

	public static Topic getTopic(String topicName, Date admitDate, TimePeriod tp) {

		// tp must not be null, since getProjectResources reads its start and end dates; null comes
		// back when loading fails or the resources hold no topic.
		QMSProjectResources pr = getProjectResources(tp, topicName, admitDate);

		if (pr == null) {
			return null;
		}
		if (pr != null) {

			Topic topic = pr.getTopic();
			if (topic != null) {
				return topic;
			}
		}

		return null;

	}

	/**
	 * Same loading as getTopic but returns the whole resource set, or null when loading fails.
	 */
	public static QMSProjectResources getResources2(String topicName,
			Date admitDate, TimePeriod tp) {

		QMSProjectResources pr = getProjectResources(tp, topicName, admitDate);
		return pr;

	}

	/**
	 * Appends to the caller's list in category order, then question order, using only the
	 * questions hideQuestions returns.
	 */
	private static void getQuestionsFromTopicsModel(List<Category> categories,
			ArrayList<String> questions) {
		for (Iterator<Category> i = categories.iterator(); i.hasNext();) {
			Category cat = i.next();

			// get list of questions for category
			List<Question> categoryQuestions = DataModelUtil
					.hideQuestions(cat);

			for (Iterator<Question> j = categoryQuestions.iterator(); j
					.hasNext();) {
				Question question = j.next();
				// display type 1: one entry per answer
				if (question.getDisplayType().getValue() == 1) {
					EList<Answer> answers = question.getAnswer();
					for (Iterator<Answer> k = answers.iterator(); k.hasNext();) {
						Answer answer = k.next();
						if ((question.getName().equals("O0100_1"))
								|| (question.getName().equals("O0100_2"))) {
							// the answer name goes between "O0100" and the question suffix
							String temp = "O0100" + answer.getName()
									+ question.getName().substring(6);
							questions.add(temp);
						} else {
							questions.add(question.getName()
									+ answer.getName());
						}

					}
				} else {
					// Any other display type adds the question name once.
					questions.add(question.getName());
				}
			}

		}
	}

	/**
	 * Returns null when the stored topic, its time period or its resources cannot be found;
	 * otherwise the two question lists for that topic.
	 */
	public static ReportQuestionInfo createReportQuestions(String topicId) {

		// Calls the private lookup by id, not the resource-based getTopic overload; an unknown id
		// makes daos.get(0) throw, which is not caught here.
		com.eldano.hospice.dao.dt.Topic abs = getTopic(topicId);

		if (abs == null) {
			return null;
		}

		Date assessmentDate = abs.getAbstractionDate();
		String topicName = abs.getName();

		// get version for selected time period
		TimePeriod tp = null;
		// With a target date, the period is looked up by that date; if one is found but its
		// version differs from the stored topic's version, the lookup is redone by version, which
		// may yield null.
		if (abs.getTargetDate() != null) {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin
					.appName(), topicName, abs.getTargetDate());
			if ((tp != null) && (!tp.getVersion().equals(abs.getVersion()))) {
				tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin
						.appName(), topicName, abs.getVersion());
			}
		} else {
			// get time period for the selected version
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin
					.appName(), topicName, abs.getVersion());
		}

		// If the target-date lookup found nothing, this is the first lookup by version; on the
		// other paths it repeats one already made.
		if (tp == null) {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin
					.appName(), abs.getName(), abs.getVersion());
		}

		// Last fallback: the period registered under version "3.0".
		if (tp == null) {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin
					.appName(), abs.getName(), "3.0");
		}

		if (tp == null) {
			LogUtils.log("ReportUtil - could not find timeframe for: "
					+ assessmentDate, "pvw");
			return null;
		}

		// Resources come from the period's start and end dates; assessmentDate is passed but not
		// used by the loader.
		QMSProjectResources pr = getProjectResources(tp, topicName,
				assessmentDate);

		if (pr == null) {
			LogUtils.log("ReportUtil - could not resources for: " + topicName
					+ " : " + assessmentDate, "pvw");
			return null;
		}
		ReportQuestionInfo rb = null;
		if (pr != null) {
			ISession session = SessionManager.newInstance().getSession(
					PerspectiveUtils.getCurrentPerspectiveId());
			String currentUserId = null;
			// Rows are stamped with the logged-in user's id, or "SYSTEM" when the session holds no
			// user.
			User currentUser = (User) session
					.getAttribute("USER");
			if (currentUser == null) {
				currentUserId = "SYSTEM";
			} else {
				currentUserId = currentUser.getId();
			}
			Topic topic = pr.getTopic();
			// now open up the model
			Project project = ProjectUtils.getProject();
			Model model = null;

			EList<org.ifmc.qms.project.Model> models = project.getModel();
			Iterator<org.ifmc.qms.project.Model> iter = models.iterator();
			org.ifmc.qms.project.Model mod = null;

			pr = getProjectResourcesModel(tp, "Assessment", assessmentDate);

			// The determination model is found by comparing each project model's name with the XML
			// name derived from the resource topic's version.
			String assessmentXML = DataModelUtil.getAssessmentDeterminationXMLName(topic
					.getVersion(), false);

			// If no model name matches, mod stays null and so does the model.
			while (iter.hasNext()) {
				org.ifmc.qms.project.Model candidate = iter.next();
				if (candidate.getName().equals(assessmentXML)) {
					mod = candidate;
					break;
				}
			}
			PluginResourceManager prm = new PluginResourceManager();
			model = prm.loadModel(mod);
			rb = putTopicIntoReportTables(topic, abs, currentUserId, session, model);
			
			return rb;

		}
		return rb;
	}

	/**
	 * Returns the first topic with this id. On SearchException null is returned. An empty result
	 * throws from get(0).
	 */
	private static com.eldano.hospice.dao.dt.Topic getTopic(String topicId) {
		LogUtils.log("topicId is: " + topicId, "pvw");
		CriteriaQuery cq = new CriteriaQuery();
		com.eldano.hospice.dao.dt.Topic abs = new com.eldano.hospice.dao.dt.Topic();

		cq = new CriteriaQuery();
		TopicDAO topicDAO = new TopicDAO();
		cq.add(new Criterion[] { Restrictions.eq("id", topicId) });
		try {
			List<com.eldano.hospice.dao.dt.Topic> daos = topicDAO.find(cq);
			abs = (com.eldano.hospice.dao.dt.Topic) daos.get(0);
		} catch (SearchException e1) {
			e1.printStackTrace();
			abs = null;
		}
		return abs;
	}

	/**
	 * Loads the topic's resources for tp's date range; any exception is printed and null returned,
	 * and admitDate is not used.
	 */
	private static QMSProjectResources getProjectResources(TimePeriod tp,
			String topicName, Date admitDate) {
		QMSProjectResources pr = null;
		Date startDate = ((XMLCalendar)(Object)tp.getStartDate()).getDate();
		Date endDate = ((XMLCalendar)(Object)tp.getEndDate()).getDate();
		PluginResourceManager prm = new PluginResourceManager();
		commonManager = CommonManager.newInstance();
		try {
			pr = prm.loadTopicResources(topicName, startDate, endDate);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return pr;

	}

	/**
	 * Loads resources by model name; any exception is printed and null returned, and tp and
	 * admitDate are not used.
	 */
	private static QMSProjectResources getProjectResourcesModel(TimePeriod tp,
			String topicName, Date admitDate) {
		QMSProjectResources pr = null;
		PluginResourceManager prm = new PluginResourceManager();
		commonManager = CommonManager.newInstance();
		try {
			pr = prm.loadModelResources(topicName);
		} catch (Exception e2) {
			e2.printStackTrace();
		}

		return pr;

	}

	/**
	 * Builds measure rows from the topic's visible categories and determination rows from every
	 * question of model; abs must have a patient with a provider, and model must be non-null.
	 */
	private static ReportQuestionInfo putTopicIntoReportTables(Topic topic,
			com.eldano.hospice.dao.dt.Topic abs, String userId,
			ISession session, Model model) {
	
		ReportQuestionInfo rb = new ReportQuestionInfo();

		// get the set of questions for the topic
		String state = abs.getPatient().getProvider().getFacilityStateCode();
		// The facility state code is put in the session under "visibleState" before the topic's
		// categories are fetched.
		session.setAttribute("visibleState", state);
		List<Category> categories = DataModelUtil.hideCategories(topic);

		// Four fixed codes that get rows although they are not questions of the topic; each entry
		// is removed once added, so it is added at most once.
		Map<String, String> extraQuestions = new HashMap<String, String>();
		extraQuestions.put("A0100A", "NPI");
		extraQuestions.put("A0100B", "CCN");
		extraQuestions.put("A0550", "Patient ZIP Code");
		extraQuestions.put("A1400", "Payor Information");

		List<ReportMeasureQuestions> rmqList = new ArrayList<ReportMeasureQuestions>();

		// now add them
		for (Iterator<Category> i = categories.iterator(); i.hasNext();) {
			Category cat = i.next();

			// get list of questions for category
			List<Question> categoryQuestions = DataModelUtil
					.hideQuestions(cat);

			for (Iterator<Question> j = categoryQuestions.iterator(); j
					.hasNext();) {
				ReportMeasureQuestions rmq = null;
				rmq = new ReportMeasureQuestions();
				Question question = j.next();

				// extra questions are added once, ahead of the first question whose code sorts after them
				if (cat.getDescription().equalsIgnoreCase("Section A  Administrative Information")
						|| cat.getDescription().equalsIgnoreCase("Inactivation Request")) {
					// The copy is iterated while entries are removed from extraQuestions, which
					// avoids a ConcurrentModificationException. If the first question here is
					// "A0200", then A0100A and A0100B sort before it and are added ahead of it in
					// HashMap order, while A0550 and A1400 wait; codes sorting after every
					// question in these categories are never added.
					Map<String, String> extraQuestionsClone = new HashMap<String, String>(extraQuestions);
					for (Map.Entry<String, String> pair : extraQuestionsClone.entrySet()) {
						String eqKey = pair.getKey();
						if (eqKey.compareToIgnoreCase(question.getName()) < 0) {
							addExtraRmqQuestions(eqKey, pair.getValue(), topic, abs, cat, userId, rmqList);
							extraQuestions.remove(eqKey);
						}
					}
				}
		
				rmq.setAssessmentName(topic.getName());
				rmq.setAssessmentVersion(topic.getVersion());
				rmq.setTopicId(abs.getId());
				rmq.setCategory(cat.getDescription());
				rmq.setUserId(userId);

				rmq.setShortDescription(question.getShortdescription());
				rmq.setDescription(question.getDescription());
				// The display type's numeric value is stored as a string, so 1 becomes "1".
				rmq.setDisplayType((new Integer(question.getDisplayType()
						.getValue())).toString());
				rmq.setQuestionCode(question.getName());
				rmqList.add(rmq);
			}

		}

		// now do the model

		List<ReportAssDeterQuestions> radList = new ArrayList<ReportAssDeterQuestions>();
		// Unlike the topic's questions, the model's are taken straight from each category without
		// hideQuestions, and all go under the fixed category "ASSESSMENT DETERMINATION".
		categories = model.getCategory();
		// now add them
		for (Iterator<Category> i = categories.iterator(); i.hasNext();) {
			Category cat = i.next();

			// get list of questions for category
			EList<Question> categoryQuestions = cat.getQuestion();

			for (Iterator<Question> j = categoryQuestions.iterator(); j
					.hasNext();) {
				ReportAssDeterQuestions raq = null;
				raq = new ReportAssDeterQuestions();
				Question question = j.next();

				raq.setAssessmentName(topic.getName());
				raq.setAssessmentVersion(topic.getVersion());
				raq.setTopicId(abs.getId());
				raq.setCategory("ASSESSMENT DETERMINATION");
				raq.setUserId(userId);

				raq.setShortDescription(question.getShortdescription());
				raq.setDescription(question.getDescription());
				raq.setDisplayType((new Integer(question.getDisplayType()
						.getValue())).toString());
				raq.setQuestionCode(question.getName());
				radList.add(raq);
			}

		}
		rb.setReportAssDeterList(radList);
		rb.setReportMeasureList(rmqList);
		return rb;
	}

	/**
	 * Builds a measure row for a code with no question in the model: the given text becomes the
	 * short description, no long description is set, and display type is fixed at "14".
	 */
	public static void addExtraRmqQuestions(String questionName,
			String questionDescription, Topic topic,
			com.eldano.hospice.dao.dt.Topic abs, Category cat, String userId,
			List<ReportMeasureQuestions> rmqList) {
		ReportMeasureQuestions rmq = new ReportMeasureQuestions();
		rmq.setAssessmentName(topic.getName());
		rmq.setAssessmentVersion(topic.getVersion());
		rmq.setTopicId(abs.getId());
		rmq.setCategory(cat.getDescription());
		rmq.setUserId(userId);
		rmq.setShortDescription(questionDescription);
		rmq.setDisplayType("14");
		rmq.setQuestionCode(questionName);
		rmqList.add(rmq);
	}
}

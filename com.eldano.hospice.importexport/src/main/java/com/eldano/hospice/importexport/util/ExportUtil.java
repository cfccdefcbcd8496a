package com.eldano.hospice.importexport.util;

import com.eldano.app.PluginResourceManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.EList;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.ExportType;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.util.DataModelUtil;

/**
 * This class contains utility methods for use during export of HIS records.
 * 
 */
public class ExportUtil {

	/**
	 * Facility questions left out of the export for topics whose name
	 * contains "XX".
	 */
	private static final String[] inactiveXXFacilityFields = { "A0100A",
			"A0100B" };
	
	/**
	 * Patient questions left out of the export for topics whose name
	 * contains "XX".
	 */
	private static final String[] inactiveXXPatientFields = { "A0500B",
	"A0500D", "A0600B", "A0700", "A1000" };

	/**
	 * Creates a list of the questions on the passed in topic and on the
	 * facility, patient and assessment models that are exportable.
	 * 
	 * @param topic
	 *            the topic that contains the questions
	 * 
	
	 * @param assessmentDate
	 * @param tp
	 *            the time period
	 * 
	 * @return the question names for all of the exportable questions, or
	 *         null if the topic is null
	 */
	public static ArrayList<String> getTopicQuestions(Topic topic,
			Date assessmentDate, TimePeriod tp) {
		// Names are collected in this order: topic, facility, resident, then assessment. A null
		// topic gives null, not an empty list.
		if (topic != null) {
			ArrayList<String> questions = new ArrayList<String>();
			getQuestionsFromTopicsModel(DataModelUtil.hideCategories(topic),
					questions);
			// get the facility fields from the datamodel
			QMSProjectResources pr = getProjectResourcesModel(tp, "Facility",
					assessmentDate);
			// When a model does not load, its questions and the matching "XX" removals are both
			// skipped.
			if (pr != null) {
				Model model = pr.getModel();
				if (model != null) {
					getQuestionsFromTopicsModel(model.getCategory(), questions);
				}
				// The removals run against the whole list gathered so far, so topic questions with
				// these names are dropped too. Only the first occurrence of each name is removed.
				if (topic.getName().contains("XX")) {
					Iterator quesName = java.util.Arrays
							.asList(inactiveXXFacilityFields).iterator();
					while (quesName.hasNext()) {
						String questionName = (String) quesName.next();
						if (questions.contains(questionName)) {
							questions.remove(questionName);
						}
					}
				}
			}
			// get the patient fields from the data model
			pr = getProjectResourcesModel(tp, "Patient", assessmentDate);
			if (pr != null) {
				Model model = pr.getModel();
				if (model != null) {
					getQuestionsFromTopicsModel(model.getCategory(), questions);
				}
				if (topic.getName().contains("XX")) {
					Iterator quesName = java.util.Arrays
							.asList(inactiveXXPatientFields).iterator();
					while (quesName.hasNext()) {
						String questionName = (String) quesName.next();
						if (questions.contains(questionName)) {
							questions.remove(questionName);
						}
					}
				}
			}

			// get the assessment fields from the data model
			pr = getProjectResourcesModel(tp, "Assessment", assessmentDate);
			if (pr != null) {
				Model model = pr.getModel();
				if (model != null) {
					getQuestionsFromTopicsModel(model.getCategory(), questions);
				}
			}

			return questions;
		}
		return null;
	}

	/**
	 * Takes a list of categories and adds all of the exportable questions
	 * they contain to the passed in list.
	 * 
	 * @param el
	 *            the categories holding the questions to be added to the list
	 * @param questions
	 *            the list that all questions will be added to
	 */
	private static void getQuestionsFromTopicsModel(List<Category> el,
			List<String> questions) {
		// add questions in current category to list
		for (Iterator<Category> it = el.iterator(); it.hasNext();) {
			Category cat = it.next();
			List<Question> q = DataModelUtil.hideQuestions(cat);
			for (Iterator<Question> ques = q.iterator(); ques.hasNext();) {
				Question question = ques.next();
				// Only questions marked for export are listed.
				if (question.getExport() == ExportType.TRUE) {
					// display type 1: one entry per answer
					if (question.getDisplayType().getValue() == 1) {
						// One name per answer, joining the question and answer names with no
						// separator. For example, question "Q1" with answers "A" and "B" gives
						// "Q1A" and "Q1B".
						EList<Answer> a = question.getAnswer();
						for (Iterator<Answer> ans = a.iterator(); ans
								.hasNext();) {
							Answer answer = ans.next();
							questions.add(question.getName()
									+ answer.getName());
						}
					} else {
						questions.add(question.getName());
					}
				}
			}
		}
	}

	/**
	 * Loads the project resources for the topic passed in.
	 */
	private static QMSProjectResources getProjectResourcesModel(TimePeriod tp,
			String topicName, Date admitDate) {
		QMSProjectResources pr = null;
		PluginResourceManager prm = new PluginResourceManager();
		try {
			pr = prm.loadModelResources(topicName);
		} catch (Exception e) {
			// A load failure is printed and the method returns null, which callers treat as no
			// model.
			e.printStackTrace();
		}
		return pr;
	}
}

package com.eldano.hospice.topic.util;

import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.Measure;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.TopicDAOUtil;
import com.eldano.hospice.topic.CARTTopicRequest;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.emf.ecore.EObject;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.datamodel.Row;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.util.DataModelUtil;

/**
 * The Class TopicModelToDAO extracts data from topic and ports it to topic dao
 * object.
 */
public class TopicModelToDAO {

	/**
	 * Convert topic to DAO.
	 * 
	 * @param m
	 *            the topic model
	 * @return the topic dao
	 */
	public static com.eldano.hospice.dao.dt.Topic transformToDAO(
			Model m) {

		TopicManager topicManager = ModuleUtil.getCurrentTopicManager();
		// The current module request must be a CARTTopicRequest. Its DAO is updated in place; when
		// absent, a new one is created and stored back on the request.
		com.eldano.hospice.dao.dt.Topic topicDAO = (com.eldano.hospice.dao.dt.Topic) ((CARTTopicRequest) (Object) topicManager
				.getModuleRequest()).getTopicDAO();
		org.ifmc.qms.topic.Topic topicModel = (org.ifmc.qms.topic.Topic) m;

		if (topicDAO == null) {
			topicDAO = new com.eldano.hospice.dao.dt.Topic();
			((CARTTopicRequest) (Object) topicManager.getModuleRequest()).setTopicDAO(topicDAO);
		}
		
		topicDAO.setStatus(topicModel.getStatus());
		topicDAO.setName(topicModel.getName());
		topicDAO.setVersion(topicModel.getVersion());
		topicDAO.setPatient(((CARTTopicRequest) (Object) topicManager
				.getModuleRequest()).getPatient());
		
		DemographicUtil.mapDemographicToDAO(topicModel.getDemographic(), topicDAO);
		setQuestions(topicDAO.getAnswers(), DataModelUtil.getQuestions(topicModel));
		setRules(topicDAO.getMeasures(), topicModel.getRule());

		return topicDAO;
	}

	
	/**
	 * Sets questions. Using the questions' names the matching dao answers
	 * are found, updated or created.
	 * 
	 * @param daoAnswers
	 *            the dao answers
	 * @param modelQuestions
	 *            the questions
	 */
	private static void setQuestions(Set<Answer> daoAnswers, 
			List<org.ifmc.qms.datamodel.Question> modelQuestions) {
		// This set starts with every stored answer. Each answer matched below is taken out, and
		// whatever is left, including answers of questions with no selection, is deleted at the
		// end.
		Set<Answer> remove = new HashSet<Answer>(daoAnswers);
		for (org.ifmc.qms.datamodel.Question modelQuestion : modelQuestions) {

			
			//RESET ALL A0500A, A0500C, A0600A, A0800, and A0900 answers
			if (modelQuestion.getName().equalsIgnoreCase("A0500A")) continue;
			if (modelQuestion.getName().equalsIgnoreCase("A0500C")) continue;
			if (modelQuestion.getName().equalsIgnoreCase("A0600A")) continue;
			if (modelQuestion.getName().equalsIgnoreCase("A0800")) continue;
			if (modelQuestion.getName().equalsIgnoreCase("A0900")) continue;
			
			List<org.ifmc.qms.datamodel.Answer> selected = modelQuestion
					.getSelected();

			// check if any answers are selected for the question
			if (selected.isEmpty())
				continue;

			// get all the selected answers for the question
			Set<Answer> daoSelectedAnswers = TopicDAOUtil.getAnswerForQuestion(
					modelQuestion.getName(), daoAnswers);

			// for each selected answer, update the answer, create answer set,
			// remove the answer from consideration
			for (org.ifmc.qms.datamodel.Answer modelAnswer : selected) {

				// if the question is not of type grid, then set the rowid to
				// zero find the answer if it exists, create if it does not
				// otherwise remove the answer from consideration,
				// update the name and description of the answer
				if (!modelQuestion.getDisplayType().getLiteral()
						.equals(Display.GRID.getLiteral())) {

					// Only non-grid questions store the selected answer itself. A grid question
					// stores only the child answers written below.
					com.eldano.hospice.dao.dt.Answer daoAnswer = TopicDAOUtil.getAnswer(modelAnswer.getName(), daoSelectedAnswers);
					if (daoAnswer == null) {

						// create new answer
						daoAnswer = new com.eldano.hospice.dao.dt.Answer();
						daoAnswer.setName(modelAnswer.getName());
						daoAnswer.setQuestionCode(modelQuestion.getName());
						// Row 0 and a null parent code mark a top-level answer. On load, a
						// non-null parent code is what sends an answer down the grid path.
						daoAnswer.setRowId(0);
						daoAnswer.setParentQuestionCode(null);
						daoAnswers.add(daoAnswer);
					} else {
						// remove from keep list
						remove.remove(daoAnswer);
					}

					// update the name and description of the answer
					daoAnswer.setDescription(modelAnswer.getDescription());
				}

				// build answer values for each question contained within this
				// answer.
				List<org.ifmc.qms.datamodel.Question> gridQuestions = modelAnswer
						.getQuestion();
				for (org.ifmc.qms.datamodel.Question gridQuestion : gridQuestions) {
					// find the answers for questions inside the answer
					Set<com.eldano.hospice.dao.dt.Answer> gridAnswers = TopicDAOUtil
							.getChildAnswerForQuestion(gridQuestion.getName(),
									daoAnswers);
					setChildAnswers(gridAnswers, gridQuestion);
					// add the question answers to the keep list
					remove.removeAll(gridAnswers);
					daoAnswers.addAll(gridAnswers);
				}
			 }
		 }
		//remove unused answers
		daoAnswers.removeAll(remove);
	}

	/**
	 * Sets rules.
	 * 
	 * @param daoMeasures
	 *            the dao measures
	 * @param modelRules
	 *            the model rules
	 */
	private static void setRules(Set<Measure> daoMeasures,
			List<Rule> modelRules) {
		// Measures are matched to rules by name. A stored measure with no rule of that name is
		// dropped, and a new name adds a measure.
		Set<Measure> remove = new HashSet<Measure>(daoMeasures);
		for (Rule rule : modelRules) {
			com.eldano.hospice.dao.dt.Measure measure = TopicDAOUtil
					.getMeasure(rule.getName(), daoMeasures);
			if (measure == null) {
				measure = new com.eldano.hospice.dao.dt.Measure();
				measure.setName(rule.getName());
				daoMeasures.add(measure);
			} else {
				// removing it from the D-S list,
				remove.remove(measure);
			}
		}

		// removing all entries from the measure set that didn't have a matching
		// rule name in the model
		daoMeasures.removeAll(remove);
	}

	
	/**
	 * Sets child answers. for the given questions find the answer and create
	 * one or update the values for the existing one. loop through each of the
	 * answer list and check to see if we can update any of the existing ones
	 * with the one defined in the topic
	 * 
	 * @param daoChildAnswers
	 *            the dao child answers
	 * @param modelQuestion
	 *            the model question
	 */
	private static void setChildAnswers(Set<com.eldano.hospice.dao.dt.Answer> daoChildAnswers,
			org.ifmc.qms.datamodel.Question modelQuestion) {

		// find the parent question that contains the answer holding this question
		EObject question = ((EObject) modelQuestion).eContainer().eContainer();
		// The question must sit in an Answer that sits in a Question, or this cast fails.
		Question parentQuestion = (Question) question;

		Set<com.eldano.hospice.dao.dt.Answer> remove = new HashSet<com.eldano.hospice.dao.dt.Answer>(
				daoChildAnswers);
		List<org.ifmc.qms.datamodel.Row> rows = modelQuestion.getRow();
		for (org.ifmc.qms.datamodel.Row row : rows) {

			// loop through all the answers for a question and find the
			// corresponding topic dao answer using the row
			Set<com.eldano.hospice.dao.dt.Answer> daoRowAnswers = TopicDAOUtil
					.getAnswerForRow(rows.indexOf(row), daoChildAnswers);
			List<org.ifmc.qms.datamodel.Answer> modelSelected = null;

			modelSelected = row.getSelected();

			// for each of the selected answers, update the child answer
			for (org.ifmc.qms.datamodel.Answer modelAnswer : modelSelected) {
				com.eldano.hospice.dao.dt.Answer childAnswer = TopicDAOUtil.getAnswer(
						modelAnswer.getName(), daoRowAnswers);
				if (childAnswer == null) {
					// create new answer
					childAnswer = new com.eldano.hospice.dao.dt.Answer();
					childAnswer.setName(modelAnswer.getName());
					childAnswer.setRowId(rows.indexOf(row));

					childAnswer.setQuestionCode(modelQuestion.getName());
					childAnswer.setParentQuestionCode(parentQuestion.getName());
					daoChildAnswers.add(childAnswer);
				} else {
					remove.remove(childAnswer);
				}
				childAnswer.setDescription(modelAnswer.getDescription());
			}
		}
		// remove unused children nodes.
		daoChildAnswers.removeAll(remove);
	}

}

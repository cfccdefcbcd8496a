package org.ifmc.qms.module.util;

import java.util.ArrayList;
import java.util.List;

import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.topic.Topic;

/**
 * The questions of a topic model.
 */
public class TopicModelUtil {

	/**
	 * The questions of the topic's categories in order; with nested, each followed by the questions that its
	 * answers hold (the columns of a grid).
	 */
	public static List<Question> getQuestions(Topic topic, boolean nested) {
		List<Question> questions = new ArrayList<Question>();
		for (Category category : topic.getCategory()) {
			for (Question question : category.getQuestion()) {
				add(questions, question, nested);
			}
		}
		return questions;
	}

	private static void add(List<Question> questions, Question question, boolean nested) {
		questions.add(question);
		if (nested) {
			for (Answer answer : question.getAnswer()) {
				for (Question child : answer.getQuestion()) {
					add(questions, child, true);
				}
			}
		}
	}
}

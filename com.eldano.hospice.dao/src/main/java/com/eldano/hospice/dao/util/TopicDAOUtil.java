/*
 * Static filters over sets of Answer and Measure. getAnswer and getMeasure return the first name
 * match in the set's iteration order, or null when none matches. The other methods collect every
 * match into a new HashSet, which is empty when nothing matches.
 */
package com.eldano.hospice.dao.util;

import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.Measure;

import java.util.HashSet;
import java.util.Set;

public class TopicDAOUtil {

	public static Answer getAnswer(String name, Set<Answer> daoAnswers) {

		for (Answer answer : daoAnswers) {
			if (answer.getName().equals(name)) {
				return answer;
			}
		}
		return null;
	}

	public static Measure getMeasure(String name, Set<Measure> daoMeasures) {

		for (Measure measure : daoMeasures) {
			if (measure.getName().equals(name)) {
				return measure;
			}
		}
		return null;
	}

	public static Set<Answer> getAnswerForQuestion(String questionCode, Set<Answer> daoAnswers) {
		HashSet<Answer> results = new HashSet<Answer>(); 
		
		for (Answer answer : daoAnswers) {
			// Ignores case and calls the method on the answer's code, so each answer needs a
			// non-null question code.
			if (answer.getQuestionCode().equalsIgnoreCase(questionCode)) {
				results.add(answer); 
			} 
		}
		return results;  
	}
	
	public static Set<Answer> getChildAnswerForQuestion(String questionCode, Set<Answer> daoAnswers){
		HashSet<Answer> results = new HashSet<Answer>(); 
		
		for (Answer answer : daoAnswers) {
			// Exact match with the arguments reversed, so questionCode must be non-null and
			// answers with null codes are simply skipped.
			if (questionCode.equals(answer.getQuestionCode())) {
				results.add(answer); 
			} 
		}
		return results;  
	}

	public static Set<Answer> getAnswerForRow(int rowId, Set<Answer> daoAnswers) {
		HashSet<Answer> results = new HashSet<Answer>(); 
		
		for (Answer answer : daoAnswers) {
			if (answer.getRowId()==rowId) {
				results.add(answer); 
			} 
		}
		return results;  
	}
}

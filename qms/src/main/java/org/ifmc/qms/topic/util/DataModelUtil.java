package org.ifmc.qms.topic.util;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.emf.ecore.EObject;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.module.util.TopicModelUtil;
import org.ifmc.qms.rcp.util.ProductUtil;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.util.LogUtils;

public class DataModelUtil {

	/** Whether this install is a client of a database server (product.xml). */
	public static boolean isClient() {
		return ProductUtil.getProducts().isClient();
	}

	/** Whether the session's user may only look (the security role "View Only"). */
	public static boolean isUserViewOnly() {
		ISession session = SessionManager.newInstance().getCurrentSession();
		return session != null && "View Only".equals(session.getAttribute("USER_ROLE"));
	}

	/** Whether the user chose to open records read-only (the record search's View Only box). */
	public static boolean isUserTempViewOnly() {
		ISession session = SessionManager.newInstance().getCurrentSession();
		return session != null && "true".equals(session.getAttribute("tempViewOnly"));
	}

	/** Writes the error and its stack to the log; gives the stack as text. */
	public static ByteArrayOutputStream printStackTrace(Throwable t) {
		LogUtils.log(String.valueOf(t.getMessage()), "org.ifmc.qms", t);
		ByteArrayOutputStream stack = new ByteArrayOutputStream();
		t.printStackTrace(new PrintStream(stack, true));
		return stack;
	}

	/** The categories of the model that the session's facility state shows. */
	public static List<Category> hideCategories(Model model) {
		List<Category> visible = new ArrayList<Category>();
		for (Category c : model.getCategory()) {
			if (isVisible(c)) {
				visible.add(c);
			}
		}
		return visible;
	}

	/** The questions of the category that the session's facility state shows. */
	public static List<Question> hideQuestions(Category category) {
		List<Question> visible = new ArrayList<Question>();
		for (Question q : category.getQuestion()) {
			if (isVisible(q)) {
				visible.add(q);
			}
		}
		return visible;
	}

	/**
	 * The name of the project model that holds the assessment determination questions: the project has one,
	 * "Assessment", for every version, and no swing-bed variant.
	 */
	public static String getAssessmentDeterminationXMLName(String version, boolean isSwingBed) {
		return "Assessment";
	}

	public static String getAssessmentDeterminationXMLName(String version) {
		return getAssessmentDeterminationXMLName(version, false);
	}

	/** The top-level question of this name in the model's categories, or null. */
	public static Question getQuestion(Model model, String name) {
		for (Category category : model.getCategory()) {
			for (Question question : category.getQuestion()) {
				if (question.getName().equals(name)) {
					return question;
				}
			}
		}
		return null;
	}

	/** The top-level questions of the topic, category by category. */
	public static List<Question> getQuestions(Topic topic) {
		return TopicModelUtil.getQuestions(topic, false);
	}

	/**
	 * The question of this name inside an answer of a grid question of the topic, or null. A record's rows are
	 * put into it: the answer that holds it becomes selected in the grid question, as when rows are entered.
	 */
	public static Question findAppropriateGridQuestion(Topic topic, String questionCode) {
		for (Question q : TopicModelUtil.getQuestions(topic, true)) {
			if (q.getName().equalsIgnoreCase(questionCode) && q.eContainer() instanceof Answer) {
				Answer answer = (Answer) q.eContainer();
				List<Answer> selected = ((Question) answer.eContainer()).getSelected();
				if (!selected.contains(answer)) {
					selected.add(answer);
				}
				return q;
			}
		}
		return null;
	}

	/** Whether the question's answers come from a code table: it names one, or it is a choice without answers. */
	public static boolean isLookupQuestion(Question question) {
		return question.getLookup() != null
				|| (!Display.SUBJECT_VALUES.contains(question.getDisplayType()) && question.getDisplayType() != Display.GRID
						&& question.getAnswer().isEmpty());
	}

	/** The answer of this name, or null. */
	public static Answer getAnswer(List<Answer> answers, String name) {
		for (Answer a : answers) {
			if (name.equals(a.getName())) {
				return a;
			}
		}
		return null;
	}

	/** The answer of this name among a grid question's answers, or null. */
	public static Answer getGridAnswer(List<Answer> answers, String name) {
		return getAnswer(answers, name);
	}

	/** Shown when it names no states, or names the state in the current session's "visibleState". */
	private static boolean isVisible(EObject o) {
		String states = (String) o.eGet(o.eClass().getEStructuralFeature("states"));
		if (states == null || states.trim().length() == 0) {
			return true;
		}
		ISession session = SessionManager.newInstance().getCurrentSession();
		Object state = session == null ? null : session.getAttribute("visibleState");
		return state != null && Arrays.asList(states.trim().split("\\s+")).contains(state);
	}
}

package org.ifmc.qms.topic.state.result;

import java.util.ArrayList;
import java.util.List;

/**
 * The result of a skip run: the questions that the skip rules disabled.
 */
public class SkipState {

	private final List<String> disabledQuestions = new ArrayList<String>();

	public List<String> getDisabledQuestions() {
		return disabledQuestions;
	}
}

package org.ifmc.qms.module.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.util.ProjectUtils;

/**
 * The measures of the topics.
 */
public class MeasureUtil {

	/**
	 * The measures (rules) of the topic in the time period of these dates; none when the period lacks the
	 * topic. The perspective and application are those of the project definition read.
	 */
	public static List<TopicRule> getMeasureList(Date start, Date end, String topicName, String perspectiveId, String appName) {
		List<TopicRule> measures = new ArrayList<TopicRule>();
		Topic topic = ProjectUtils.loadTopic(topicName, start, end);
		if (topic != null) {
			for (Rule rule : topic.getRule()) {
				measures.add(new TopicRule(rule.getName(), rule.getDescription(), rule.isRequired()));
			}
		}
		return measures;
	}
}

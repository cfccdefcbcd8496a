package org.ifmc.qms.resource.manager;

import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.topic.Topic;

/**
 * The resources loaded for a model or a topic of the project: the question model, and for a topic the
 * topic itself (which is its model too).
 */
public class QMSProjectResources {

	private final Model model;

	private final Topic topic;

	public QMSProjectResources(Model model, Topic topic) {
		this.model = model;
		this.topic = topic;
	}

	public Model getModel() {
		return model;
	}

	public Topic getTopic() {
		return topic;
	}
}

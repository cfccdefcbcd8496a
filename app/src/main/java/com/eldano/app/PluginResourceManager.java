package com.eldano.app;

import java.util.Date;

import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.util.ProjectUtils;

/**
 * Loads the question models that the project definition names: a model, or a topic of a time period, from its
 * location in the plug-in that contributes the project.
 */
public class PluginResourceManager {

	/** The question model of the project model, or null when there is none. */
	public Model loadModel(org.ifmc.qms.project.Model projectModel) {
		return projectModel == null ? null : (Model) ProjectUtils.load(projectModel.getLocation());
	}

	/** The resources of the project model of this name, or null when the project has no such model. */
	public QMSProjectResources loadModelResources(String modelName) {
		for (org.ifmc.qms.project.Model m : ProjectUtils.getProject().getModel()) {
			if (m.getName().equals(modelName)) {
				return new QMSProjectResources(loadModel(m), null);
			}
		}
		return null;
	}

	/**
	 * The resources of the topic in the time period that starts and ends on these dates, or null when no such
	 * period holds the topic.
	 */
	public QMSProjectResources loadTopicResources(String topicName, Date start, Date end) {
		Topic topic = ProjectUtils.loadTopic(topicName, start, end);
		return topic == null ? null : new QMSProjectResources(topic, topic);
	}
}

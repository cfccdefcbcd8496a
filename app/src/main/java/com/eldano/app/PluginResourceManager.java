package com.eldano.app;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.project.TimePeriod;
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
		return projectModel == null ? null : (Model) load(projectModel.getLocation());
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
		for (TimePeriod tp : ProjectUtils.getProject().getTimePeriod()) {
			if (sameDay(tp.getStartDate(), start) && sameDay(tp.getEndDate(), end)) {
				for (org.ifmc.qms.project.Topic t : tp.getTopic()) {
					if (t.getName().equals(topicName)) {
						Topic topic = (Topic) load(t.getLocation());
						return new QMSProjectResources(topic, topic);
					}
				}
			}
		}
		return null;
	}

	private static boolean sameDay(XMLGregorianCalendar day, Date date) {
		return date != null && day.toGregorianCalendar().getTime().equals(date);
	}

	private static EObject load(String location) {
		String plugin = ProjectUtils.getProject().eResource().getURI().segment(1);
		ResourceSet set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMLResourceFactoryImpl());
		return set.getResource(URI.createPlatformPluginURI(plugin + "/" + location, true), true).getContents().get(0);
	}
}

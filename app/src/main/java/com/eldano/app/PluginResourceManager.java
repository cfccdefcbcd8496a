package com.eldano.app;

import java.util.Date;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.util.ProjectUtils;

/**
 * Loads the question models of the project definition: a model by its location in the plug-in that
 * contributes the project, and a topic of a time period from "&lt;topic name&gt;.topic" beside the project
 * definition, in the version of that period.
 */
public class PluginResourceManager {

	/** The question model of the project model, or null when there is none. */
	public Model loadModel(org.ifmc.qms.project.Model projectModel) {
		if (projectModel == null) {
			return null;
		}
		URI project = ProjectUtils.getProject().eResource().getURI();
		return (Model) load(URI.createPlatformPluginURI(project.segment(1) + "/" + projectModel.getLocation(), true));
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
		Project project = ProjectUtils.getProject();
		for (TimePeriod tp : project.getTimePeriod()) {
			if (sameDay(tp.getStartDate(), start) && sameDay(tp.getEndDate(), end)) {
				for (org.ifmc.qms.project.Topic t : tp.getTopic()) {
					if (t.getName().equals(topicName)) {
						Topic topic = (Topic) load(project.eResource().getURI().trimSegments(1)
								.appendSegment(URI.encodeSegment(topicName + ".topic", false)));
						topic.eSet(topic.eClass().getEStructuralFeature("version"), tp.getVersion().toString());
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

	private static EObject load(URI uri) {
		ResourceSet set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMLResourceFactoryImpl());
		return set.getResource(uri, true).getContents().get(0);
	}
}

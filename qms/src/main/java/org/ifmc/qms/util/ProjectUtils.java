package org.ifmc.qms.util;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EObject;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.impl.XMLResourceFactoryImpl;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;

/**
 * Answers questions on the project definition that a plug-in contributes to the extension point
 * org.ifmc.qms.project: its time periods, their versions and topics. The methods that take the
 * application name answer for the project of that name.
 */
public class ProjectUtils {

	public static final String EXTENSION_POINT = "org.ifmc.qms.project";

	private static Project project;

	/** The project definition, read once. */
	public static synchronized Project getProject() {
		if (project == null) {
			IConfigurationElement[] elements = Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT);
			if (elements.length == 0) {
				return null;
			}
			ResourceSet set = new ResourceSetImpl();
			set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMLResourceFactoryImpl());
			Resource resource = set.getResource(URI.createPlatformPluginURI(
					elements[0].getContributor().getName() + "/" + elements[0].getAttribute("file"), true), true);
			project = (Project) resource.getContents().get(0);
		}
		return project;
	}

	public static Project getCurrentProject() {
		return getProject();
	}

	public static Collection<TimePeriod> getTimePeriodsForCurrentProject(String app) {
		Project p = getProject();
		return p != null && p.getName().equals(app) ? p.getTimePeriod() : new ArrayList<TimePeriod>();
	}

	public static List<String> getTopicsNames(String app) {
		List<String> names = new ArrayList<String>();
		for (TimePeriod tp : getTimePeriodsForCurrentProject(app)) {
			for (String name : getTopicsNamesForSelTimePer(tp)) {
				if (!names.contains(name)) {
					names.add(name);
				}
			}
		}
		return names;
	}

	/** The topics of the project: every topic of its time periods. */
	public static String[] getCoreTopicNames(String app) {
		return getTopicsNames(app).toArray(new String[0]);
	}

	public static Collection<String> getTopicsNamesForSelTimePer(TimePeriod tp) {
		List<String> names = new ArrayList<String>();
		for (Topic topic : tp.getTopic()) {
			names.add(topic.getName());
		}
		return names;
	}

	public static List<TimePeriod> getTimePeriodsForSelectedDate(String app, Date date) {
		List<TimePeriod> periods = new ArrayList<TimePeriod>();
		for (TimePeriod tp : getTimePeriodsForCurrentProject(app)) {
			if (contains(tp, date)) {
				periods.add(tp);
			}
		}
		return periods;
	}

	public static List<TimePeriod> getTimePeriodsForVersion(String app, String version) {
		List<TimePeriod> periods = new ArrayList<TimePeriod>();
		for (TimePeriod tp : getTimePeriodsForCurrentProject(app)) {
			if (isVersion(tp, version)) {
				periods.add(tp);
			}
		}
		return periods;
	}

	/** The time period that holds the date and has the topic, or null. */
	public static TimePeriod getTimePeriodForSelectedTopic(String app, String topic, Date date) {
		return getTimePeriodForSelectedTopic(app, topic, date, getTimePeriodsForCurrentProject(app));
	}

	public static TimePeriod getTimePeriodForSelectedTopic(String app, String topic, Date date,
			Collection<TimePeriod> periods) {
		for (TimePeriod tp : periods) {
			if (contains(tp, date) && findTopic(tp, topic) != null) {
				return tp;
			}
		}
		return null;
	}

	/** The time period of the version that has the topic, or null. */
	public static TimePeriod getTimePeriodForSelectedTopic(String app, String topic, String version) {
		for (TimePeriod tp : getTimePeriodsForVersion(app, version)) {
			if (findTopic(tp, topic) != null) {
				return tp;
			}
		}
		return null;
	}

	public static TimePeriod getTimePeriodForSelectedTopicVersion(String app, String topic, String version) {
		return getTimePeriodForSelectedTopic(app, topic, version);
	}

	public static TimePeriod findTimeFrameForDate(Date date) {
		List<TimePeriod> periods = getTimePeriodsForSelectedDate(getProject().getName(), date);
		return periods.isEmpty() ? null : periods.get(0);
	}

	public static TimePeriod findTimeFrameForVersion(String version) {
		List<TimePeriod> periods = getTimePeriodsForVersion(getProject().getName(), version);
		return periods.isEmpty() ? null : periods.get(0);
	}

	public static Topic findTopicInProject(String topic, String version) {
		TimePeriod tp = getTimePeriodForSelectedTopic(getProject().getName(), topic, version);
		return tp == null ? null : findTopic(tp, topic);
	}

	/** The topic of that version in the project of the application, or null. */
	public static Topic findTopicInWorkspaceProject(String app, String topic, String version) {
		TimePeriod tp = getTimePeriodForSelectedTopic(app, topic, version);
		return tp == null ? null : findTopic(tp, topic);
	}

	/** The version of the time period that holds the date and has the topic, or null. */
	public static String getVersion(String app, String topic, Date date) {
		return version(getTimePeriodForSelectedTopic(app, topic, date));
	}

	public static String getVersion(String app, Date date) {
		List<TimePeriod> periods = getTimePeriodsForSelectedDate(app, date);
		return periods.isEmpty() ? null : version(periods.get(0));
	}

	public static String getVersionForSelectedDateAndTopic(List<TimePeriod> periods, String app, Date date,
			String topic) {
		return version(getTimePeriodForSelectedTopic(app, topic, date, periods));
	}

	/** The workspace folder, ending with a separator. */
	public static String getWorkspacePath() {
		return ResourcesPlugin.getWorkspace().getRoot().getLocation().toOSString() + File.separator;
	}

	/**
	 * The topic of that name in the time period that starts and ends on these dates, loaded from its location,
	 * or null when no such period holds the topic.
	 */
	public static org.ifmc.qms.topic.Topic loadTopic(String topicName, Date start, Date end) {
		for (TimePeriod tp : getProject().getTimePeriod()) {
			if (sameDay(tp.getStartDate(), start) && sameDay(tp.getEndDate(), end)) {
				for (Topic t : tp.getTopic()) {
					if (t.getName().equals(topicName)) {
						return (org.ifmc.qms.topic.Topic) load(t.getLocation());
					}
				}
			}
		}
		return null;
	}

	/** The model (or topic) at the location in the plug-in that contributes the project, newly read. */
	public static EObject load(String location) {
		String plugin = getProject().eResource().getURI().segment(1);
		ResourceSet set = new ResourceSetImpl();
		set.getResourceFactoryRegistry().getExtensionToFactoryMap().put("*", new XMLResourceFactoryImpl());
		return set.getResource(URI.createPlatformPluginURI(plugin + "/" + location, true), true).getContents().get(0);
	}

	private static boolean sameDay(XMLGregorianCalendar day, Date date) {
		return date != null && day != null && day.toGregorianCalendar().getTime().equals(date);
	}

	private static String version(TimePeriod tp) {
		return tp == null ? null : tp.getVersion().toString();
	}

	private static boolean isVersion(TimePeriod tp, String version) {
		try {
			return tp.getVersion().compareTo(new BigDecimal(version.trim())) == 0;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static Topic findTopic(TimePeriod tp, String name) {
		for (Topic topic : tp.getTopic()) {
			if (topic.getName().equalsIgnoreCase(name)) {
				return topic;
			}
		}
		return null;
	}

	/** Whether the date lies within the period, both ends included. */
	private static boolean contains(TimePeriod tp, Date date) {
		if (date == null) {
			return false;
		}
		return !date.before(toDate(tp.getStartDate())) && (tp.getEndDate() == null || !date.after(endOfDay(tp.getEndDate())));
	}

	private static Date toDate(XMLGregorianCalendar c) {
		return c.toGregorianCalendar().getTime();
	}

	private static Date endOfDay(XMLGregorianCalendar c) {
		return new Date(toDate(c).getTime() + 24L * 60 * 60 * 1000 - 1);
	}
}

package com.eldano.hospice.admin.ui.model;

import com.eldano.app.APPPlugin;
import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Provider;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.TreeMap;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.ifmc.qms.module.util.MeasureUtil;
import org.ifmc.qms.module.util.TopicRule;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * The preferences of one facility: for each time period (by its version) and each HIS record type
 * (topic) of that period, the measures chosen. The choices are kept in the table
 * provider_preference, one row a facility, version and topic holding the measure names separated by
 * commas; they are stored each time the facility is saved, and go with it when it is deleted.
 */
public class ProviderPreferencesModel {

	private final ProviderDAO providerDAO = new ProviderDAO();

	private final List<SelectedMeasures> selectedMeasures = new ArrayList<SelectedMeasures>();

	/** The measures of each topic of the period last asked for. */
	private TreeMap<String, List<TopicRule>> topicMeasures = new TreeMap<String, List<TopicRule>>();

	private String providerId;

	public ProviderPreferencesModel() {
		AdminUtil.getProviderManager().addListener(new ProviderSaved(this));
	}

	/**
	 * Stores the model's choices when the facility they belong to is saved (a model of a new facility:
	 * when a new facility, one without an old id, is saved), while the model is in use: the listener
	 * holds the model weakly and leaves once the model is gone.
	 */
	private static class ProviderSaved implements PropertyChangeListener {

		private final WeakReference<ProviderPreferencesModel> model;

		ProviderSaved(ProviderPreferencesModel model) {
			this.model = new WeakReference<ProviderPreferencesModel>(model);
		}

		public void propertyChange(PropertyChangeEvent event) {
			ProviderPreferencesModel m = model.get();
			if (m == null) {
				AdminUtil.getProviderManager().removeListener(this);
				return;
			}
			Provider p = (Provider) event.getNewValue();
			if (p != null && p.getId() != null && (m.providerId == null ? event.getOldValue() == null : m.providerId.equals(p.getId()))) {
				m.store(p.getId());
			}
		}
	}

	/**
	 * One facility's measures of one topic in one version; the list of measure names is the one
	 * the model keeps.
	 */
	public class SelectedMeasures {

		private final String topic;

		private final List<String> topicRules;

		private final String version;

		public SelectedMeasures(String topic, List<String> topicRules, String version) {
			this.topic = topic;
			this.topicRules = topicRules;
			this.version = version;
		}

		public String getTopic() {
			return topic;
		}

		public List<String> getTopicRules() {
			return topicRules;
		}

		public String getVersion() {
			return version;
		}
	}

	/** Reads the choices of the facility with this id; none for a new facility (null). */
	public void initializeSelectedMeasures(String providerId) {
		this.providerId = providerId;
		selectedMeasures.clear();
		if (providerId == null) {
			return;
		}
		Session session = null;
		try {
			session = providerDAO.getSessionFactory().openSession();
			List<?> rows = session
					.createSQLQuery("SELECT VERSION, TOPIC, MEASURES FROM provider_preference WHERE PROVIDER_ID = ?")
					.setParameter(0, providerId).list();
			for (Object row : rows) {
				Object[] columns = (Object[]) row;
				List<String> names = new ArrayList<String>();
				if (columns[2] != null && columns[2].toString().length() > 0) {
					names.addAll(Arrays.asList(columns[2].toString().split(",")));
				}
				selectedMeasures.add(new SelectedMeasures((String) columns[1], names, (String) columns[0]));
			}
		} catch (Exception e) {
			ExceptionHandler.handleException(e, true);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/** Replaces the stored choices of the facility with the model's. */
	private void store(String id) {
		Session session = null;
		Transaction tx = null;
		try {
			session = providerDAO.getSessionFactory().openSession();
			tx = session.beginTransaction();
			session.createSQLQuery("DELETE FROM provider_preference WHERE PROVIDER_ID = ?").setParameter(0, id)
					.executeUpdate();
			for (SelectedMeasures sm : selectedMeasures) {
				if (sm.getTopicRules().isEmpty()) {
					continue;
				}
				session.createSQLQuery(
						"INSERT INTO provider_preference (PROVIDER_ID, VERSION, TOPIC, MEASURES) VALUES (?, ?, ?, ?)")
						.setParameter(0, id).setParameter(1, sm.getVersion()).setParameter(2, sm.getTopic())
						.setParameter(3, String.join(",", sm.getTopicRules())).executeUpdate();
			}
			tx.commit();
			providerId = id;
		} catch (Exception e) {
			if (tx != null) {
				tx.rollback();
			}
			ExceptionHandler.handleException(e, true);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}

	/** The project's time periods; with onlyCurrent, those of today. */
	public List<TimePeriod> getNTimePeriods(boolean onlyCurrent) {
		if (onlyCurrent) {
			return ProjectUtils.getTimePeriodsForSelectedDate(APPPlugin.appName(), new java.util.Date());
		}
		return new ArrayList<TimePeriod>(ProjectUtils.getProject().getTimePeriod());
	}

	/** The text of each time period in the time period combo box. */
	public List<String> getTimePeriodDisplay() {
		List<String> display = new ArrayList<String>();
		for (TimePeriod tp : getNTimePeriods(false)) {
			display.add(comboBoxDisplayValue(tp));
		}
		return display;
	}

	/** "Version 1.00: 10-01-2014 - 12-31-2099". */
	public String comboBoxDisplayValue(TimePeriod tp) {
		SimpleDateFormat format = new SimpleDateFormat("MM-dd-yyyy");
		return "Version " + tp.getVersion() + ": " + format.format(tp.getStartDate().toGregorianCalendar().getTime())
				+ " - " + format.format(tp.getEndDate().toGregorianCalendar().getTime());
	}

	/** The topics of the period, each with its measures. */
	public TreeMap<String, List<TopicRule>> getTopicMeasuresMap(TimePeriod tp) {
		topicMeasures = new TreeMap<String, List<TopicRule>>();
		for (String topic : ProjectUtils.getTopicsNamesForSelTimePer(tp)) {
			List<TopicRule> measures = MeasureUtil.getMeasureList(tp.getStartDate().toGregorianCalendar().getTime(),
					tp.getEndDate().toGregorianCalendar().getTime(), topic, PerspectiveUtils.getCurrentPerspectiveId(),
					APPPlugin.appName());
			topicMeasures.put(topic, measures == null ? new ArrayList<TopicRule>() : measures);
		}
		return topicMeasures;
	}

	/** The measures of the topic in the period last asked for, or null. */
	public List<TopicRule> getMeasures(String topic) {
		return topicMeasures.get(topic);
	}

	/** The topic of the measure, or null. */
	public String getParent(TopicRule rule) {
		for (String topic : topicMeasures.keySet()) {
			if (topicMeasures.get(topic).contains(rule)) {
				return topic;
			}
		}
		return null;
	}

	/** The measure of the topic with this name, or null. */
	public TopicRule getTopicRule(String topic, String measureName) {
		List<TopicRule> measures = topicMeasures.get(topic);
		if (measures != null) {
			for (TopicRule rule : measures) {
				if (rule.getName().equals(measureName)) {
					return rule;
				}
			}
		}
		return null;
	}

	/** The choices, which callers change in place. */
	public Collection<SelectedMeasures> getSelectedMeasures() {
		return selectedMeasures;
	}

	public void addSelectedMeasures(SelectedMeasures measures) {
		selectedMeasures.add(measures);
	}
}

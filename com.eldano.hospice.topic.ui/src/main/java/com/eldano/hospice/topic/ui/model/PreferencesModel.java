/*
 * Keeps the topic names a caller asks for, the time periods loaded for a date or a version, and a
 * cache of measure rule lists keyed by topic name and version string. The intended order is:
 * initModel loads the periods and collects every topic name in them; addTopic or setTopics picks
 * the wanted topics; createTopicMeasuresMap fetches and caches their measures; then getMeasures,
 * getTopicRule and getParent read from the cache. cleanUp nulls the cache and the period list, so
 * it must be the last call.
 */
package com.eldano.hospice.topic.ui.model;

import com.eldano.app.APPPlugin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.module.util.MeasureUtil;
import org.ifmc.qms.module.util.TopicRule;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.project.Topic;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class PreferencesModel {
	
	private List<CachedMeasureModel> cachedMeasuresList = new ArrayList<CachedMeasureModel>();
	private List<String> topics = new ArrayList<String>();
	/**
	 * Topic names from all loaded periods, in period order. A topic that occurs in several periods
	 * appears more than once.
	 */
	private List<String> nTopicPerTimePer;
	private List<String> versions;
	private List<TimePeriod> timePeriodList;
	private Date selectedDate;
	private boolean initialized = false;
	
	public void initModel(Date selectDate){
		// Short-circuiting means timePeriodList is only read once the model is initialized. So a
		// second call reloads only when the first load found no periods.
		if (!isInitialized() || timePeriodList.isEmpty()) {
			this.selectedDate = selectDate;
			timePeriodList = ProjectUtils.getTimePeriodsForSelectedDate(APPPlugin.appName(),selectDate);
			populateModelData(timePeriodList);
			setInitialized(true);
		}
	}
	
	/**
	 * Unlike the date variant, this leaves selectedDate unchanged, and getProjectVersion reads
	 * that field.
	 */
	public void initModel(String version){
		if (!isInitialized() || timePeriodList.isEmpty()) {
			timePeriodList = ProjectUtils.getTimePeriodsForVersion(APPPlugin.appName(), version);
			populateModelData(timePeriodList);
			setInitialized(true);
		}
	}
	
	/**
	 * Both lists are rebuilt from scratch on every load, so names from an earlier load do not
	 * remain.
	 */
	private void populateModelData(Collection<TimePeriod> timePeriods){
		nTopicPerTimePer = new ArrayList<String>();
		versions = new ArrayList<String>();
		
		for (TimePeriod tp:timePeriods){
			 versions.add(tp.getVersion().toString());
			 Collection <Topic> topics = tp.getTopic();
			 for (Topic t:topics){
				nTopicPerTimePer.add(t.getName());
			 }
		}
	}
	
	public List<String> getTopics(){
		return topics;
	}
	
	public void addTopic(String topicName){
		// The list is matched with equals, so adding "X" twice keeps a single entry. A list passed
		// to setTopics is not checked for duplicates.
		if(!topics.contains(topicName)){
			topics.add(topicName);
		}
	}
	
	public String getProjectVersion(String topicName){
		return ProjectUtils.getVersionForSelectedDateAndTopic(timePeriodList,APPPlugin.appName(), selectedDate, topicName);
	}
	
	public void createTopicMeasuresMap(){

		// Every collected topic name is tried against every period, not only the period it came
		// from. The cache check keeps one entry per topic and version, so duplicate names and
		// repeated calls fetch nothing twice.
		for (TimePeriod tp:timePeriodList){
			// reduce the number of rules to ones that we requested 
			for (String topicName:nTopicPerTimePer){
				if (getTopics().contains(topicName)) {
					if (!isTopicExistInCache(topicName, tp.getVersion().toString())) {
						// get measure code list based on topic and version 
						List<TopicRule> measureList = MeasureUtil.getMeasureList(
								((XMLCalendar)(Object)tp.getStartDate()).getDate(), 
								((XMLCalendar)(Object)tp.getEndDate()).getDate(), 
								topicName ,PerspectiveUtils.getCurrentPerspectiveId(), APPPlugin.appName());
		
						CachedMeasureModel cachedMeasureModel = new CachedMeasureModel(
								topicName, measureList ,
								tp.getVersion().toString());
		
						cachedMeasuresList.add(cachedMeasureModel);
					}
				}
			}
		}
		
	}
	
	/**
	 * This is a linear scan. For example, topic "A" is found for version "2" only if one entry
	 * matches both the name and the version string exactly.
	 */
	private boolean isTopicExistInCache(String topic, String version) {
		for (CachedMeasureModel cachedMeasureModel:cachedMeasuresList){
			if ( cachedMeasureModel.getTopic().equals(topic) && cachedMeasureModel.getVersion().equals(version)) {

				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Returns the topic of the first cached entry whose rule list contains obj, as judged by
	 * TopicRule equality, or null if none does.
	 */
	public String getParent(TopicRule obj){
		for (CachedMeasureModel cachedMeasureModel:cachedMeasuresList ){
			List<TopicRule> topicRulesList = cachedMeasureModel.getTopicRules();
			if (topicRulesList.contains(obj)){
				return cachedMeasureModel.getTopic();
			}
		}
		
		return null;
	}
	
	public List<TopicRule> getMeasures(String topic) {
		for (CachedMeasureModel cachedMeasureModel : cachedMeasuresList) {
			// The version is worked out again for each entry from the period list and
			// selectedDate. So a topic that was cached only under a different version gives null.
			if (cachedMeasureModel.getTopic().equals(topic) && cachedMeasureModel.getVersion().equals(getProjectVersion(topic))) {

				return cachedMeasureModel.getTopicRules();
			}
		}
		
		return null;
	}
	
	public TopicRule getTopicRule(String topicName, String measureCode) {
		// getMeasures returns null when the version pair is not cached.
		List<TopicRule> rules = getMeasures(topicName);
		if (rules == null) {
			return null;
		}
		
		for (TopicRule topicRuleObj:rules){
			// The measure code is compared with the rule's name. The first match wins.
			if ((topicRuleObj.getName()).equals(measureCode)) {
				return topicRuleObj;
			}
		}
		
		return null;
	}
	
	public void setTopics(List<String> topics){
		this.topics = topics;
	}
	
	public List<String> getNTopicPerTimePer() {
		return nTopicPerTimePer;
	}
	
	public List<TimePeriod> getTimePeriodList() {
		return timePeriodList;
	}
	
	public void setTimePeriodList(List<TimePeriod> timePeriodList) {
		this.timePeriodList = timePeriodList;
	}
	
	public boolean isInitialized() {
		return initialized;
	}

	public void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}
	
	public void cleanUp() {
		versions = null;
		timePeriodList = null;
		cachedMeasuresList = null;
		
	}

	public class CachedMeasureModel {
		private String topic;
		private List<TopicRule> topicRules;
		private String version;
		
		public CachedMeasureModel(String topic, List<TopicRule> topicRules,
				String version) {
			super();
			this.topic = topic;
			this.topicRules = topicRules;
			this.version = version;
		}

		public String getTopic() {
			return topic;
		}

		public void setTopic(String topic) {
			this.topic = topic;
		}

		public List<TopicRule> getTopicRules() {
			return topicRules;
		}

		public void setTopicRules(List<TopicRule> topicRules) {
			this.topicRules = topicRules;
		}

		public String getVersion() {
			return version;
		}

		public void setVersion(String version) {
			this.version = version;
		}
		
		
	}
}

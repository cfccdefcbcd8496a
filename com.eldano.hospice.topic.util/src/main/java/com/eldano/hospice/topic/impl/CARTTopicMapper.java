package com.eldano.hospice.topic.impl;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.util.TopicDAOToModel;
import com.eldano.hospice.topic.util.TopicModelToDAO;

import java.util.HashSet;
import java.util.Set;

import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.lookup.execeptions.QMSLookupException;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.module.request.ITopicMapper;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.topic.state.exception.ModuleException;
import org.ifmc.qms.topic.util.DataModelUtil;

/**
 * Reads and writes the records of the program: the topic of a request from the project's resources, the
 * stored record (topic DAO) into it and back.
 */
public class CARTTopicMapper implements ITopicMapper {

	private static final CARTTopicMapper INSTANCE = new CARTTopicMapper();

	public static CARTTopicMapper getInstance() {
		return INSTANCE;
	}

	public org.ifmc.qms.topic.Topic createModel(IModuleRequest request) {
		QMSProjectResources resources = new PluginResourceManager().loadTopicResources(request.getModuleId(),
				request.getStartDate(), request.getEndDate());
		return resources == null ? null : resources.getTopic();
	}

	public void load(IModuleRequest request, org.ifmc.qms.topic.Topic model) throws ModuleException {
		Object dao = ((CARTTopicRequest) request).getTopicDAO();
		if (dao instanceof Topic) {
			try {
				TopicDAOToModel.mapDAOToTopicModel(model, (Topic) dao);
			} catch (QMSLookupException e) {
				throw new ModuleException("The record cannot be read", e);
			}
			model.setStatus(((Topic) dao).getStatus());
		}
	}

	/**
	 * The record with the topic's answers. The record's answers to assessment determination questions that the
	 * topic does not ask stay (a correction or inactivation gives its type of record, A0050, so): the record
	 * editor's save takes them into the record's determination, which the export writes.
	 */
	public Object getTopicDAOFromModel(Model model) {
		Topic record = (Topic) ((CARTTopicRequest) ModuleUtil.getCurrentTopicManager().getModuleRequest()).getTopicDAO();
		Set<Answer> determination = new HashSet<Answer>();
		if (record != null) {
			Model asked = new PluginResourceManager().loadModelResources(
					DataModelUtil.getAssessmentDeterminationXMLName(record.getVersion())).getModel();
			for (Answer a : record.getAnswers()) {
				if (a.getName() != null && a.getName().length() > 0
						&& DataModelUtil.getQuestion(asked, a.getQuestionCode()) != null
						&& DataModelUtil.getQuestion(model, a.getQuestionCode()) == null) {
					determination.add(a);
				}
			}
		}
		Topic topic = TopicModelToDAO.transformToDAO(model);
		topic.getAnswers().addAll(determination);
		return topic;
	}

	public void save(Object topicDAO) throws ModuleException {
		try {
			new TopicDAO().save((Topic) topicDAO);
		} catch (PersistenceException e) {
			throw new ModuleException("The record cannot be saved", e);
		}
	}
}

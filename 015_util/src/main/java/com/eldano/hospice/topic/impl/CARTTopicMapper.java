package com.eldano.hospice.topic.impl;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.util.TopicDAOToModel;
import com.eldano.hospice.topic.util.TopicModelToDAO;

import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.lookup.execeptions.QMSLookupException;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.module.request.ITopicMapper;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.topic.state.exception.ModuleException;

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

	public Object getTopicDAOFromModel(Model model) {
		return TopicModelToDAO.transformToDAO(model);
	}

	public void save(Object topicDAO) throws ModuleException {
		try {
			new TopicDAO().save((Topic) topicDAO);
		} catch (PersistenceException e) {
			throw new ModuleException("The record cannot be saved", e);
		}
	}
}

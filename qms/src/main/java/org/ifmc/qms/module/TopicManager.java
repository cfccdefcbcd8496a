package org.ifmc.qms.module;

import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.state.exception.ModuleException;
import org.ifmc.qms.view.handlers.ModelContext;

/**
 * The module manager of an open record: its request, its topic model (created on the manager's start) and the
 * state of its rules (model context).
 */
public class TopicManager {

	private final IModuleRequest request;

	private final Topic model;

	private final ModelContext modelContext = new ModelContext();

	TopicManager(IModuleRequest request) {
		this.request = request;
		this.model = request.getTopicMapper().createModel(request);
		model.setDemographic(request.getDemographic());
	}

	public IModuleRequest getModuleRequest() {
		return request;
	}

	public Topic getModel() {
		return model;
	}

	public ModelContext getModelContext() {
		return modelContext;
	}

	/** Puts the stored record into the model. */
	public void load() throws ModuleException {
		request.getTopicMapper().load(request, model);
	}

	/** Saves the model into the stored record when the request's records are saved. */
	public void save() throws ModuleException {
		Object topicDAO = request.getTopicMapper().getTopicDAOFromModel(model);
		if (request.isPersistable()) {
			request.getTopicMapper().save(topicDAO);
		}
	}
}

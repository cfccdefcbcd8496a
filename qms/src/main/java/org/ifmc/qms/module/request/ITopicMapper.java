package org.ifmc.qms.module.request;

import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.state.exception.ModuleException;

/**
 * Reads and writes the records of a module request: the application gives one with each request.
 */
public interface ITopicMapper {

	/** The topic (its questions and rules, unanswered) of the request's module in the request's time period. */
	Topic createModel(IModuleRequest request);

	/** Puts the request's stored record (its answers and demographic) into the model. */
	void load(IModuleRequest request, Topic model) throws ModuleException;

	/** The stored record of the current request, with the answers, status and measures of the model. */
	Object getTopicDAOFromModel(Model model);

	/** Saves the record. */
	void save(Object topicDAO) throws ModuleException;
}

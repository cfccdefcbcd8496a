package org.ifmc.qms.topic.ui.editors;

import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.measures.engine.data.MeasureResult;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.state.exception.ModuleException;
import org.ifmc.qms.topic.ui.TopicUIPlugin;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;

/**
 * The page of a record's questions: its viewer, which the synchronizers keep in step with the other
 * viewers, the save of the stored record and the results of the record's measures.
 */
public class AbstractionPage {

	protected AbstractionViewer viewer;

	public AbstractionPage() {
	}

	public AbstractionPage(TopicEditor parent, boolean readOnly) {
		viewer = new AbstractionViewer(parent, readOnly);
		registerViewer();
	}

	public AbstractionViewer getViewer() {
		return viewer;
	}

	/** Lets the synchronizers give the viewer the selections and state changes of the others. */
	public void registerViewer() {
		TopicUIPlugin.getDefault().getSelectionSynchronizer().addViewer(viewer);
		TopicUIPlugin.getDefault().getStateSynchronizer().addViewer(viewer);
	}

	public Composite createPageControl(Composite parent) {
		return (Composite) viewer.createControl(parent);
	}

	/** Saves the stored record through the viewer's handler; the viewer then holds no unsaved changes. */
	public void doSave(Object topicDao) {
		try {
			((TopicViewHandler) viewer.getHandler()).getDbHandler().save(topicDao);
			viewer.doSave();
		} catch (ModuleException e) {
			ExceptionHandler.handleException(e, true);
		}
	}

	/** Runs the measures of the record's topic and gives each result with its rule. */
	protected void setMeasureResults() throws ModuleException {
		TopicViewHandler handler = (TopicViewHandler) viewer.getHandler();
		Topic topic = (Topic) viewer.getModel();
		List<Rule> rules = topic.getRule();
		for (MeasureResult result : handler.executeMeasures(rules)) {
			for (Rule rule : rules) {
				if (rule.getName().equals(result.getMeasureId())) {
					setMeasureResult(rule, result);
				}
			}
		}
	}

	/** Keeps the result of a measure; subclasses store it. */
	protected void setMeasureResult(Rule rule, MeasureResult result) {
	}

	public boolean isDirty() {
		return viewer != null && viewer.isDirty();
	}

	public void setFocus() {
		viewer.setFocus();
	}

	public void dispose() {
		if (viewer != null) {
			TopicUIPlugin.getDefault().getSelectionSynchronizer().removeViewer(viewer);
			TopicUIPlugin.getDefault().getStateSynchronizer().removeViewer(viewer);
			viewer.dispose();
		}
	}
}

package org.ifmc.qms.topic.ui;

/**
 * The topic UI's shared parts: the synchronizers that keep the viewers of an open record in step.
 */
public class TopicUIPlugin {

	private static final TopicUIPlugin plugin = new TopicUIPlugin();

	private final SelectionSynchronizer selectionSynchronizer = new SelectionSynchronizer();

	private final StateSynchronizer stateSynchronizer = new StateSynchronizer();

	public static TopicUIPlugin getDefault() {
		return plugin;
	}

	/** Gives a selection made in one viewer to the others. */
	public SelectionSynchronizer getSelectionSynchronizer() {
		return selectionSynchronizer;
	}

	/** Tells every viewer of a change of the record's state (answers, skips, edits). */
	public StateSynchronizer getStateSynchronizer() {
		return stateSynchronizer;
	}
}

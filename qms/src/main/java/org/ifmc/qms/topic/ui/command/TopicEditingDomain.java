package org.ifmc.qms.topic.ui.command;

import org.ifmc.qms.topic.ui.forms.editors.FormEditorValueAdapterFactory;

/**
 * The adapters of a record's forms with the command stack their edits go on.
 */
public class TopicEditingDomain {

	private final FormEditorValueAdapterFactory adapterFactory;

	private final TopicCommandStack commandStack;

	public TopicEditingDomain(FormEditorValueAdapterFactory adapterFactory, TopicCommandStack commandStack) {
		this.adapterFactory = adapterFactory;
		this.commandStack = commandStack;
	}

	public FormEditorValueAdapterFactory getAdapterFactory() {
		return adapterFactory;
	}

	public TopicCommandStack getCommandStack() {
		return commandStack;
	}
}

package org.ifmc.qms.topic.ui.command;

import org.eclipse.emf.common.command.BasicCommandStack;

/**
 * The command stack of the answers edited in a record's forms.
 */
public class TopicCommandStack extends BasicCommandStack {
}

/*
 * Checked exception that wraps a failure from the state engine's steps.
 */
package com.eldano.hospice.topic.ui.state;

public class StateEngineException extends Exception {

	private static final long serialVersionUID = 1L;

	public StateEngineException(Throwable t) {
		super(t);
	}
}

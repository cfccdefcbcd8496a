package com.eldano.app.exception;

/**
 * The application's error handler: logs and, when asked, shows the error, as the framework's does.
 */
public class ExceptionHandler {

	public static void handleException(Throwable t, boolean showDialog) {
		org.ifmc.qms.exception.ExceptionHandler.handleException(t, "com.eldano.app", showDialog);
	}

	public static void handleException(Throwable t, String source, boolean showDialog) {
		org.ifmc.qms.exception.ExceptionHandler.handleException(t, source, showDialog);
	}
}

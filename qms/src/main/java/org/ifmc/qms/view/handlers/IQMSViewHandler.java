package org.ifmc.qms.view.handlers;

/**
 * What a screen showing a module's model runs the model's rules through.
 */
public interface IQMSViewHandler {
}

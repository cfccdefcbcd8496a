package org.ifmc.qms.topic.ui.parts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.view.handlers.IQMSViewHandler;

/**
 * A viewer of an open record shown on a page: its model, the handler that runs the record's rules,
 * the form page it shows, whether it holds unsaved changes. It hears of changes of the record's state
 * and of selections made in the other viewers.
 */
public abstract class GraphicalTopicViewer implements ISelectionProvider, PropertyChangeListener {

	private final ListenerList<ISelectionChangedListener> selectionListeners = new ListenerList<ISelectionChangedListener>();

	private IQMSViewHandler handler;

	private Model model;

	private Object container;

	private ISelection selection = StructuredSelection.EMPTY;

	private boolean dirty;

	private Control control;

	public void setHandler(IQMSViewHandler handler) {
		this.handler = handler;
	}

	public IQMSViewHandler getHandler() {
		return handler;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Model getModel() {
		return model;
	}

	/** The form page the viewer shows. */
	public Object getContainer() {
		return container;
	}

	protected void setContainer(Object container) {
		this.container = container;
	}

	/** Makes the viewer's controls. */
	public Control createControl(Composite parent) {
		control = createViewerControl(parent);
		return control;
	}

	protected abstract Control createViewerControl(Composite parent);

	public Control getControl() {
		return control;
	}

	public boolean isDirty() {
		return dirty;
	}

	protected void setDirty(boolean dirty) {
		this.dirty = dirty;
	}

	/** The record was saved: no unsaved changes are left. */
	public void doSave() {
		dirty = false;
	}

	/** Shows the model anew. */
	public void refresh() {
	}

	public void setFocus() {
		if (control != null && !control.isDisposed()) {
			control.setFocus();
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		refresh();
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		selectionListeners.remove(listener);
	}

	public ISelection getSelection() {
		return selection;
	}

	public void setSelection(ISelection selection) {
		this.selection = selection == null ? StructuredSelection.EMPTY : selection;
	}

	/** Tells the listeners of a selection made in this viewer. */
	protected void fireSelectionChanged(ISelection selection) {
		this.selection = selection;
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener l : selectionListeners) {
			l.selectionChanged(event);
		}
	}

	public void dispose() {
		if (control != null && !control.isDisposed()) {
			control.dispose();
		}
		control = null;
	}
}

/*
 * Turns EditError results into one table row per ValidationError and, when a row is picked, finds
 * the question named by its item and fires a selection of that question. propertyChange passes the
 * result of an "EDIT_EVENT" to refresh, which replaces all rows. The viewer keeps its own listener
 * list, so listeners hear questions, never table rows; a row whose item matches no question fires
 * nothing.
 */
package org.ifmc.qms.topic.ui.view;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.module.util.TopicModelUtil;
import org.ifmc.qms.topic.state.result.EditError;

/**
 * The edits of the open record, one row each ("!" error, "#" warning, "?" information, then the
 * question and the message). Picking a row selects its question in the other viewers; an
 * "EDIT_EVENT" of the record's state brings the edits anew.
 */
public class EditViewer implements ISelectionProvider, PropertyChangeListener {

	private final ListenerList<ISelectionChangedListener> listeners = new ListenerList<ISelectionChangedListener>();

	protected final IEditorPart parentPart;

	private TableViewer tableViewer;

	/**
	 * Replaced, not cleared, by each refresh, so a list taken from getEditErrors earlier keeps the
	 * old rows.
	 */
	private ArrayList<ValidationError> editErrors = new ArrayList<ValidationError>();

	public EditViewer(Composite section, IEditorPart parentPart) {
		this.parentPart = parentPart;
	}

	public Composite createPartControl(Composite parent) {
		Composite client = new Composite(parent, SWT.NONE);
		client.setLayout(new FillLayout());
		tableViewer = new TableViewer(client, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		tableViewer.setContentProvider(ArrayContentProvider.getInstance());
		tableViewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				ValidationError ve = (ValidationError) element;
				// Severity 2 or more gives "!", 1 gives "#", anything else "?"; severity 1, item
				// Q5, message Required reads "# Q5: Required", and a null item drops the prefix.
				String mark = ve.getSeverity() >= 2 ? "!" : ve.getSeverity() == 1 ? "#" : "?";
				return mark + " " + (ve.getItem() == null ? "" : ve.getItem() + ": ") + ve.getMessage();
			}
		});
		tableViewer.setInput(editErrors);
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// First is null when the selection is cleared, which fires nothing.
				Object first = ((IStructuredSelection) event.getSelection()).getFirstElement();
				Question q = first == null ? null : findQuestion(((ValidationError) first).getItem());
				if (q != null) {
					fireSelectionChanged(new StructuredSelection(q));
				}
			}
		});
		return client;
	}

	private static Question findQuestion(String item) {
		TopicManager manager = ModuleUtil.getCurrentTopicManager();
		// A null item or no open topic manager means no question.
		if (item == null || manager == null) {
			return null;
		}
		// With true the search takes nested questions too; names compare exactly and the first
		// match wins.
		for (Question q : TopicModelUtil.getQuestions(manager.getModel(), true)) {
			if (item.equals(q.getName())) {
				return q;
			}
		}
		return null;
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	/** The edits shown. */
	public ArrayList<ValidationError> getEditErrors() {
		return editErrors;
	}

	/** Shows the edits of the results. */
	public void refresh(EditError[] errors) {
		ArrayList<ValidationError> list = new ArrayList<ValidationError>();
		if (errors != null) {
			// Rows follow the order of the array, then of each result's questions; a null array or
			// null entry adds none.
			for (EditError error : errors) {
				if (error == null) {
					continue;
				}
				for (String item : error.getQuestions()) {
					list.addAll(error.getErrorListFor(item));
				}
			}
		}
		// The list is kept even without a live table, so a table made later by createPartControl
		// shows it.
		editErrors = list;
		if (tableViewer != null && !tableViewer.getControl().isDisposed()) {
			tableViewer.setInput(editErrors);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Other properties and values of other types leave the rows as they are.
		if ("EDIT_EVENT".equals(evt.getPropertyName()) && evt.getNewValue() instanceof EditError) {
			refresh(new EditError[] { (EditError) evt.getNewValue() });
		}
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.add(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		listeners.remove(listener);
	}

	public ISelection getSelection() {
		// Empty until createPartControl has made the table.
		return tableViewer == null ? StructuredSelection.EMPTY : tableViewer.getSelection();
	}

	/** Selections of the other viewers are not shown here. */
	public void setSelection(ISelection selection) {
	}

	private void fireSelectionChanged(ISelection selection) {
		// The event's source is this viewer, not the table.
		SelectionChangedEvent event = new SelectionChangedEvent(this, selection);
		for (ISelectionChangedListener l : listeners) {
			l.selectionChanged(event);
		}
	}
}

/*
 * Builds a single-select tree over the current topic manager's model, with children filtered by
 * DataModelUtil's state visibility, and passes tree selections through as this viewer's own.
 * createPartControl must run first: addSelectionChangedListener and getSelection use the tree
 * without a null check, while the remove, set and refresh paths skip a missing or disposed tree.
 */
package org.ifmc.qms.topic.ui.parts;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.module.util.ModuleUtil;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.util.DataModelUtil;

/**
 * A tree of the open record: the topic, its categories and their questions (those the session's
 * facility state shows). Selections are those of the tree; a change of the record's state refreshes it.
 */
public class TreeTopicViewer implements ISelectionProvider, PropertyChangeListener {

	protected final IEditorPart parentPart;

	private TreeViewer treeViewer;

	/**
	 * The tree is not built here but in createPartControl.
	 */
	public TreeTopicViewer(Composite parent, IEditorPart parentPart) {
		this.parentPart = parentPart;
	}

	public Composite createPartControl(Composite parent) {
		Composite client = new Composite(parent, SWT.NONE);
		client.setLayout(new FillLayout());
		treeViewer = new TreeViewer(client, SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		treeViewer.setContentProvider(new TopicContentProvider());
		treeViewer.setLabelProvider(createLabelProvider());
		// With no current topic manager the single root is null, which the label provider shows as
		// empty text through the LabelProvider fallback.
		TopicManager manager = ModuleUtil.getCurrentTopicManager();
		Topic topic = manager == null ? null : manager.getModel();
		treeViewer.setInput(new Object[] { topic });
		// Level 2 opens the topic to show its categories; the categories stay closed.
		treeViewer.expandToLevel(2);
		return client;
	}

	/** The text of a topic, category or question. */
	protected LabelProvider createLabelProvider() {
		return new LabelProvider() {
			@Override
			public String getText(Object element) {
				if (element instanceof Topic) {
					return ((Topic) element).getName();
				}
				if (element instanceof Category) {
					Category c = (Category) element;
					// A category without a description is shown as the text "null".
					return String.valueOf(c.getDescription());
				}
				if (element instanceof Question) {
					Question q = (Question) element;
					// A question without a description shows as its name and a dot, e.g. "Q1. ".
					return q.getName() + ". " + (q.getDescription() == null ? "" : q.getDescription());
				}
				return super.getText(element);
			}
		};
	}

	public TreeViewer getTreeViewer() {
		return treeViewer;
	}

	public void addSelectionChangedListener(ISelectionChangedListener listener) {
		treeViewer.addSelectionChangedListener(listener);
	}

	public void removeSelectionChangedListener(ISelectionChangedListener listener) {
		if (treeViewer != null) {
			treeViewer.removeSelectionChangedListener(listener);
		}
	}

	public ISelection getSelection() {
		return treeViewer.getSelection();
	}

	public void setSelection(ISelection selection) {
		if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
			// True reveals the element, opening its parents, which getParent supplies.
			treeViewer.setSelection(selection, true);
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (treeViewer != null && !treeViewer.getControl().isDisposed()) {
			treeViewer.refresh();
		}
	}

	private static class TopicContentProvider implements ITreeContentProvider {

		public Object[] getElements(Object input) {
			// The input is always the one-element array set in createPartControl.
			return (Object[]) input;
		}

		public Object[] getChildren(Object element) {
			if (element instanceof Topic) {
				return DataModelUtil.hideCategories((Topic) element).toArray();
			}
			if (element instanceof Category) {
				return DataModelUtil.hideQuestions((Category) element).toArray();
			}
			return new Object[0];
		}

		public Object getParent(Object element) {
			if (element instanceof Question || element instanceof Category) {
				// The EMF container is the parent the tree uses to reveal an element; for a
				// question nested in an answer that container is the answer.
				return ((org.eclipse.emf.ecore.EObject) element).eContainer();
			}
			return null;
		}

		public boolean hasChildren(Object element) {
			// True for every topic and category even when visibility filtering leaves no children,
			// so an expand arrow can show over nothing.
			return element instanceof Topic || element instanceof Category;
		}
	}
}

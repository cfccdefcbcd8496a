package org.ifmc.qms.topic.ui.editors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.module.util.TopicModelUtil;
import org.ifmc.qms.topic.Topic;
import org.ifmc.qms.topic.state.exception.ModuleException;
import org.ifmc.qms.topic.state.result.EditError;
import org.ifmc.qms.topic.state.result.SkipState;
import org.ifmc.qms.topic.ui.TopicUIPlugin;
import org.ifmc.qms.topic.ui.forms.TopicFormContainer;
import org.ifmc.qms.topic.ui.forms.TopicFormPage;
import org.ifmc.qms.topic.ui.forms.editors.FormEditorFactory;
import org.ifmc.qms.topic.ui.forms.editors.FormEditorValueAdapterFactory;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.topic.ui.parts.GraphicalTopicViewer;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.ifmc.qms.util.LogUtils;

/**
 * The questions of the record's category picked in the navigator, each with its field editor. A value
 * entered is written into the question, then the skip rules run through the view handler: the questions
 * they turn off lose their answers and are disabled (the property "3" with their names), and the other
 * viewers hear of the change. An "EDIT_EVENT" carries the record's edits to the other viewers. A
 * read-only viewer's fields are all disabled.
 */
public class AbstractionViewer extends GraphicalTopicViewer {

	protected final IEditorPart parentPart;

	protected final boolean readOnly;

	protected FormEditorValueAdapterFactory adapterFactory = new FormEditorValueAdapterFactory();

	protected FormEditorFactory editorFactory = new FormEditorFactory(adapterFactory);

	private TopicFormContainer container;

	private ScrolledComposite scrolled;

	private boolean running;

	private final PropertyChangeListener valueListener = new PropertyChangeListener() {
		public void propertyChange(PropertyChangeEvent evt) {
			valueChanged();
		}
	};

	public AbstractionViewer(IEditorPart parentPart, boolean readOnly) {
		this.parentPart = parentPart;
		// a record opened View Only, or by a view-only user, is read-only whatever the caller asks
		this.readOnly = readOnly || DataModelUtil.isUserViewOnly() || DataModelUtil.isUserTempViewOnly();
	}

	@Override
	protected Control createViewerControl(Composite parent) {
		scrolled = new ScrolledComposite(parent, SWT.V_SCROLL | SWT.H_SCROLL);
		scrolled.setExpandHorizontal(true);
		scrolled.setExpandVertical(true);
		container = new TopicFormContainer(editorFactory, readOnly);
		TopicFormPage page = new TopicFormPage(container);
		setContainer(page);
		Control c = page.createControl(scrolled);
		scrolled.setContent(c);
		List<Category> categories = getModel() == null ? new ArrayList<Category>() : DataModelUtil.hideCategories(getModel());
		if (!categories.isEmpty()) {
			showCategory(categories.get(0));
		}
		return scrolled;
	}

	private void showCategory(Category category) {
		if (container == null || category == container.getCategory()) {
			return;
		}
		container.showCategory(category);
		for (PropertyEditor pe : container.getAllPropertyEditorsMap().values()) {
			pe.getInput().addValueChangeListener(valueListener);
		}
		resize();
	}

	private void resize() {
		if (scrolled != null && !scrolled.isDisposed() && scrolled.getContent() != null) {
			scrolled.setMinSize(scrolled.getContent().computeSize(SWT.DEFAULT, SWT.DEFAULT));
			scrolled.getContent().getParent().layout(true, true);
		}
	}

	/** Shows the category picked (a question's category, the topic's first). */
	@Override
	public void setSelection(ISelection selection) {
		super.setSelection(selection);
		if (!(selection instanceof IStructuredSelection)) {
			return;
		}
		Object o = ((IStructuredSelection) selection).getFirstElement();
		if (o instanceof Topic) {
			List<Category> categories = DataModelUtil.hideCategories((Topic) o);
			if (!categories.isEmpty()) {
				showCategory(categories.get(0));
			}
		} else if (o instanceof Category) {
			showCategory((Category) o);
		} else if (o instanceof Question && ((Question) o).eContainer() instanceof Category) {
			showCategory((Category) ((Question) o).eContainer());
			PropertyEditor pe = container.getAllPropertyEditorsMap().get(((Question) o).getName());
			if (pe != null && pe.getFieldEditor(null) != null) {
				pe.getFieldEditor(null).setFocus();
			}
		}
	}

	/** Runs the skip rules for the answers as they are when the record opens. */
	public void fireInitPropertyChange() {
		runSkips();
	}

	private void valueChanged() {
		if (running) {
			return;
		}
		setDirty(true);
		runSkips();
		fireDirtyChange();
	}

	/** Runs the skip rules and tells the viewers which questions they turned off. */
	private void runSkips() {
		if (!(getHandler() instanceof TopicViewHandler)) {
			return;
		}
		running = true;
		try {
			SkipState state = (SkipState) ((TopicViewHandler) getHandler()).executeAll(TopicViewHandler.SKIP, false, false);
			PropertyChangeEvent evt = new PropertyChangeEvent(this, String.valueOf(TopicViewHandler.ALL), null,
					state.getDisabledQuestions().toArray());
			propertyChange(evt);
			TopicUIPlugin.getDefault().getStateSynchronizer().propertyChange(evt);
		} catch (ModuleException e) {
			LogUtils.log("The skip rules cannot be run", "org.ifmc.qms", e);
		} finally {
			running = false;
		}
	}

	/** The record was saved: the editor is told that it holds no unsaved changes any more. */
	@Override
	public void doSave() {
		super.doSave();
		fireDirtyChange();
	}

	/** The editor the viewer belongs to holds unsaved changes; subclasses tell it. */
	public void fireDirtyChange() {
	}

	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		if ("EDIT_EVENT".equals(evt.getPropertyName())) {
			showErrors((EditError) evt.getNewValue());
			if (evt.getSource() != this) {
				return;
			}
			TopicUIPlugin.getDefault().getStateSynchronizer().propertyChange(new PropertyChangeEvent(this, "EDIT_EVENT", null, evt.getNewValue()));
			return;
		}
		if (String.valueOf(TopicViewHandler.ALL).equals(evt.getPropertyName()) && evt.getNewValue() instanceof Object[]) {
			for (Object name : (Object[]) evt.getNewValue()) {
				for (Question q : TopicModelUtil.getQuestions((Topic) getModel(), true)) {
					if (q.getName().equals(name)) {
						q.getSelected().clear();
					}
				}
			}
		}
		refresh();
	}

	/** Marks the fields of the questions in error. */
	private void showErrors(EditError error) {
		if (container == null || error == null) {
			return;
		}
		for (String item : error.getQuestions()) {
			PropertyEditor pe = container.getAllPropertyEditorsMap().get(item);
			QMSFieldEditor fe = pe == null ? null : pe.getFieldEditor(null);
			if (fe != null && fe.getLabel() != null && !fe.getLabel().isDisposed()) {
				fe.getLabel().setForeground(fe.getLabel().getDisplay().getSystemColor(SWT.COLOR_RED));
			}
		}
	}

	@Override
	public void refresh() {
		if (container != null && getControl() != null && !getControl().isDisposed()) {
			boolean was = running;
			running = true;
			try {
				container.refresh();
			} finally {
				running = was;
			}
		}
	}

	@Override
	public void dispose() {
		if (container != null) {
			container.dispose();
			container = null;
		}
		super.dispose();
	}
}

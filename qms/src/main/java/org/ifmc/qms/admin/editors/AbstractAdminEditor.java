package org.ifmc.qms.admin.editors;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableFontProvider;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.TraverseEvent;
import org.eclipse.swt.events.TraverseListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.part.EditorPart;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.forms.DefaultForm;
import org.ifmc.qms.ui.forms.DefaultFormContainer;
import org.ifmc.qms.ui.forms.DefaultFormPage;
import org.ifmc.qms.ui.forms.IForm;
import org.ifmc.qms.ui.forms.IFormContainer;
import org.ifmc.qms.ui.forms.SplitFormContainer;
import org.ifmc.qms.ui.model.attribute.editor.DateEditor;
import org.ifmc.qms.ui.model.attribute.editor.ListEditor;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.QMSFieldEditor;
import org.ifmc.qms.ui.util.TableSorter;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * An administration screen: a table of records on the left with New, Save and Delete under it,
 * the selected record's details on the right (forms of field editors), an optional search form on
 * top. Subclasses give the columns, the rows, the detail forms and what saving and deleting do;
 * this class keeps the field editors by name for validation, the unsaved-changes state, and the
 * Section 508 dialogs.
 */
public abstract class AbstractAdminEditor extends EditorPart {

	/** Whether the database is shared with other installs (records are locked while edited). */
	protected boolean client;

	/** The field editors by the names they are validated under. */
	@SuppressWarnings("rawtypes")
	protected Map validationMap = new LinkedHashMap<String, PropertyEditor>();

	/** Validates a field when the user leaves it with the Tab key. */
	protected TraverseListener validationListener = new ValidationListener();

	private final Map<String, TraverseListener> fieldListeners = new HashMap<String, TraverseListener>();

	private DefaultFormPage formPage;

	private SplitFormContainer splitFormContainer;

	private IFormContainer rightForms;

	private TableViewer tableViewer;

	private Button deleteButton;

	private boolean dirty;

	private boolean newFlag;

	private boolean saving;

	private boolean reselecting;

	private Object lastSelectedObject;

	private MessageDialog errorDialog;

	@Override
	public void init(IEditorSite site, IEditorInput input) throws PartInitException {
		setSite(site);
		setInput(input);
		setPartName(input.getName());
		client = DataModelUtil.isClient();
	}

	@Override
	public void createPartControl(Composite parent) {
		DefaultFormContainer page = new DefaultFormContainer();
		IForm top = createTopForm();
		if (top != null) {
			page.addForm(top);
		}
		page.addForm(createBottomForm());
		formPage = new DefaultFormPage(page);
		formPage.createControl(parent);
		setTableViewerInput();
		refreshConsumerButtons();
	}

	/** The form above the table, or none. */
	public IForm createTopForm() {
		return null;
	}

	/** The table and its buttons, on the left of the split container; subclasses add the right. */
	public IForm createBottomForm() {
		splitFormContainer = new SplitFormContainer();
		splitFormContainer.setLeftForm(new TableForm());
		return splitFormContainer;
	}

	/** The detail forms on the right, whose field editors clear and refresh. */
	public void createRightForms(IFormContainer container) {
		rightForms = container;
	}

	public abstract Control createRightFormEditors(Composite parent, IWidgetSettings widgetSettings);

	public SplitFormContainer getSplitFormContainer() {
		return splitFormContainer;
	}

	public DefaultFormPage getFormPage() {
		return formPage;
	}

	/** The table of records with New, Save and Delete under it. */
	private class TableForm extends DefaultForm {
		@Override
		protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
			Composite comp = new Composite(parent, widgetSettings.getStyle("Composite.Style"));
			widgetSettings.setupControl(comp);
			comp.setLayout(new GridLayout());
			tableViewer = WidgetToolkit.createTableViewer(comp, getTableColumnsNames(), SWT.BORDER, -1, false);
			tableViewer.setContentProvider(new ModelContentProvider());
			tableViewer.setLabelProvider(new TableLabelProvider());
			tableViewer.setComparator(new TableSorter(tableViewer));
			tableViewer.addSelectionChangedListener(e -> selectionChanged(e));
			Composite buttons = new Composite(comp, widgetSettings.getStyle("Composite.Style"));
			widgetSettings.setupControl(buttons);
			buttons.setLayout(new GridLayout(4, true));
			addButton(buttons, widgetSettings, "New", () -> createNew());
			addButton(buttons, widgetSettings, "Save", () -> doSave(new NullProgressMonitor()));
			deleteButton = addButton(buttons, widgetSettings, "Delete", () -> delete());
			if (isEnable508()) {
				addButton(buttons, widgetSettings, "Screen Description", () -> accessiblelPopup());
			}
			return comp;
		}

		private Button addButton(Composite parent, IWidgetSettings widgetSettings, String text, Runnable run) {
			Button b = new Button(parent, widgetSettings.getStyle("Button.Style"));
			widgetSettings.setupControl(b);
			b.setText(text);
			b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
			b.addListener(SWT.Selection, e -> run.run());
			return b;
		}
	}

	/** The rows of an AdminListModel, kept up to date as the model changes. */
	private class ModelContentProvider implements IStructuredContentProvider, AdminListModel.Listener {

		private AdminListModel model;

		public Object[] getElements(Object inputElement) {
			return model == null ? new Object[0] : model.getObjects();
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			if (model != null) {
				model.removeListener(this);
			}
			model = newInput instanceof AdminListModel ? (AdminListModel) newInput : null;
			// new rows: the object kept for the old ones no longer names a shown record
			lastSelectedObject = null;
			if (model != null) {
				model.addListener(this);
			}
		}

		public void objectAdded(Object o) {
			tableViewer.add(o);
		}

		public void objectRemoved(Object o) {
			// the row shown in the form leaves: the screen is as after New
			boolean shown = ((IStructuredSelection) tableViewer.getSelection()).toList().contains(o);
			tableViewer.remove(o);
			if (shown) {
				clear();
				initializePersistanceObject();
			}
			refreshConsumerButtons();
		}

		public void objectChanged(Object o) {
			tableViewer.refresh();
		}

		public void dispose() {
			if (model != null) {
				model.removeListener(this);
			}
		}
	}

	private class TableLabelProvider extends LabelProvider implements ITableLabelProvider, ITableFontProvider {
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

		public String getColumnText(Object element, int columnIndex) {
			return getTableColumnText(element, columnIndex);
		}

		public Font getFont(Object element, int columnIndex) {
			return getTableColumnFont(element, columnIndex);
		}
	}

	private void selectionChanged(SelectionChangedEvent event) {
		if (reselecting) {
			return;
		}
		if (event.getSelection().isEmpty()) {
			refreshConsumerButtons();
			return;
		}
		Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (selected == lastSelectedObject && !isDirty()) {
			return;
		}
		if (isDirty() && !dirtyConfirmation()) {
			// Back to the row whose changes are kept.
			reselecting = true;
			try {
				tableViewer.setSelection(lastSelectedObject == null ? StructuredSelection.EMPTY
						: new StructuredSelection(lastSelectedObject));
			} finally {
				reselecting = false;
			}
			return;
		}
		lastSelectedObject = selected;
		setNewFlag(true);
		try {
			refreshDataOnSelectionChanged(event);
		} finally {
			setNewFlag(false);
		}
		setDirty(false);
		refreshConsumerButtons();
	}

	public TableViewer getTableViewer() {
		return tableViewer;
	}

	public abstract String[] getTableColumnsNames();

	public abstract String getTableColumnText(Object element, int columnIndex);

	/** The font of a cell: the table's own. */
	public Font getTableColumnFont(Object element, int columnIndex) {
		return null;
	}

	/** Gives the table its rows (an AdminListModel). */
	public abstract void setTableViewerInput();

	/** Shows the record selected in the table. */
	public abstract void refreshDataOnSelectionChanged(SelectionChangedEvent event);

	/** Delete is possible while a row is selected. */
	public void refreshConsumerButtons() {
		if (deleteButton != null && !deleteButton.isDisposed()) {
			deleteButton.setEnabled(!tableViewer.getSelection().isEmpty());
		}
	}

	/** The row that shows the last selected object now, or -1. */
	public int getLastSelectedRow() {
		TableItem[] items = tableViewer.getTable().getItems();
		for (int i = 0; lastSelectedObject != null && i < items.length; i++) {
			if (items[i].getData() == lastSelectedObject) {
				return i;
			}
		}
		return -1;
	}

	/** Selects the row of the object and shows it, whatever changes are unsaved. */
	public void reselectRow(Object o) {
		setDirty(false);
		lastSelectedObject = null;
		tableViewer.setSelection(new StructuredSelection(o), true);
		IStructuredSelection selection = (IStructuredSelection) tableViewer.getSelection();
		if (selection.isEmpty()) {
			return;
		}
		lastSelectedObject = selection.getFirstElement();
	}

	public abstract void refreshGUIWithSavedData(Object o);

	/** Copies what the screen shows into the record. */
	public Object collectUserEnteredData(Object o) throws Exception {
		return o;
	}

	/** Forgets the record being edited, so that the next save makes a new one. */
	public abstract void initializePersistanceObject();

	public abstract void createNew();

	public abstract void delete();

	/** Describes the screen for screen-reader users. */
	public abstract void accessiblelPopup();

	protected abstract FormValidator getFormvalidator() throws ExpressionEngineException;

	@Override
	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		if (this.dirty != dirty) {
			this.dirty = dirty;
			firePropertyChange(PROP_DIRTY);
		}
	}

	public void setSaving(boolean saving) {
		this.saving = saving;
	}

	public boolean isSaving() {
		return saving;
	}

	/** While set, changes to the fields do not count as unsaved changes. */
	public void setNewFlag(boolean newFlag) {
		this.newFlag = newFlag;
	}

	/** Empties every field editor and forgets the selected row. */
	public void clear() {
		boolean flag = newFlag;
		setNewFlag(true);
		try {
			for (Object pe : validationMap.values()) {
				((PropertyEditor) pe).clear();
			}
		} finally {
			setNewFlag(flag);
		}
		lastSelectedObject = null;
		setDirty(false);
	}

	/** Closes the validation error that is showing, as a new record starts. */
	public void closeValidator() {
		if (errorDialog != null) {
			errorDialog.close();
			errorDialog = null;
		}
	}

	/**
	 * Asks what to do with unsaved changes: save them (true unless the save failed), drop them
	 * (true), or keep editing (false).
	 */
	public boolean dirtyConfirmation() {
		int rc = showDirtyConfirmDialog();
		if (rc == 0) {
			IProgressMonitor monitor = new NullProgressMonitor();
			doSave(monitor);
			return !monitor.isCanceled() && !isDirty();
		} else if (rc == 1) {
			setDirty(false);
			return true;
		}
		return false;
	}

	/** 0 save, 1 discard, 2 cancel (or -1 when closed with Escape). */
	public int showDirtyConfirmDialog() {
		MessageDialog dialog = new MessageDialog(getSite().getShell(), "Unsaved Changes", null,
				"The current record has been changed. Do you want to save the changes?", MessageDialog.QUESTION,
				new String[] { "Save", "Discard", "Cancel" }, 0);
		return dialog.open();
	}

	/** Keeps the field editor under the name it is validated and found by. */
	@SuppressWarnings("unchecked")
	public void registerValidator(String name, PropertyEditor editor, TraverseListener listener) {
		validationMap.put(name, editor);
		Control c = getInputControl(editor);
		TraverseListener old = fieldListeners.remove(name);
		if (c != null && old != null) {
			c.removeTraverseListener(old);
		}
		if (c != null && listener != null) {
			c.addTraverseListener(listener);
			fieldListeners.put(name, listener);
		}
	}

	private Control getInputControl(PropertyEditor editor) {
		QMSFieldEditor fieldEditor = editor == null ? null : editor.getFieldEditor(null);
		return fieldEditor == null ? null : fieldEditor.getFocusControl();
	}

	/** The field editor registered under the name, or null. */
	public PropertyEditor getEditor(String name) {
		return (PropertyEditor) validationMap.get(name);
	}

	/** The value of the editor as text ("" for none). */
	public String getStringValue(PropertyEditor editor) {
		Object value = editor == null ? null : editor.getValue();
		return value == null ? "" : value.toString();
	}

	/** The value of the editor for validation. */
	public FormData getSingleData(PropertyEditor editor) {
		return new FormData(toSingleData(editor));
	}

	private SingleData toSingleData(PropertyEditor editor) {
		if (editor instanceof ListEditor) {
			List<Object> values = new ArrayList<Object>();
			Object value = editor.getValue();
			if (value instanceof Object[]) {
				for (Object o : (Object[]) value) {
					values.add(o);
				}
			}
			return new SingleData(values, DataTypes.Type.List);
		} else if (editor instanceof DateEditor) {
			return new SingleData(getStringValue(editor), DataTypes.Type.Date);
		}
		return new SingleData(getStringValue(editor), DataTypes.Type.String);
	}

	/** Validates every field; the errors, one a line, or null when there are none. */
	@SuppressWarnings("unchecked")
	protected String validateFields() {
		Map<String, FormData> values = new LinkedHashMap<String, FormData>();
		for (Map.Entry<String, PropertyEditor> e : ((Map<String, PropertyEditor>) validationMap).entrySet()) {
			values.put(e.getKey(), getSingleData(e.getValue()));
		}
		return validateFields(values);
	}

	/** Validates these values; the errors, one a line, or null when there are none. */
	public String validateFields(Map<String, FormData> values) {
		try {
			List<ValidationError> errors = doValidate(values);
			if (errors == null || errors.isEmpty()) {
				return null;
			}
			StringBuilder sb = new StringBuilder();
			for (ValidationError error : errors) {
				if (sb.length() > 0) {
					sb.append("\n");
				}
				sb.append(error.getMessage());
			}
			return sb.toString();
		} catch (ExpressionEngineException e) {
			return e.getMessage();
		}
	}

	protected List<ValidationError> doValidate(Map<String, FormData> values) throws ExpressionEngineException {
		return getFormvalidator().validate(values);
	}

	/** Shows the validation errors and waits until they are read. */
	public void openError(String message) {
		errorDialog = new MessageDialog(getSite().getShell(), "Validation Error", null, message, MessageDialog.ERROR,
				new String[] { "OK" }, 0);
		errorDialog.open();
		errorDialog = null;
	}

	/** Validates the field the user leaves with Tab, with the other fields' values beside it. */
	private class ValidationListener implements TraverseListener {
		@SuppressWarnings("unchecked")
		public void keyTraversed(TraverseEvent e) {
			if (e.keyCode != SWT.TAB || newFlag) {
				return;
			}
			Map<String, FormData> values = new LinkedHashMap<String, FormData>();
			for (Map.Entry<String, PropertyEditor> entry : ((Map<String, PropertyEditor>) validationMap).entrySet()) {
				PropertyEditor pe = entry.getValue();
				if (getInputControl(pe) == e.getSource()) {
					values.put(entry.getKey(), getSingleData(pe));
				} else {
					values.put(entry.getKey(), new FormData(toSingleData(pe), Boolean.FALSE));
				}
			}
			String error = validateFields(values);
			if (error != null) {
				openError(error);
				e.doit = false;
				if (e.getSource() instanceof Text) {
					((Text) e.getSource()).selectAll();
				}
			}
		}
	}

	/** Marks the record changed when a field's value changes. */
	public class PropertyEditorChangeListener implements PropertyChangeListener {

		private final AbstractAdminEditor editor;

		public PropertyEditorChangeListener() {
			this(null);
		}

		public PropertyEditorChangeListener(AbstractAdminEditor editor) {
			this.editor = editor == null ? AbstractAdminEditor.this : editor;
		}

		public void propertyChange(PropertyChangeEvent event) {
			if (!editor.newFlag) {
				editor.setDirty(true);
			}
		}
	}

	private boolean isEnable508() {
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		return session != null && Boolean.TRUE.toString().equals(session.getAttribute("enable508features"));
	}

	/** 0 save and close, 1 save, 2 cancel, -1 closed with Escape. */
	public int save508Dialog() {
		return choose("Save", "Save the current record?", "Save and Close", "Save");
	}

	/** 0 delete and close, 1 delete, 2 cancel, -1 closed with Escape. */
	public int delete508Dialog() {
		return choose("Delete", "Delete the selected record?", "Delete and Close", "Delete");
	}

	private int choose(String title, String message, String andClose, String only) {
		MessageDialog dialog = new MessageDialog(getSite().getShell(), title, null, message, MessageDialog.QUESTION,
				new String[] { andClose, only, "Cancel" }, 1);
		return dialog.open();
	}

	public void save508Message() {
		inform("Save", "The record has been saved.");
	}

	public void delete508Message() {
		inform("Delete", "The record has been deleted.");
	}

	private void inform(String title, String message) {
		MessageBox mb = new MessageBox(getSite().getShell(), SWT.ICON_INFORMATION | SWT.OK);
		mb.setText(title);
		mb.setMessage(message);
		mb.open();
	}

	public void closeWindow() {
		getSite().getPage().closeEditor(this, false);
	}

	@Override
	public void doSaveAs() {
	}

	@Override
	public boolean isSaveAsAllowed() {
		return false;
	}

	@Override
	public void setFocus() {
		if (tableViewer != null && !tableViewer.getTable().isDisposed()) {
			tableViewer.getTable().setFocus();
		}
	}

	@Override
	public void dispose() {
		for (Object pe : validationMap.values()) {
			((PropertyEditor) pe).dispose();
		}
		validationMap.clear();
		fieldListeners.clear();
		if (formPage != null) {
			formPage.getForm().dispose();
		}
		super.dispose();
	}
}

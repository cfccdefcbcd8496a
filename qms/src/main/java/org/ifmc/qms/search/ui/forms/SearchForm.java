/*
 * Builds a one-row criterion editor from the configured SearchCriteria and turns it into a search.
 * Choosing a field fills the operator and value combos from that criterion. Search resets the
 * paging form to the first page and calls search, which copies the chosen criterion, with its
 * operator and value, into a SearchEvent for each listener. The paging form is built with search
 * as its callback, so turning a page runs the same criterion again at the new start position.
 */
package org.ifmc.qms.search.ui.forms;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eldano.qutf.ui.forms.NonExpandableForm;
import org.ifmc.qms.paging.forms.PagingForm;
import org.ifmc.qms.search.ui.util.SearchEvent;
import org.ifmc.qms.search.ui.util.SearchListener;
import org.ifmc.qms.search.util.Operator;
import org.ifmc.qms.search.util.SearchCriteria;
import org.ifmc.qms.ui.widget.IWidgetSettings;

/**
 * Asks for one criterion (a field, an operator and a value) from the criteria it is given and
 * tells its listeners to search; the paging form below it turns the pages of the results.
 */
public class SearchForm extends NonExpandableForm {

	/**
	 * This array is read only when the client area is built, so the criteria must be set before
	 * then; later changes do not reach the field combo.
	 */
	private SearchCriteria[] searchCriteria = new SearchCriteria[0];

	private final List<SearchListener> listeners = new ArrayList<SearchListener>();

	private final PagingForm pagingForm = new PagingForm(this::search);

	private Combo fieldCombo;

	private Combo opCombo;

	private Combo valueCombo;

	/**
	 * Objects from the chosen criterion's content provider, index for index with the items of
	 * valueCombo.
	 */
	private Object[] values = new Object[0];

	public SearchForm() {
		setHeadingText("Search");
	}

	public void setSearchCriteria(SearchCriteria[] searchCriteria) {
		this.searchCriteria = searchCriteria;
	}

	public SearchCriteria[] getSearchCriteria() {
		return searchCriteria;
	}

	public void addSearchListener(SearchListener listener) {
		listeners.add(listener);
	}

	public void removeSearchListener(SearchListener listener) {
		listeners.remove(listener);
	}

	public PagingForm getPagingForm() {
		return pagingForm;
	}

	@Override
	protected Control createClientArea(Composite parent, IWidgetSettings widgetSettings) {
		Composite comp = new Composite(parent, widgetSettings.getStyle("Composite.Style"));
		widgetSettings.setupControl(comp);
		comp.setLayout(new GridLayout(5, false));
		for (String text : new String[] { "Field", "Operator", "Value" }) {
			Label label = new Label(comp, widgetSettings.getStyle("Label.Style"));
			widgetSettings.setupControl(label);
			label.setText(text);
		}
		// Two empty cells fill the Search and Clear columns, so the five-column grid keeps field,
		// operator and value under their labels.
		new Label(comp, SWT.NONE);
		new Label(comp, SWT.NONE);
		fieldCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		for (SearchCriteria sc : searchCriteria) {
			fieldCombo.add(sc.getLabel() == null ? sc.getFieldName() : sc.getLabel());
		}
		opCombo = new Combo(comp, SWT.DROP_DOWN | SWT.READ_ONLY);
		// The value combo is not read-only, so a value can be typed when no listed item fits.
		valueCombo = new Combo(comp, SWT.DROP_DOWN);
		valueCombo.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		fieldCombo.addListener(SWT.Selection, e -> fieldChosen());
		Button searchButton = new Button(comp, widgetSettings.getStyle("Button.Style"));
		searchButton.setText("Search");
		searchButton.addListener(SWT.Selection, e -> {
			// A new search starts at the first page with no count. The paging buttons call search
			// without this reset and keep their start position.
			pagingForm.refreshPagingForm(true);
			search();
		});
		Button clearButton = new Button(comp, widgetSettings.getStyle("Button.Style"));
		clearButton.setText("Clear");
		clearButton.addListener(SWT.Selection, e -> {
			fieldCombo.deselectAll();
			fieldChosen();
		});
		Control paging = pagingForm.createControl(comp, widgetSettings);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false);
		data.horizontalSpan = 5;
		paging.setLayoutData(data);
		// select does not send a Selection event, so fieldChosen is called directly to fill the
		// operator and value combos for the first criterion.
		if (searchCriteria.length > 0) {
			fieldCombo.select(0);
			fieldChosen();
		}
		return comp;
	}

	private void fieldChosen() {
		opCombo.removeAll();
		valueCombo.removeAll();
		values = new Object[0];
		int index = fieldCombo.getSelectionIndex();
		if (index < 0) {
			return;
		}
		// The field combo's items were added in the order of searchCriteria, so the selection
		// index is also the criterion's index.
		SearchCriteria sc = searchCriteria[index];
		if (sc.getOps() != null) {
			for (Operator op : sc.getOps()) {
				opCombo.add(op.toString());
			}
			opCombo.select(0);
		}
		if (sc.getContentProvider() != null) {
			values = sc.getContentProvider().getElements(null);
			ILabelProvider labels = sc.getLabelProvider();
			for (Object v : values) {
				valueCombo.add(labels == null ? String.valueOf(v) : labels.getText(v));
			}
		}
	}

	/** The criterion filled in, as the one criterion of the search. */
	private SearchCriteria[] getFilledCriteria() {
		int index = fieldCombo.getSelectionIndex();
		if (index < 0) {
			return new SearchCriteria[0];
		}
		SearchCriteria sc = searchCriteria[index];
		// A copy is filled, so the configured criterion keeps no operator or value between
		// searches.
		SearchCriteria filled = new SearchCriteria(sc.getFieldName(), sc.getLabel(), sc.getOps(),
				sc.getContentProvider(), sc.getLabelProvider(), sc.getDisplayType(), sc.getFormName());
		int op = opCombo.getSelectionIndex();
		// When no operator is chosen, as when the criterion has no ops, EQ is used.
		filled.setOp(op < 0 ? Operator.EQ : sc.getOps()[op]);
		int valueIndex = valueCombo.getSelectionIndex();
		// A picked list item gives its object and typed text gives the string: with values [A, B],
		// choosing the second item sets B, and typing Smi sets "Smi".
		filled.setValue(valueIndex >= 0 && valueIndex < values.length ? values[valueIndex] : valueCombo.getText());
		return new SearchCriteria[] { filled };
	}

	/** Tells the listeners to search with the criterion filled in. */
	public void search() {
		SearchEvent event = new SearchEvent(this, getFilledCriteria());
		// Listeners are iterated over a copy, so a listener may add or remove listeners while it
		// is being told.
		for (SearchListener listener : new ArrayList<SearchListener>(listeners)) {
			listener.searchPerformed(event);
		}
		// the count of the records found
		pagingForm.refreshPagingForm(false);
	}

	/** Gives the listeners the results to show. */
	public void refreshResults(Collection<?> results) {
		for (SearchListener listener : new ArrayList<SearchListener>(listeners)) {
			listener.refreshResults(results);
		}
	}
}

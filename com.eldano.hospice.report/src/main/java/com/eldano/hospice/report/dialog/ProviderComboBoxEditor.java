package com.eldano.hospice.report.dialog;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.util.AdminBllUtil;
import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.ifmc.qms.dialog.WidgetGridData;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.report.dialog.widget.EditorUtil;
import org.ifmc.qms.report.dialog.widget.IEditor;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.ui.model.attribute.IListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultAttributeListContentProvider;
import org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter;
import org.ifmc.qms.ui.model.attribute.editor.FilteredComboBoxEditor;
import org.ifmc.qms.ui.model.attribute.editor.FilteredComboBoxFieldEditor;
import org.ifmc.qms.ui.widget.WhiteSettings;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Combo of provider names filtered to the logged-in user. getEditorValue converts the selection
 * according to the report parameter requested.
 */
public class ProviderComboBoxEditor extends FilteredComboBoxEditor implements IEditor {

	private HashMap<String, String> providerMap = new HashMap<String, String>();

	private List<String> providerList;
	
	/**
	 * Constructor to create a new Provider Combo box editor.
	 */
	public ProviderComboBoxEditor() {
		super(new WhiteSettings());
	}
	
	/**
	 * Creates the editor field.
	 */
	public IEditor create(Composite parent, String label, Boolean isRequired, 
		WidgetGridData labelGridData, WidgetGridData editorGridData){
		
      	// isRequired is unboxed here, so null throws. Required labels gain a "*", e.g. "Provider"
      	// becomes "Provider*".
      	label = isRequired ? label + "*" : label;
		
		setLabelText(label);
		
		// The adapter loads the provider list in its constructor, so the list is fetched each time
		// create is called.
		setInput(new ProviderComboBoxAdapter());
		
		FilteredComboBoxFieldEditor providerComboFieldEditor = (FilteredComboBoxFieldEditor) getFieldEditor(parent);

		// Validate when the field loses focus
		providerComboFieldEditor.setValidateStrategy(1);

		providerComboFieldEditor.setDropDown(true);

		providerComboFieldEditor.setRequired(isRequired);

		Control[] providerComboEditorCtl = providerComboFieldEditor.getControls(parent);
		
		// Index 0 is the label and index 1 is the combo, the same order EventTrackingDialog relies
		// on.
		EditorUtil.setLayoutData(providerComboEditorCtl[0], labelGridData);
		EditorUtil.setLayoutData(providerComboEditorCtl[1], editorGridData);
		
		return this;
	}
	
	/**
	 * ProviderComboBoxAdapter class is responsible for generating the Provider list
	 * for the model.
	 */
	class ProviderComboBoxAdapter extends DefaultComboBoxValueAdapter {

		/**
		 * Initializes the Provider list
		 */
		public ProviderComboBoxAdapter() {
			
			// Get the logged in user from the current session
		    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());

		    // Expects a session for the current perspective holding a User under "USER".
		    User loggedInUser = (User)session.getAttribute("USER");
            
            try {
            	// get the list of Providers for the facility.  If the user is an 
            	// Admin user then they get all the Provider names.
            	if(AdminUtil.isUserSystemAdmin( loggedInUser ))
            	{
		            providerMap = AdminUtil.getAllDisplayProviderNames();
           	}
           	else
           	{
           		providerList = new ArrayList<String>(1);
		            providerMap = AdminUtil.getDisplayProviderName( loggedInUser.getProvider() );
           	}

           	// Get the sorted list of providers 
           	providerList = AdminUtil.createProviderList(providerMap);
           	
			// This list is what getElements shows and what getModelObject searches when typed text
			// is matched.
			setModelObject(providerList);

            }
            catch (SearchException se)
            {
                // On a search failure the model object is not set here, but the label provider
                // below is still installed.
                ExceptionHandler.handleException(se, true);
            }
            
			// LabelProvider.getText gives toString() of the element, or "" for null, so old and
			// new values are reported as text.
			labelProvider = new LabelProvider();
		}
		
		/**
		 * Sets a new value
		 * 
		 * @param newValue the new value to applied
		 */
	    public void setValue(Object newValue) {
	    	
	    	// Typed text is replaced by the list element whose label matches it, when one exists.
	    	newValue = getModelObject(newValue);
	    	
	    	if (valueChanged(newValue)) {
	    		
	    		Object oldValue = value;
	    		value = newValue;
	    		
	    		fireValueChange(labelProvider.getText(oldValue), labelProvider.getText(value));
	    	}
	    }
	    
		/**
		 * Determines if the value has changed.
		 * 
		 * @param newValue the new value to applied
	     * @return boolean true if the value has changed
		 */
	    protected boolean valueChanged(Object newValue) {
	    	
	        // False when both are the same reference or are equal objects. Otherwise it counts as
	        // a change and fires an event.
	        return value == newValue || (value != null && value.equals(newValue)) ? false : true; 
	    }
	    
	    /**
	     * Finds a model object that matched the given value for label provider
	     * returned texts
	     * 
	     * @param value the value to use when searching for a model object
	     * @return the model object or the value if not found
	     */
	    private Object getModelObject(Object value) {

	    	// Non-String values pass through unchanged. Among Strings the first matching label
	    	// wins, and unmatched text is returned as typed.
	    	if (value instanceof String) {
	    		
	    		Object o = getModelObject();
	     	   	Iterator ite = ((Collection) o).iterator();
	      	   
	         	while (ite.hasNext()) {

	          		Object obj = ite.next();

	        		if (labelProvider.getText(obj).equals(value)) {
	        			return obj;
	        		}
	        	} 
	    	}
			return value;
	    }
		
		/* (non-Javadoc)
		 * @see org.ifmc.qms.ui.model.attribute.adapter.DefaultComboBoxValueAdapter#createListContentProvider(java.lang.Object)
		 */
		protected IListContentProvider createListContentProvider(Object object) {
			return new DefaultAttributeListContentProvider() {
			
				public Object[] getElements(Object inputElement) {
					
					return ((List)ProviderComboBoxAdapter.this.getModelObject()).toArray();
				}
			};
		}
	}

    // If the value is a Provider its facility id is returned.
	@Override
	public Object getEditorValue(String reportParamName) {

        // Provider values become their facility id. Strings are mapped only for the parameter
        // names below, and a null name returns the raw value.
        if (getValue() instanceof Provider)
        {
        	return ((Provider)getValue()).getFacilityId();
        } 
        else if (getValue() instanceof String && reportParamName != null && (reportParamName.equals("providerId") || reportParamName.equals("provider_id")))
        {
        	return AdminBllUtil.getProviderMedicareId((String)getValue());
        }        
        else if (getValue() instanceof String && reportParamName != null && reportParamName.equals("providerName"))
        {
        	return AdminBllUtil.getProviderName((String)getValue());
        }
        else
        {
        	return getValue();
        }
	}

	public HashMap<String, String> getProviderMap() {
		return providerMap;
	}

	public void setProviderMap(HashMap<String, String> providerMap) {
		// The list is built only in the adapter constructor, so replacing the map afterwards does
		// not change the entries shown.
		this.providerMap = providerMap;
	}
}

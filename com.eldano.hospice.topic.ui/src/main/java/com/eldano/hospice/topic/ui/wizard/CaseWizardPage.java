/*
 * Abstract base for the case wizard's pages. It reaches the shared CARTTopicRequest and
 * PreferencesModel through the owning ICaseWizard and runs init() once, on the first entry to a
 * page. It also offers field validation that merges 'Assessment' form errors with 'demographic'
 * validator errors into one message string. init, validatePage, save and updatePageOnBackBtnClick
 * do nothing here and are meant for subclasses to override.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.model.PreferencesModel;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidator;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.ui.util.LazyWizardPage;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.view.handlers.formvalidation.FormValidationAdapter;

public abstract class CaseWizardPage extends LazyWizardPage {
	/**
	 * Set after the first init(), so later entries to the page skip it.
	 */
	boolean initialized = false;
    public boolean topicValidated = true;

	/**
	 * Created lazily by validateFields and closed and cleared at the end of every call, so each
	 * validation builds a fresh adapter.
	 */
	private FormValidationAdapter fva=null; /** used to validate the 'Assessment' form */

	protected CaseWizardPage(String pageName) {
		super(pageName);
	}
	
	/**
	 * Both model getters cast the owning wizard to ICaseWizard, so any other wizard fails with
	 * ClassCastException.
	 */
	protected CARTTopicRequest getModel(){
		ICaseWizard wizard = (ICaseWizard) getWizard(); 
		return  wizard.getCartTopicRequest();
	}
	
	protected PreferencesModel getPreferencesModel(){
		ICaseWizard wizard = (ICaseWizard) getWizard(); 
		return  wizard.getPreferencesModel();
	}
	
	/**
	 * init() runs before the superclass entry logic, and only the first time the page is entered.
	 */
	protected void onEnterPage() {
		if(!initialized){
			init();
			initialized = true;
		}
		super.onEnterPage();
	}
	
	protected void init(){
		// entering the page for the first time
	}

	public String validatePage() {
		return null;
	}

	public void updatePageOnBackBtnClick() {
//nothing to be done		
	}

    public void save() {
    	// nothing to be done here
    }

    protected String validate(String fieldName, FormData value) {
		Map<String, FormData> valueMap = new HashMap<String, FormData>();
		valueMap.put(fieldName, value);		
		return validateFields(valueMap);
	}
	
	/**
	 * Returns null when there are no errors or when validation throws. Otherwise each error
	 * becomes 'code message', with line breaks between entries and none after the last.
	 */
	protected String validateFields(Map<String, FormData> fieldMap) {
		try {
			String assessment = "Assessment";
			if (fva == null) {
				initializeValidator(assessment);
			}

			List<ValidationError> errors = (List<ValidationError>) fva
					.doValidate(fieldMap);

			// The 'demographic' validator runs on the same map, and its errors are appended after
			// the adapter's.
			FormValidator validator = FormValidatorFactory.createValidator("demographic");
			errors.addAll(validator.validate(fieldMap));

			String replaceMsg = "{0} {1}";

			if (errors.size() > 0) {
				StringBuffer sb = new StringBuffer(0);
				for (int i = 0; i < errors.size(); i++) {
					ValidationError error = (ValidationError) errors.get(i);
					sb.append(MessageFormat.format(replaceMsg, error.getCode(),
							error.getMessage()));
					if (i != errors.size() - 1) {
						sb.append("\n");
					}
				}
				LogUtils.log("errors: " + sb.toString(), "KH");
				return sb.toString();
			}
		}catch (ExpressionEngineException e) {
			// info level exceptions are ignored
			if (!e.getSeverity().equals(ExpressionEngineException.Severity.INFO)) {
				ExceptionHandler.handleException(e, false);
			}
		} finally {
			// need to always close to avoid resource leak
			if (fva != null) {
				fva.close();
				fva = null;
			}
		}
		return null;
	}	
	
	private void initializeValidator(String assessment) {
			fva = new FormValidationAdapter(assessment);
	}

	/**
	 * Must run on the UI thread, because Display.getCurrent() returns null on any other thread.
	 */
	public void openError(String msg){
	    MessageDialog.setDefaultImage(null);
	    MessageDialog.openError(Display.getCurrent().getActiveShell(),"Error(s)",msg);
	}
	
	public void setMessage(String newMessage) {
	      super.setMessage(newMessage, 3);
	}
	
	/**
	 * True only when a container exists and is showing this page.
	 */
	public boolean isCurrentPage() {
		if(getContainer() != null && getContainer().getCurrentPage() == this)
			return true;
		return false;
	}
}

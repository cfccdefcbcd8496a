/*
 * Wraps one ExportedAssessmentsForm as a form container; the getter returns that form until
 * dispose clears it, after which it returns null.
 */
package com.eldano.hospice.importexport.ui.editors;

import org.ifmc.qms.ui.forms.DefaultFormContainer;

public class ExportedAssessmentsArea extends DefaultFormContainer {

	private ExportedAssessmentsForm form;
	
	public ExportedAssessmentsArea(){
		form = new  ExportedAssessmentsForm();
		addForm(form);
	}

	public ExportedAssessmentsForm getExportedAssessmentsForm(){
		return form;
	}

	public void dispose() {
		form = null;
		super.dispose();
	}

}

/*
 * Holds one ImportAssessmentsForm in a form container, returned by the getter until dispose sets
 * it to null.
 */
package com.eldano.hospice.importexport.ui.editors;

import org.ifmc.qms.ui.forms.DefaultFormContainer;

public class ImportAssessmentsArea extends DefaultFormContainer {

	private ImportAssessmentsForm form;
	
	public ImportAssessmentsArea(){
		form = new  ImportAssessmentsForm();
		addForm(form);
	}

	public ImportAssessmentsForm getImportAssessmentsForm(){
		return form;
	}

	public void dispose() {
		form = null;
		super.dispose();
	}

}

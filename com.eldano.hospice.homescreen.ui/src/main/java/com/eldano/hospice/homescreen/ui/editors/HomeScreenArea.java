/*
 * Form container holding a single HomeScreenForm, created and added in the constructor and
 * returned by both getters. dispose clears the reference before the container disposes.
 */
package com.eldano.hospice.homescreen.ui.editors;

import org.ifmc.qms.ui.forms.DefaultFormContainer;

public class HomeScreenArea extends DefaultFormContainer {
	private HomeScreenForm form;

	public HomeScreenArea() {
		super();
		this.form = new HomeScreenForm();		
		this.addForm(form);
	}
	
	public HomeScreenForm getHomeScreenForm() {
		return form;
	}

	public void dispose() {
		form = null;
		super.dispose();
	}

	public HomeScreenForm getForm() {
		return form;
	}

}

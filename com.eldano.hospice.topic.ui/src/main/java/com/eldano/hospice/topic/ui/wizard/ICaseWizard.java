/*
 * Wizard contract that gives pages the shared CARTTopicRequest and PreferencesModel, the case info
 * and measure pages, and the isShowCaseSearch and isNewAb flags.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.model.PreferencesModel;

import org.eclipse.jface.wizard.IWizard;

public interface ICaseWizard extends IWizard {

	void setCartTopicRequest(CARTTopicRequest request);
	ICaseInfoPage getCaseInfoPage();
	CaseWizardPage getMeasurePage();
	boolean isShowCaseSearch();
	boolean isNewAb();
	CARTTopicRequest getCartTopicRequest();
	PreferencesModel getPreferencesModel();

}

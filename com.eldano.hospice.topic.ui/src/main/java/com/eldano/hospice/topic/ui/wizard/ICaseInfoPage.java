/*
 * Case info page contract: the selected topic name, the topic array and a measure-page display
 * check.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.hospice.dao.dt.Topic;

import org.eclipse.jface.wizard.IWizardPage;

public interface ICaseInfoPage extends IWizardPage {
	void setAbs(Topic[] abs);
	String getTopic();
	boolean canDisplayMeasurePage(String modId);
	Object [] getAbs();
}

package org.ifmc.qms.ui.forms;

import java.util.List;

/**
 * A form made of other forms, built in the order they were added.
 */
public interface IFormContainer extends IForm {

	void addForm(IForm form);

	List<IForm> getForms();
}

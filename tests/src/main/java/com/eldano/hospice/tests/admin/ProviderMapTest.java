/*
 * Checks that ProviderMap shows a Provider's fields in string editors keyed by the names
 * getFrmNames gives, and reads typed values back into a new Provider. A saved facility fills the
 * editors, one field is typed into directly, and collection fills a fresh Provider. The expected
 * values show that collection trims the spaces around each value.
 */
package com.eldano.hospice.tests.admin;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.ifmc.qms.ui.model.attribute.editor.PropertyEditor;
import org.ifmc.qms.ui.model.attribute.editor.StringEditor;
import org.ifmc.qms.ui.widget.DefaultSettings;
import org.junit.Test;

import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.util.ProviderMap;

public class ProviderMapTest {

	@Test
	public void aFacilityIsShownInItsFieldsAndWhatIsTypedThereIsCollected() {
		Shell shell = new Shell();
		try {
			Map<String, PropertyEditor> editors = new HashMap<String, PropertyEditor>();
			for (String name : ProviderMap.getFrmNames()) {
				StringEditor editor = new StringEditor(new DefaultSettings());
				// Creating the controls on the throwaway shell comes first, since the checks below
				// cast each field editor's control to a Text.
				editor.getFieldEditor(shell).getControls(shell);
				editors.put(name, editor);
			}
			Provider saved = new Provider();
			saved.setFacilityName("Oak Hospice ");
			saved.setFacilityId("123456");
			ProviderMap.refreshGUIWithSavedData(saved, editors, false);
			assertEquals("123456", ((Text) editors.get("FAC_ID").getFieldEditor(null).getControl()).getText());

			((Text) editors.get("FAC_CITY").getFieldEditor(null).getControl()).setText(" Ames ");
			Provider entered = new Provider();
			ProviderMap.collectUserEnteredData(entered, editors);
			// The saved "Oak Hospice " and the typed " Ames " both come back without their outer
			// spaces.
			assertEquals("Oak Hospice", entered.getFacilityName());
			assertEquals("Ames", entered.getFacilityCity());
			assertEquals("123456", entered.getFacilityId());
		} finally {
			// Disposing in finally frees the shell and its widgets even when an assertion fails.
			shell.dispose();
		}
	}
}

/*
 * Demographics page whose editor-part constructor fills the inherited viewer with a
 * DemographicsViewer from an overridable factory method.
 */
package com.eldano.hospice.topic.ui.master.detail;

import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.topic.ui.editors.TopicEditor;

public class DemographicsPage extends
		org.ifmc.qms.topic.ui.editors.DemographicsPage {

	public DemographicsPage(TopicEditor parent) {
		super(parent);
	}

	public DemographicsPage(IEditorPart editor) {
		viewer = createDemographicsViewer(editor);
	}
	
	protected DemographicsViewer createDemographicsViewer(IEditorPart editor)
	{
		return new DemographicsViewer(editor);
	}

}

/*
 * Facility tab built on the demographics page, swapping in a FacilityViewer and keeping a typed
 * reference to it for callers.
 */
package com.eldano.hospice.topic.ui.master.detail;

import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.topic.ui.editors.TopicEditor;

public class FacilityTab extends
		org.ifmc.qms.topic.ui.editors.DemographicsPage {

	private FacilityViewer facilityViewer;

	public FacilityTab(TopicEditor parent) {
		super(parent);
	}

	public FacilityTab(IEditorPart editor) {
		viewer = createFacilityViewer(editor);
	}
	
	public FacilityViewer getFacilityViewer() {
		return facilityViewer;
	}

	public void setFacilityViewer(FacilityViewer facilityViewer) {
		this.facilityViewer = facilityViewer;
	}
	
	/**
	 * Stores the new viewer in facilityViewer as well as returning it, so getFacilityViewer and
	 * the inherited viewer hold the same object.
	 */
	protected FacilityViewer createFacilityViewer(IEditorPart editor)
	{
		facilityViewer = new FacilityViewer(editor);
		return facilityViewer;
	}

}

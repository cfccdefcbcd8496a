package com.eldano.hospice.topic.ui.state;

/**
 * State engine (also name status engine) is responsible for two tasks:
 * 
 * SKIP data model. At each changes in the data model, skip pattern is
 * recalculated
 * 
 * EDIT data model. When data need protage to DB or before export
 * 
 * 
 */
public interface IStateEngine {

	/**
	 * Mode codes passed to the view handler's executeAll.
	 */
	int SKIP = 0;

	int EDIT = 1;

}

/*
 * Extends the abstraction viewer so that an update naming questions of display type 9 clears a
 * question's selections whenever one of its answers has a child question with rows. It also
 * refreshes after every selection change and forwards dirty-state changes to the parent editor.
 */
package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.hospice.topic.ui.editors.FormEditorFactory;

import java.beans.PropertyChangeEvent;
import java.util.List;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.datamodel.Answer;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.topic.ui.editors.AbstractionViewer;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;

public class QuestionViewer extends AbstractionViewer {

	public QuestionViewer(IEditorPart parent) {
		super(parent,false);
		editorFactory = new FormEditorFactory(adapterFactory);
	}
	
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// Only events with the property name "3" carry an Object[] of question-name strings.
		// Events with any other name go straight to the superclass handler.
		if (evt.getPropertyName().equals(String.valueOf(3))) {
			Object[] objArray = (Object[]) evt.getNewValue();
			for (Object o : objArray) {
				String qName = (String) o;
				Question question = DataModelUtil.getQuestion(getModel(), qName);
				if (question == null) {
					// An unknown name is only logged, and the loop moves on to the next name.
					LogUtils.log("DataModelUtil.getQuestion(getModel(), qName) was null for qName: " + qName, "KH");
				}
				else if (question.getDisplayType().getValue()==9) {
					List<Answer> answers = question.getAnswer();
					for (Answer answer : answers) {
						List<Question> qList = answer.getQuestion();
						for (Question q : qList) {
							if (!q.getRow().isEmpty()) {
								// it has a row so we need to remove all of the selections
								question.getSelected().clear();
								// This break leaves only the inner loop. A later answer with rows
								// clears the list again, which has no further effect.
								break;
							}
						}
					}
				}
			}
		}
		// The superclass is called after the clearing, so it handles the event with the selections
		// already emptied.
		super.propertyChange(evt);
	}
	
	/**
	 * The parent part must be an AbstractionMasterDetailEditor, or the cast throws
	 * ClassCastException.
	 */
	public void fireDirtyChange() {
		((AbstractionMasterDetailEditor)parentPart).fireDirtyChange();
	}
	
	@Override
	public void setSelection(ISelection selection) {
		super.setSelection(selection);
		refresh();
	}
}

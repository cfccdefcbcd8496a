/*
 * Shows a topic's assessment determination answers as read-only label and text pairs, and updates
 * those texts after answers change. The question list comes from the data model whose name matches
 * the topic version, and the values come from the topic's patient, its dates and its stored
 * determinations, keyed by question name. createAssessmentDetermination records each text control
 * in assDeterMap, and refreshAssessmentDetermination later uses that map to update or clear values
 * by question code. A shared key listener on every text tracks Alt, J and other held keys to
 * trigger accessiblelPopup. Saving clears the dirty flag before notifying the enclosing editor.
 */
package com.eldano.hospice.topic.ui.master.detail;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.ui.Messages;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.emf.common.util.EList;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IEditorPart;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.datamodel.Category;
import org.ifmc.qms.datamodel.Display;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.datamodel.Question;
import org.ifmc.qms.module.request.IModuleRequest;
import org.ifmc.qms.project.Project;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.Rule;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.ui.util.WidgetToolkit;
import org.ifmc.qms.ui.widget.IWidgetSettings;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

public class AssessmentDeterminationViewer extends
		org.ifmc.qms.topic.ui.editors.AssessmentDeterminationViewer {

	/**
	 * Dirty flag reported by isDirty; doSave resets it to false once the superclass has saved.
	 */
	boolean DIRTY = false;

	public AssessmentDeterminationViewer(IEditorPart part) {
		super(part);
	}
	
	/**
	 * Implement saving
	 */
	public void doSave() {

		// Persist first, then clear the flag before fireDirtyChange so the editor reads the clean
		// state when it asks isDirty; parentPart must be an AbstractionMasterDetailEditor or the
		// cast throws.
		super.doSave();
		DIRTY=false;
		((AbstractionMasterDetailEditor) parentPart).fireDirtyChange();
		refresh();

	}

	public boolean isDirty() {
		return DIRTY;
	}

	protected Composite createAssessmentDeterminationGroup(
			IModuleRequest moduleRequest, Composite parent,
			IWidgetSettings settings) {

		// One group whose four-column grid holds two label-and-text pairs per row; the odd-count
		// padding in createAssessmentDetermination depends on this column count.
		Group group = WidgetToolkit.createGroup(parent, Messages
				.getString("AssessmentDeterminationViewer.group_label"), 1, 4);
		settings.setupControl(group);

		GridLayout layout = new GridLayout(4, false);

		group.setLayout(layout);

		// Values are keyed by question name and looked up for each question, so a question with no
		// entry in the map gets a null value.
		Map<String, String> assessmentValueMap = getAssessmentDeterValues(moduleRequest);
		ArrayList<Question> assessmentDeterQuestions = getAssessmentDeterQuestions(moduleRequest);
		createAssessmentDetermination(assessmentDeterQuestions,assessmentValueMap,group,settings);
		return group;
	}
	protected Map<String, String> getAssessmentDeterValues(
			IModuleRequest moduleRequest) {

		// moduleRequest must be a CARTTopicRequest; a missing topic makes this method return null,
		// and getAssessmentDeterQuestions does the same.
		Topic topic = (Topic) ((CARTTopicRequest) moduleRequest).getTopicDAO();
		if (topic != null) {
			Map<String, String> valueMap = new HashMap<String, String>();

			Set<AssessmentDetermination> assDeter = topic
					.getAssessmentDetermination();

			// format the birthdate according to its submission code
			try {
				// A0900 holds the birthdate shaped by its submission code; on ParseException the
				// key is simply absent, so that field gets no value.
				valueMap.put("A0900", BirthdateUtil
						.getDisplayFormattedDateString(topic.getPatient()
								.getBirthDate(), topic.getPatient()
								.getBirthDateSubmitCode()));
			} catch (ParseException e) {
				// leave the birthdate blank
			}
			// if 3.0 based then A1600 otherwise this question should not be put
			// on the page
			if (topic.getVersion().contains("3")) {
				// The version check is a substring test, so any version string containing the
				// digit 3 adds the admit date, written month-day-year with dashes.
				valueMap.put("A1600", new SimpleDateFormat("MM-dd-yyyy")
						.format(topic.getAdmitDate()).toString());

			} else if (topic.getVersion().equals("2.0")) {
			}
			// DischargeDate is always present but empty, and ASMNTDT carries the abstraction date
			// in the same MM-dd-yyyy form.
			valueMap.put("DischargeDate", "");
			valueMap.put("ASMNTDT", new SimpleDateFormat("MM-dd-yyyy")
					.format(topic.getAbstractionDate()).toString());
			valueMap.put("TOPIC", topic.getName());
			valueMap.put("TOPIC_CORRECTION_NUM", topic.getCorrectionNum());
			// Stored determinations are put last, so one whose question code equals a fixed key
			// such as TOPIC or A0900 replaces the computed value; a null set leaves only the fixed
			// keys.
			if (assDeter != null) {
				Iterator<AssessmentDetermination> i = assDeter.iterator();
				AssessmentDetermination ad;
				while (i.hasNext()) {
					ad = i.next();
					String qc = ad.getQuestionCode();
					String value = ad.getDescription();
					valueMap.put(qc, value);
				}
				return valueMap;
			} else
				return valueMap;

		} else
			return null;
	}

	protected ArrayList<Question> getAssessmentDeterQuestions(
			IModuleRequest moduleRequest) {

		Topic topic = (Topic) ((CARTTopicRequest) moduleRequest).getTopicDAO();
		if (topic != null) {
			// The data model name comes from the topic version, and the first project model with
			// exactly that name is used; with no match the model stays null and an empty list is
			// returned.
			Project p = ProjectUtils.getProject();
			Model model = null;
			EList<org.ifmc.qms.project.Model> m = p.getModel();
			Iterator<org.ifmc.qms.project.Model> iter = m.iterator();
			org.ifmc.qms.project.Model mod = null;
			String assessmentXML = "";
			assessmentXML = DataModelUtil.getAssessmentDeterminationXMLName(topic.getVersion());
			
			while (iter.hasNext()) {
				org.ifmc.qms.project.Model candidate = iter.next();
				if (candidate.getName().equals(assessmentXML)) {
					mod = candidate;
					break;
				}
			}
			PluginResourceManager prm = new PluginResourceManager();
			if (mod != null) {
				model = prm.loadModel(mod);
			}

			ArrayList<Question> assessmentDeterList = new ArrayList<Question>();
			// Questions are collected category by category in model order, skipping DISPLAYTEXT
			// entries; an exception is printed and whatever was gathered up to that point is
			// returned.
			try {
				if (model != null) {
					EList<Category> el = model.getCategory();
					Iterator<Category> it = el.iterator();
					while (it.hasNext()) {
						Category cat = (Category) it.next();
						EList<Question> q = cat.getQuestion();
						Iterator<Question> ques = q.iterator();
						while (ques.hasNext()) {
							Question question = (Question) ques.next();
							if (question.getDisplayType() != Display.DISPLAYTEXT) {
								assessmentDeterList.add(question);
							}
						}
					}

					return assessmentDeterList;
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
			return assessmentDeterList;
		} else
			return null;

	}

	protected void createAssessmentDetermination(ArrayList<Question> questions,
			Map<String, String> values, Composite parent,
			IWidgetSettings settings) {

		Text text;
		Label lb;
		String value;
		// Each question adds a label cell and a read-only text cell of 170 by 15 pixels, filling
		// two of the four grid columns.
		for (Iterator<Question> i = questions.iterator(); i.hasNext();) {
			Question question = i.next();
			// A later question with the same name replaces the earlier control in assDeterMap, so
			// refreshes then reach only the later text.
			String label = question.getDescription();
			value = (String) values.get(question.getName());
			lb = WidgetToolkit.createLabel(parent, label);
			settings.setupControl(lb);
			text = WidgetToolkit.createTextField(parent, SWT.NONE, value,
					SWT.NONE, null, SWT.NONE);
			settings.setupControl(text);
			text.setEditable(false);
			text.setLayoutData(new GridData(170, 15));
			// The assDeterMap maps from the question id to the text
			// control, so refreshAssessmentDetermination() can update it.
			assDeterMap.put(question.getName(), text);
			// Every text shares the one keyListener, so the Alt and J state is tracked across all
			// fields of the group.
			text.addKeyListener(keyListener);
		}
		// make sure there's an even number of questions so that
		// columnspan is respected.
		if (questions.size() > 0 && questions.size() % 2 == 1) {
			// Two empty labels fill out the last row: three questions take six cells, and the
			// padding brings that to eight, two full rows of four.
			settings.setupControl(WidgetToolkit.createLabel(parent, ""));
			settings.setupControl(WidgetToolkit.createLabel(parent, ""));
		}
	}

	/**
	 * Sets each matching text to its determination's description, then blanks the listed codes;
	 * since clearing runs second, a code in both lists ends up empty, and codes without a control
	 * are ignored.
	 */
	public void refreshAssessmentDetermination(Set<AssessmentDetermination> assDeter, ArrayList<String> clearOutAssessmentDetermination) {
		Iterator<AssessmentDetermination> i = assDeter.iterator();
		AssessmentDetermination ad;
		while (i.hasNext()) {
			ad = i.next();
			if(assDeterMap.containsKey(ad.getQuestionCode())) {
				Text text = assDeterMap.get(ad.getQuestionCode());
				text.setText(ad.getDescription());
			}
		}
		for (String questionCode : clearOutAssessmentDetermination) {
			if(assDeterMap.containsKey(questionCode)) {
				Text text = assDeterMap.get(questionCode);
				text.setText("");
			}
		}
	}
	
	/**
	 * Creates the ITableLabelProvider used to supply the measures/rule display
	 * table with contents.
	 * 
	 * @return ITableLabelProvider to handle displaying items in the measures/rule
	 *         display table
	 */
	protected ITableLabelProvider createMeasuresTableLabelProvider() {
		// Column 0 avoids repeating the rule name: name R1 with description "R1 check" shows "R1
		// check", and description "check" also shows "R1 check". Column 1 shows the measure value,
		// falling back to the measure when the value is null or empty; any other column gets null.
		return new ITableLabelProvider() {
			public Image getColumnImage(Object element, int columnIndex) {
				return null;
			}

			public String getColumnText(Object element, int columnIndex) {
				Rule rule = (Rule) element;
				switch (columnIndex) {
				case 0:
					// show rule
					if (rule.getDescription().contains(rule.getName())) {
						return rule.getDescription();
					} else {
						return MessageFormat.format("{0} {1}", rule.getName(),
												rule.getDescription());
					}
				case 1:
					String value = rule.getMeasureValue();
					if (value == null || StringUtils.isEmpty(value)) {
						value = rule.getMeasure();
					}
					// A lone {0} pattern inserts the string argument as is, so both branches
					// return the same text for a non-null value.
					if (rule.getMeasure() == null || rule.getMeasureValue() == null) {
						return value;
					} else {
						return MessageFormat.format("{0}", value);
					}
				default:
					return null;
				}
			}

			public void addListener(ILabelProviderListener listener) {
				// no-op
			}

			public void dispose() {
				// no-op
			}

			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			public void removeListener(ILabelProviderListener listener) {
				// no-op
			}
			
		};
	}
	
	
	
	//key stuff.
	private boolean altPressed=false;
	 /**
	  * altPressed and jPressed record whether Alt and J are held; keysHit lists the decimal key
	  * codes of any other held keys, each at most once.
	  */
	 private boolean jPressed = false;
	 ArrayList<String> keysHit = new ArrayList<String>();
	 private Map<String, Text> assDeterMap = new HashMap<String, Text>();
	 
	 /**
	  * KEY_ALT equals the SWT.ALT modifier bit, and KEY_J and KEY_R are the character codes of
	  * lowercase j and r as they appear in keyCode.
	  */
	 static final int KEY_ALT = 0x10000;
	 static final int KEY_J = 0x6a;
	 static final int KEY_R = 0x72;
	
	 
	 
	 KeyListener keyListener = new KeyListener() {

		  // Releasing Alt also forgets every other held key, so a key left in keysHit cannot block
		  // the next Alt+J.
		  public void keyReleased(KeyEvent e) {
		    if (e.keyCode == KEY_ALT) {
		      altPressed = false;
		      keysHit.clear();
		    }
		    else if (e.keyCode == KEY_J)
		      jPressed = false;
		    else {
		    	String key = new Integer(e.keyCode).toString();
		    	if (keysHit.contains(key))
		    		keysHit.remove(key); 
		    }
		  }

		  public void keyPressed(KeyEvent e) {
		    if (e.keyCode == KEY_ALT)
		      altPressed = true;
		    else if (e.keyCode == KEY_J)
		      jPressed = true;
		    else {
		    	// Keys are compared as decimal strings, and a repeated press of the same key adds
		    	// no duplicate.
		    	String key = new Integer(e.keyCode).toString();
		    	if (!keysHit.contains(key))
		    		keysHit.add(e.keyCode+"");
		    }
		    
		    // Alt+J with no other key held opens the accessible popup
		    if (altPressed == true && jPressed == true && keysHit.size()==0) {                                             
		    	// Both flags are reset before the popup, so Alt and J each have to set their flag
		    	// again before it can open a second time.
		    	altPressed = false;
		        jPressed = false;
		        accessiblelPopup();  
		    }
		  }
		};
	 	@Override
		public void dispose() {
			super.dispose();
		}

	public void accessiblelPopup()  {
		// The session is looked up by the current perspective id; the method goes on only when its
		// enable508features attribute equals "true", and a missing attribute counts as off.
		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());
		String enable508 = (String)session.getAttribute("enable508features");
		if (!StringUtils.equals(enable508, Boolean.TRUE.toString())) {
			return;
		}
	}
}

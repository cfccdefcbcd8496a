/*
 * Holds the shared steps for admin edits that touch a topic's assessment history. getChangedData
 * loads a named model resource and asks the assessment-history DAO which values differ for the
 * given object. doUpdateAssessmentHistory shows those differences in a Yes/No dialog. On Yes, it
 * applies them to the topic's history and saves the topic if the DAO reports a change. Subclasses
 * supply the model name and the object.
 */
package com.eldano.hospice.topic.admin.ui.internal;

import com.eldano.app.PluginResourceManager;
import com.eldano.hospice.dao.AssessmentHistoryDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.AssessmentHistory;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.BirthDateChanges;
import com.eldano.hospice.topic.ui.Messages;
import com.eldano.hospice.topic.admin.ui.dialog.AdminChangedDataMessageDialog;

import java.text.MessageFormat;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.datamodel.Model;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.resource.manager.QMSProjectResources;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

public abstract class AbstractAdminManager {
	protected final AssessmentHistoryDAO ahDao = new AssessmentHistoryDAO();
	/**
	 * These keys are hidden from the dialog only; they stay in the map that is written on Yes.
	 */
	private final String[] doNotDisplayTheseColumnNames = {
			  "birth_submit_code"};

	protected SortedMap<String, String[]> getChangedData(Object pojo, Set<AssessmentHistory> assessmentHistorySet, String strModelResource) throws Exception {
		if(pojo == null) throw new NullArgumentException("pojo");
		if(assessmentHistorySet == null) throw new NullArgumentException("assessmentHistorySet");
		// An empty history set returns an empty map without loading the model resource.
		if(assessmentHistorySet.isEmpty()) return new TreeMap<>();
		
		PluginResourceManager prm = new PluginResourceManager();
		QMSProjectResources pr = prm.loadModelResources(strModelResource);
		Model model = pr.getModel();

		return ahDao.getChangedData(pojo, assessmentHistorySet, model);
	}


	protected int doUpdateAssessmentHistory(Shell shell, Topic topicPojo, SortedMap<String, String[]> changedCollection, Object pojo) throws HibernateException {
		if(shell == null) throw new NullArgumentException("activeShell");
		if(topicPojo == null) throw new NullArgumentException("topicPojo");
		if(changedCollection == null) throw new NullArgumentException("changedCollection");
		if(pojo == null) throw new NullArgumentException("pojo");

		// The wording is "patient" or "facility" depending on the object's type, and empty text
		// for any other type; it fills both the dialog title and the message.
		final String strAdminTypeVerbiage = pojo instanceof Patient ? "patient" : pojo instanceof Provider ? "facility" : "";

		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// 508 features are on only when the session attribute equals "true", ignoring case; a
		// missing attribute leaves them off.
		boolean enable508 = StringUtils.equalsIgnoreCase((String)session.getAttribute("enable508features"), Boolean.TRUE.toString());

		// Clone the changedCollection so we do not alter the method dependencies outside the scope of this method...
		SortedMap<String, String[]> changedCollectionDisplay = new TreeMap<>();
		changedCollectionDisplay.putAll(changedCollection);
		
		// Hidden keys are removed from the copy only, so the update still writes them.
		for(int i=0;i<doNotDisplayTheseColumnNames.length;i++) {
			changedCollectionDisplay.remove(doNotDisplayTheseColumnNames[i]);
		}

		final AdminChangedDataMessageDialog acdmd = new AdminChangedDataMessageDialog(shell
				, MessageFormat.format(Messages.getString("AdminChangedDataMessageDialog.updateAdminDetails.title"), StringUtils.capitalize(StringUtils.lowerCase(strAdminTypeVerbiage)))
				, null
				, MessageFormat.format(Messages.getString("AdminChangedDataMessageDialog.updateAdminDetails.message"), StringUtils.lowerCase(strAdminTypeVerbiage))
				, enable508 ? 0 : 3
				, new String []{IDialogConstants.YES_LABEL, IDialogConstants.NO_LABEL}
				, 0
				, changedCollectionDisplay);
		
		// This removes birth_dt from the caller's map after the display copy was made. The dialog
		// still lists the birth date, but the update does not write it.
		if(BirthDateChanges.needToRemoveBirthDate()) {
			changedCollection.remove("birth_dt");
		}
		
		int response = acdmd.open();

		// 0 is the index of the Yes button
		if (response == 0) {
			// The topic is saved only when the DAO reports that some history was updated.
			boolean isUpdated = ahDao.updateAssessmentHistoryCollection(topicPojo.getAssessmentHistory(), changedCollection, pojo);
			if(isUpdated) {
				TopicDAO tDao = new TopicDAO();
				tDao.save(topicPojo);
			}
		}

		// The raw response goes back so callers can tell Yes (0) from No or a closed dialog.
		return response;
	}
}

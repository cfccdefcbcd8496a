/*
 * Fills CARTTopicRequest objects and runs an abstraction launch that ends by setting the topic's
 * status. The Topic-based builder copies identity, patient, measures and demographic from the
 * stored topic and resolves a TimePeriod, whose start and end dates and persistable flag go onto
 * the request; the measure-list builder copies the same period data from a given TimePeriod.
 * launchAbstractionWithCorrectState opens demographic and patient validation adapters before
 * building the view handlers. It then runs status rules, picks the status to keep using the
 * session's "resetStatus" flag, optionally saves, and closes the adapters on request. Shared flags
 * travel through the ISession of the current perspective.
 */
package com.eldano.hospice.topic.ui.util;

import com.eldano.app.APPPlugin;
import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.impl.CARTTopicMapper;
import com.eldano.hospice.topic.ui.state.CARTTopicViewHandler;
import com.eldano.hospice.topic.ui.state.StateEngineException;
import com.eldano.hospice.topic.util.DemographicUtil;

import java.util.List;

import org.eclipse.emf.ecore.xml.type.internal.XMLCalendar;
import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.entity.demographic.DemographicFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.service.exceptions.ServiceException;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.ui.model.handlers.TopicViewHandler;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.ifmc.qms.view.handlers.formvalidation.FormValidationAdapter;

public class CARTTopicUtil {
	public static CARTTopicRequest createCARTTopicRequest(Topic topic) {
		return createCARTTopicRequest(null, topic);
	}
	
	/**
	 * A passed-in model is reused, so its fields not set below keep their values; null gets a new
	 * request.
	 */
	public static CARTTopicRequest createCARTTopicRequest(CARTTopicRequest model, Topic topic) {
		if (model == null) {
			model = new CARTTopicRequest();
		}
		model.setTopicMapper(CARTTopicMapper.getInstance());
		
		model.setProjectName(APPPlugin.appName());
		model.setModuleId(topic.getName());
		model.setPerspectiveId(PerspectiveUtils.getCurrentPerspectiveId());
		model.setTopicDAO(topic);
		model.setPatient(topic.getPatient());
		
		model.setMeasures(model.getCartAbsMeasures(topic));
		
		// Lookup order: by target date if present, else by version; each later lookup runs only
		// when the previous one returned null, ending with version "3.0".
		TimePeriod tp = null;
		if(topic.getTargetDate() != null) {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topic.getName(), topic.getTargetDate());
		} else {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topic.getName(), topic.getVersion());
		}
		if(tp == null) {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topic.getName(), topic.getVersion());
		}
		if(tp == null) {
			tp = ProjectUtils.getTimePeriodForSelectedTopic(APPPlugin.appName(), topic.getName(), "3.0");
		}
		// Start and end come from the same period and are cast to XMLCalendar to get plain dates.
		model.setStartDate(((XMLCalendar) tp.getStartDate()).getDate());
		model.setEndDate(((XMLCalendar) tp.getEndDate()).getDate());
		
		// The persistable flag comes from the first topic listed in the period.
		model.setPersistable(((org.ifmc.qms.project.Topic) tp.getTopic().get(0)).isPersistable());
		
		// A fresh demographic is filled from the DAO topic, replacing any demographic already on
		// the model.
		Demographic modelDemo = DemographicFactory.eINSTANCE.createDemographic();
		DemographicUtil.mapDAOToDemographic(modelDemo, topic);
		model.setDemographic(modelDemo);
		
		return model;
	}
	
	public static CARTTopicRequest createCARTTopicRequest(CARTTopicRequest cartTopicRequest, String topicName, TimePeriod tp, List<String> selectedMeasuresList) {
		 if (cartTopicRequest == null) {
             cartTopicRequest = new CARTTopicRequest();
         }
	
		// The facility state code of the request's patient's provider is stored in the session as
		// "visibleState" before the other fields are set.
		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        session.setAttribute("visibleState", cartTopicRequest.getPatient().getProvider().getFacilityStateCode());

        cartTopicRequest.setTopicMapper(CARTTopicMapper.getInstance());

        cartTopicRequest.setProjectName(APPPlugin.appName());
        cartTopicRequest.setModuleId(topicName);
        cartTopicRequest.setPerspectiveId(PerspectiveUtils.getCurrentPerspectiveId());
        // Unlike the Topic builder, no DAO, patient or demographic is set here, and measures come
        // straight from the caller's list.
        cartTopicRequest.setMeasures(selectedMeasuresList);
        cartTopicRequest.setStartDate(((XMLCalendar) tp.getStartDate()).getDate());
        cartTopicRequest.setEndDate(((XMLCalendar) tp.getEndDate()).getDate());
        
        cartTopicRequest.setPersistable(((org.ifmc.qms.project.Topic) tp.getTopic().get(0)).isPersistable());
        
        return cartTopicRequest;
	}
	
	public static TopicViewHandler launchAbstractionWithCorrectState(
			CARTTopicRequest model, TopicManager manager, boolean runAll,
			boolean save, boolean load, boolean closeValidator, String version, boolean isSwingBed) throws ServiceException,
			StateEngineException {
		
		FormValidationAdapter fvaAbstraction = null;
		FormValidationAdapter fvaPatient = null;
		TopicViewHandler tvh = null;
		try {
			fvaAbstraction = CARTFormValidationUtil
					.initializeDemographicExpressionService(model
							.getDemographic(), version, isSwingBed);
			fvaPatient = CARTFormValidationUtil
					.initializePatientExpressionService(model
							.getPatient());
			tvh = new TopicViewHandler(manager);
						
			if(load) {
				tvh.load();
			}
			
			String oldStatus = "";
			Topic t = null;
			// The status is captured before the rules run so it can be restored below; it stays
			// empty when the DAO is not a Topic.
			if(model.getTopicDAO() instanceof Topic) {
				t = (Topic)model.getTopicDAO();
				oldStatus = t.getStatus();
			}
			
			CARTTopicViewHandler cartTVH = new CARTTopicViewHandler(
					tvh);
			// If the expression service did not start, the model's status is left untouched.
			if (cartTVH.isExpSvcStarted()) {
				String s = null;
				cartTVH.skipAll(false);
				// With runAll, a full validation runs first unless the topic's status is NEW, and
				// executeStatus gets false; without runAll it gets true.
				if (runAll) {
					if(t != null && !t.getStatus().equalsIgnoreCase("NEW")) {
						cartTVH.validateAll();
					}
					s = cartTVH.executeStatus(false);
				} else {
					s = cartTVH.executeStatus(true);
				}
				ISession session = SessionManager.newInstance()
						.getSession(
								PerspectiveUtils
										.getCurrentPerspectiveId());
				String resetStatus = (String) session
						.getAttribute("resetStatus");
				// A missing or blank flag counts as "false", and the flag is reset to "false" on
				// every pass, so a reset affects one launch only.
				if (resetStatus == null
						|| resetStatus.trim().equals("")) {
					resetStatus = "false";
				}
				session.setAttribute("resetStatus", "false");
				// With reset, the new status replaces only an EXPORTED status. Without reset,
				// EXPORT_READY, EXPORTED and OUTDATED are kept and any other status takes s.
				// Example: old EXPORTED gives EXPORTED without reset and s with reset.
				if (resetStatus.equals("true")) {
					if (oldStatus.equals("EXPORTED")) {
						manager.getModel().setStatus(s);
					}
				} else {
					if (!oldStatus.equals("EXPORT_READY")
							&& !oldStatus.equals("EXPORTED")
							&& !oldStatus.equals("OUTDATED")) {

						manager.getModel().setStatus(s);
					} else {
						manager.getModel().setStatus(oldStatus);
					}
				}
			}

			if (save) {
				tvh.saveCurrentTopicToDatabase();
			}
		} catch (Exception e) {
			// Any exception is passed to ExceptionHandler and tvh is returned, which is null if
			// the failure came before it was created.
			ExceptionHandler.handleException(e, true);
			return tvh;
		} finally {
			// The adapters are closed even after an exception when closeValidator is set;
			// otherwise they are left open.
			if (closeValidator) {
				CARTFormValidationUtil.closeValidator(fvaAbstraction);
				CARTFormValidationUtil.closeValidator(fvaPatient);
			}
		}
		return tvh;
	}
	
	public static TopicViewHandler launchAbstractionWithCorrectState(
			CARTTopicRequest model, TopicManager manager, boolean runAll,
			boolean save, boolean load, boolean closeValidator, String version) throws ServiceException,
			StateEngineException {
		// Overload with isSwingBed false.
		return launchAbstractionWithCorrectState(model, manager, runAll, save, load, closeValidator, version, false);
	}
}

/*
 * Drives a three-page wizard that either adds a new record for a patient or reopens an existing
 * one, then opens the result in the abstraction editor. init builds the starting cartTopicRequest
 * from the workbench selection: a Patient gives a fresh request in ADD mode, and a TopicLT loads
 * the stored Topic in SEARCH_EDIT mode. addPages reads that request, so init must run first. On
 * finish, a task queued on the UI thread calls setTopicRequest, which copies the page values into
 * cartTopicRequest, replaces the assessment determinations and measures, saves the Topic and fills
 * session attributes, and then opens the editor. Cancelling stops the module manager for the same
 * request.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.app.APPPlugin;
import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.commons.lock.util.LockTableUtil;
import com.eldano.hospice.dao.AssessmentDeterminationDAO;
import com.eldano.hospice.dao.AssessmentHistoryDAO;
import com.eldano.hospice.dao.MeasuresDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Measure;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.topic.CARTTopicRequest;
import com.eldano.hospice.topic.impl.AbstractionManager;
import com.eldano.hospice.topic.ui.Messages;
import com.eldano.hospice.topic.ui.master.detail.AbstractionMasterDetailEditorInput;
import com.eldano.hospice.topic.ui.model.PreferencesModel;
import com.eldano.hospice.topic.ui.util.CARTTopicUtil;
import com.eldano.hospice.topic.ui.util.TopicUtil;
import com.eldano.hospice.topic.util.DemographicUtil;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.INewWizard;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.entity.demographic.DemographicFactory;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.module.ModuleManagerFactory;
import org.ifmc.qms.module.TopicManager;
import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DemographicModelUtil;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.ifmc.qms.util.ProjectUtils;

/**
 * 
 * Wizard UI component that drives the case add process 
 *
 */
public class CaseWizard extends Wizard implements INewWizard, ICaseWizard {

    MeasuresPage measuresPage;

    CaseInfoPage caseInfoPage;

    AbstractionSearchPage caseSearchPage;
    
    /**
     * Set only from an A0270 determination in setTopicRequest and then written to the Topic; if no
     * such entry is present, the value left from any earlier run, or null, is saved.
     */
    Date dischargeDate;

    /**
     * Shared state for all pages and steps: created in loadModel, and replaced with a rebuilt
     * request in setTopicRequest when the mode is ADD.
     */
    private CARTTopicRequest cartTopicRequest;

    /**
     * @return the CARTTopicRequest inside the UI. Do not abuse this by
     *         mutating TopicRequest using this. This is only intended
     *         to be used to allow other components to step through
     *         state changes.
     */
    @Override
    public CARTTopicRequest getCartTopicRequest() {
      return cartTopicRequest;
    }

    /**
     * @param cartTopicRequest the CARTTopicRequest to set
     */
    @Override
    public void setCartTopicRequest(CARTTopicRequest cartTopicRequest) {
      this.cartTopicRequest = cartTopicRequest;
    }

    /**
     * Cleaned up in the finally block of setTopicRequest, whether or not the save succeeded.
     */
    private PreferencesModel preferenceModel = new PreferencesModel();

    /**
     * True when the wizard starts from a Patient (ADD) and false when it starts from a stored
     * TopicLT (SEARCH_EDIT).
     */
    private boolean showCaseSearch;

    public CaseWizard() {
        

    }


    /**
     * Builds the info, measures and search pages in that order, from the patient held in
     * cartTopicRequest. With the session flag enable508features on, the patient name goes into the
     * window title and the pages get empty titles; otherwise the window has a generic title and
     * every page title carries the name.
     */
    public void addPages() {
        
        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        // StringUtils.equalsIgnoreCase gives false for a null attribute, so a session without the
        // flag takes the non-508 branch.
        boolean enable508features = StringUtils.equalsIgnoreCase(
                (String) session.getAttribute("enable508features"),
                Boolean.TRUE.toString());
        String replaceString = Messages.getString("CaseWizard.wizard.title");
        com.eldano.hospice.dao.dt.Patient patient = cartTopicRequest.getPatient();

        // The first and last names fill placeholders {0} and {1} of the pattern read just above.
        String pageTitle = MessageFormat.format(replaceString, new Object[] {
                patient.getFirstName(), patient.getLastName() });
        if (enable508features) {
            setWindowTitle(pageTitle);
            caseInfoPage = new CaseInfoPage(""); //$NON-NLS-1$
            measuresPage = new MeasuresPage(""); //$NON-NLS-1$
            caseSearchPage = new AbstractionSearchPage("");
        } else {
            setWindowTitle(Messages.getString("CaseWizard.window.title")); //$NON-NLS-1$
            caseInfoPage = new CaseInfoPage(pageTitle); //$NON-NLS-1$
            measuresPage = new MeasuresPage(pageTitle); //$NON-NLS-1$
            caseSearchPage = new AbstractionSearchPage(pageTitle);
        }

        caseInfoPage.setDescription(""); //$NON-NLS-1$

        addPage(caseInfoPage);

        measuresPage.setDescription(Messages.getString("CaseWizard.MeasuresPage.description"));

        addPage(measuresPage);
        
        caseSearchPage.setDescription(Messages.getString("CaseWizard.CaseSearchPage.description"));
        addPage(caseSearchPage);
    }

    /**
     * Finish is enabled when the current page is complete. Because && binds tighter than ||, the
     * EDIT-mode exclusion applies only to the info page; a complete measures or search page
     * enables Finish in any mode.
     */
    public boolean canFinish() {

        if ((caseInfoPage.isCurrentPage() && caseInfoPage
                .isPageComplete())
                && (cartTopicRequest.getMode() != CARTTopicRequest.Mode.EDIT)
                || (measuresPage.isCurrentPage() && measuresPage
                        .isPageComplete())
                || (caseSearchPage.isCurrentPage() && caseSearchPage
                        .isPageComplete())) {
            return true;
        }
        return false;
    }
    
    
    
    @Override
    public boolean isNewAb() {

        
        // True only when the request holds at least one abstraction and its mode is ADD; an empty
        // array gives false whatever the mode, and a null mode also gives false.
        Topic[] abs = this.cartTopicRequest.getAllCartAbstraction();
         boolean isNewAb = false;
         
         if(abs.length > 0) {
             isNewAb = cartTopicRequest.getMode() != null && cartTopicRequest.getMode().equals( CARTTopicRequest.Mode.ADD);
         }
         
         LogUtils.log("isNewAb(): " + isNewAb,"KH");
         
         return isNewAb;
    }
    

    /**
     * Returns true at once, so the dialog closes before any saving happens; the work runs later on
     * the UI thread, and a failure there cannot keep the wizard open.
     */
    public boolean performFinish() {

        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                try {
                    
                    LogUtils.log("Got to performFinish() run()","KH");
                    // Must come first: it may replace cartTopicRequest and it saves the Topic that
                    // is read just below.
                    setTopicRequest();
                    
                    // Set the topic before creating the model
                    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
                    
                    Topic t = (Topic) cartTopicRequest.getTopicDAO();
                    
                    User currentUser = (User) session.getAttribute("USER");
                    Boolean client = (Boolean) session.getAttribute("client");
                    // Only sessions whose client attribute is true take a lock row on the topic,
                    // recorded under the current user's id.
                    if (client) {
                        LockTableUtil ltu = new LockTableUtil();
                        ltu.createLock("topic",t.getId(), currentUser.getId());
                    }                    
                    
                    ProviderDAO pdao = new ProviderDAO();
                    Patient p = t.getPatient();
                    // The provider is reloaded by id and attached to the patient before the editor
                    // model is built, so the model carries the stored provider.
                    Provider prov = (Provider)pdao.find(t.getPatient().getProvider().getId());
                    p.setProvider(prov);
                    t.setPatient(p);        
                    
                    // The editor gets a new request built from the saved Topic rather than the
                    // wizard's own request.
                    CARTTopicRequest model = CARTTopicUtil.createCARTTopicRequest(t);
                    
                    PlatformUI
                        .getWorkbench()
                        .getActiveWorkbenchWindow().getActivePage()
                        .openEditor(new AbstractionMasterDetailEditorInput(model), 
                                    "org.ifmc.cart.topic.master.detail.ui.AbstractionMasterDetailEditor");
                        
                } catch (PartInitException e) {
                    ExceptionHandler.handleException(e, true);
                } catch (SearchException e) {
                    // A SearchException is only printed; no editor is opened and the user gets no
                    // message.
                    e.printStackTrace();
                }
            }

        });

        return true;
    }

    /**
     * Stops the module manager tied to the request on the UI thread and returns true so the dialog
     * closes straight away.
     */
    public boolean performCancel() {
        Display.getDefault().asyncExec(new Runnable() {
            @Override
            public void run() {
                ModuleManagerFactory.getInstance().stopModuleManager(
                        cartTopicRequest);
            }

        });

        return true;
    }

    /**
     * Copies the page values into cartTopicRequest and persists the Topic, under a wait cursor. If
     * savable() is false, nothing is written, but the finally block still runs.
     */
    private void setTopicRequest() {

        Shell activeShell = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell();
        try {
            activeShell.setCursor(activeShell.getDisplay().getSystemCursor(SWT.CURSOR_WAIT));
            if (savable()) {
                TopicManager moduleTopicManager = null;
                // In ADD mode, the time period comes from the chosen topic and target date, and
                // the request is rebuilt with it and its current measures.
                if (cartTopicRequest.getMode().equals( CARTTopicRequest.Mode.ADD)) {
                    TimePeriod tp = ProjectUtils
                            .getTimePeriodForSelectedTopic(APPPlugin.appName(),
                                    caseInfoPage.getTopic(),
                                    caseInfoPage.getTargetDate());
    
                    cartTopicRequest = CARTTopicUtil.createCARTTopicRequest(
                            cartTopicRequest, caseInfoPage.getTopic(), tp,
                            cartTopicRequest.getMeasures());
                }
    
                // For ADD and SEARCH_EDIT, the page dates and abstractor go into the demographic,
                // which is created when absent. The request is stored in the session as
                // CURRENT_MODULE and handed to its TopicManager. In any other mode,
                // moduleTopicManager stays null when it is passed to
                // launchAbstractionWithCorrectState.
                if (cartTopicRequest.getMode().equals(
                        CARTTopicRequest.Mode.ADD)
                        || (cartTopicRequest.getMode().equals(
                                CARTTopicRequest.Mode.SEARCH_EDIT))) {
                    Demographic demo = cartTopicRequest.getDemographic();
                    DemographicModelUtil demoUtil = new DemographicModelUtil();
                    if (demo == null) {
                        demo = DemographicFactory.eINSTANCE
                                .createDemographic();
                    }
                    demoUtil.setDemographicProperty(demo, "abstractionDate", caseInfoPage.getAbstractionDate());
                    // The abstractor is optional; its id is stored only when one is chosen.
                    if(caseInfoPage.getAbstractor() != null) {
                        demoUtil.setDemographicProperty(demo, "Abstractor", caseInfoPage.getAbstractor().getId());
                    }
                    demoUtil.setDemographicProperty(demo, "AdmitDate", caseInfoPage.getAdmitDate());
                    demoUtil.setDemographicProperty(demo, "DischargeDate", caseInfoPage.getDischargeDate());
                    cartTopicRequest.setDemographic(demo);
                    ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
                    session.setAttribute("CURRENT_MODULE", cartTopicRequest);
                    
                    moduleTopicManager = (TopicManager) 
                        ModuleManagerFactory.getInstance().getModuleManager(cartTopicRequest);
                    moduleTopicManager.getModel().setDemographic(demo);
                }
                // In SEARCH_EDIT mode, the edited demographic is copied onto the loaded Topic DAO
                // so the save below includes it.
                if (cartTopicRequest.getMode().equals(
                        CARTTopicRequest.Mode.SEARCH_EDIT)) {
                    DemographicUtil.mapDemographicToDAO(cartTopicRequest
                            .getDemographic(), (Topic) cartTopicRequest
                            .getTopicDAO());
                }
                // Only SEARCH_EDIT asks the launch to load existing data; ADD starts from the new
                // request.
                boolean load = cartTopicRequest.getMode().equals(
                        CARTTopicRequest.Mode.SEARCH_EDIT);
                CARTTopicUtil
                        .launchAbstractionWithCorrectState(cartTopicRequest,
                                                           moduleTopicManager,
                                                           true, true, load, true, caseInfoPage.getHospiceDataSpecVersion());
                AbstractionManager.getInstance().firePropertyChange(
                        cartTopicRequest.getTopicDAO());
                
                
                // Delete the previously stored assessment determinations
                Topic t = (Topic) cartTopicRequest.getTopicDAO(); 
                // Each stored determination with an id is deleted; entries with a null id are
                // skipped because they were never saved. The in-memory set is replaced further
                // down.
                Set<AssessmentDetermination> adSet = t.getAssessmentDetermination();
                AssessmentDeterminationDAO adDAO = new AssessmentDeterminationDAO();
                Iterator<AssessmentDetermination> iter = adSet.iterator();
                while(iter.hasNext()) {
                    AssessmentDetermination ad = (AssessmentDetermination) iter.next();
                    String id = ad.getId();
                    if(id != null) {
                        adDAO.delete(new String[] {id});
                    }
                }
                
                //Associate assessment determinations to the topic
                Map<String,AssessmentDetermination[]> ads = caseInfoPage.getAssDeters();
                // For each current determination whose question code has entries in the page map,
                // a fresh copy of each named entry is made and tied to the topic id. Current
                // determinations whose code is absent from the map are not carried into
                // newAssDeters, and entries without a name are dropped.
                Set<AssessmentDetermination> assDeters = ((Topic) cartTopicRequest.getTopicDAO())
                    .getAssessmentDetermination();
                Set<AssessmentDetermination> newAssDeters = new HashSet<AssessmentDetermination>();
                Iterator<AssessmentDetermination> iterator = assDeters.iterator();
                while(iterator.hasNext()) {
                    AssessmentDetermination assetDeter = (AssessmentDetermination) iterator.next();
                    
                    String quesitonCode = assetDeter.getQuestionCode();
                    AssessmentDetermination[] ad = (AssessmentDetermination[]) ads.get(quesitonCode);
                    if(ad != null) {
                        for(int i = 0; i < ad.length ; i++) {
                            if(ad[i].getName() != null) {
                                assetDeter = new AssessmentDetermination();
                                assetDeter.setQuestionCode(ad[i].getQuestionCode());
                                assetDeter.setDescription(ad[i].getDescription());
                                assetDeter.setName(ad[i].getName());
                                assetDeter.setTopic(t.getId());
                                // Removing the code from the map keeps the loop below from adding
                                // the same entries again; the local array ad still holds them, so
                                // every named entry for that code is copied.
                                ads.remove(quesitonCode);
                                newAssDeters.add(assetDeter);
                            } 
                        }
                    }
                }
                
                // Codes left in the map are added as the page built them, when named. An A0270
                // entry's name is parsed with the pattern MM-dd-yyyy into dischargeDate.
                Set<String> keys = ads.keySet();
                final Iterator<String> key = keys.iterator();
                while(key.hasNext()) {
                    AssessmentDetermination[] ad = (AssessmentDetermination[]) ads.get(key.next());
                    for(int i = 0; i < ad.length; i++) {
                        if(ad[i].getName() != null) {
                            newAssDeters.add(ad[i]);
                        }
                        if(ad[i].getQuestionCode().equals("A0270")) {
                            dischargeDate = DateUtils.getDate(ad[i].getName(), "MM-dd-yyyy");
                        }
                    }
                }
                t.setAssessmentDetermination(newAssDeters);
                
                
                // Keeps an existing measure whose name equals the calculated set and deletes every
                // other one from the store; if none was kept, a new Measure with that name is
                // added. For example, with stored HA and HD and a calculated set of HD, HA is
                // deleted, HD is kept, and the request's measure list becomes just HD.
                String calcMeasure = caseInfoPage.getCalculatedMeasureSet();
                Set<Measure> measures = t.getMeasures();
                Set<Measure> calcMeasures = new HashSet<Measure>();
                if(measures.size() > 0) {
                    Iterator<Measure> iterMeasure = measures.iterator();
                    while(iterMeasure.hasNext()) {
                        Measure measure = (Measure) iterMeasure.next();
                        if(measure.getName().equals(calcMeasure)) {
                            calcMeasures.add(measure);
                        } else {
                            // delete measures that no longer match the calculated set
                            MeasuresDAO measuresDAO = new MeasuresDAO();
                            measuresDAO.delete(new Measure[] {measure});
                        }
                    }
                } 
                
                if(calcMeasures.size() == 0) {
                    Measure newMeasure = new Measure();
                    newMeasure.setName(calcMeasure);
                    calcMeasures.add(newMeasure);
                }
                t.setMeasures(calcMeasures);
                List<String> measureNames = new ArrayList<String>();
                measureNames.add(calcMeasure);
                cartTopicRequest.setMeasures(measureNames);
                TopicDAO dao = new TopicDAO();
                // Only a Topic without a correction number gets the initial value; an existing
                // number is kept.
                if(t.getCorrectionNum() == null) {
                    t.setCorrectionNum("00");  // Initializing new Topic/HIS Record to 00
                }
                
                // HD - HIS discharge record
                // HDIR - HIS duplicate/correction record
                // HA - HIS admission record 
                // HDHASO - HIS Discharge - No Associated HIS Admission Record - NA 
                t.setTopicMeasure(caseInfoPage.getCalculatedMeasureSet());
                t.setTargetDate(caseInfoPage.getTargetDate());
                t.setDischargeDate(dischargeDate);
                // Saves the Topic with the rebuilt determinations, measures, target date and
                // discharge date in a single call.
                dao.save(t);
                
                // Load the form values for the Abstraction Editor of the added record
                Map<String, FormData> valueMap = new HashMap<String, FormData>();
                Topic topic = (Topic) cartTopicRequest.getTopicDAO();
                Set<AssessmentDetermination> assDeter = topic.getAssessmentDetermination();
                // Form values are built from the Topic's determinations; the A1600 entry below is
                // added after them, so it replaces any value stored under that key.
                TopicUtil.populateFormFields(topic, valueMap, assDeter);
                
                // A1600 (admit date) is set as a Date typed value
                SingleData sd = new SingleData(new SimpleDateFormat("MM-dd-yyyy").format(topic.getAdmitDate()), DataTypes.Type.Date);
                valueMap.put("A1600", new FormData(sd));
                
                ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
                // These session attributes hand the prepared form values and the record type N to
                // the editor opened after this method returns.
                session.setAttribute("AssessmentDetermination", valueMap);
                session.setAttribute("visibleRecordType","N");
    
                // Create AssessmentHistory data for the newly added Topic/HIS Record
                ProviderDAO pdao = new ProviderDAO();
                Patient p = t.getPatient();
                // The provider is reloaded by id before the assessment history is created for the
                // saved Topic and its patient.
                Provider prov = (Provider)pdao.find(t.getPatient().getProvider().getId());
                p.setProvider(prov);
                AssessmentHistoryDAO ahDoa = new AssessmentHistoryDAO();
                ahDoa.createAssessmentHistory(t, t.getPatient(), prov);
            }
        } catch (Exception e) {
            // Any failure is reported without stopping the caller, and writes that already ran are
            // not undone; performFinish still goes on to open the editor.
            ExceptionHandler.handleException(e, false);
        } finally {
            // These steps run on every path, including an unsavable record or a failure: the arrow
            // cursor is restored, the preferences model is cleaned up and the page's abstractions
            // are cleared.
            activeShell.setCursor(activeShell.getDisplay().getSystemCursor(SWT.CURSOR_ARROW));
            preferenceModel.cleanUp();
            caseInfoPage.setAbs(null);
        }
    }

    /**
     * A record whose demographic has a ReabCompleteDate counts as complete, so setTopicRequest
     * skips all saving for it.
     */
    private boolean savable() {
        Demographic demo = cartTopicRequest.getDemographic();
        DemographicModelUtil demoUtil = new DemographicModelUtil();
        Date reabCompleteDt = (Date) demoUtil.getDemographicProperty(demo, "ReabCompleteDate");
        if (reabCompleteDt != null) {
            LogUtils.log("Savable: false","KH");
            return false;
        }
        return true;
    }

    /**
     * The fixed title is later replaced in addPages. With an empty selection, cartTopicRequest is
     * left unset.
     */
    public void init(final IWorkbench workbench,
            final IStructuredSelection selection) {
        setWindowTitle("HIS Record"); //$NON-NLS-1$

        BusyIndicator.showWhile(workbench.getDisplay(), new Runnable() {
            @Override
            public void run() {
                if (!selection.isEmpty()) {
                    loadModel(selection.getFirstElement());
                }
            }
        });
    }

    /**
     * Only the first selected element is used. A Patient starts a new ADD request with case search
     * shown, and a TopicLT reloads its Topic by id in SEARCH_EDIT mode with case search hidden.
     * Any other object is ignored. If the Topic lookup fails, the error is shown and the earlier
     * request is kept.
     */
    private void loadModel(final Object obj) {
        if (obj instanceof com.eldano.hospice.dao.dt.Patient) {
            cartTopicRequest = new CARTTopicRequest();
            cartTopicRequest.setPatient((com.eldano.hospice.dao.dt.Patient)obj);
            cartTopicRequest.setMode( CARTTopicRequest.Mode.ADD);
            this.setShowCaseSearch(true);
        } else if (obj instanceof TopicLT) {
            
            TopicLT lt = (TopicLT)obj;
            TopicDAO tdao = new TopicDAO();
            try {
                Topic topic = (Topic)tdao.find(lt.getId());
        
                cartTopicRequest = CARTTopicUtil.createCARTTopicRequest(topic);
                cartTopicRequest.setMode( CARTTopicRequest.Mode.SEARCH_EDIT);
                this.setShowCaseSearch(false);
            } catch (HibernateException he) {
                ExceptionHandler.handleException(he, true);
            }
            
        }

    }

    @Override
    public PreferencesModel getPreferencesModel() {
        return preferenceModel;
    }

    private class UnsaveableException extends Exception {

    }

    @Override
    public ICaseInfoPage getCaseInfoPage() {
        return caseInfoPage;
    }


    @Override
    public CaseWizardPage getMeasurePage() {
        return measuresPage;
    }


    @Override
    public boolean isShowCaseSearch() {
        return showCaseSearch;
    }


    public void setShowCaseSearch(boolean showCaseSearch) {
        this.showCaseSearch = showCaseSearch;
    }


}

/*
 * Extends the standard wizard dialog so that every Next and Finish press first validates the
 * current CaseWizardPage and saves it when valid. On Finish, for a page whose model has no Topic
 * yet, it reads the patient's stored records and asks the user to confirm when the new admission
 * or discharge looks out of sequence. When a Topic already exists with status EXPORTED, it shows
 * an error and the dialog stays open. The wizard's own finish runs only when the page reports that
 * its topic is validated.
 */
package com.eldano.hospice.topic.ui.wizard;

import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Topic;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;

/**
 * 
 * This is a derivation of the WizardDialog that overrides the 
 * button press panels
 *
 */
public class CaseWizardDialog extends WizardDialog {

    /**
     * Created when the dialog is constructed, against the shell active at that moment, and reused
     * for the EXPORTED error.
     */
    final MessageBox messageBox = new MessageBox(Display.getCurrent()
            .getActiveShell(), SWT.ICON_ERROR);

    
    /**
     * @param parentShell the current shell
     * @param newWizard a new wizard
     */
    public CaseWizardDialog(Shell parentShell, IWizard newWizard) {
        super(parentShell, newWizard);
    }

    /**
     * Override finishPressed that sets up the topicRequest before 
     * creation of this topic model item 
     */
    @Override
    @SuppressWarnings("unchecked")
    protected void finishPressed() {

        // Validation here also saves the page when it passes, so a Finish that is later turned
        // back by a sequence warning has already saved the page.
        if (isCurrentPageValid()) {
            IWizardPage page = getCurrentPage();
            if (page instanceof CaseWizardPage) {
                CaseWizardPage caseWizardPage = (CaseWizardPage) page;
                Topic topic = (Topic) caseWizardPage.getModel().getTopicDAO();

                if (topic == null) {

                    try {

                        // binding doesn't call updates on focus lost, so for
                        // now, build a check for out of sequence into the
                        // wizard finish button press
                        String warning = "";

                        // The cast assumes a page whose model has no Topic is the info page; any
                        // other page type fails here and lands in the catch block, which lets
                        // Finish go on.
                        CaseInfoPage cip = (CaseInfoPage) caseWizardPage;

                        String calculatedMeasureSet = cip
                                .getCalculatedMeasureSet();
                        

                        Patient p = cip.getPatient();

                        TopicDAO topicDAO = new TopicDAO();

                        CriteriaQuery cq = new CriteriaQuery();
                        cq.add(new Criterion[] {Restrictions.eq("patient.id", p.getId())});
                        // Records are read newest admit date first; the checks below only ask
                        // whether dates are contained, so the order does not change the outcome.
                        cq.add(new Order[] {Order.dec("admitDate")});

                        List<Topic> topicList = (List<Topic>) topicDAO
                                .find(cq);

                        // Records whose name contains XX are left out, along with any record whose
                        // id equals the origId of an XX record. For example, an XX record with
                        // origId 7 removes both itself and record 7.
                        List<String> doNotIncludeList = new ArrayList<String>();
                        for (int i = 0; i < topicList.size(); i++) {
                            Topic t = (Topic) topicList.get(i);
                            if (t.getName().contains("XX"))
                                doNotIncludeList.add(t.getOrigId());
                        }

                        // Both lists hold admit dates, so a discharge matches an admission when
                        // the two records share the same admit date.
                        List<Date> admissionList = new ArrayList<Date>();
                        List<Date> dischargeList = new ArrayList<Date>();
                        for (int i = 0; i < topicList.size(); i++) {
                            Topic t = (Topic) topicList.get(i);
                            String assessmentName = t.getName();
                            if (!(assessmentName.contains("XX") || doNotIncludeList
                                    .contains(t.getId()))) {
                                if (assessmentName.contains("Admission"))
                                    admissionList.add(t.getAdmitDate());
                                else if (assessmentName.contains("Discharge"))
                                    dischargeList.add(t.getAdmitDate());
                            }
                        }

                        // With no prior records, only a measure set containing HD gets a warning.
                        // Because contains tests substrings and HA is checked before HD, a set
                        // such as HDHASO takes the HA branch below.
                        if (admissionList.size() < 1
                                && dischargeList.size() < 1) {
                            if (calculatedMeasureSet.contains("HD"))
                                warning = "There is no matching Admission record for this Discharge record. Would you like to continue?";
                        } else {

                            Date proposedAdmissionDate = cip.getAdmitDate();

                            // For HA, the user is warned when admissions outnumber discharges and
                            // no admission date appears among the discharge dates. For example,
                            // one admission and no discharges gives a warning.
                            if (calculatedMeasureSet.contains("HA")) {
                                if (admissionList.size() > 0) {

                                    boolean matchingDischarge = false;
                                    for (int i = 0; i < admissionList.size(); i++) {
                                        Date admissionDate = admissionList
                                                .get(i);
                                        if (dischargeList
                                                .contains(admissionDate))
                                            matchingDischarge = true;
                                    }

                                    if (admissionList.size() > dischargeList
                                            .size()
                                            && !matchingDischarge) {
                                        warning = "The previous record is an Admission. Would you like to continue?";
                                    }
                                }
                            } else if (calculatedMeasureSet.contains("HD")) {
                                // For HD, nothing is asked when the proposed admit date matches a
                                // stored admission. Otherwise, the two tests together mean fewer
                                // admissions than discharges, which gives the previous-discharge
                                // warning; for example, one admission and two discharges. With two
                                // and two, the no-matching-admission warning is shown instead.
                                if (!admissionList
                                        .contains(proposedAdmissionDate)) {
                                    if (admissionList.size() != dischargeList
                                            .size()
                                            && admissionList.size() <= dischargeList
                                                    .size())
                                        warning = "The previous record is a Discharge record. Would you like to continue?";
                                    else
                                        warning = "There is no matching Admission record for this Discharge record. Would you like to continue?";
                                }
                            }
                        }
                        // An empty warning finishes without asking; answering No returns and
                        // leaves the dialog open.
                        if (warning.length() > 0) {
                            MessageDialog.setDefaultImage(null);
                            boolean continueCreate = MessageDialog
                                    .openQuestion(this.getShell(), "Out of Sequence Warning",
                                                  warning);
                            if (!continueCreate)
                                return;
                        }

                    } catch (Exception e) {
                        // Errors during the sequence check are only printed, and Finish goes on as
                        // if there were no warning.
                        e.printStackTrace();
                    }
                } else {
                    // if duplicate hospice record found with "EXPORTED" status, warn user
                    if (topic.getStatus().equals("EXPORTED")) {
                        messageBox.setText("Error"); //$NON-NLS-1$
                        messageBox
                                .setMessage("Duplicate HIS Record found has a status of \"EXPORTED\" and cannot be opened from this window. Please use the HIS Record search screen. "); //$NON-NLS-1$
                        messageBox.open();
                        return;
                    }
                }
            }

           // if only the first SaveOnLostFocus has been hit, the measures page's Topic DAO will be null,
            //  so it is evaluated at each page in the wizard when save is hit on the final page.
            if(!(page instanceof CaseWizardPage) || (((CaseWizardPage)page).topicValidated)){
                super.finishPressed();
            }

        }

    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.WizardDialog#nextPressed()
     */
    protected void nextPressed() {
        // The current page is validated and saved first; the next page's onEnterPage runs before
        // it is shown. The cast assumes every following page is a CaseWizardPage.
        if (isCurrentPageValid()) {
            
            IWizardPage page = getCurrentPage().getNextPage();
            if (page != null) {
                ((CaseWizardPage)page).onEnterPage();
                showPage(page);
            }
        }

    
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.wizard.WizardDialog#backPressed()
     */
    @Override
    protected void backPressed() {
       
        // The page refreshes itself before going back, with no validation or save, so an invalid
        // page can still be left with Back.
        IWizardPage page = getCurrentPage();
        if (page instanceof CaseWizardPage) {
            ((CaseWizardPage)page).updatePageOnBackBtnClick();
        }
       super.backPressed();

    }

    /**
     * This is an override to check against the save requirements.
     * 
     * @return true if the current page is valid
     */
    protected boolean isCurrentPageValid() {
        // A null result from validatePage means valid, and the page is saved. The result WARN
        // blocks the step without an error dialog, and any other text is shown as an error. Pages
        // that are not CaseWizardPage always pass.
        IWizardPage page = getCurrentPage();
        String error = null;
        if (page instanceof CaseWizardPage) {
             error = ((CaseWizardPage) page).validatePage();
            if (error != null) {
                if (!error.equals("WARN"))
                    ((CaseWizardPage) page).openError(error);
            }else {
                ((CaseWizardPage) page).save();
            }
        }
        
        if (error == null) {                    
            return true;
        } else {
            return false;
        }

    }

}

package com.eldano.hospice.importexport.util;

import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.User;
import com.eldano.qutf.admin.model.patient.IPatient;
import com.eldano.qutf.residentmatch.checker.ResidentMatch;
import com.eldano.qutf.residentmatch.checker.ResidentMatchResult;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.ifmc.qms.birthdate.BirthdateSubmitCode;
import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.PersistenceException;
import org.ifmc.qms.search.util.SearchException;
import org.ifmc.qms.security.dao.IUser;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * Holds state from the most recent call, so getPatientID, getNewlyCreatedPatient and
 * getPatientMapInUtil reflect whichever of isResidentMatch or addPatient ran last on this
 * instance.
 */
public class ResidentUtil {

    /**
     * Used internally by this class to obtain the patient id of the currently found patient.
     */
    private String patientID = "";

    /**
     * This boolean can be set by setAddPatientToHash(boolean) to keep track of whether or
     * not to add the person to the internal patient resident map.
     */
    private boolean addPatientToHash = false;

    /**
     * This map keeps the patient map used in isResidentMatch, so that the
     * internal map can be added to later.
     * 
     * Has a get method for retrieving this map.
     */
    private Map<String, Set<IPatient>> patientMapInUtil;

    /** Field newlyCreatedPatient. */
    private Patient newlyCreatedPatient;

    /**
     * Public constructor.
     */
    public ResidentUtil() {

    }

    /**
     * Used for accessing newly created patient outside of this util class.
     * 
     * @return newly created Patient
     */
    public Patient getNewlyCreatedPatient() {

        return newlyCreatedPatient;

    }

    /**
     * Returns the patient map kept from the last resident match.
     * 
     * @return <b>Map<String,Set<IPatient>></b> - Internal Patient Map maintained during
     *         the batch import process.
     */
    public Map<String, Set<IPatient>> getPatientMapInUtil() {

        return this.patientMapInUtil;

    }

    /**
     * Returns the internal boolean addPatientToHash.  This should be set by setAddPatientToHash(boolean) 
     * before this method is called.
     * 
     * @return <b>boolean</b> - Whether or not to add the newly created patient to the internal patient map.
     */
    public boolean getAddPatientToHash() {

        return this.addPatientToHash;

    }

    /**
     * Returns the last patient id published during the patient match or addition.
     * 
     * @return <b>String</b> - id of the patient.
     */
    public String getPatientID() {

        return this.patientID;

    }

    /**
     * Allows for other classes to indicate whether or not to add a newly created patient
     * to the internal patient match hash.
     * 
     * @param <b>boolean</b> add - flag indicating whether or not to add the patient to
     * the hash.
     */
    public void setAddPatientToHash(boolean add) {

        this.addPatientToHash = add;

    }

    /**
     * This method keeps the patient map that is used, so that the patient map would
     * not be lost.
     * 
     * Will return whether the resident matches an existing one.
     * 
     * @param results Messages that will determine the reason for the import failure
     * @param xmlData Properties The collection of properties for the given CCD
     * @param facUtil FacilityUtil the facility object where the CCD will be imported
     * @param patientMap a cached patient map
     * @return boolean - whether or not this resident matched or not
     * @throws HibernateException Something went wrong with Hibernate
     * @throws SearchException Something went wrong with search
     */
    public boolean isResidentMatch(ArrayList<String> results, Properties xmlData, FacilityUtil facUtil,
            Map<String, Set<IPatient>> patientMap) throws HibernateException, SearchException {

        Patient tempPatient = new Patient();
        Date calculatedBd = null;
        String xmlBD = "";
        tempPatient.setFirstName(xmlData.getProperty("A0500A", ""));
        tempPatient.setLastName(xmlData.getProperty("A0500C", ""));
        // Matching uses the SSN with dashes removed, so "123-45-6789" becomes "123456789".
        // createPatient stores the dashed form instead.
        tempPatient.setSocialSecurityNumber(StringUtils.replace(xmlData.getProperty("A0600A", ""), "-", ""));
        tempPatient.setGenderCode(xmlData.getProperty("A0800", ""));

        try {
            xmlBD = xmlData.getProperty("A0900", "").trim();
            // Passing null computes only the birthdate string and leaves every patient field
            // untouched. If parsing fails, calculatedBd stays null and the temporary patient gets
            // a null birth date.
            String calculatedBdStr = getCalculatedBirthdateAndSetBirthInfo(xmlBD, null);
            calculatedBd = BirthdateUtil.getDateFromString(calculatedBdStr, "MM-dd-yyyy");
        } catch (java.text.ParseException e) {
            e.printStackTrace();
        }

        tempPatient.setBirthDate(calculatedBd);
        // The submit code comes from the raw string's length (4 gives "M", 6 gives "D", anything
        // else "S"), not from the calculated date.
        tempPatient.setBirthDateSubmitCode(this.getBirthSubmitCode(xmlBD));

        Provider tempProvider = null;

        // Get We should be able to get the provider off of the facility util, instead of
        // going and
        // re-getting it here.
        // Need to work on this after so that the provider is created if necessary.
        ProviderDAO provDao = new ProviderDAO();
        try {
            tempProvider = (Provider) provDao.find(facUtil.getProviderID());
            System.out.println("Temp Provider is : " + tempProvider);
            tempPatient.setProvider(tempProvider);
        } catch (org.ifmc.qms.hibernate.SearchException e) {
            e.printStackTrace();
            throw e;
        }

        ResidentMatch rm = new ResidentMatch();
        PatientDAO patientDAO = new PatientDAO();
        ProviderDAO providerDAO = new ProviderDAO();

        // The map is keyed by provider id, and the patient lookup runs only when this provider has
        // no entry yet. Later residents of the same provider are matched against the cached set.
        String key = tempProvider.getId();

        if (!patientMap.containsKey(key)) {
            patientMap = rm.findPatientsForResidentMatch(patientDAO, providerDAO, tempPatient, patientMap, true);
        }

        // The parameter may be reassigned above, so callers should read getPatientMapInUtil rather
        // than rely on the map reference they passed in.
        patientMapInUtil = patientMap;

        ResidentMatchResult matchResult = rm.residentMatchCriteria(patientMap, tempPatient);

        if (matchResult.isMatched()) {

            // Only a match number above 1 adds the partial-match warning to results. A match
            // number of 1 is accepted silently.
            if (matchResult.getResidentMatchNumber() > 1) {

                String matchMessage = matchResult.getResidentMatchImportMessage();
                String warningMessage = "[PATIENT MATCH] " + matchResult.getExistingIPatient().getFirstName() + " "
                        + matchResult.getExistingIPatient().getLastName() + " has been partially matched to an existing record " 
                        + matchMessage + " and will be used for the importing of the HIS record.";

                List<String> warningList = new ArrayList<String>();

                warningList.add(warningMessage);
                results.addAll(warningList);

            }

            // Set only on a match. When nothing matches, patientID keeps the value from the
            // previous call.
            patientID = matchResult.getExistingIPatient().getId();
            return true;

        } else {

            return false;

        }

    }

    /**
     * 
     * This method builds a new patient record from the XML Data Properties.
     * 
     * @param xmlData Properties The collection of properties for the given CCD
     * @param facUtil FacilityUtil the facility object where the CCD will be imported
     * @return Patient - The newly created patient record (not yet saved).
     * @throws ParseException
     * @throws HibernateException
     */
    public Patient createPatient(Properties xmlData, FacilityUtil facUtil) throws ParseException, HibernateException {

        /* Variables derived from properties in xmlData. */
        String xmlFN = null;
        String xmlLN = null;
        String xmlMI = null;
        String xmlSSN = null;
        String xmlBD = null;
        String xmlGenderCD = null;
        String xmlMedicaidNo = null;
        String xmlMedicareNo = null;
        String xmlSuffixCode = null;
        String xmlZip = null;

        try {
            xmlFN = xmlData.getProperty("A0500A", "");
            xmlMI = xmlData.getProperty("A0500B", "");
            xmlLN = xmlData.getProperty("A0500C", "");
            xmlSSN = ResidentUtil.convertToSSN(xmlData.getProperty("A0600A", ""));
            xmlBD = xmlData.getProperty("A0900", "");
            xmlGenderCD = xmlData.getProperty("A0800", "");
            xmlMedicaidNo = xmlData.getProperty("A0700", "");
            xmlMedicareNo = xmlData.getProperty("A0600B", "");
            xmlSuffixCode = xmlData.getProperty("A0500D", "");
            xmlZip = xmlData.getProperty("A0550", "");
        } catch (Exception e) {

            /* Ignored; the values not read stay null. */

        }

        Patient newPatient = new Patient();
        
        // Ethnicity, medical record number and unique id are not read from xmlData and keep these
        // defaults. The other fields are overwritten below.
        newPatient.setMedicaidNumber("");
        newPatient.setMiddleInitial("");
        newPatient.setEthnicityCode(null);
        newPatient.setSocialSecurityNumber("");
        newPatient.setSuffix("");
        newPatient.setRaceCode("");
        newPatient.setMedicalRecordNumber("");
        newPatient.setUniqueId(null);
        newPatient.setA0550("");
        newPatient.setA1400("");

        String calculatedBirthdate = "";
        
        /* Set the calculated birthdate and the date submit codes. */
        try {
            // Sets both the birth date and the submit code on newPatient. A parse failure is
            // logged and rethrown with a readable message and error offset 0, so no patient is
            // returned.
            calculatedBirthdate = getCalculatedBirthdateAndSetBirthInfo(xmlBD, newPatient);
        } catch (ParseException e) {
            String msg = MessageFormat.format("Unable to parse {0} into a calculated birth date {1} for {2} {3} using date pattern {4}.", 
                    xmlBD, 
                    calculatedBirthdate, 
                    xmlFN, 
                    xmlLN, 
                    "MM-dd-yyyy");
            LogUtils.log(msg, ResidentUtil.class.getPackage().getName(), e);
            throw new ParseException(msg, 0);
        }

        newPatient.setFirstName(xmlFN);
        newPatient.setGenderCode(xmlGenderCD);
        newPatient.setLastName(xmlLN);
        newPatient.setMedicaidNumber(xmlMedicaidNo);
        newPatient.setMedicareNumber(xmlMedicareNo);
        newPatient.setMiddleInitial(xmlMI);
        newPatient.setSuffix(xmlSuffixCode);
        newPatient.setA0550(xmlZip);

        System.out.println("Create Patient result : " + facUtil.getProviderID());
        ProviderDAO provDao = new ProviderDAO();
        Provider patientProvider = null;
        try {
            patientProvider = (Provider) provDao.find(facUtil.getProviderID());
            newPatient.setProvider(patientProvider);
        } catch (org.ifmc.qms.hibernate.SearchException e1) {
            String msg = MessageFormat.format("Unable to find provider id for {0} {1} with a birthdate of {2}.", 
                    xmlFN, 
                    xmlLN, 
                    xmlBD);
            LogUtils.log(msg, ResidentUtil.class.getPackage().getName(), e1);
            throw new org.ifmc.qms.hibernate.SearchException(msg);
        }
        
        String raceCode = this.getRaceCode(xmlData);
        // A code that is empty or only spaces is stored as null rather than "", so a resident with
        // no race items ticked gets a null race code.
        if (raceCode.replace(" ", "").equals("")) {
            raceCode = null;
        }
        
        String payorCode = this.getPayorCode(xmlData);
        if (payorCode.replace(" ", "").equals("")) {
            payorCode = null;
        }
        
        newPatient.setRaceCode(raceCode);
        newPatient.setA1400(payorCode);
        // Stored in the dashed form from convertToSSN whenever the input had at least 9
        // characters.
        newPatient.setSocialSecurityNumber(xmlSSN);
        newPatient.setHideResident(0);
        newPatient.setCreateDate(new Date());

        /* Set the create user for the newly created patient. */
        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        // The create user is set only when the current perspective's session holds a USER
        // attribute. Otherwise it stays unset.
        IUser user = (User)session.getAttribute("USER");
        if (user != null) {
            newPatient.setCreateUser(user.getId());
        }
        
        return newPatient;

    }
    
    /**
     * Creates a new patient from the XML data and saves it, keeping its id and the
     * patient itself.
     * 
     * @param xmlData
     * @param facUtil
     * @param results
     * @throws ParseException
     * @throws HibernateException
     */
    public void addPatient(Properties xmlData, FacilityUtil facUtil, List<String> results)
            throws ParseException, HibernateException {

        // patientID and newlyCreatedPatient are updated only after save succeeds. On a
        // PersistenceException they keep their earlier values and the exception is rethrown with
        // the patient's name.
        Patient newPatient = this.createPatient(xmlData, facUtil);

        PatientDAO patientDao = new PatientDAO();

        try {
            patientDao.save(newPatient);
            this.patientID = newPatient.getId();
            this.newlyCreatedPatient = newPatient;
        } catch (PersistenceException e) {
            String msg = MessageFormat.format("Unable to save patient {0} {1} with birthdate {2}.", 
                    newPatient.getFirstName(), 
                    newPatient.getLastName(), 
                    newPatient.getBirthDate().toString());
            LogUtils.log(msg, ResidentUtil.class.getPackage().getName(), e);
            throw new PersistenceException(msg);
        }

    }

    /**
     * This method will attempt to calculate the birthdate based on the input birthdate
     * from the XML input file.
     * @param xmlBD the birth date submitted from the XML input file.
     * @param newPatient the patient to set birth date info on (birthdate and submit code).
     * @return String birthdate 
     * @throws ParseException
     */
    public String getCalculatedBirthdateAndSetBirthInfo(String xmlBD, Patient newPatient)
            throws ParseException {
        
        String calculatedBirthdate;
        BirthdateUtil bdUtil = new BirthdateUtil();
        
        // The raw length picks the submission pattern: 4 characters means year only, 6 means year
        // and month, anything else the full date. StringUtils.length returns 0 for null, so null
        // falls to the full-date branch.
        if (StringUtils.length(xmlBD) == 4) {
            calculatedBirthdate = bdUtil.calcBirthDate(BirthdateUtil.getFormattedDateString(xmlBD, BirthdateUtil.getSubmissionDatePattern(BirthdateSubmitCode.YEAR_ONLY.getValue()), 
                    BirthdateUtil.getDisplayDatePattern(BirthdateSubmitCode.YEAR_ONLY.getValue())));
            // With a null patient, only the calculated string is returned and nothing is set.
            if (newPatient != null) {
                newPatient.setBirthDate(BirthdateUtil.getDateFromString(bdUtil.getBirthdate(), "MM-dd-yyyy"));  
                newPatient.setBirthDateSubmitCode(bdUtil.getBirthdateSubmitCode());
            }
        } else if (StringUtils.length(xmlBD) == 6) {
            calculatedBirthdate = bdUtil.calcBirthDate(BirthdateUtil.getFormattedDateString(xmlBD, BirthdateUtil.getSubmissionDatePattern(BirthdateSubmitCode.YEAR_MONTH.getValue()), 
                            BirthdateUtil.getDisplayDatePattern(BirthdateSubmitCode.YEAR_MONTH.getValue())));
            if (newPatient != null) {
                newPatient.setBirthDate(BirthdateUtil.getDateFromString(bdUtil.getBirthdate(), "MM-dd-yyyy"));
                newPatient.setBirthDateSubmitCode(bdUtil.getBirthdateSubmitCode());    
            }
        } else {
            calculatedBirthdate = bdUtil.calcBirthDate(BirthdateUtil.getFormattedDateString(xmlBD, BirthdateUtil.getSubmissionDatePattern(BirthdateSubmitCode.FULL_DATE.getValue()), 
                            BirthdateUtil.getDisplayDatePattern(BirthdateSubmitCode.FULL_DATE.getValue())));       
            if (newPatient != null) {
                newPatient.setBirthDate(BirthdateUtil.getDateFromString(bdUtil.getBirthdate(), "MM-dd-yyyy"));
                newPatient.setBirthDateSubmitCode(bdUtil.getBirthdateSubmitCode());
            }
        }
        
        return calculatedBirthdate;
        
    }

    /**
     * Gets the race code out of the properties.
     * @param xmlData Properties The collection of properties for the given CCD
     * @return String race code
     */
    private String getRaceCode(Properties xmlData) {

        // Scans keys A1000A through A1000F. A value of "1" adds the letter and "-" adds the letter
        // followed by "|NA", joined by commas. For example, A1000A=1 and A1000C=- give "A,C|NA".
        // Returns "" when none are set.
        String race = "";
        String sep = "";
        String x;
        String cd;
        String letters = "ABCDEF";
        for (int i = 0; i < letters.length(); i++) {
            // Turns the single letter into a String so it can be appended to the key prefix.
            x = new StringBuilder().append(letters.charAt(i)).toString();
            cd = xmlData.getProperty("A1000" + x, "");
            if (cd.equals("1")) {
                race = race + sep + letters.charAt(i);
                sep = ",";
            } else if (cd.equals("-")) {
                race = race + sep + letters.charAt(i) + "|NA";
                sep = ",";
            }
        }
        return race;
    }

    /**
     * Gets the payor codes out of the properties.
     * @param xmlData Properties The collection of properties for the given CCD
     * @return String payor code
     */
    private String getPayorCode(Properties xmlData) {

        // Scans A1400 followed by each letter in ABCDGHIJKXY, keeping only values of "1". A "-" is
        // ignored here, unlike in getRaceCode. For example, B and X set give "B,X", and none set
        // gives "".
        String payor = "";
        String sep = "";
        String x;
        String cd;
        String letters = "ABCDGHIJKXY";
        for (int i = 0; i < letters.length(); i++) {
            x = new StringBuilder().append(letters.charAt(i)).toString();
            cd = xmlData.getProperty("A1400" + x, "");
            if (cd.equals("1")) {
                payor = payor + sep + letters.charAt(i);
                sep = ",";
            }
        }
        return payor;

    }

    /**
     * Converts a string to SSN format xxx-xx-xxxx.
     * @param name String
     * @return String SSN in the proper format
     */
    private static String convertToSSN(String name) {

        // "123456789" becomes "123-45-6789". Characters after the ninth are dropped. Input shorter
        // than 9 characters, or null, makes substring throw, and the input is returned unchanged.
        String blah = "";
        try {
            String front = name.substring(0, 3) + "-";
            String mid = name.substring(3, 5) + "-";
            String end = name.substring(5, 9);
            blah = front + mid + end;
        } catch (Exception e) {
            return name;
        }
        return blah;

    }

    /**
     * Returns the birth submit code applicable to the input birth date.
     * @param birthDate the birth date value.
     * @return String that represents the birth date submit code.
     */
    public static String getBirthSubmitCode(String birthDate) {

        // "S" is the default for null and for any length other than 4 or 6, matching the full-date
        // branch of getCalculatedBirthdateAndSetBirthInfo.
        String birthSubmitCode = "S";

        if ((birthDate != null)) {
            if (StringUtils.length(birthDate) == 4) {
                birthSubmitCode = "M";
            } else if (StringUtils.length(birthDate) == 6) {
                birthSubmitCode = "D";
            }
        }

        return birthSubmitCode;
    }

}

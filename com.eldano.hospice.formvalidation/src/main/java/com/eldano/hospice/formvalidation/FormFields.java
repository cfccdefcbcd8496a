/*
 * Collects the string keys that form validation expressions use to name form fields, adding to the
 * keys inherited from the base form-fields interface. The constant's value, not its name, is the
 * key that gets matched, and several values differ from their names. The groups cover topic
 * selection, time-period and date checks, and facility, resident, user and provider fields.
 */
package com.eldano.hospice.formvalidation;

public interface FormFields extends org.ifmc.qms.form.validation.FormFields {
    public static final String SELECTED_TOPICS = "SELECTED_TOPICS";
    public static final String PROVIDER_PREFERENCES = "PROVIDER_PREFERENCES";
    
    public static final String TIME_PERIOD = "TIME_PERIOD"; 
    public static final String VALID_DT_RANGE = "VALID_DT_RANGE";
    public static final String VALID_DT = "VALID_DT";
    
    /**
     * Two distinct keys for the cross-discharge date check; they differ only by the NEW_ prefix,
     * so a rule bound to one does not see the other.
     */
    public static final String NEW_VALID_CROSS_DISCHARGE_DT = "NEW_VALID_CROSS_DISCHARGE_DT";
    public static final String VALID_CROSS_DISCHARGE_DT = "VALID_CROSS_DISCHARGE_DT";
    public static final String TOPIC = "TOPIC";
    /**
     * A separate key from USER_TRMNTN_DT below; the two carry different strings and are not
     * interchangeable.
     */
    public static final String USER_TERMINATION_DATE = "USER_TERMINATION_DATE";
   
    public static final String CURRENT_TOPIC = "CURRENT_TOPIC";
    
    // Facility fields
    public static final String    PRVDR_NAME  = "FAC_NAME";
    /**
     * Keys in this block and the resident block are coded strings distinct from their constant
     * names; renaming a constant is harmless, but changing a value changes which field is matched.
     */
    public static final String    PRVDR_NATL_PRVDR_ID  = "A0100A";
    public static final String    CMS_CERTIFICATION_NUMBER = "A0100B";
    public static final String    PRVDR_ID = "PRVDR_ID";
    
    public static final String    PRVDR_STATE_PRVDR_ID  = "ST_PROV_NUM";

    public static final String    ADMIT_DATE = "AdmitDate";
    public static final String    ABSTRACTION_DATE = "ABSTRACT_DATE";
    public static final String    DISCHARGE_DATE ="DischargeDate";

    // Resident fields
    public static final String RSDNT_1ST_NAME = "A0500A";
    public static final String RSDNT_MIDDLE_NAME = "A0500B";
    public static final String RSDNT_LAST_NAME = "A0500C";
    public static final String RSDNT_FULL_NAME = "RSDNT_FULL_NAME";
    
    public static final String RSDNT_GNDR_CD = "A0800";
    public static final String RSDNT_GNDR_DESC = "A0800DESC";
    public static final String RSDNT_BIRTH_DT = "A0900";
    public static final String RSDNT_RACE_CODE = "A1000";
    
    public static final String RSDNT_SUFFIX = "A0500D";
    public static final String RSDNT_SSN = "A0600A";
    public static final String RSDNT_MEDICARE_NUMBER = "A0600B";
    public static final String RSDNT_MEDICAID_NUMBER = "A0700";
    
    //User
    public static final String USER_ID = "USER_ID";
    public static final String USER_1ST_NAME = "USER_1ST_NAME";
    public static final String USER_MDL_NAME = "USER_MDL_NAME";
    public static final String USER_LAST_NAME = "USER_LAST_NAME";
    public static final String USER_PHNE_NUM = "USER_PHNE_NUM";
    public static final String USER_PHNE_EXTNS_NUM = "USER_PHNE_EXTNS_NUM";
    public static final String USER_EMAIL_ADR_TXT = "USER_EMAIL_ADR_TXT";
    public static final String USER_ACTVTN_DT = "USER_ACTVTN_DT";
    public static final String USER_TRMNTN_DT = "USER_TRMNTN_DT";
    public static final String USER_PROVIDER = "USER_PROVIDER";
    public static final String USER_ROLE_ID = "USER_ROLE_ID";
    
    //Provider
    public static final String STATE_CD= "STATE_CD";
    
}

package com.eldano.hospice.importexport.util;

import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;

/**
 * Resolves the provider for each imported record. Its fields carry over between calls, so one
 * instance can serve a whole import and skip the database lookup while the facility ID repeats.
 */
public class FacilityUtil {
	// Instance variables:
	private String currentFacID;
	private String facilityInfo;
	private String providerID;
	private String stateCd;
	private String facilityIndicator;

	// Constructor:
	public FacilityUtil() {
		currentFacID = "";
		facilityInfo = "";
		providerID = "";
		stateCd = "";
		facilityIndicator = "";
	}

	// Public methods:
	public boolean isValidFacID(Properties xmlData, String selectedFacID,
			String selectedStateCD, boolean useUserFac, List<String> results)
			throws HibernateException {
		// Returns false and adds exactly one message to results when the record must not be
		// imported; otherwise it returns true. The checks below run in a fixed order: unknown
		// facility, missing state, blank facility ID, then state mismatch. Only the first one that
		// applies is reported.
		boolean continueAfterFacCheck = true;
		String facID = xmlData.getProperty("FAC_ID", "");
		String stateCD = xmlData.getProperty("STATE_CD", "");

		CriteriaQuery q = null;
		ProviderDAO provDao = new ProviderDAO();
		List<Provider> providers = new ArrayList<Provider>();
		Provider prov = null;

		// first check the facID, if there is not one, check the facility/state
		// fields on the import screen
		if (StringUtils.trimToEmpty(facID).length() == 0) {
			// With a blank file ID, the screen's facility and state are used only when the caller
			// allows it. If the screen facility matches the last one looked up, the earlier
			// fields, including any mismatch marker, are reused unchanged.
			if (useUserFac) {
				// if the facilityID is not assigned to the current facility
				// then check for a facility based on what is on the screen
				if (!StringUtils.equals(this.currentFacID, selectedFacID)) {
					this.currentFacID = "";
					this.facilityInfo = "";
					this.providerID = "";
					this.stateCd = "";
					this.facilityIndicator = "";

					q = new CriteriaQuery();
					q.add(Restrictions.eq("facilityId", selectedFacID));
					q
							.add(Restrictions.eq("facilityStateCode",
									selectedStateCD));
					providers = provDao.find(q);
					if (!(providers == null || providers.isEmpty())) {
						// Only the first matching provider is used.
						prov = providers.get(0);
					}

					// If we found a provider, update the internal fields
					if (prov != null) {
						// If no provider matches here, no marker is set, so the method returns
						// true with providerID empty.
						this.providerID = prov.getId();
						facID = selectedFacID;
						this.currentFacID = facID;
						this.stateCd = prov.getFacilityStateCode();
						// For example, name "Name" and ID "123" give "Name (123)".
						this.facilityInfo = MessageFormat
								.format("{0} ({1})", prov
										.getFacilityName(), facID);

						// Check if state code in the import file
						// matches the state code on the facility:
						if (!stateCD.equalsIgnoreCase(prov
								.getFacilityStateCode())) {
							// The marker replaces the real state code, so getStateCd returns it
							// until the next lookup.
							this.stateCd = "STATEMISMATCH";
						}
					}
				}
			} else {
				this.providerID = "NOPROV";
				this.facilityIndicator = "NOFAC_BLANK";
				this.currentFacID = "";
			} // end isUserFac
		} else {

			// A state code made only of "^" characters and blanks counts as missing.
			if (StringUtils
					.trimToEmpty(StringUtils.replace(stateCD, "^", "")).length() == 0) {
				this.stateCd = "NOSTATE";
			} else if (this.stateCd.equalsIgnoreCase("NOSTATE")
					|| this.stateCd.equalsIgnoreCase("STATEMISMATCH")) {
				// A marker left by an earlier record hides the cached state code, so look the
				// facility up again.
				this.currentFacID = "";
			}

			// if the facilityID is not assigned to the current facility then
			// check for a facility
			if (!StringUtils.equals(this.currentFacID, facID)) {
				this.currentFacID = "";
				this.facilityInfo = "";
				this.providerID = "";
				this.stateCd = "";
				this.facilityIndicator = "";

				q = new CriteriaQuery();
				q.add(Restrictions.eq("facilityId", facID));
				if (stateCD != null) {
					q.add(Restrictions.eq("facilityStateCode", stateCD));
				}
				providers = provDao.find(q);
				if (!(providers == null || providers.isEmpty())) {
					prov = (Provider) providers.get(0);
				}

				// If we found a provider, get store fields
				if (prov != null) {
					this.providerID = prov.getId();
					this.currentFacID = facID;
					this.stateCd = prov.getFacilityStateCode();
					this.facilityInfo = MessageFormat.format("{0} ({1})", prov
							.getFacilityName(), facID);
				}
			}

			// If provider info was not found, mark the facility as unknown
			if (this.providerID.equalsIgnoreCase("")) {
				// An empty providerID, whether from this lookup or carried over, marks the
				// facility unknown.
				this.providerID = "NOPROV";
				this.facilityIndicator = "NOFAC";
				if (this.stateCd.equalsIgnoreCase("")) {
					this.stateCd = "NOSTATE";
				}
			}

		}

		// Map the error message
		if (facilityIndicator.equalsIgnoreCase("NOFAC")) {
			String fName = "";
			String lName = "";
			try {
				fName = xmlData.getProperty("A0500A", "");
				lName = xmlData.getProperty("A0500C", "");
			} catch (Exception ex) {
				/* Do nothing */
			}

			results.add("[UNKNOWN FACILITY] The facility ID (" + facID
					+ ") and State Code (" + stateCD + ") found for " + fName
					+ " " + lName + " does not match any already on record.");
			continueAfterFacCheck = false;
		} else if (stateCd.equalsIgnoreCase("NOSTATE")) {
			String fName = "";
			String lName = "";
			try {
				fName = xmlData.getProperty("A0500A", "");
				lName = xmlData.getProperty("A0500C", "");
			} catch (Exception ex) {
				/* Do nothing */
			}

			results
					.add("[MISSING State Code] The State Code is blank in the import file for "
							+ fName + " " + lName + ".  This assessment will not be imported.");
			continueAfterFacCheck = false;
		} else if (facilityIndicator.equalsIgnoreCase("NOFAC_BLANK")) {
			String fName = "";
			String lName = "";
			try {
				fName = xmlData.getProperty("A0500A", "");
				lName = xmlData.getProperty("A0500C", "");
			} catch (Exception ex) {
				/* Do nothing */
			}

			results.add("[MISSING FAC ID] The facility ID is blank in the import file for "
							+ fName + " " + lName + ".  This HIS record will not be imported.  To import this HIS record, select the option to associate imported HIS records with the selected facility on the screen.");
			continueAfterFacCheck = false;
		} else if (stateCd.equalsIgnoreCase("STATEMISMATCH")) {
			String fName = "";
			String lName = "";
			try {
				fName = xmlData.getProperty("A0500A", "");
				lName = xmlData.getProperty("A0500C", "");
			} catch (Exception ex) {
				/* Do nothing */
			}

			results.add("[State Code MISMATCH] The State Code in the import file for "
							+ fName
							+ " "
							+ lName
							+ " does not match the facility you selected.");
			continueAfterFacCheck = false;
		}

		return continueAfterFacCheck;
	}

	public String getCurrentFacID() {
		return this.currentFacID;
	}

	public String getFacilityInfo() {
		return this.facilityInfo;
	}

	public String getProviderID() {
		return this.providerID;
	}

	public String getStateCd() {
		return this.stateCd;
	}

	/**
	 * Creates a provider with state code, facility ID, CCN and NPI as specified in passed in document
	 * @param xmlData
	 *            the input document, in xml format
	 * @return A new provider. Minimal fields have been set.
	 */
	 public Provider createFacilityFromXML(Properties xmlData) {
		// Fields missing from the document become empty strings.
		Provider provider = new Provider();
		String xmlStateCd = null;
		String xmlFacId = null;
		String xmlCCN = null;
		String xmlNPI = null;

		try {
			xmlStateCd = xmlData.getProperty("STATE_CD", "");
			xmlFacId = xmlData.getProperty("FAC_ID", "");
			xmlCCN = xmlData.getProperty("A0100B","");
			xmlNPI = xmlData.getProperty("A0100A","");
		} catch (Exception ex) {
			/* Do nothing */
		}

		// Set the properties of the provider object
		provider.setFacilityStateCode(xmlStateCd);
		provider.setFacilityId(xmlFacId);
		provider.setFacilityCmsCertificationNumber(xmlCCN);
		provider.setFacilityNationalProviderId(xmlNPI);

		return provider;
	}
	 
	 /**
	  * Creates a provider for the assessment history document, populated from a parent provider
	  * @param patient
	  * @param provider
	  * @return the passed in provider, filled from the patient's provider
	  */
	 public Provider createAssessmentHistoryFacility(Patient patient, Provider provider) {
		 // The patient must have a provider. Its city, ID, first address line and name overwrite
		 // those on the passed provider, which is then returned.
		 Provider patientProv = (Provider) patient.getProvider();

		 // Copy the information from the parent provider representing the patient's current facility enrollment
		 provider.setFacilityCity(patientProv.getFacilityCity());
		 provider.setFacilityId(patientProv.getFacilityId());
		 provider.setFacilityAddress1(patientProv.getFacilityAddress1());
		 provider.setFacilityName(patientProv.getFacilityName());

		 return provider;
	 }
}

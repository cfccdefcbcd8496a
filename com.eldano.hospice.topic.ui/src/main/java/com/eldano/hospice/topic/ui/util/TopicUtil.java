/*
 * Fills a caller-supplied map from form field codes to FormData. The values come from the topic's
 * demographic record, its patient and provider, and a set of assessment determinations. It also
 * stores the provider's state code in the session of the current perspective. Keys are written in
 * a fixed order, and a later put replaces an earlier one. So A0220, DischargeDate, ABSTRACT_DATE
 * and TOPIC end with the values from the topic, not from the demographic, and DischargeDate ends
 * as a null Date.
 */
package com.eldano.hospice.topic.ui.util;

import com.eldano.hospice.dao.dt.Answer;
import com.eldano.hospice.dao.dt.AssessmentDetermination;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.util.ResidentMap;
import com.eldano.hospice.topic.CARTTopicRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.ifmc.qms.birthdate.util.BirthdateUtil;
import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DemographicModelUtil;
import org.ifmc.qms.util.DateUtils;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

public class TopicUtil {


	public static void populateFormFields(Topic topic, Map<String, FormData> valueMap, Set<AssessmentDetermination> assDeter){

		ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
		// The request built here supplies the demographic dates and the provider whose state code
		// goes into the session.
		CARTTopicRequest model = CARTTopicUtil.createCARTTopicRequest(topic);

		Demographic d = model.getDemographic();
		DemographicModelUtil demoUtil = new DemographicModelUtil();

		String admitDate = DateUtils.getDate((Date)demoUtil.getDemographicProperty(d,"AdmitDate"),"MM-dd-yyyy");
		Date dischargeDate = (Date)demoUtil.getDemographicProperty(d,"DischargeDate");
		String abstractionDate = DateUtils.getDate((Date)demoUtil.getDemographicProperty(d,"abstractionDate"),"MM-dd-yyyy");

		// This A0220 entry is always replaced further down, by a formatted date or by an empty
		// string.
		if (admitDate!=null && !admitDate.equals(""))
			valueMap.put("A0220", new FormData(new SingleData(admitDate, DataTypes.Type.Date)));

		valueMap.put("DischargeDate", new FormData(new SingleData(dischargeDate, DataTypes.Type.Date)));
		valueMap.put("ABSTRACT_DATE", new FormData(new SingleData(abstractionDate, DataTypes.Type.Date)));
		valueMap.put("TOPIC", new FormData(new SingleData(topic.getName(), DataTypes.Type.String)));

		// The field values are read by position. The entry at index 8 becomes A1000DESC, so a list
		// shorter than nine entries throws IndexOutOfBoundsException.
		ResidentMap.loadSearchArea(null);
		List<String> fieldValues = ResidentMap.getFieldValues(topic.getPatient());
		String raceValues = fieldValues.get(8);
		valueMap.put("A1000DESC", new FormData(new SingleData(raceValues, DataTypes.Type.String)));

		try {
			// If the birth date cannot be parsed, A0900 is skipped and whatever the map already
			// held for it stays.
			valueMap.put("A0900",
					new FormData(new SingleData(
								BirthdateUtil.getDisplayFormattedDateString(topic.getPatient().getBirthDate(), topic.getPatient().getBirthDateSubmitCode()), DataTypes.Type.Date)));
		} catch (ParseException e) {
			LogUtils.log("Could not parse patient birth date for A0900: " + e.getMessage(), "pvw");
		}

		// When the topic has no admit date, the value becomes an empty String-typed entry instead
		// of a Date.
		if (topic.getAdmitDate()!= null)
			valueMap.put("AdmitDate", new FormData(new SingleData(new SimpleDateFormat("MM-dd-yyyy").format(topic.getAdmitDate()), DataTypes.Type.Date)));
		else
			valueMap.put("AdmitDate", new FormData(new SingleData("", DataTypes.Type.String)));

		// This replaces the DischargeDate put earlier with a null-valued Date entry.
		valueMap.put("DischargeDate", new FormData(new SingleData(null, DataTypes.Type.Date)));
		valueMap.put("ABSTRACT_DATE", new FormData(new SingleData(new SimpleDateFormat("MM-dd-yyyy").format(topic.getAbstractionDate()), DataTypes.Type.Date)));
		valueMap.put("TOPIC", new FormData(new SingleData(topic.getName(), DataTypes.Type.String)));
		valueMap.put("A0500C", new FormData(new SingleData(topic.getPatient().getLastName(), DataTypes.Type.String)));
		valueMap.put("RSDNT_FULL_NAME", new FormData(new SingleData(topic.getPatient().getFullName(), DataTypes.Type.String)));
		valueMap.put("A0500A", new FormData(new SingleData(topic.getPatient().getFirstName(), DataTypes.Type.String)));
		valueMap.put("A0500B", new FormData(new SingleData(topic.getPatient().getMiddleInitial(), DataTypes.Type.String)));

		// A0800 keeps the raw code, which may be null. A0800DESC gets "Male" for "1", "Female" for
		// "2", "" for null, and the raw code for anything else.
		String gender = topic.getPatient().getGenderCode();
		if (gender==null) gender = "";
		if (gender.equals("1")) gender="Male";
		if (gender.equals("2")) gender="Female";
		valueMap.put("A0800", new FormData(new SingleData(topic.getPatient().getGenderCode(), DataTypes.Type.String)));
		valueMap.put("A0800DESC", new FormData(new SingleData(gender, DataTypes.Type.String)));

		valueMap.put("A0500D", new FormData(new SingleData(topic.getPatient().getSuffix(), DataTypes.Type.String)));
		valueMap.put("A0600A", new FormData(new SingleData(topic.getPatient().getSocialSecurityNumber(), DataTypes.Type.String)));
		valueMap.put("A0600B", new FormData(new SingleData(topic.getPatient().getMedicareNumber(), DataTypes.Type.String)));
		valueMap.put("A0700", new FormData(new SingleData(topic.getPatient().getMedicaidNumber(), DataTypes.Type.String)));
		// This writes A0600B a second time with the same Medicare number, so the result does not
		// change.
		valueMap.put("A0600B", new FormData(new SingleData(topic.getPatient().getMedicareNumber(), DataTypes.Type.String)));
		valueMap.put("PRVDR_ID",new FormData(new SingleData(topic.getPatient().getProvider().getFacilityId(),DataTypes.Type.String)));
		valueMap.put("ST_PROV_NUM",new FormData(new SingleData(topic.getPatient().getProvider().getId(),DataTypes.Type.String)));

		valueMap.put("A0100A",new FormData(new SingleData(topic.getPatient().getProvider().getFacilityNationalProviderId(),DataTypes.Type.String)));
		valueMap.put("A0100B",new FormData(new SingleData(topic.getPatient().getProvider().getFacilityCmsCertificationNumber(),DataTypes.Type.String)));


		valueMap.put("TOPIC_CORRECTION_NUM", new FormData(new SingleData(topic.getCorrectionNum(),DataTypes.Type.String)));

		if (topic.getAdmitDate()!= null)
			valueMap.put("A0220", new FormData(new SingleData(new SimpleDateFormat("MM-dd-yyyy").format(topic.getAdmitDate()), DataTypes.Type.Date)));
		else
			valueMap.put("A0220", new FormData(new SingleData("", DataTypes.Type.String)));

		// This state code is taken from the request's patient. STATE_CD below reads it from the
		// topic's patient.
		session.setAttribute("visibleState", model.getPatient().getProvider().getFacilityStateCode());

		LogUtils.log("Setting VISIBLE_STATE to: " + model.getPatient().getProvider().getFacilityStateCode(), "pvw");

		Properties p = new Properties();

		if (assDeter != null) {
			Iterator<AssessmentDetermination> i = assDeter.iterator();
			while(i.hasNext()) {
				AssessmentDetermination ad = i.next();
				String qc = ad.getQuestionCode();
				String value = ad.getName();

				// An empty-string name skips the determination completely, so neither the code nor
				// its DESC key is written. A null name is still written.
				if ("".equals(value)) continue;

				DataTypes.Type type = DataTypes.Type.String;

				// Determination values overwrite any entry with the same code set above, and each
				// value is stored as a String.
				valueMap.put(qc, new FormData(new SingleData(value, type)));
				valueMap.put(qc+"DESC", new FormData(new SingleData(ad.getDescription(),type)));

				// Only values that are not blank go into p. Whitespace-only values still reach
				// valueMap.
				if (value != null && value.trim().length() != 0) {
					p.setProperty(qc, value);
				}

			}
		}

		ArrayList<String> priorQuestions = new ArrayList<String>();
		String lastNameQuestion = "";
		String middleNameQuestion = "";
		String firstNameQuestion = "";
		String lastName = "";
		String firstName = "";
		String middleName = "";
		for (Answer answer : topic.getAnswers()) {
			if (priorQuestions.contains(answer.getQuestionCode())) {
				valueMap.put("PRIOR_"+answer.getQuestionCode()+"DESC", new FormData(new SingleData(answer.getDescription(),DataTypes.Type.String)));
				valueMap.put("PRIOR_"+answer.getQuestionCode(), new FormData(new SingleData(answer.getName(),DataTypes.Type.String)));

				if (answer.getQuestionCode().equals(lastNameQuestion)) {
					lastName = answer.getName();
				} else if (answer.getQuestionCode().equals(firstNameQuestion)) {
					firstName = answer.getName();
				}

				if (answer.getQuestionCode().equals(middleNameQuestion)) {
					middleName = answer.getName();
				}

			}
		}

		String priorFullName = "";
		// The prior full name is "Last, First", or "Last, First Middle" when a middle name is
		// present. It is built only when both first and last names are non-empty, otherwise it
		// stays "".
		if ((firstName != null && !firstName.equals("")) && (lastName != null && !lastName.equals(""))) {
			if (middleName == null || middleName.equals("")) {
				priorFullName = lastName + ", " + firstName;
			} else {
				priorFullName = lastName + ", " + firstName + " " + middleName;
			}
		}

		valueMap.put("PRIOR_FULL_NAME", new FormData(new SingleData(priorFullName,DataTypes.Type.String)));

		valueMap.put("STATE_CD", new FormData(new SingleData(topic.getPatient().getProvider().getFacilityStateCode(),DataTypes.Type.String)));
	}
}

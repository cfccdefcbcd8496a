/*
 * Each method maps the same five demographic properties, one in each direction, and builds its own
 * DemographicModelUtil, so calls share no state.
 */
package com.eldano.hospice.topic.util;

import com.eldano.hospice.dao.dt.Topic;

import java.math.BigInteger;
import java.util.Date;

import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.topic.util.DemographicModelUtil;

/**
 * Copies a record's demographic (its dates, abstractor and time spent) between the stored record and the
 * model: the properties "AdmitDate", "DischargeDate", "abstractionDate", "Abstractor" and
 * "TotalAbstractionTime" (seconds).
 */
public class DemographicUtil {

	public static void mapDAOToDemographic(Demographic demographic, Topic topic) {
		DemographicModelUtil util = new DemographicModelUtil();
		util.setDemographicProperty(demographic, "AdmitDate", topic.getAdmitDate());
		util.setDemographicProperty(demographic, "DischargeDate", topic.getDischargeDate());
		util.setDemographicProperty(demographic, "abstractionDate", topic.getAbstractionDate());
		util.setDemographicProperty(demographic, "Abstractor", topic.getAbstractor());
		// The stored Integer of seconds goes to the demographic as a BigInteger, and null stays
		// null.
		Integer time = topic.getTotalAbstractionTime();
		util.setDemographicProperty(demographic, "TotalAbstractionTime", time == null ? null : BigInteger.valueOf(time));
	}

	public static void mapDemographicToDAO(Demographic demographic, Topic topic) {
		DemographicModelUtil util = new DemographicModelUtil();
		// Each value is cast to the type the record's setter takes, so a property holding another
		// type throws ClassCastException.
		topic.setAdmitDate((Date) util.getDemographicProperty(demographic, "AdmitDate"));
		topic.setDischargeDate((Date) util.getDemographicProperty(demographic, "DischargeDate"));
		topic.setAbstractionDate((Date) util.getDemographicProperty(demographic, "abstractionDate"));
		topic.setAbstractor((String) util.getDemographicProperty(demographic, "Abstractor"));
		// The value is read as any Number and narrowed with intValue, so 125 held as a BigInteger
		// becomes the Integer 125; null stays null.
		Number time = (Number) util.getDemographicProperty(demographic, "TotalAbstractionTime");
		topic.setTotalAbstractionTime(time == null ? null : time.intValue());
	}
}

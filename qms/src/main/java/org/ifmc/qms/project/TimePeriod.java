package org.ifmc.qms.project;

import java.math.BigDecimal;

import javax.xml.datatype.XMLGregorianCalendar;

import org.eclipse.emf.common.util.EList;
import org.eclipse.emf.ecore.EObject;

/**
 * A span of dates with the data specification version and the topics in force during it.
 */
public interface TimePeriod extends EObject {

	XMLGregorianCalendar getStartDate();

	XMLGregorianCalendar getEndDate();

	BigDecimal getVersion();

	EList<Topic> getTopic();
}

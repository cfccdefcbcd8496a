package org.ifmc.qms.topic.util;

import java.util.Date;

import org.ifmc.qms.entity.demographic.Demographic;
import org.ifmc.qms.entity.demographic.DemographicFactory;
import org.ifmc.qms.entity.demographic.Display;
import org.ifmc.qms.entity.demographic.Property;
import org.ifmc.qms.topic.Topic;

/**
 * Reads and writes the demographic properties of a record, by name; the target is the demographic or the topic
 * that holds it.
 */
public class DemographicModelUtil {

	/** The value of the property of this name, or null. */
	public Object getDemographicProperty(Object target, String name) {
		Property p = find(demographic(target), name);
		return p == null ? null : p.getValue();
	}

	/** Sets the property of this name, adding it if the demographic has none; its type follows the value. */
	public void setDemographicProperty(Object target, String name, Object value) {
		Demographic demographic = demographic(target);
		Property p = find(demographic, name);
		if (p == null) {
			p = DemographicFactory.eINSTANCE.createProperty();
			p.setName(name);
			demographic.getProperty().add(p);
		}
		p.setValue(value);
		p.setType(value instanceof Date ? Display.DATE : value instanceof Number ? Display.NUMBER : Display.TEXT);
	}

	private static Demographic demographic(Object target) {
		if (target instanceof Topic) {
			Topic topic = (Topic) target;
			if (topic.getDemographic() == null) {
				topic.setDemographic(DemographicFactory.eINSTANCE.createDemographic());
			}
			return topic.getDemographic();
		}
		return (Demographic) target;
	}

	private static Property find(Demographic demographic, String name) {
		if (demographic != null) {
			for (Property p : demographic.getProperty()) {
				if (name.equals(p.getName())) {
					return p;
				}
			}
		}
		return null;
	}
}

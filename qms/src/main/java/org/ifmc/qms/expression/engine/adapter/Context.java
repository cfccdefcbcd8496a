package org.ifmc.qms.expression.engine.adapter;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.expression.engine.data.Data;
import org.ifmc.qms.util.LogUtils;

/**
 * What an expression is evaluated against: the field values by name, the demographic and patient
 * adapters ("Demographic.&lt;field&gt;", "Resident.&lt;field&gt;") and the configuration. The adapters are
 * those registered with the extension point {@value #ADAPTERS} (<code>&lt;demographic class="..."/&gt;</code>,
 * <code>&lt;resident class="..."/&gt;</code>) unless set here.
 */
public class Context {

	public static final String ADAPTERS = "org.ifmc.qms.expressionAdapters";

	public static final String DEMOGRAPHIC = "Demographic.";

	public static final String RESIDENT = "Resident.";

	private final Map<String, Data> values = new HashMap<String, Data>();

	private IDemographic demographic;

	private IResident resident;

	private final Configuration configuration = new Configuration();

	public Context() {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(ADAPTERS)) {
			try {
				if (e.getName().equals("demographic")) {
					demographic = (IDemographic) e.createExecutableExtension("class");
				} else if (e.getName().equals("resident")) {
					resident = (IResident) e.createExecutableExtension("class");
				}
			} catch (CoreException ex) {
				LogUtils.log("Adapter " + e.getAttribute("class") + " cannot be created", "org.ifmc.qms", ex);
			}
		}
	}

	public Context(Map<String, ? extends Data> values) {
		this();
		this.values.putAll(values);
	}

	public void setValue(String field, Data value) {
		values.put(field, value);
	}

	/** Whether the field has a value here; adapter fields always have. */
	public boolean hasField(String field) {
		return values.containsKey(field) || (field.startsWith(DEMOGRAPHIC) && demographic != null)
				|| (field.startsWith(RESIDENT) && resident != null);
	}

	/** The field's value, or null when the context has none. */
	public Data getFieldValue(String field) {
		if (values.containsKey(field)) {
			return values.get(field);
		}
		if (field.startsWith(DEMOGRAPHIC) && demographic != null) {
			return demographic.getFieldValue(field.substring(DEMOGRAPHIC.length()));
		}
		if (field.startsWith(RESIDENT) && resident != null) {
			return resident.getFieldValue(field.substring(RESIDENT.length()));
		}
		return null;
	}

	public void setDemographic(IDemographic demographic) {
		this.demographic = demographic;
	}

	public void setResident(IResident resident) {
		this.resident = resident;
	}

	public Configuration getConfiguration() {
		return configuration;
	}
}

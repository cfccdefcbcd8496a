package org.ifmc.qms.module.util;

/**
 * A measure of a topic as the facility settings list it: its name, description and whether it is always
 * selected. Measures are equal by name.
 */
public class TopicRule {

	private final String name;

	private final String description;

	private final boolean required;

	public TopicRule(String name, String description, boolean required) {
		this.name = name;
		this.description = description;
		this.required = required;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public boolean isRequired() {
		return required;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof TopicRule && name.equals(((TopicRule) o).name);
	}

	@Override
	public int hashCode() {
		return name.hashCode();
	}
}

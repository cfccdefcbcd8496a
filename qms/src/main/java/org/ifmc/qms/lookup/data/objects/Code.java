package org.ifmc.qms.lookup.data.objects;

/**
 * One code of a lookup table and its description.
 */
public class Code {

	private final String name;

	private final String description;

	public Code(String name, String description) {
		this.name = name;
		this.description = description;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}
}

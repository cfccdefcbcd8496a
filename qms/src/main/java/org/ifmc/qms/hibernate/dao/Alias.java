package org.ifmc.qms.hibernate.dao;

/**
 * An association joined under a name that restrictions and orders can use, e.g. ("provider", "p") for "p.id".
 */
public class Alias {

	private final String associationPath;

	private final String alias;

	public Alias(String associationPath, String alias) {
		this.associationPath = associationPath;
		this.alias = alias;
	}

	public String getAssociationPath() {
		return associationPath;
	}

	public String getAlias() {
		return alias;
	}
}

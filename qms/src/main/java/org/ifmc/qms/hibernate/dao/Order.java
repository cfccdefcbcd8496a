/*
 * Builds a property and a direction only through asc and dec, holds them unchanged, and turns them
 * into a Hibernate criterion order when criteria are built.
 */
package org.ifmc.qms.hibernate.dao;

/**
 * The order of the results on one property.
 */
public class Order {

	private final String field;

	private final boolean ascending;

	private Order(String field, boolean ascending) {
		this.field = field;
		this.ascending = ascending;
	}

	public static Order asc(String field) {
		return new Order(field, true);
	}

	/** Descending order. */
	public static Order dec(String field) {
		return new Order(field, false);
	}

	public String getField() {
		return field;
	}

	/**
	 * Package-private, so only query building in this package converts it.
	 */
	org.hibernate.criterion.Order toHibernateOrder() {
		return ascending ? org.hibernate.criterion.Order.asc(field) : org.hibernate.criterion.Order.desc(field);
	}
}

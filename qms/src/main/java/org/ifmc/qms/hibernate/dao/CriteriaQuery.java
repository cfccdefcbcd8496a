package org.ifmc.qms.hibernate.dao;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

/**
 * A query made of aliases (joins), restrictions and orders, in the order they were added.
 */
public class CriteriaQuery implements IQuery {

	private final List<Alias> aliases = new ArrayList<Alias>();

	private final List<Criterion> criteria = new ArrayList<Criterion>();

	private final List<Order> orders = new ArrayList<Order>();

	private PagingModel pagingModel;

	/**
	 * An alias already held, with the same association path and name, is not added twice.
	 */
	public void add(Alias... aliases) {
		for (Alias alias : aliases) {
			if (!holds(alias.getAssociationPath(), alias.getAlias())) {
				this.aliases.add(alias);
			}
		}
	}

	public void add(Criterion... criteria) {
		this.criteria.addAll(Arrays.asList(criteria));
	}

	public void add(Order... orders) {
		this.orders.addAll(Arrays.asList(orders));
	}

	public List<Alias> getAliases() {
		return aliases;
	}

	public Collection<Order> getOrders() {
		return orders;
	}

	public PagingModel getPagingModel() {
		return pagingModel;
	}

	public void setPagingModel(PagingModel pagingModel) {
		this.pagingModel = pagingModel;
	}

	public Criteria buildCriteria(Session session, Class<?> entityClass) {
		return buildCriteria(session, entityClass, true);
	}

	/**
	 * @param ordered false leaves the orders out, as a count needs
	 */
	Criteria buildCriteria(Session session, Class<?> entityClass, boolean ordered) {
		Criteria c = session.createCriteria(entityClass);
		for (Alias alias : aliases) {
			c.createAlias(alias.getAssociationPath(), alias.getAlias());
		}
		for (Criterion criterion : criteria) {
			c.add(criterion);
		}
		if (ordered) {
			for (Order order : orders) {
				c.addOrder(order.toHibernateOrder());
			}
		}
		return c;
	}

	private boolean holds(String associationPath, String name) {
		for (Alias alias : aliases) {
			if (alias.getAssociationPath().equals(associationPath) && alias.getAlias().equals(name)) {
				return true;
			}
		}
		return false;
	}
}

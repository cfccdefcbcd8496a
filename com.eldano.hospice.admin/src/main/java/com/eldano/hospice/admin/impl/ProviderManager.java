package com.eldano.hospice.admin.impl;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Provider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.text.StrBuilder;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.IQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.util.LogUtils;

public class ProviderManager extends AbstractAdminManager {
	private static final long serialVersionUID = 1L;
	private ProviderDAO dao = new ProviderDAO();

	/**
	 * Returns the saved provider, or null when the save fails. A failure is reported and no event
	 * fires.
	 */
	public Provider save(Provider provider, final String oldKey) {
		Provider detachedProvider = null;

		try {
			this.dao.save(provider);
			detachedProvider = provider;

			// Fires only after a successful save, under the same property name that AdminManager
			// uses.
			firePropertyChange(AdminManager.PROVIDER_PROPERTY, oldKey, provider);
		} catch (HibernateException he) {
			ExceptionHandler.handleException(he, this.getClass().getName(), true);
		}

		return detachedProvider;
	}

	/**
	 * Get the cart provider based in it ID number. This is actually not the id
	 * in database.
	 * 
	 * @param dbid the id to find. This is ID column in Provider not it's primry
	 *             key.
	 * @return the first matching cart provider, or <code>null</code> if none.
	 */
	public Provider loadByProviderId(String dbid) {
		// This local DAO hides the field of the same name.
		ProviderDAO dao = new ProviderDAO();
		CriteriaQuery q = new CriteriaQuery();

		// Matches the business "id" property, not the database key.
		q.add(new Criterion[] { Restrictions.eq("id", dbid) });

		List<Provider> cp = null;

		try {
			cp = dao.find(q);
		} catch (HibernateException he) {
			ExceptionHandler.handleException(he, true);
		}

		// Several rows can match. The first one returned wins, and because the query has no sort
		// its order is unspecified.
		if ((cp != null) && !cp.isEmpty()) {
			return cp.iterator().next();
		}

		return null;
	}

	/**
	 * Returns a cartProvider defined by the provider medicare id (the
	 * identifying char field of the cart provider entity
	 * 
	 * @param medicareId the medicare id
	 * @return a cart provider
	 */
	public Provider retrieveCartProviderByMedicareId(final String medicareId) {
		CriteriaQuery q = new CriteriaQuery();
		LogUtils.log("retrieveCartProviderByMedicareId: " + medicareId, "KH");
		// The Medicare ID is held in facilityId. As above, the first of several matches wins.
		q.add(new Criterion[] { Restrictions.eq("facilityId", medicareId) });
		Collection<Provider> nCartProviders = retrieveByQuery(q);
		if ((nCartProviders != null) && !nCartProviders.isEmpty()) {
			return nCartProviders.iterator().next();
		}
		return null;
	}

	/**
	 * Returns null rather than an empty collection when the query fails, which is why callers
	 * check for null.
	 */
	public Collection<Provider> retrieveByQuery(final IQuery query) {
		try {
			ProviderDAO dao = new ProviderDAO();
			return dao.find(query);
		} catch (HibernateException he) {
			ExceptionHandler.handleException(he, true);
		}
		return null;
	}
	
	/**
	 * Sorted by facility name. Returns null on failure.
	 */
	public List<Provider> retrieveAll() {
		try {
			ProviderDAO dao = new ProviderDAO();
			CriteriaQuery q = new CriteriaQuery();
			q.add(new Order[] { Order.asc("facilityName") });
			return dao.find(q);
		} catch (HibernateException he) {
			ExceptionHandler.handleException(he, true);
		}
		return null;
	}	
	
	/**
	 * Each row holds facilityName, facilityId and id in that order, and rows are sorted by name.
	 * Any failure yields an empty list rather than null.
	 */
	public List<Object[]> retrieveProviderMedicareIDandNameandId() {
		ProviderDAO cpd = new ProviderDAO();
		CriteriaQuery q = new CriteriaQuery();

		q.add(new Order[] { Order.asc("facilityName") });

		try {
			return cpd.find(q, new String[] { "facilityName", "facilityId", "id" }); //$NON-NLS-1$
		} catch (Throwable t) {
			ExceptionHandler.handleException(t, false);
		}

		return new ArrayList<Object[]>();
	}

	/**
	 * Example: ("Hope", "123", "IA") gives "Hope - 123(IA)".
	 */
	public String getDisplayProviderName(final String name, final String facilityId, final String stateCd) {
		return new StrBuilder().append(name).append(" - ").append(facilityId).append("(").append(stateCd).append(")")
				.toString();
	}
}

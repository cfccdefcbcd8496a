/*
 * Acts as one shared entry point for patient and provider data: it creates empty entities, reads
 * them through its DAOs and saves patients. A successful save publishes a property event named
 * after the entity type to listeners added through addListener, carrying the caller's old key as
 * the old value and the saved entity as the new value.
 */
package com.eldano.hospice.admin;

import com.eldano.hospice.admin.impl.ProviderManager;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;

public class AdminManager {
	private static AdminManager adminManager = null;
	private PatientDAO patientDAO = new PatientDAO();
	private ProviderDAO providerDao = new ProviderDAO();
	private PropertyChangeSupport pcs;

	public final static String PROVIDER_PROPERTY = "PROVIDER";
	public final static String PATIENT_PROPERTY = "PATIENT";
	public final static String USER_PROPERTY = "USER";

	private AdminManager() {

	}

	/**
	 * Synchronized so that concurrent first calls cannot create two instances, and every later
	 * call returns the same object.
	 */
	public static synchronized AdminManager getInstance() {
		if (adminManager == null) {
			adminManager = new AdminManager();
		}
		return adminManager;
	}

	public Patient createNewPatient() {
		Patient patient = new Patient();
		return patient;
	}

	public Collection<Patient> getPatients() throws HibernateException {
		return patientDAO.find();
	}

	public Patient savePatient(Patient patient, String oldKey) throws HibernateException {
		Patient detachedPatient = null;

		// If save throws, the exception leaves the method before the event is fired, so listeners
		// only hear about saves that succeeded.
		patientDAO.save(patient);
		// The returned patient is the same instance that was passed in, not a copy.
		detachedPatient = patient;

		firePropertyChange(oldKey, detachedPatient);

		return detachedPatient;
	}

	public Provider createNewProvider() {
		Provider provider = new Provider();
		return provider;
	}

	public Collection<Provider> getProviders() throws HibernateException {
		CriteriaQuery q = new CriteriaQuery();
		q.add(new Order[] { Order.asc("facilityName") });

		return providerDao.find(q);
	}

	public Collection<Provider> getProvidersWithId(String id) throws HibernateException {
		CriteriaQuery q = new CriteriaQuery();
		// Filters on the entity's id property, then sorts the matches by facility name.
		q.add(new Criterion[] { Restrictions.eq("id", id) });
		q.add(new Order[] { Order.asc("facilityName") });

		return providerDao.find(q);
	}

	public void addListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().addPropertyChangeListener(listener);
	}

	public void removeListener(PropertyChangeListener listener) {
		getPropertyChangeSupport().removePropertyChangeListener(listener);
	}

	/**
	 * Chooses the event name from the runtime type, so any object that is neither a Patient nor a
	 * Provider, including null, fires nothing.
	 */
	public void firePropertyChange(String oldKey, Object obj) {
		if (obj instanceof Patient) {
			getPropertyChangeSupport().firePropertyChange(PATIENT_PROPERTY, oldKey, obj);
		} else if (obj instanceof Provider) {
			getPropertyChangeSupport().firePropertyChange(PROVIDER_PROPERTY, oldKey, obj);
		}
	}

	private PropertyChangeSupport getPropertyChangeSupport() {
		if (pcs == null) {
			pcs = new PropertyChangeSupport(this);
		}
		return pcs;
	}
	
	/**
	 * Needs the plugin instance to exist, because getDefault returns null before the plugin is
	 * constructed and after it is stopped.
	 */
	public static ProviderManager getProviderManager()
	{
	    return (ProviderManager)AdminPlugin.getDefault().getAdapter(ProviderManager.class);
	}
}

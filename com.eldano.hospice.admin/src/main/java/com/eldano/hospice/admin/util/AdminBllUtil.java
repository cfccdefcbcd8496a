/*
 * Builds provider display strings of the form "name - id", splits such strings back into their
 * parts, and lists the descriptions of all security roles. getDisplayProviderNames passes each row
 * through the two-argument getDisplayProviderName. getProviderName and getProviderMedicareId both
 * split at the last hyphen, so a name that itself contains a hyphen still parses.
 */
package com.eldano.hospice.admin.util;

import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.SecurityRole;
import com.eldano.hospice.dao.util.CommonManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.HibernateException;

/**
 * This class contains business rules logic
 */
public class AdminBllUtil {
	
	

	/**
	 * Gets ALL of the user roles
	 * @return
	 */
	public static String[] getAllUserTypeList() {
		try {
			Collection<SecurityRole> roles = CommonManager.newInstance().getSecurityRoles();
			List<String> items = new ArrayList<String>(roles.size());
			for ( SecurityRole securityRole : roles ) {
				items.add(securityRole.getDescription());
			}
			return items.toArray(new String[items.size()]);
		} catch (HibernateException he) {
			// The error is reported and null is returned rather than an empty array, so callers
			// must handle null.
			ExceptionHandler.handleException(he, false);
			return null;
		}
		
	}

	
	public static String getDisplayProviderName(Provider provider) {
		// String.valueOf writes a null facility name as "null" instead of throwing.
		return new StringBuilder(String.valueOf(provider.getFacilityName())) // The actual facility name
		.append(" - ").append(provider.getFacilityId()) // The actual facility id
		.toString();
	}
	
	/**
	 * 
	 * @param providers Each array holds the provider facility id at index 0 and the provider name at index 1
	 * @return
	 */
	public static List<String> getDisplayProviderNames(List<Object[]> providers) {
		List<String> providerNamesList = new ArrayList<String>(providers.size());
		for (Object[] provider : providers) {
			// Index 1 is passed as the name and index 0 as the id, matching the documented row
			// layout.
			providerNamesList.add(getDisplayProviderName(String.valueOf(provider[1]),String.valueOf(provider[0])));
		}
		return providerNamesList;
	}
	
	public static String getDisplayProviderName(String name, String medicareId) {
		return new StringBuilder(String.valueOf(name))
		.append(" - ")
		.append(medicareId)
		.toString();
	}
	
	public static String getProviderMedicareId(String selectedProviderName) {
		// Example: "Acme - North - 123" has its last hyphen at 13, so the substring from 14 is
		// trimmed to "123". With no hyphen the index becomes 0 and the whole trimmed string comes
		// back.
		int index = selectedProviderName.lastIndexOf("-") + 1;
		return selectedProviderName.substring(index).trim();
	}
	
	public static String getProviderName(String selectedProviderName) {
		// For the same example, substring(0,13) trims to "Acme - North". With no hyphen the index
		// is -1 and substring throws StringIndexOutOfBoundsException.
		int index = selectedProviderName.lastIndexOf("-");
		return selectedProviderName.substring(0,index).trim();
	}
	
}

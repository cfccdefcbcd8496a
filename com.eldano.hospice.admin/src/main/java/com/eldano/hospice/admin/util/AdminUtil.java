/*
 * Helpers for the admin plugin that read the logged-in User from the current perspective's
 * session, test users against role descriptions, build and parse provider display strings, load
 * providers into display-name-to-id maps and order those names, and compose a spoken text line for
 * a table row. Role tests go through userHasRole, which compares descriptions by exact,
 * case-sensitive equality with the constants below. isAdmin chains getLoggedInUser into that test.
 * Provider maps are filled from AdminManager, and createProviderList orders their keys.
 */
package com.eldano.hospice.admin.util;

import com.eldano.app.exception.ExceptionHandler;
import com.eldano.hospice.admin.AdminManager;
import com.eldano.hospice.admin.AdminPlugin;
import com.eldano.hospice.admin.impl.ProviderManager;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.SecurityRole;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.dt.UserLT;
import com.eldano.hospice.dao.util.CommonManager;
import com.eldano.hospice.dao.util.ISecurityRoleProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.ifmc.qms.database.DatabasePlugin;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.security.dao.ISecurityRole;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.PerspectiveUtils;

/**
 * This class provides several utility methods for the
 * Admin Plugin
 */
public class AdminUtil {
	
	/**
	 * ABSTRACTOR_ROLE and MANAGER_ROLE hold the same text, so a check against either gives the
	 * same answer.
	 */
	private static final String CDAC_ABSTRACTOR_ROLE = "CDAC Abstractor";
    private static final String ADMIN_ROLE = "System Administrator";
    private static final String APPLICATION_ROLE = "Application";
    public static final String ABSTRACTOR_ROLE = "Data Entry";
    public static final String MANAGER_ROLE = "Data Entry";
    public static final String VIEW_ONLY_ROLE = "View Only";

    public static List<String> getDisplayProviderNames(List<Object[]> cartProviders) {
    	List<String> providerNamesList = new ArrayList<String>();
    	for ( Object[] cartProvider : cartProviders ) {
    		// Unlike AdminBllUtil.getDisplayProviderNames, index 0 is taken as the name and index
    		// 1 as the id.
    		providerNamesList.add(getDisplayProviderName(String.valueOf(cartProvider[0]),String.valueOf(cartProvider[1])));
    	}
    	return providerNamesList;
    }
    
    public static User getLoggedInUser() {
        // The user is read from the "USER" attribute of the session tied to the active
        // perspective, so the result depends on which perspective is current.
        ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());
        User user = (User) session.getAttribute("USER");
        return user;
	}

    public static HashMap<String, String>  getDisplayProviderName(Provider p) {
    	
    	
    	// Every provider is loaded and only those whose id equals p's id are kept, so the map
    	// normally holds at most one entry. The key is "facility name - facility id (state)" and
    	// the value is the provider id. Example: name "Acme", id "123", state "IA" gives the key
    	// "Acme - 123 (IA)".
    	Collection<Provider> providers=null;

		// On HibernateException the error is logged and an empty map is returned.
		try {
			providers = AdminManager.getInstance().getProviders();
		} catch (HibernateException e) {
			ExceptionHandler.handleException(e, false);
		}
		HashMap<String, String> providerMap = new HashMap<String, String>();
		if(providers!=null){
			for (Provider provider : providers) {
				if(provider.getId().equals(p.getId())){
					String displayName = new StringBuilder(String.valueOf(provider.getFacilityName())) // The actual facility name
					.append(" - ").append(provider.getFacilityId()) // The actual facility id
					.append(" (").append(provider.getFacilityStateCode()).append(")").toString(); // state of the facility
					String realKey = provider.getId();
					providerMap.put(displayName, realKey);
				}

			}
			return providerMap;
		}else{
			return providerMap;
		}
	}
    
    public static String getDisplayProviderName(String name, String medicareId) {
    	return new StringBuilder(String.valueOf(name))
		.append(" - ")
		.append(medicareId)
		.toString();
	}
    
    public static HashMap<String, String>  getAllDisplayProviderNames() throws SearchException {
    	// The keys use the same format as above, but for all providers. Providers with identical
    	// display strings share one key, and the later one overwrites the earlier. A
    	// HibernateException is reported and leaves the map empty.
    	Collection<Provider> providers=null;
		try {
			providers = AdminManager.getInstance().getProviders();
		} catch (HibernateException e) {
			ExceptionHandler.handleException(e, false);
		}
		HashMap<String, String> providerMap = new HashMap<String, String>();
		if(providers!=null){
			for (Provider provider : providers) {
				String displayName = new StringBuilder(String.valueOf(provider.getFacilityName())) // The actual facility name
				.append(" - ").append(provider.getFacilityId()) // The actual facility id
				.append(" (").append(provider.getFacilityStateCode()).append(")").toString(); // state of the facility
				String realKey = provider.getId();
				providerMap.put(displayName, realKey);
			}
			return providerMap;
		}else{
			return providerMap;
		}
	}

	/**
	 * Returns the map's keys sorted without regard to case.
	 * @param providerMap
	 * @return
	 */
	public static List<String> createProviderList(HashMap<String, String> providerMap) {
		List<String> providerReturn = new ArrayList<String>();
		List<String> providerList = new ArrayList<String>();
		List<String> providerListUpper = new ArrayList<String>();

		Set<String> keys = providerMap.keySet();
		Iterator<String> iterator = keys.iterator();
		while (iterator.hasNext()) {
			String providerName = (String) iterator.next();
			providerList.add(providerName);
			if (!providerListUpper.contains(providerName.toUpperCase())) {
				providerListUpper.add(providerName.toUpperCase());
			}
		}

		// Sorting upper-cased copies gives a case-insensitive order. Each sorted entry then pulls
		// in every original that matches it ignoring case. Keys that differ only in case, such as
		// "Abc" and "ABC", share one upper-cased entry, so each is returned once. The scan is quadratic
		// in the key count.
		Collections.sort(providerListUpper);

		Iterator<String> upperIterator = providerListUpper.iterator();
		while (upperIterator.hasNext()) {
			String upperName = (String) upperIterator.next();

			Iterator<String> originalIterator = providerList.iterator();

			while (originalIterator.hasNext()) {
				String nameOriginal = (String) originalIterator.next();

				// Example: for the keys "beta" and "Alpha", the sorted upper list is
				// ["ALPHA","BETA"], so the result is ["Alpha","beta"].
				if (nameOriginal.equalsIgnoreCase(upperName)) {
					providerReturn.add(nameOriginal);
				}

			}

		}

		return providerReturn;
	}
	
	
    public static String getProviderMedicareId(String selectedProviderName) {
    	// indexOf takes the first hyphen. "Acme - 123" gives "123", but "Acme - North - 123" gives
    	// "North - 123", whereas AdminBllUtil's version uses the last hyphen. With no hyphen the
    	// whole trimmed string is returned.
    	int index = selectedProviderName.indexOf("-") + 1;
		return selectedProviderName.substring(index).trim();
	}
    
    public static boolean isTheUserCDAC() {
    	boolean isTheOracle = false;
    	   // No user is examined. The result is true only when the lower-cased dialect name of the
    	   // current perspective's embedded database contains "oracle".
    	   String dialect = DatabasePlugin.getDefault().getEmbeddedDatabase(PerspectiveUtils.getCurrentPerspectiveId()).getConfiguration().getDialect().toLowerCase();
           if (dialect.indexOf("oracle") > -1) {
        	   isTheOracle = true;
           }
           return isTheOracle;	
	}
    
    public static boolean isTheUserDataEntry(User user){
    	return userHasRole(user, ABSTRACTOR_ROLE);
    	
    }
    
    public static boolean isTheUserCDACAbstractor(User user) {
    	
    	return userHasRole(user, CDAC_ABSTRACTOR_ROLE);
	}
    
    	
    
    public static boolean isTheUserViewOnly(User user) {
        
        return userHasRole(user, VIEW_ONLY_ROLE);
    }
    
    public static boolean isUserSystemAdmin(User user) {
    	    	
        return userHasRole(user, ADMIN_ROLE);
    }
    
    public static boolean isUserApplicationRole(User user) {
    	
    	return userHasRole(user, APPLICATION_ROLE);
    }
    
    public static boolean userHasRole(ISecurityRoleProvider user, String role) {
    	// Only the single role from getSecurityRole is checked, and a missing role yields false.
    	SecurityRole securityRole = user.getSecurityRole();
    	if (securityRole == null) { 
    		return false;
    	}
    	return securityRole.getDescription().equals(role);
    }
    
    public static boolean userHasRole(UserLT userLT, String role) {
    	try {
        	// The full User is looked up by the lightweight user's id. The method returns true at
        	// the first of its roles whose description exactly equals role.
        	User user = CommonManager.newInstance().findUserByBusinessId(userLT.getId());
            Collection<ISecurityRole> scrtyRoles = user.getSecurityRoles();
                 for(ISecurityRole scrtyRole:scrtyRoles) {
                     if(scrtyRole.getDescription().equals(role))
                         return true;
                       }
        }
        catch (SearchException e) {
        // The caught exception is reported and the method returns false.
        ExceptionHandler.handleException(e, false);
        }
        return false;
    }
    
    public static String getProviderId(String selectedProviderName) {
        // This splits at the first hyphen, like getProviderMedicareId, but a null input yields
        // null instead of an exception.
        if (selectedProviderName == null) {
            return null;
        }
        int index = selectedProviderName.indexOf("-") + 1;
        return selectedProviderName.substring(index).trim();
    }

    public static ProviderManager getProviderManager() {
        // The manager is obtained through the plugin's adapter lookup, and whatever that returns
        // is cast to ProviderManager.
        return (ProviderManager) AdminPlugin.getDefault().getAdapter(ProviderManager.class);
    }
    
    /**
     * This returns a 508 compliant table message for the cursor to read.
     * @param tableName
     * @param table
     * @param ti
     * @return
     */
    public static String getTable508Message(String tableName, Table table,  TableItem ti) {
    	// Each column adds its header and its cell text, with "Blank" for an empty cell, each
    	// followed by ".  ". Example: table "Users", one column "Name", cell "Ann" gives "Users.
    	// Name.  Ann.  ".
    	String ret508msg = new StringBuilder(String.valueOf(tableName)).append(".  ").toString();
			for ( int i = 0; i < table.getColumnCount(); i++ ) {
				ret508msg = new StringBuilder(ret508msg).append(table.getColumn(i).getText()).append(".  ").append(ti.getText(i).length()== 0 ?"Blank" : ti.getText(i)).append(".  ").toString();
		}
		// Turning " ." into "." removes a space left before a period when a header or cell ends in
		// a space. Example: "Name .  " becomes "Name.  ".
		return ret508msg.replace(" .", ".");
	}
    
    
    public static boolean isAdmin() {
        return isUserSystemAdmin(getLoggedInUser());
    }
}//end of class

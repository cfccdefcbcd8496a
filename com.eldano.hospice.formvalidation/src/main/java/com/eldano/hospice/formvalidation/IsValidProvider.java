package com.eldano.hospice.formvalidation;

import com.eldano.hospice.admin.util.AdminUtil;
import com.eldano.hospice.dao.dt.Provider;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;

/**
 * Validates that the given medicare provider id matches a registered provider.
 */
public class IsValidProvider extends Method {

    public IsValidProvider() {
        super();
    }

    @Override
    protected Boolean internalExecute(Context context) {
        // Parse the Medicare Provider ID
        int providerCodeIndex = 0;
        String providerCodeAsStr = parseSingleValueArgument(providerCodeIndex);
        return isValid(providerCodeAsStr);
    }

    /**
     * Indicates the provider Id is valid
     * 
     * @param medicareId
     *            The medicare id
     * @return true if valid else false
     */
    public Boolean isValid(String medicareId) {
        // Attempt to load and eval
    	Provider p= AdminUtil.getProviderManager().retrieveCartProviderByMedicareId(medicareId);
        // Any provider the lookup returns counts as valid; none of its fields are checked.
        if (p != null) {
            return true;
        } else {
            return false;
        }
    }

}

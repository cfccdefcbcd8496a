/*
 * Phone number check that first applies the inherited length rule and, only if that passes,
 * rejects any value containing a space character.
 */
package com.eldano.hospice.formvalidation;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.deprecated.IsValidLength;

public class IsValidPhoneNumber extends IsValidLength {

    @Override
    protected Boolean internalExecute(Context context) {
        boolean ret = super.internalExecute(context);
        if (ret) {
            String data = parseSingleValueArgument(0);
            return !data.contains(" ");
        } else {
            return ret;
        }
    }

}

/*
 * Expression method that is true when its first argument is a non-empty list and false when that
 * argument is missing, null or empty.
 */
package com.eldano.hospice.formvalidation;

import java.util.List;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.method.Method;

public class IsPreferenceSelected extends Method {

    @Override
    public Boolean internalExecute(Context ctx) {
        
        Boolean retValue = true;
        List<?> list = parseListValueArgument(0);
        
        if(list == null || list.isEmpty()) {
            return false;
        }
        
        return retValue;
    }
    
    public List<?> parseListValueArgument(int argIndex){
        List<?> retList = null;
          // Returns null when there are no arguments or the index is past the end; an argument
          // that is not a List fails the cast.
          if(!getArguments().isEmpty() && argIndex < arguments.size()) {
              retList = (List<?>)getArguments().get(argIndex);             
          }
          return retList;
      }
}

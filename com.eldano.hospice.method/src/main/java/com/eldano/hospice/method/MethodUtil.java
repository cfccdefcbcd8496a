/*
 * Reports whether a code appears in any of the named registered tables for a topic and version,
 * asking the context's configured table data source one table at a time.
 */
package com.eldano.hospice.method;

import java.util.Iterator;
import java.util.List;

import org.ifmc.qms.expression.engine.adapter.Context;
import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;

public class MethodUtil {

  public static enum TableTypes {
    procedures
  }

  public static boolean containsCode(Context ctx, String topic, String ver, TableTypes tblType,
      List<String> tblNames, String code) throws ExpressionEngineException {
    for (String aTableName : tblNames) {
      List<String> codes = ctx.getConfiguration().getRegisteredTableDataSource().getCodes(topic,
          ver, tblType.name(), aTableName);
      // Stops at the first table that holds the code; an empty table list gives false.
      if (codes.contains(code))
        return true;
    }
    return false;
  }
}

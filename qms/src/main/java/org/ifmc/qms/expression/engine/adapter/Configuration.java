package org.ifmc.qms.expression.engine.adapter;

import java.util.ArrayList;
import java.util.List;

import org.ifmc.qms.expression.engine.exception.ExpressionEngineException;
import org.ifmc.qms.lookup.data.objects.Code;
import org.ifmc.qms.lookup.dataaccess.DataLookupObjectFactory;
import org.ifmc.qms.lookup.dataaccess.ICodesDAO;
import org.ifmc.qms.lookup.execeptions.QMSLookupException;

/**
 * What the engine offers its methods besides the field values: the code tables, which are the lookup
 * tables registered with the extension point org.ifmc.qms.lookups (one table for every topic and version).
 */
public class Configuration {

	private final TableDataSource tables = new TableDataSource() {
		public List<String> getCodes(String topic, String version, String tableType, String tableName)
				throws ExpressionEngineException {
			List<String> codes = new ArrayList<String>();
			ICodesDAO dao = DataLookupObjectFactory.getCodesDAO(tableName);
			if (dao != null) {
				try {
					for (Code code : dao.getAll()) {
						codes.add(code.getName());
					}
				} catch (QMSLookupException e) {
					throw new ExpressionEngineException("Code table " + tableName + " cannot be read", e);
				}
			}
			return codes;
		}
	};

	public TableDataSource getRegisteredTableDataSource() {
		return tables;
	}
}

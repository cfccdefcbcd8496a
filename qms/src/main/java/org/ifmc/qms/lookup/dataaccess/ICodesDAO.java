package org.ifmc.qms.lookup.dataaccess;

import java.util.List;

import org.ifmc.qms.lookup.data.objects.Code;
import org.ifmc.qms.lookup.execeptions.QMSLookupException;

/**
 * The codes of one lookup table.
 */
public interface ICodesDAO {

	/** The code of that name, or null. */
	Code get(String code) throws QMSLookupException;

	/** Every code of the table, in its order. */
	List<Code> getAll() throws QMSLookupException;
}

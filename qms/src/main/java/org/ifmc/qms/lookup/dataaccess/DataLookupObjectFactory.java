/*
 * Finds the lookup table registered for a type and reads its codes from an XML file in the
 * contributing plug-in. getCodesDAO only locates the file; the returned object parses it on first
 * use and keeps the parsed codes for its own later calls.
 */
package org.ifmc.qms.lookup.dataaccess;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.ifmc.qms.lookup.data.objects.Code;
import org.ifmc.qms.lookup.execeptions.QMSLookupException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The lookup tables by type, as plug-ins register them with the extension point org.ifmc.qms.lookups:
 * <code>&lt;table type="..." file="path in the plug-in"/&gt;</code>, the file holding
 * <code>&lt;codes&gt;&lt;code name="..." description="..."/&gt;...&lt;/codes&gt;</code>.
 */
public class DataLookupObjectFactory {

	public static final String EXTENSION_POINT = "org.ifmc.qms.lookups";

	/** The table of the lookup type, or null when no plug-in registers one. */
	public static ICodesDAO getCodesDAO(String lookupType) {
		for (IConfigurationElement e : Platform.getExtensionRegistry().getConfigurationElementsFor(EXTENSION_POINT)) {
			// The first registered element of the type wins; later registrations of the same type
			// are never reached.
			if (e.getAttribute("type").equals(lookupType)) {
				// Each call returns a new object with its own cache, so callers that want one read
				// per table must keep it.
				return new FileCodesDAO(Platform.getBundle(e.getContributor().getName()).getEntry(e.getAttribute("file")));
			}
		}
		return null;
	}

	private static class FileCodesDAO implements ICodesDAO {

		private final URL file;

		/**
		 * Null until the first successful read.
		 */
		private List<Code> codes;

		FileCodesDAO(URL file) {
			this.file = file;
		}

		public Code get(String name) throws QMSLookupException {
			// Linear scan in file order; with duplicate names the first code wins.
			for (Code code : getAll()) {
				if (code.getName().equals(name)) {
					return code;
				}
			}
			return null;
		}

		/**
		 * Synchronized so that concurrent first calls parse the file once and all see the same
		 * list.
		 */
		public synchronized List<Code> getAll() throws QMSLookupException {
			if (codes == null) {
				List<Code> read = new ArrayList<Code>();
				try (InputStream in = file.openStream()) {
					NodeList list = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
							.getElementsByTagName("code");
					for (int i = 0; i < list.getLength(); i++) {
						Element code = (Element) list.item(i);
						read.add(new Code(code.getAttribute("name"), code.getAttribute("description")));
					}
				} catch (Exception e) {
					throw new QMSLookupException("Lookup table " + file + " cannot be read", e);
				}
				// Assigned only after the whole file parsed, so a failed read leaves it null and
				// the next call tries again.
				codes = read;
			}
			return codes;
		}
	}
}

package com.eldano.hospice.importexport.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.jdom.Content;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class handles loading an input XML file into a Properties object.
 *
 *
 */
public class LoadXMLFile {

	// Static methods:
	public static Properties loadXMLAsProperties(InputStream xmlFile) {
		// Only direct child elements of the root are read, each by its own text. When a name
		// repeats, the last value wins.
		Properties properties = new Properties();

		SAXBuilder builder = new SAXBuilder();
		// Do not resolve external entities or DTDs from the import file
		builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

		// A parse or read failure is printed and returns whatever was collected so far, possibly
		// an empty Properties.
		try {
			// Open the XML document:
			Document doc = builder.build(xmlFile);

			List assessment = doc.getRootElement().getContent();
			for (Iterator it = assessment.iterator(); it.hasNext();) {
				Content content = (Content) it.next();
				if (content instanceof Element) {
					String name = ((Element) content).getName();
					String value = ((Element) content).getText();

					// FAC_ID is always kept; other fields holding only "^" are skipped
					if (name.equals("FAC_ID")) {
						properties.setProperty(name, value);
					} else if (value.trim().equals("^")) {
						continue;
					} else {
						properties.setProperty(name, value);
					}
				}
			}
		} catch (JDOMException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return properties;
	}
}

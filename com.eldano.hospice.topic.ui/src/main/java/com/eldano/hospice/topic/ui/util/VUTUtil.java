/*
 * Exports one assessment as Assessment.xml in the working directory, then runs the hospice
 * validation on that file. callTheVUT chains the two steps through the static exportSucceeded
 * flag, so validation runs only after the export just finished. A session attribute picks the
 * first-call form of the validation call once per perspective session. Failures in either step go
 * to ExceptionHandler and are not thrown to the caller.
 */
package com.eldano.hospice.topic.ui.util;

import HOSPICE.basHOSPICEValidation;

import com.eldano.hospice.importexport.code.Export;
import com.eldano.hospice.importexport.util.SortedProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Properties;

import org.eclipse.swt.widgets.Shell;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class VUTUtil {


	public static void processHospiceXMLFile(String xmlFileName, String assessmentType) {
		String specDir = "";

		try {
			ISession session = SessionManager.newInstance().getSession(PerspectiveUtils.getCurrentPerspectiveId());

			Object vutCall = session.getAttribute("VUT_CALL");

			// The first call in a session uses the three-argument form and then sets the marker.
			// Every later call passes false as the fourth argument.
			if (vutCall==null) {
				basHOSPICEValidation.ProcessHOSPICEFile(xmlFileName,"./", specDir);
				session.setAttribute("VUT_CALL", "BEENTHEREDONETHAT");
			} else {
				basHOSPICEValidation.ProcessHOSPICEFile(xmlFileName,"./", specDir, false);
			}
		}
		catch (Throwable e) {
			e.printStackTrace();
			ExceptionHandler.handleException(new Exception(e), true);
		}
	}

	public static void callTheVUT(String assID, String version, Shell shell, String assessmentType) {
		exportSingleXML(assID, shell);
		// The flag is static, so it shows the outcome of the most recent export by any caller.
		if (!exportSucceeded) {
			return;
		}

		processHospiceXMLFile("Assessment.xml", assessmentType);
	}


	private static boolean exportSucceeded = false;

	public static void exportSingleXML(String assID,Shell shell){

		// The flag is reset first, so any exception below leaves it false.
		exportSucceeded = false;
		String type = "T";
		try{
			Properties prop = Export.processFile(assID, type);

			Element root = new Element("ASSESSMENT");
			Document doc = new Document(root);
			String finalVal = "";



			//Order the non-numeric tags in ascending order
			String tagName = "";
			SortedProperties facilityInfoProp = new SortedProperties();
			Enumeration e = prop.keys();
			while (e.hasMoreElements()) {
				tagName = e.nextElement().toString();
				// Keys that do not start with a digit are written first, in the key order of
				// SortedProperties.
				if (!tagName.matches("^[0-9].*")) {
					facilityInfoProp.setProperty(tagName, prop.getProperty(tagName));
				}
			}

			Element a = null;
			Enumeration it1 = facilityInfoProp.keys();
			while (it1.hasMoreElements()) {
				tagName = it1.nextElement().toString();
				a = new Element(tagName);
				finalVal = (String)prop.getProperty(tagName);
				a.setText(finalVal);
				root.addContent(a);
			}



			Enumeration<Object> it = prop.keys();

			while (it.hasMoreElements()){
				String newTagName = null;
				tagName = it.nextElement().toString();

				// Keys that start with a digit are written after the others, in the order
				// Properties enumerates them, with an "R" prefix, because XML element names cannot
				// begin with a digit. For example, key "1A" becomes element R1A.
				if (tagName.matches("^[0-9].*")) {
					newTagName = "R"+tagName;
					a = new Element(newTagName);
					finalVal = (String)prop.getProperty(tagName);
					a.setText(finalVal);
					root.addContent(a);
				}
			}
			String xmlFileName = "Assessment.xml";
			File f = new File(xmlFileName);
			if (f.exists()) {
				// A failed delete is only logged. The FileOutputStream opened next truncates an
				// existing file anyway.
				if (!f.delete()) {
					LogUtils.log("Unable to delete file " + xmlFileName, "KH");
				}
			}

			OutputStream xmlOutputFile = new FileOutputStream(xmlFileName);
			try {
				// PRESERVE text mode writes each value's whitespace exactly as it is, while the
				// elements are still pretty-printed.
				XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
				serializer.output(doc, xmlOutputFile);
			} finally {
				// The stream is closed even if serialization fails. That exception then reaches
				// the outer catch, so the flag stays false.
				xmlOutputFile.close();
			}
			exportSucceeded = true;


		}catch (Exception e ){
			DataModelUtil.printStackTrace(e);
			ExceptionHandler.handleException((Exception)e, true);
		}

	}

}

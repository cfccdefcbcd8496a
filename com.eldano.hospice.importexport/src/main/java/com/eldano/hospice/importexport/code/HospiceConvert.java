/*
 * Converts a text file of fixed-width hospice assessment records into a zip holding one XML
 * document per record. toXML names the output zip from the input name and the current time, reads
 * every input line and the field layout resource, and hands them to createXML, which slices each
 * record into a SortedProperties map. Each record then becomes an ASSESSMENT document built in a
 * fixed order: header tags, then tags listed by the Facility, Patient and Assessment model
 * resources, then tags listed by the topic file chosen in finishXML. The static addedItems list is
 * cleared per record so that the model and topic passes skip names already written to that
 * document.
 */
package com.eldano.hospice.importexport.code;

import com.eldano.hospice.importexport.util.AssessmentUtil;
import com.eldano.hospice.importexport.util.SortedProperties;
import com.eldano.hospice.resources.ResourcesPlugin;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.ifmc.qms.project.TimePeriod;
import org.ifmc.qms.rcp.util.AppFeatureInfo;
import org.ifmc.qms.rcp.util.FeatureUtils;
import org.ifmc.qms.util.ProjectUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.w3c.dom.NodeList;

/**
 * This class converts fixed-width hospice assessment records into zipped HART XML assessments.
 * Note, this class uses the JDOM.jar library.
 * 
 */

public class HospiceConvert {

	/**
	 * Tags already written to the current ASSESSMENT document; addTag appends to it and the model
	 * and topic passes check it before adding. Being static, it is shared by all calls and reset
	 * at the start of each record.
	 */
	private static ArrayList<String> addedItems = new ArrayList<String>();

	public static final String NOT_ANSWERED_VAL = " ";
	/**
	 * Returns the zip's name, relative to the working directory; on Windows, input
	 * C:\data\hosp.txt converted on day 45 at 15:07:09 gives hosp_txt_45_150709.zip.
	 */
	public static String toXML(String fileName, boolean useUserFacID, String selectedFacID) throws Exception {

		// Use system time to provide uniqueness in name of output file.
		Calendar		calendar		= new GregorianCalendar();
		// The time parts are zero-padded, so day 45 at 3:07:09 gives "45_030709".
		Integer			day 			= calendar.get(Calendar.DAY_OF_YEAR);
		Integer			hour 			= calendar.get(Calendar.HOUR_OF_DAY);
		Integer			minute 			= calendar.get(Calendar.MINUTE);
		Integer			second 			= calendar.get(Calendar.SECOND);
		String			theTime 		= day.toString() + "_" + String.format("%02d%02d%02d", hour, minute, second);

		String				outFile		= "" ;
		ZipOutputStream 	out			= null;
		BufferedReader 		is			= null;

		//	Strip off the extension and replace with _txt
		int 			wheresTheLastSlash 		= fileName.replace(File.separatorChar, '\\').lastIndexOf("\\");
		// A path with no backslash gives lastIndexOf -1, so the whole name is kept.
		String			fileNameStr 			= fileName.replace(File.separatorChar, '\\').substring(wheresTheLastSlash + 1);
		while (fileNameStr.startsWith("\\") ) fileNameStr = fileNameStr.substring(1);
		int				wheresTheDot			= fileNameStr.indexOf(".");
		// Cuts at the first dot, so a.b.txt gives a; a name with no dot makes substring throw
		// here, before any zip is created.
		fileNameStr = fileNameStr.substring(0, wheresTheDot);
		fileNameStr += "_txt"; 
		outFile = fileNameStr + "_" + theTime + ".zip" ;
		// The zip exists from here on, so any later failure goes through the catch below, which
		// deletes the partial file.
		out = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outFile)));
		try {
 
		File 			file 						= new File(fileName);

		is = new  BufferedReader(new InputStreamReader(new FileInputStream(file)) );

		// Read assessment records from the input file.
		ArrayList<String> 	assessments 			= new ArrayList<String>();
		String				inputline;

		// All records are kept in memory because createXML needs the full list to find the last
		// line when a header and trailer are skipped.
		while ((inputline = is.readLine()) != null) {
			assessments.add(inputline);			
		}
		
		BufferedReader		BR_zip;
		// Classpath layout resource with one name#start#end line per field, parsed in createXML.
		String				defFile					= "/hospiceDataSet100";

		// Read the body def file into the array.
		ArrayList<String> 	bodyDef 				= new ArrayList<String>();
		BR_zip = new BufferedReader(new InputStreamReader(HospiceConvert.class.getResourceAsStream(defFile)));

		String	line;
		while ((line = BR_zip.readLine()) != null) {
			bodyDef.add(line);
		}
		BR_zip.close();

		// Read the trailer def file into the array.
		ArrayList<String> 	trailerDef 				= new ArrayList<String>();
		// The same resource is read a second time; this list is passed to createXML as trailerDef.
		BR_zip = new BufferedReader(new InputStreamReader(HospiceConvert.class.getResourceAsStream("/hospiceDataSet100")));
		
		while ((line = BR_zip.readLine()) != null) {
			trailerDef.add(line);
		}	
		BR_zip.close();

		createXML(useUserFacID, selectedFacID, out, assessments, bodyDef, trailerDef);
		} catch (Exception e) {
			// Close and delete the partial zip, then rethrow; out is set to null so the finally
			// block does not close it again.
			try { out.close(); } catch (Exception ce) { }
			out = null;
			new File(outFile).delete();
			throw e;
		} finally {
			if (is != null) is.close() ;
			if (out != null) out.close() ;
		}
		return outFile;	 
	}

	/**
	 * Writes one zip entry per assessment record; entries share one timestamp and differ by a
	 * running number.
	 */
	private static void createXML(boolean useUserFacID, String selectedFacID, ZipOutputStream outZip, ArrayList<String> assessmentArray, ArrayList<String> bodyDef, ArrayList<String> trailerDef) throws Exception{
		// Use system time to provide uniqueness in name of output file.
		Calendar		calendar		= new GregorianCalendar();
		Integer			day 			= calendar.get(Calendar.DAY_OF_YEAR);
		Integer			hour 			= calendar.get(Calendar.HOUR);
		Integer			minute 			= calendar.get(Calendar.MINUTE);
		Integer			second 			= calendar.get(Calendar.SECOND);
		// Unlike the zip name, this uses the 12-hour field without padding, so day 45 at 3:07:09
		// PM gives 45_379.
		String			theTime 		= day.toString() + "_" + hour.toString() + minute.toString() + second.toString();

		//	Creates XML
		int cnt = 1;
		
		/*
		 * If the first record starts with "A", skip the first and the last record.
		 */
		int i_set = 0;
		int end = assessmentArray.size();
		// A first line starting with A or a is taken as a header and the last line as a trailer,
		// so a two-line file yields no entries. An empty input list makes get(0) throw.
		if (assessmentArray.get(0).toString().substring(0,1).equalsIgnoreCase("A")) {
			i_set = 1;
			end = assessmentArray.size() - 1;
		}
		for (int i = i_set; i < end; i++) {
			Element root = new Element("ASSESSMENT");
			Document doc = new Document(root);

			// Reset the shared tag list so the skip-if-written checks only apply within this
			// document.
			addedItems.removeAll(addedItems);
			addedItems.clear();
			// Load properties for this assessment from body def file.
			SortedProperties 	thisAssProp 			= new SortedProperties();

			for (int x = 0; x < bodyDef.size(); x++) {

				// Checked for each layout line; any record under 2301 characters aborts the whole
				// conversion, and toXML then deletes the zip. With an empty layout the check never
				// runs.
				if (assessmentArray.get(i).toString().length() < 2301) {
					throw new StringIndexOutOfBoundsException();
				}

				String[] 	fields 		= bodyDef.get(x).split("[#]");
				Integer 	startPoint 	= Integer.valueOf(fields[1]);
				Integer 	endPoint 	= Integer.valueOf(fields[2]);

				String tagName = fields[0].toUpperCase() ;
				// Positions are 1-based and inclusive: a layout line FAC_ID#10#15 takes
				// substring(9, 15), characters 10 to 15, stored under an upper-case key.
				String theValue = Mid(assessmentArray.get(i).toString(), startPoint-1 , endPoint);

				// An empty slice and an all-blank slice both end up stored as the empty string
				// after trim.
				if (theValue.isEmpty()) theValue = " ";
				theValue = theValue.trim() ;
				thisAssProp.setProperty(tagName, theValue);

			}

			// Here add items from properties back into the XML.
			addTag("ITM_SET_SYS_CD", "HOSPICE", root);
			addTag("CRCTN_NUM", thisAssProp.getProperty("CRCTN_NUM"), root);
			addTag("ITM_SBST_CD", thisAssProp.getProperty("ITM_SBST_CD"), root);
			addTag("FAC_ID", thisAssProp.getProperty("FAC_ID", ""), root);
			
			addTag("SFTWR_PROD_NAME", "HART", root); 
			Map<String, AppFeatureInfo> listOfFeatureInfo = FeatureUtils.getXMLFeatureInfo();
			AppFeatureInfo featureInfo = listOfFeatureInfo.get("com.eldano.hart.application");
			String version = featureInfo.getFeatureVersion();
			addTag("SFTWR_PROD_VRSN_CD", version, root); 
			addTag("SFTWR_VNDR_EMAIL_ADR", "iqies@cms.hhs.gov", root); 
			addTag("SFTWR_VNDR_ID", thisAssProp.getProperty("SFTWR_VNDR_ID"), root); 
			addTag("SFTWR_VNDR_NAME", "CMS", root); 
			addTag("ITM_SET_VRSN_CD", thisAssProp.getProperty("ITM_SET_VRSN_CD"), root);  
			addTag("SPEC_VRSN_CD", thisAssProp.getProperty("SPEC_VRSN_CD"), root);  
				
			// add items from the Facility.model.
			resourceToXML(thisAssProp, root, "Facility");
				

			// add items from the Patient.model.
			resourceToXML(thisAssProp, root, "Patient");

			// add items from the Assessment.model.
			resourceToXML(thisAssProp, root, "Assessment");
				
			// Finish up by filling in with correct questions and appropriate items.
			finishXML(thisAssProp, root);

			cnt++;
			// cnt starts at 1 and is incremented before use, so the first entry is
			// Assessment3_..., the next Assessment4_...; names stay unique within the zip because
			// theTime is fixed for the call.
			Integer 	aNum 		= cnt + 1;
			String 		fileName 	= "Assessment" + aNum.toString() + "_" + theTime + ".xml";

			outZip.putNextEntry(new ZipEntry(fileName)); 

			// PRESERVE keeps the stored value text as is instead of letting the pretty format trim
			// it.
			XMLOutputter serializer = new XMLOutputter(Format.getPrettyFormat().setTextMode(Format.TextMode.PRESERVE));
			serializer.output(doc, outZip);
			// The zip stream stays open for the next record; toXML closes it.
			outZip.closeEntry();

		}
	}

	/**
	 * Example: on a 2400-character record, start 2395 and end 2410 gives the last 5 characters; a
	 * start past the record's length, or a start above end, gives "".
	 */
	private static String Mid(String text, int start, int end) {
		String attempt = "";

		try {
			// When the record has fewer than end characters, the slice runs to the record's
			// end. Any bad index gives "" instead of an exception.
			if(text.length() < end ){
				attempt = text.substring(start, text.length());
			} else {
				attempt = text.substring(start, end);
			}
		} catch (Exception q) {
			attempt = "";
		}

		return attempt;
	}


	/**
	 * Document order is the order of addTag calls; recording the tag lets later passes skip it.
	 */
	private static void addTag(String tag, String text, Element root) {
		Element element = new org.jdom.Element(tag);
		element.setText(text);
		root.addContent(element);
		addedItems.add(tag);
	}

	/**
	 * Walks every element of the model resource in document order and writes a tag for each name
	 * attribute the record has a value for and that is not yet written. Called for Facility,
	 * Patient, then Assessment, so a name found in several models is written once, where it first
	 * appears.
	 */
	private static void resourceToXML(SortedProperties assData, Element root, String model) throws Exception {
		String  val				= "";
		String	name			= "";

		InputStream assFile = null;
		assFile =  ResourcesPlugin.class.getResourceAsStream("/HART/"+model+"/"+model+".model");

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Create new DOM document builder
		DocumentBuilder builder2 = factory.newDocumentBuilder();

		org.w3c.dom.Document doc = builder2.parse(assFile);

		doc.getDocumentElement().normalize();

		// The * wildcard lists the root and all its descendants; an element without a name
		// attribute gives the empty string, which matches only a layout line with an empty name.
		NodeList list = doc.getElementsByTagName("*");
		for (int x = 0; x < list.getLength(); x++) {
			org.w3c.dom.Element question_element =(org.w3c.dom.Element) list.item(x);
			name = question_element.getAttribute("name");

			// Special case multiple fields per question.
			String	nameStr	= name + "";

			// A1000 stands for the six keys A1000A to A1000F, each written if present, in letter
			// order.
			if (nameStr.equals("A1000")) {
				String raceString = "ABCDEF";
				for (int y = 0; y < raceString.length(); y++) {
					String raceQuestionName = nameStr + raceString.charAt(y); 
					if ( (assData.containsKey(raceQuestionName)) &&
							(!addedItems.contains(raceQuestionName)) ) {
						// We have it, so add it.
						val = assData.getProperty(raceQuestionName,"^");
						addTag(raceQuestionName, val, root);
						addedItems.add(raceQuestionName);
					}
				}

			} else
				if (nameStr.equals("A1400") ) {	
					// A1400 expands to A1400A, B, C, D, G, H, I, J, K, X and Y; no other letters
					// are looked up.
					String letters = "ABCDGHIJKXY";
					for (int y = 0; y < letters.length(); y++) {
						String A1400QuestionName = nameStr + letters.charAt(y); 
						if ( (assData.containsKey(A1400QuestionName)) &&
								(!addedItems.contains(A1400QuestionName)) ) {
							// We have it, so add it.
							val = assData.getProperty(A1400QuestionName,"^");
							addTag(A1400QuestionName, val, root);
							addedItems.add(A1400QuestionName);
						}
					}
				}
				else {
					// containsKey guards the lookup, so the ^ default is never returned here.
					if ( (assData.containsKey(nameStr)) &&
							(!addedItems.contains(nameStr)) ) {
						// We have it, so add it.
						val = assData.getProperty(nameStr,"^"); 
						addTag(nameStr, val, root);
						addedItems.add(nameStr);
					}
				}

		}

	}

	/**
	 * Picks a topic file from the time period containing the assessment's target date and from
	 * ITM_SBST_CD, then appends tags in that topic's order using the same skip rules as
	 * resourceToXML.
	 */
	private static void finishXML(SortedProperties xmlData, Element root) throws Exception {
		AssessmentUtil aUtil = new AssessmentUtil();

		Date targetDate = aUtil.calcTargetDate(xmlData);

		TimePeriod tp = ProjectUtils.findTimeFrameForDate(targetDate);

		String versionStr = "1.0";
		BigDecimal version = tp.getVersion();
		
		// Period version maps to item-set folder: 1.0 to 1.0, 2.0 to 1.3, 2.01 to 1.4, 2.02 to
		// 1.5, anything else to 1.1.
		if (version.floatValue() == 1.0) {
			versionStr = "1.0";
		} else if (version.floatValue() == 2.0) {
			versionStr = "1.3";
		} else if (version.doubleValue() == 2.01) {
			versionStr = "1.4";
		} else if (version.doubleValue() == 2.02) {
			versionStr = "1.5";
		} else {
			versionStr = "1.1";
		}

		String assessmentType = xmlData.getProperty("ITM_SBST_CD");
		String topicFile = "/HART/"+versionStr+"/HA-HART Admission/HA-HART Admission.topic";
		
		// Codes other than HA, HD and XX keep the admission topic set above.
		if (assessmentType.equals("HA")) {
			topicFile = "/HART/"+versionStr+"/HA-HART Admission/HA-HART Admission.topic";
		} else if (assessmentType.equals("HD")) {
			topicFile = "/HART/"+versionStr+"/HD-HART Discharge/HD-HART Discharge.topic";
		} else if (assessmentType.equals("XX")) {
			topicFile = "/HART/"+versionStr+"/XX-HART Inactivation/XX-HART Inactivation.topic";
		}
		
		String	name			= "";

		InputStream assessmentFile = null;
		
		try {
		assessmentFile =  ResourcesPlugin.class.getResourceAsStream(topicFile);
		} catch (Exception e) {
			try {
				// Falls back to the 1.0 admission topic when opening the chosen topic throws.
				assessmentFile =  ResourcesPlugin.class.getResourceAsStream("/HART/1.0/HA-HART Admission/HA-HART Admission.topic");
			} catch (Exception ee) {
			}
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

		// Create new DOM document builder
		DocumentBuilder builder2 = factory.newDocumentBuilder();
		
		org.w3c.dom.Document doc = builder2.parse(assessmentFile);
		doc.getDocumentElement().normalize();

		NodeList list = doc.getElementsByTagName("*");
		
		for (int x = 0; x < list.getLength(); x++) {
			org.w3c.dom.Element question_element =(org.w3c.dom.Element) list.item(x);
			name = question_element.getAttribute("name");

			// Special case multiple fields per question.
			String	nameStr	= name + "";

			// J0910C expands to J0910C0 through J0910C9, each written if present.
			if (nameStr.equals("J0910C")) {
				for (int y = 0; y < 10; y++) {
					String painAsmtQuestionName = nameStr + y; 
					if ( (xmlData.containsKey(painAsmtQuestionName)) &&
							(!addedItems.contains(painAsmtQuestionName)) ) {
						// We have it, so add it.
						addTag(painAsmtQuestionName, xmlData.getProperty(painAsmtQuestionName,"^"), root);
						addedItems.add(painAsmtQuestionName);
					}
				}

			} else
				if (nameStr.equals("J2040C") ) {	
					// J2040C expands to J2040C0 through J2040C4, each written if present.
					for (int y = 0; y < 5; y++) {
						String shortOfBreathQuestionName = nameStr + y; 
						if ( (xmlData.containsKey(shortOfBreathQuestionName)) &&
								(!addedItems.contains(shortOfBreathQuestionName)) ) {
							// We have it, so add it.
							addTag(shortOfBreathQuestionName, xmlData.getProperty(shortOfBreathQuestionName,"^"), root);
							addedItems.add(shortOfBreathQuestionName);
						}
					}
				}
				else {
					// Names already written by the header or model passes are skipped, so the
					// topic pass only adds what is still missing.
					if ( (xmlData.containsKey(nameStr)) &&
							(!addedItems.contains(nameStr)) ) {
						// We have it, so add it.
						addTag(nameStr, xmlData.getProperty(nameStr,"^"), root);
						addedItems.add(nameStr);
					}
				}

		}
	}
}

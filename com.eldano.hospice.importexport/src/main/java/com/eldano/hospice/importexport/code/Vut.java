/*
 * Validates one assessment read from a stream with the hospice validation module and turns each
 * reported problem into a text line. ValidateAsmtIS loads the specifications when they are not yet
 * loaded, loads the data, runs the validation and passes the resulting collection to
 * WriteResultsToArray. WriteResultsToArray formats errors and warnings and appends a closing
 * DATA_ENTRY line when any error line was written. The two WriteResultsToArray_20 variants format
 * MDS2 collections in the same line format. Failures are shown in a message box and also added as
 * lines to the list.
 */
package com.eldano.hospice.importexport.code;

import HOSPICE.basHOSPICEValidation;

import MDS3.beelucid.Err;
import MDS3.beelucid.SystemBridge;
import MDS3.beelucid.plugin.VisualBasic.CollectionOfclsHOSPICEValidationErrors;
import MDS3.beelucid.plugin.VisualBasic.CollectionOfclsMDS2ValidationErrors;

import com.eldano.hospice.importexport.util.HospiceSpecCollections;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.ifmc.qms.topic.util.DataModelUtil;
import org.ifmc.qms.util.PropertiesUtil;

/**
 * Runs the hospice validation and collects the reported errors and warnings as text lines.
 *
 */
public class Vut {

	/**
	 * Used to validate any type of assessments.  It returns a list which contains the result lines,
	 * and adds a line noting the DATA_ENTRY status if there are fatal errors.
	 * 
	 * @param asmtIS the assessment data to validate
	 * @param noWarnings If Warnings are not needed.
	 * @param justErrorCheck whether only the error check is run
	 * @return the result lines, or a single line saying that no errors were found
	 */
	public static ArrayList<String> ValidateAsmtIS(InputStream asmtIS, boolean noWarnings, boolean justErrorCheck) {
		ArrayList<String> ErrorArray = new ArrayList<String>();

		CollectionOfclsHOSPICEValidationErrors ErrorsCollection = null;
		
		// The validation hands its error collection back through a one-element array.
		CollectionOfclsHOSPICEValidationErrors[] errorsRef = new CollectionOfclsHOSPICEValidationErrors[1];

		// Failures while loading specifications, loading data or validating land in the catch
		// below. It adds an ERROR line with the exception text and the DATA_ENTRY line, so the
		// list is never empty after such a failure.
		try {
			// Initialize the validation module (if necessary)...
			if (!basHOSPICEValidation.HOSPICESpecificationsLoaded) {
				HospiceSpecCollections.loadHospiceSpecCollections();
			}
			
			// ValidateHOSPICEData is given no data of its own, so the assessment loaded here must
			// be in place before validation runs.
			basHOSPICEValidation.LoadAssessmentDataFromIS(asmtIS);
			basHOSPICEValidation.ValidateHOSPICEData(errorsRef);

			// Only the collection handed back through this second array is formatted. Its slot
			// starts out holding the null ErrorsCollection.
			CollectionOfclsHOSPICEValidationErrors[] errorsRefCopy = new CollectionOfclsHOSPICEValidationErrors[1];
			errorsRefCopy[0] = ErrorsCollection;
			
			basHOSPICEValidation.ValidateHOSPICEData(errorsRefCopy);
			ErrorsCollection = errorsRefCopy[0];
			
			WriteResultsToArray(ErrorsCollection, ErrorArray, noWarnings, justErrorCheck);
		} catch (Exception e) {
			ByteArrayOutputStream baos = DataModelUtil.printStackTrace(e);
			SystemBridge.MsgBox (e.toString() + "\t" + baos.toString());
			ErrorArray.add("[ERROR] Item: ;Value: ;ID: ;Text: " + e.toString());
			ErrorArray.add("Fatal Errors, setting status to DATA_ENTRY");
		}

		ErrorsCollection = null;
		
		// The fallback line is added only when nothing else was. That happens when no error was
		// kept and there were no warnings, or noWarnings suppressed them; a collection holding
		// only a -3022 FAC_ID error also ends here.
		if (ErrorArray.size() == 0) {
			ErrorArray.add("No errors were found.");
		}

		return ErrorArray;
	}

	/**
	 * Items are read by 1-based index from 1 to Count inclusive. Each item becomes "[ERROR] Item:
	 * ...;Value: ...;ID: ...;Text: ..." or the same with "[WARNING]". If the collection is null,
	 * Count throws and the catch reports it.
	 */
	private static void WriteResultsToArray(CollectionOfclsHOSPICEValidationErrors errorsCollection, ArrayList<String> ErrorArray,
			boolean noWarnings, boolean justErrorCheck) {

		int I = 0;
		boolean fatalErrors = false;

		// Only the text "true", in any case, makes this flag true. Then entries with id -3032 are
		// dropped whatever their type.
		Boolean allowFuture = Boolean.parseBoolean(PropertiesUtil.getProperty("NoFuture", "false"));
		
		try {
			for (I = 1; I <= errorsCollection.Count(); I++) {
				if( allowFuture && errorsCollection.get_Item(I).id.equalsIgnoreCase("-3032")) {
					continue; //Skipped when the NoFuture property is set
				}
				// FATAL and ERROR are handled alike. Any other type besides WARNING is dropped
				// silently, and these type comparisons are case-sensitive, unlike the id checks.
				if ((errorsCollection.get_Item(I).Type.equals("FATAL"))
						|| (errorsCollection.get_Item(I).Type.equals("ERROR"))) {

					if (justErrorCheck == true) {
                        // Both branches of justErrorCheck apply the same skip and format. Example:
                        // an ERROR with id -3022 and itemID "fac_id" is skipped because both
                        // comparisons ignore case. The same id on any other item is written and
                        // sets fatalErrors.
                        if(errorsCollection.get_Item(I).id.equalsIgnoreCase("-3022") && 
                        		errorsCollection.get_Item(I).itemID.equalsIgnoreCase("FAC_ID")) {
                            // Allow blank Facility ID.
                            continue; //Next I
                        } 

						ErrorArray.add("[ERROR] Item: " + errorsCollection.get_Item(I).itemID + ";Value: "
								+ errorsCollection.get_Item(I).itemvalue + ";ID: " + errorsCollection.get_Item(I).id + ";Text: "
								+ errorsCollection.get_Item(I).Text);
						fatalErrors = true;
					} else {
						if(errorsCollection.get_Item(I).id.equalsIgnoreCase("-3022") && 
								errorsCollection.get_Item(I).itemID.equalsIgnoreCase("FAC_ID")) {
							// Allow blank Facility ID.
							continue; //Next I
						} 

						ErrorArray.add("[ERROR] Item: " + errorsCollection.get_Item(I).itemID + ";Value: "
								+ errorsCollection.get_Item(I).itemvalue + ";ID: " + errorsCollection.get_Item(I).id + ";Text: "
								+ errorsCollection.get_Item(I).Text);
						fatalErrors = true;
					}
				}
                else if (errorsCollection.get_Item(I).Type.equals("WARNING")) {
                    if (noWarnings) {
                        // Do not display warnings...
                    } else {
                        ErrorArray.add("[WARNING] Item: " + errorsCollection.get_Item(I).itemID + ";Value: "
								+ errorsCollection.get_Item(I).itemvalue + ";ID: "
								+ errorsCollection.get_Item(I).id + ";Text: "
								+ errorsCollection.get_Item(I).Text);
                    }
                }
			}
			
			// Example: two ERROR entries and one WARNING give two ERROR lines, then the WARNING
			// line unless noWarnings is set, then a single DATA_ENTRY line.
			if( fatalErrors ) {
				ErrorArray.add("Fatal Errors, setting status to DATA_ENTRY");
			}
		} catch (Exception e) {
			// An exception mid-loop keeps the lines already added, then reports it and adds the DATA_ENTRY line.
			SystemBridge.MsgBox("Error in WriteResultsToArray:  " + e.toString());
			ErrorArray.add("[ERROR] Item: ;Value: ;ID: ;Text: " + e.toString());
			ErrorArray.add("Fatal Errors, setting status to DATA_ENTRY");
		}
	}

	/**
	 * Formats an MDS2 collection with no id skips. On an exception it shows Err.Description and
	 * adds nothing, so lines already written stay and no DATA_ENTRY line follows.
	 */
	private static void WriteResultsToArray_20(CollectionOfclsMDS2ValidationErrors ErrorsCollection, ArrayList<String> ErrorArray,
			boolean noWarnings) {

		int I = 0;
		boolean fatalErrors = false;
		
		try {
			for (I = 1; I <= ErrorsCollection.Count(); I++) {
				if ((ErrorsCollection.get_Item(I).Type.equals("FATAL"))
						|| (ErrorsCollection.get_Item(I).Type.equals("ERROR"))) {
					ErrorArray.add("[ERROR] Item: " + ErrorsCollection.get_Item(I).itemID + ";Value: "
						+ ErrorsCollection.get_Item(I).itemvalue + ";ID: " + ErrorsCollection.get_Item(I).id + ";Text: "
						+ ErrorsCollection.get_Item(I).Text);
					fatalErrors = true;
				} else if (ErrorsCollection.get_Item(I).Type.equals("WARNING")) {
					if( noWarnings ) {
					} else {
						ErrorArray.add("[WARNING] Item: " + ErrorsCollection.get_Item(I).itemID + ";Value: "
								+ ErrorsCollection.get_Item(I).itemvalue + ";ID: "
								+ ErrorsCollection.get_Item(I).id + ";Text: "
								+ ErrorsCollection.get_Item(I).Text);
					}
				} 
			}
			
			if( fatalErrors ) {
				ErrorArray.add("Fatal Errors, setting status to DATA_ENTRY");
			}
		} catch (Exception e) {
			SystemBridge.MsgBox("Error in WriteResultsToArray:  " + Err.Description);
		}
	}

	/**
	 * Works like the variant above, with two differences. Each error with id -3707 also appends
	 * "markCompleted:true" to comp, once per such entry. An error with id -2010 on FAC_ID is left
	 * out.
	 */
	private static void WriteResultsToArray_20(CollectionOfclsMDS2ValidationErrors ErrorsCollection, ArrayList<String> ErrorArray,
												boolean noWarnings, ArrayList<String> comp) {

		int I = 0;
		boolean fatalErrors = false;
		
		try {
			for (I = 1; I <= ErrorsCollection.Count(); I++) {
				if ((ErrorsCollection.get_Item(I).Type.equals("FATAL"))
						|| (ErrorsCollection.get_Item(I).Type.equals("ERROR"))) {
					if (ErrorsCollection.get_Item(I).id.equalsIgnoreCase("-3707")) {
						comp.add("markCompleted:true");
						ErrorArray.add("[ERROR] Item: " + ErrorsCollection.get_Item(I).itemID + ";Value: "
								+ ErrorsCollection.get_Item(I).itemvalue + ";ID: " + ErrorsCollection.get_Item(I).id + ";Text: "
								+ ErrorsCollection.get_Item(I).Text);
						fatalErrors = true;
					} else {
						if (ErrorsCollection.get_Item(I).id.equalsIgnoreCase("-2010") && 
								ErrorsCollection.get_Item(I).itemID.equalsIgnoreCase("FAC_ID")) {
							//Blank Facility ID, do nothing
						} else {
							ErrorArray.add("[ERROR] Item: " + ErrorsCollection.get_Item(I).itemID + ";Value: "
									+ ErrorsCollection.get_Item(I).itemvalue + ";ID: " + ErrorsCollection.get_Item(I).id + ";Text: "
									+ ErrorsCollection.get_Item(I).Text);
							fatalErrors = true;
						}
					}
				} else if (ErrorsCollection.get_Item(I).Type.equals("WARNING")) {
					if( noWarnings ) {
					} else {
						ErrorArray.add("[WARNING] Item: " + ErrorsCollection.get_Item(I).itemID + ";Value: "
								+ ErrorsCollection.get_Item(I).itemvalue + ";ID: "
								+ ErrorsCollection.get_Item(I).id + ";Text: "
								+ ErrorsCollection.get_Item(I).Text);
					}
				} 
			}
			
			if( fatalErrors ) {
				ErrorArray.add("Fatal Errors, setting status to DATA_ENTRY");
			}
		} catch (Exception e) {
			SystemBridge.MsgBox("Error in WriteResultsToArray:  " + Err.Description);
		}
	}
	
}

/*
 * Runs record XML through Vut.ValidateAsmtIS and checks the messages it returns. A valid HA record
 * yields the single no-errors line. A faulty copy yields three errors and one warning, each naming
 * the item, value, id and text, followed by a line setting the status to DATA_ENTRY. The faulty
 * copy has a disallowed code, an impossible month, a missing required item and a future date.
 */
package com.eldano.hospice.tests.importexport;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

import com.eldano.hospice.importexport.code.Vut;

/**
 * The error check of a record XML through the validation tool's stand-in and its shipped specification.
 */
public class VutTest {

	private static final String GOOD = "<ITM_SBST_CD>HA</ITM_SBST_CD><CRCTN_NUM>00</CRCTN_NUM><ITM_SET_SYS_CD>HOSPICE</ITM_SET_SYS_CD>"
			+ "<ITM_SET_VRSN_CD>2.00</ITM_SET_VRSN_CD><SPEC_VRSN_CD>2.02</SPEC_VRSN_CD><SFTWR_VNDR_ID>521230861</SFTWR_VNDR_ID>"
			+ "<SFTWR_PROD_NAME>HART</SFTWR_PROD_NAME><FAC_ID>^</FAC_ID><STATE_CD>IA</STATE_CD><A0100A>1234567890</A0100A>"
			+ "<A0100B>123456</A0100B><A0205>01</A0205><A0220>20191001</A0220><A0245>20191002</A0245><A0250>01</A0250>"
			+ "<A0500A>JANE</A0500A><A0500C>DOE</A0500C><A0800>2</A0800><A0900>194503</A0900><A1000F>1</A1000F>"
			+ "<F2000>1</F2000><J0900>1</J0900><Z0500B>20191003</Z0500B>";

	/**
	 * Wraps the items in an ASSESSMENT element and passes them as UTF-8 bytes. noWarnings is
	 * passed on, and the last argument is always true here.
	 */
	private static String[] check(String items, boolean noWarnings) {
		String xml = "<ASSESSMENT>" + items + "</ASSESSMENT>";
		return Vut.ValidateAsmtIS(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), noWarnings, true)
				.toArray(new String[0]);
	}

	@Test
	public void goodRecordPassesAndFaultsAreReportedByItem() {
		assertEquals(Arrays.asList("No errors were found."), Arrays.asList(check(GOOD, false)));
		// A0205 gets a code outside its allowed list, month 13 makes A0245 invalid, removing
		// A0500C leaves a required item null, and Z0500B moves into the future.
		String faulty = GOOD.replace("<A0500C>DOE</A0500C>", "").replace("20191002", "20191302").replace("<A0205>01", "<A0205>07")
				.replace("<Z0500B>20191003", "<Z0500B>29990101");
		assertEquals(Arrays.asList(
				"[ERROR] Item: A0205;Value: 07;ID: -3006;Text: A0205 is not one of the allowed values [01, 02, 03, 04]",
				"[ERROR] Item: A0245;Value: 20191302;ID: -3020;Text: A0245 is not a valid date (YYYYMMDD)",
				"[ERROR] Item: A0500C;Value: null;ID: -3022;Text: A0500C is required in a record of type HA but has no value",
				"[WARNING] Item: Z0500B;Value: 29990101;ID: -3032;Text: Z0500B is a date in the future",
				"Fatal Errors, setting status to DATA_ENTRY"), Arrays.asList(check(faulty, false)));
		// Setting noWarnings leaves four lines instead of the five above.
		assertEquals(4, check(faulty, true).length);
	}
}

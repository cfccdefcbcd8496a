package com.eldano.hospice.tests.importexport;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.session.SessionManager;
import org.junit.Test;

import com.eldano.hospice.dao.ExportsDAO;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.dt.Exports;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.importexport.code.Export;
import com.eldano.hospice.importexport.code.ExportData;
import com.eldano.hospice.importexport.code.HospiceConvert;
import com.eldano.hospice.importexport.code.ImportXML;
import com.eldano.hospice.importexport.util.LoadXMLFile;

/**
 * Records imported from a ZIP of record XML files, exported to a ZIP as the Export screen does, and imported
 * again once their patient is gone: from the ZIP, then from a fixed-width flat file of the exported records.
 */
public class ExportImportTest {

	private static final String RECORD = "<ASSESSMENT><ITM_SET_SYS_CD>HOSPICE</ITM_SET_SYS_CD><CRCTN_NUM>00</CRCTN_NUM>"
			+ "<ITM_SET_VRSN_CD>2.00</ITM_SET_VRSN_CD><SPEC_VRSN_CD>3.0</SPEC_VRSN_CD><SFTWR_VNDR_ID>521230861</SFTWR_VNDR_ID>"
			+ "<SFTWR_PROD_NAME>HART</SFTWR_PROD_NAME><FAC_ID>RT1</FAC_ID><STATE_CD>IA</STATE_CD><A0100A>1234567890</A0100A>"
			+ "<A0100B>123456</A0100B><A0220>20260901</A0220><A0500A>ANN</A0500A><A0500C>ROUNDTRIP</A0500C>"
			+ "<A0600A>111223333</A0600A><A0800>2</A0800><A0900>19400115</A0900><Z0500B>20261001</Z0500B>";

	private final PatientDAO patients = new PatientDAO();

	private static void zip(File file, String... records) throws Exception {
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < records.length; i++) {
				out.putNextEntry(new ZipEntry("Assessment" + i + ".xml"));
				out.write(records[i].getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
	}

	/** Imports the ZIP as the Import screen does, adding new patients without asking; asserts the count imported. */
	private static void importZip(File zip, int count) throws Exception {
		ArrayList<String> results = new ArrayList<String>();
		ImportXML run = new ImportXML(zip.getPath(), "", "", false, false, true, false, 0, 0, 0, results);
		run.run(new NullProgressMonitor());
		assertEquals(results.toString(), count, run.getImportCount());
	}

	/** The records of the ZIP as a flat file: each item at the positions that the flat-file conversion reads. */
	private static File flat(File zip) throws Exception {
		File file = File.createTempFile("records", ".txt");
		try (ZipFile in = new ZipFile(zip); PrintWriter out = new PrintWriter(file, "UTF-8")) {
			for (ZipEntry entry : Collections.list(in.entries())) {
				Properties record = LoadXMLFile.loadXMLAsProperties(in.getInputStream(entry));
				StringBuilder line = new StringBuilder(String.format("%2400s", ""));
				BufferedReader positions = new BufferedReader(new InputStreamReader(HospiceConvert.class.getResourceAsStream("/hospiceDataSet100")));
				for (String position; (position = positions.readLine()) != null;) {
					String[] p = position.split("#");
					String value = record.getProperty(p[0], "");
					line.replace(Integer.parseInt(p[1]) - 1, Integer.parseInt(p[1]) - 1 + value.length(), value);
				}
				out.println(line);
			}
		}
		return file;
	}

	private List<Topic> records(Provider provider) throws Exception {
		CriteriaQuery q = new CriteriaQuery();
		q.add(Restrictions.eq("provider.id", provider.getId()));
		List<Patient> found = patients.find(q);
		assertEquals(1, found.size());
		CriteriaQuery t = new CriteriaQuery();
		t.add(Restrictions.eq("patient.id", found.get(0).getId()));
		return new TopicDAO().find(t);
	}

	@Test
	public void exportedRecordsAreImportedBackWithTheirPatient() throws Exception {
		User admin = new User();
		admin.setId("admin");
		SessionManager.newInstance().getCurrentSession().setAttribute("USER", admin);
		Provider provider = new Provider();
		provider.setFacilityName("Round Trip Hospice");
		provider.setFacilityId("RT1");
		provider.setFacilityStateCode("IA");
		new ProviderDAO().save(provider);
		File in = File.createTempFile("records", ".zip");
		zip(in, RECORD + "<ITM_SBST_CD>HA</ITM_SBST_CD><A0250>01</A0250><A0205>01</A0205><A0245>20260902</A0245>"
				+ "<F2000>1</F2000><J0900>1</J0900></ASSESSMENT>",
				RECORD + "<ITM_SBST_CD>HD</ITM_SBST_CD><A0250>09</A0250><A0270>20261001</A0270><A2115>01</A2115></ASSESSMENT>");
		importZip(in, 2);

		List<Topic> stored = records(provider);
		File out = File.createTempFile("export", ".zip");
		Exports batch = new Exports();
		new ExportsDAO().save(batch);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
			for (int i = 0; i < stored.size(); i++) {
				ExportData data = new ExportData();
				data.setID(stored.get(i).getId());
				assertEquals(stored.get(i).getId(), Export.exportToXML(zip, "T", null, data, i));
				new Export().updateAfterExport(stored.get(i), data, batch.getBatchId());
			}
		}
		TreeSet<String> names = new TreeSet<String>();
		for (Topic t : records(provider)) {
			assertEquals("EXPORTED", t.getStatus());
			names.add(t.getName());
		}
		patients.delete(stored.get(0).getPatient());

		importZip(out, 2);
		TreeSet<String> imported = new TreeSet<String>();
		for (Topic t : records(provider)) {
			assertEquals("EXPORT_READY", t.getStatus());
			imported.add(t.getName() + " " + t.getPatient().getFirstName() + " " + t.getPatient().getSocialSecurityNumber());
		}
		assertEquals("[HA-HART Admission ANN 111-22-3333, HD-HART Discharge ANN 111-22-3333]", imported.toString());
		assertEquals("[HA-HART Admission, HD-HART Discharge]", names.toString());
		patients.delete(records(provider).get(0).getPatient());

		File converted = new File(HospiceConvert.toXML(flat(out).getPath(), false, ""));
		importZip(converted, 2);
		assertEquals(2, records(provider).size());
		converted.delete();
		patients.delete(records(provider).get(0).getPatient());
		new ProviderDAO().delete(provider);
	}
}

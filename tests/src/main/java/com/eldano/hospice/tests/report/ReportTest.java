/*
 * Fills the report bundle's templates through the program's data sources and checks the printed
 * texts. It also checks the report window, the report date rules and the By Status menu action.
 * Before each test, the session user is set to admin, the audit rows of the provider table are
 * cleared, and one facility with one patient is saved. Tests add records and audit rows, fill a
 * template through ReportViewerModel, and flatten each page into text cells ended by '|', which
 * assertShows then searches. The last tests drive SWT widgets: two reports opened in one
 * MultipleReportDialog, and a dialog answered by timers queued before the action runs.
 */
package com.eldano.hospice.tests.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRPrintElement;
import net.sf.jasperreports.engine.JRPrintFrame;
import net.sf.jasperreports.engine.JRPrintPage;
import net.sf.jasperreports.engine.JRPrintText;
import net.sf.jasperreports.engine.JasperPrint;

import org.eclipse.jface.action.Action;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.edit.engine.data.ValidationError;
import org.ifmc.qms.expression.engine.data.DataTypes;
import org.ifmc.qms.expression.engine.data.SingleData;
import org.ifmc.qms.form.validation.FormData;
import org.ifmc.qms.form.validation.FormValidatorFactory;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.report.ui.dialog.MultipleReportDialog;
import org.ifmc.qms.report.ui.views.ReportViewerModel;
import org.ifmc.qms.session.SessionManager;
import org.junit.Before;
import org.junit.Test;

import com.eldano.hospice.dao.AuditTableDAO;
import com.eldano.hospice.dao.PatientDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.UserDAO;
import com.eldano.hospice.dao.dt.AuditTable;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.ReportAssessmentErrors;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.report.action.AssessmentDataEntryByStatusAction;
import com.eldano.hospice.report.jreports.jrimpl.AssessmentErrorsReportJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.AssessmentReportJRDataSource;
import com.eldano.hospice.report.util.ReportUtil;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingAssessmentJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingPatientJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingProviderJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.EventTrackingUserJRDataSource;
import com.eldano.hospice.report.jreports.jrimpl.StatusReportJRDataSource;

/**
 * The report templates of bundle com.eldano.hospice.report, filled by the program's data sources from rows written
 * with the DAOs, as the report window fills them.
 */
public class ReportTest {

	/**
	 * Today in the MM-dd-yyyy form that the date parameters and date fields take; the reports'
	 * expected texts use it with slashes.
	 */
	private static final String TODAY = new SimpleDateFormat("MM-dd-yyyy").format(new Date());

	private Provider facility;

	private Patient patient;

	@Before
	public void rows() throws Exception {
		User admin = new User();
		admin.setId("admin");
		SessionManager.newInstance().getCurrentSession().setAttribute("USER", admin);
		// facilities that other tests saved without what the facility screen always gives (a city) are left out
		CriteriaQuery facilities = new CriteriaQuery();
		facilities.add(Restrictions.eq("atTable", "provider"));
		// Every audit row of table provider is removed, so the facility event report lists only
		// the changes made while the test runs.
		for (AuditTable a : new AuditTableDAO().find(facilities)) {
			new AuditTableDAO().delete(a);
		}
		// The facility has a city, which the facility event report prints between the name and the
		// state.
		facility = new Provider();
		facility.setFacilityName("Lakeside Hospice");
		facility.setFacilityCity("Springfield");
		facility.setFacilityStateCode("IL");
		facility.setFacilityId("LK0042");
		new ProviderDAO().save(facility);
		patient = new Patient();
		patient.setLastName("Marlowe");
		patient.setFirstName("June");
		patient.setGenderCode("2");
		patient.setBirthDate(new SimpleDateFormat("MM-dd-yyyy").parse("04-09-1938"));
		patient.setBirthDateSubmitCode("S");
		patient.setProvider(facility);
		new PatientDAO().save(patient);
	}

	/**
	 * Saves a record of the setup patient with the given status and abstraction date; the status
	 * report filters on both.
	 */
	private Topic record(String status, Date abstractionDate) throws Exception {
		Topic t = new Topic();
		t.setName("HIS-Admission");
		t.setVersion("2.00");
		t.setStatus(status);
		t.setPatient(patient);
		t.setAbstractionDate(abstractionDate);
		new TopicDAO().save(t);
		return t;
	}

	/**
	 * Writes one audit row the way the screens do: user admin, the table and row key, the current
	 * time and an event letter. A D row is expected to print as Delete.
	 */
	private static void audit(String table, String key, String event) throws Exception {
		AuditTable audit = new AuditTable();
		audit.setAtUpdatedUser("admin");
		audit.setAtTable(table);
		audit.setAtTableKey(key);
		audit.setAtUpdatedDate(Calendar.getInstance().getTime());
		audit.setAtEvent(event);
		new AuditTableDAO().save(audit);
	}

	/** The texts of the report filled from the template as the report window fills it, one line per page. */
	private static String fill(String template, Map<String, ?> parameters, JRDataSource rows) throws Exception {
		// The platform: URL points into the report bundle's reports folder; fillReport loads that
		// template and fills it with the parameters and the data source.
		ReportViewerModel model = new ReportViewerModel();
		model.setCompleteReportName("platform:/plugin/com.eldano.hospice.report/reports/" + template);
		model.setParameterMap(parameters);
		model.setJrDataSource(rows);
		JasperPrint print = model.fillReport();
		StringBuilder text = new StringBuilder();
		// Pages are joined by newlines, so a text is only found whole when it lies on a single
		// page.
		for (JRPrintPage page : print.getPages()) {
			texts(page.getElements(), text);
			text.append('\n');
		}
		return text.toString();
	}

	/**
	 * Appends each text element's full text followed by '|', walking into frames recursively in
	 * element order; other elements add nothing. A row such as Lakeside Hospice|Shelbyville|IL|
	 * therefore matches only when those cells are consecutive text elements.
	 */
	private static void texts(List<JRPrintElement> elements, StringBuilder text) {
		for (JRPrintElement e : elements) {
			if (e instanceof JRPrintText) {
				text.append(((JRPrintText) e).getFullText()).append('|');
			} else if (e instanceof JRPrintFrame) {
				texts(((JRPrintFrame) e).getElements(), text);
			}
		}
	}

	/**
	 * The parameters the event tracking reports take: today as both start and end, the event type,
	 * the requesting user, and a header in the form MM/dd/yyyy thru MM/dd/yyyy.
	 */
	private static Map<String, String> eventParameters(String event) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("start_date", TODAY);
		map.put("end_date", TODAY);
		map.put("event", event);
		map.put("requestedUser", "admin");
		map.put("dateHeader", TODAY.replaceAll("-", "/") + " thru " + TODAY.replaceAll("-", "/"));
		return map;
	}

	/**
	 * A failure message holds the first missing text and the whole report, so the printed layout
	 * can be compared directly.
	 */
	private static void assertShows(String report, String... texts) {
		for (String t : texts) {
			assertTrue(t + " is missing from:\n" + report, report.contains(t));
		}
	}

	@Test
	public void eventTrackingShowsTodaysChangesOfEachEvent() throws Exception {
		// Saving the facility again with a new city must add a Modify row that shows the current
		// city.
		facility.setFacilityCity("Shelbyville");
		new ProviderDAO().save(facility);
		User nurse = new User();
		nurse.setId("nurse7");
		// A new user, expected to appear as an Add row in the employee report.
		new UserDAO().save(nurse);
		Topic t = record("IN_USE", new Date());
		// as the record screen writes it when a record's status changes
		audit("assessment", t.getId(), "U");

		Map<String, String> p = eventParameters("Facility");
		// The facility was saved twice today, and both an Add and a Modify row must appear with
		// the current city.
		assertShows(fill("event_tracking_provider.jasper", p, new EventTrackingProviderJRDataSource(p)),
				"Event: Facility|", "Add|", "Modify|", "admin|", "Lakeside Hospice|Shelbyville|IL|LK0042|");
		p = eventParameters("User");
		assertShows(fill("event_tracking_employee.jasper", p, new EventTrackingUserJRDataSource(p)), "Add|", "nurse7|");
		p = eventParameters("Patient");
		// The patient saved in rows() must appear with the birth date in slash form.
		assertShows(fill("event_tracking_resident.jasper", p, new EventTrackingPatientJRDataSource(p)),
				"Add|", "Marlowe|June|", "04/09/1938|");
		p = eventParameters("HIS Record Data");
		// The record's audit row must show as Modify, with the patient, the record name and
		// today's date.
		assertShows(fill("event_tracking_assessment.jasper", p, new EventTrackingAssessmentJRDataSource(p)),
				"Modify|", "Marlowe|June|", "HIS-Admission|", TODAY.replaceAll("-", "/") + "|");
	}

	@Test
	public void aDeletedFacilityIsNamedFromItsHistory() throws Exception {
		// Saved with a city, name, state and id so the report can print all four after the row is
		// gone.
		Provider closed = new Provider();
		closed.setFacilityName("Hilltop Hospice");
		closed.setFacilityCity("Ogden");
		closed.setFacilityStateCode("UT");
		closed.setFacilityId("HT0007");
		new ProviderDAO().save(closed);
		// as the facility screen deletes one
		audit("provider", closed.getId(), "D");
		// The provider row is deleted after its audit row is written; the report must still print
		// the facility's details.
		new ProviderDAO().delete(closed);
		Map<String, String> p = eventParameters("Facility");
		assertShows(fill("event_tracking_provider.jasper", p, new EventTrackingProviderJRDataSource(p)),
				"Delete|", "Hilltop Hospice|Ogden|UT|HT0007|");
	}

	@Test
	public void eventTrackingOfAnotherDayShowsNoRows() throws Exception {
		audit("users", "nurse8", "D");
		Map<String, String> p = eventParameters("User");
		// A range long past: the D row for nurse8, written today, must be left out, while the
		// column header still prints.
		p.put("start_date", "01-01-2000");
		p.put("end_date", "01-02-2000");
		String report = fill("event_tracking_employee.jasper", p, new EventTrackingUserJRDataSource(p));
		assertShows(report, "User ID|");
		assertTrue(report, !report.contains("nurse8"));
	}

	@Test
	public void statusReportListsTheFacilitysRecordsOfTheChosenStatusesInTheRange() throws Exception {
		// Three records: one EXPORT_READY today, one NEW today, and one EXPORT_READY outside the
		// range. Only the first may appear.
		record("EXPORT_READY", new Date());
		record("NEW", new Date());
		record("EXPORT_READY", new SimpleDateFormat("MM-dd-yyyy").parse("01-01-2000"));
		Map<String, String> p = new HashMap<String, String>();
		p.put("ReportTitle", "HIS Record Data Entry - By Status");
		p.put("providerId", facility.getId());
		p.put("start_date", TODAY);
		p.put("end_date", TODAY);
		// The chosen statuses are given as one comma-separated list.
		p.put("ASSESSMENT_STATUS", "EXPORT_READY,EXPORTED");
		String report = fill("status_report.jasper", p, new StatusReportJRDataSource(p));
		assertShows(report, "HIS Record Data Entry - By Status|", "Marlowe, June|", "Female|04/09/1938|HIS-Admission|EXPORT_READY|");
		// indexOf equal to lastIndexOf proves EXPORT_READY| appears once, so the out-of-range
		// record is left out.
		assertTrue(report, report.indexOf("EXPORT_READY|") == report.lastIndexOf("EXPORT_READY|"));
		assertTrue(report, !report.contains("|NEW|"));
	}

	@Test
	public void errorsReportListsTheRecordsErrorsBySeverity() throws Exception {
		Topic t = record("DATA_ENTRY", new Date());
		List<ReportAssessmentErrors> errors = new ArrayList<ReportAssessmentErrors>();
		// Each row gives severity, item, error number and message; the assertion expects severity
		// 2 printed as Error and 1 as Warning.
		for (String[] e : new String[][] { { "2", "J0900", "-3001", "J0900 must be answered" }, { "1", "A0550", "-3002", "ZIP code looks wrong" } }) {
			ReportAssessmentErrors error = new ReportAssessmentErrors();
			error.setSeverity(e[0]);
			error.setQuestionCode(e[1]);
			error.setErrorNumber(e[2]);
			error.setErrorMessage(e[3]);
			errors.add(error);
		}
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("ReportTitle", "Errors");
		p.put("TOPIC_ID", t.getId());
		p.put("Errors", errors);
		// The birth date is handed in already formatted, as a parameter.
		p.put("BIRTH_DT", "04/09/1938");
		assertShows(fill("assessment_errors_report.jasper", p, new AssessmentErrorsReportJRDataSource(p)),
				"Patient: Marlowe, June|", "Hospice Item Set  V2.0|", "Error|-3001|J0900|J0900 must be answered|",
				"Warning|-3002|A0550|ZIP code looks wrong|");
	}

	@Test
	public void theRecordReportShowsTheRecordsAnswersByQuestion() throws Exception {
		// The facility's national provider id is expected beside item A0100A in the record report.
		facility.setFacilityNationalProviderId("1234567890");
		new ProviderDAO().save(facility);
		Topic t = record("IN_USE", new Date());
		t.setName("HA-HART Admission");
		t.setVersion("2.01");
		new TopicDAO().save(t);
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("ReportTitle", "HIS Record Report");
		p.put("topic_id", t.getId());
		p.put("user", "admin");
		p.put("signatureCountStr", "2");
		// The question list is built after the record is renamed and saved again, so it comes from
		// the record as stored now.
		p.put("ReportQuestionInfo", ReportUtil.createReportQuestions(t.getId()));
		assertShows(fill("assessment_report.jasper", p, new AssessmentReportJRDataSource(p)), "A0100A|", "1234567890|");
	}

	@Test
	public void theReportWindowShowsEachReportInATabOfPageImages() throws Exception {
		// Each open adds a tab to the same window and selects it, so after two opens there are two
		// tabs and the Patient one is selected.
		MultipleReportDialog window = MultipleReportDialog.getReportDialog();
		for (String event : new String[] { "User", "Patient" }) {
			Map<String, String> p = eventParameters(event);
			ReportViewerModel model = new ReportViewerModel();
			model.setCompleteReportName("platform:/plugin/com.eldano.hospice.report/reports/event_tracking.jasper");
			model.setParameterMap(p);
			model.setJrDataSource(new EventTrackingUserJRDataSource(p));
			model.setPartName("Event Tracking " + event);
			window.setReportModel(model);
			window.open();
		}
		// The window's first child is its tab folder, and each tab's control is a scrolled area
		// holding a composite of page labels.
		CTabFolder tabs = (CTabFolder) window.getShell().getChildren()[0];
		assertEquals(2, tabs.getItemCount());
		assertEquals("Event Tracking Patient", tabs.getSelection().getText());
		Composite pages = (Composite) ((ScrolledComposite) tabs.getSelection().getControl()).getContent();
		assertEquals(792, ((Label) pages.getChildren()[0]).getImage().getBounds().width);
		window.close();
	}

	/**
	 * Validates the report form's from date, to date and event and joins the messages with '|'. An
	 * empty string means the form passed.
	 */
	private static String reportErrors(String from, String to) throws Exception {
		Map<String, FormData> form = new HashMap<String, FormData>();
		form.put("REPORTS_FROM_DATE", new FormData(new SingleData(from, DataTypes.Type.Date)));
		form.put("REPORTS_TO_DATE", new FormData(new SingleData(to, DataTypes.Type.Date)));
		form.put("REPORTS_EVENT", new FormData(new SingleData("User", DataTypes.Type.String)));
		StringBuilder errors = new StringBuilder();
		for (ValidationError e : FormValidatorFactory.createValidator().validate(form)) {
			errors.append(e.getMessage()).append('|');
		}
		return errors.toString();
	}

	@Test
	public void theReportDatesMustBeAnOrderedRange() throws Exception {
		// Equal dates pass. An empty from date, an impossible day, or a to date before the from
		// date each give exactly one message.
		assertEquals("", reportErrors("12-01-2026", "12-01-2026"));
		assertEquals("From Date is required.|", reportErrors("", "12-01-2026"));
		assertEquals("To Date must be a date in the form MM-DD-YYYY.|", reportErrors("12-01-2026", "12-32-2026"));
		assertEquals("To Date must not be before From Date.|", reportErrors("12-02-2026", "12-01-2026"));
	}

	/**
	 * Adds every descendant control depth-first, each parent before its children.
	 */
	private static void collect(Composite parent, List<Control> controls) {
		for (Control c : parent.getChildren()) {
			controls.add(c);
			if (c instanceof Composite) {
				collect((Composite) c, controls);
			}
		}
	}

	@Test
	public void theByStatusActionShowsTheReportOfTheChosenFacility() throws Exception {
		facility.setFacilityName("Byway Hospice");
		new ProviderDAO().save(facility);
		record("EXPORTED", new Date());
		// the System Administrator chooses among all facilities
		SessionManager.newInstance().getCurrentSession().setAttribute("USER", new UserDAO().getUser("admin"));
		String title = "HIS Record Data Entry - By Status";
		Display display = Display.getCurrent();
		// Fires 500 ms later, while the action's dialog is open. It finds the dialog by title,
		// picks the facility in every Combo, writes today into every Text, and presses the default
		// button.
		display.timerExec(500, () -> {
			for (Shell shell : display.getShells()) {
				if (title.equals(shell.getText())) {
					List<Control> controls = new ArrayList<Control>();
					collect(shell, controls);
					for (Control c : controls) {
						if (c instanceof Combo) {
							((Combo) c).select(((Combo) c).indexOf("Byway Hospice - LK0042 (IL)"));
							// Combo.select sends no event, so Modify is sent by hand to reach the
							// dialog's listeners.
							c.notifyListeners(SWT.Modify, new Event());
						} else if (c instanceof Text) {
							((Text) c).setText(TODAY);
						}
					}
					// Pressing is done by sending Selection to the default button, which starts
					// the report as a click would.
					shell.getDefaultButton().notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		// an error message would keep the dialog open: both are closed
		display.timerExec(5000, () -> {
			for (Shell shell : display.getShells()) {
				if (title.equals(shell.getText()) || shell.getText().startsWith("Error")) {
					shell.close();
				}
			}
		});
		// init gives the action the active workbench window; run opens the dialog the timers
		// answer.
		AssessmentDataEntryByStatusAction action = new AssessmentDataEntryByStatusAction();
		action.init(PlatformUI.getWorkbench().getActiveWorkbenchWindow());
		action.run(new Action("HIS Record Data Entry - &By Status") {
		});
		MultipleReportDialog window = MultipleReportDialog.getReportDialog();
		// The report is expected in the shared report window, in a tab named after the dialog's
		// title.
		assertEquals(title, ((CTabFolder) window.getShell().getChildren()[0]).getSelection().getText());
		window.close();
	}
}

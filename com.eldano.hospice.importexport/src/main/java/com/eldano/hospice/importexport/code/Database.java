/*
 * Static helpers that read hospice assessment, export and provider data through Hibernate and the
 * application's DAOs, and fill SWT tables for the import/export screens. The export-ready loader
 * and the previous-export loader each open a transaction on the session factory's current session,
 * run a criteria query and commit. Their finally block rolls back whenever the transaction can
 * still roll back. The batch loader goes through DAO find calls instead. Each result becomes one
 * TableItem whose columns are set by index, and caught query errors are shown in an SWT error
 * MessageBox rather than thrown. Two DAO instances live in static fields and are shared by every
 * call.
 */
package com.eldano.hospice.importexport.code;

import com.eldano.hospice.dao.Activator;
import com.eldano.hospice.dao.PrevExpListDAO;
import com.eldano.hospice.dao.ProviderDAO;
import com.eldano.hospice.dao.TopicDAO;
import com.eldano.hospice.dao.TopicLTDAO;
import com.eldano.hospice.dao.dt.Exports;
import com.eldano.hospice.dao.dt.Patient;
import com.eldano.hospice.dao.dt.PrevExpList;
import com.eldano.hospice.dao.dt.Provider;
import com.eldano.hospice.dao.dt.Topic;
import com.eldano.hospice.dao.dt.TopicLT;
import com.eldano.hospice.dao.dt.User;
import com.eldano.hospice.dao.hibernate.transformer.TopicLTExportTransformer;
import com.eldano.hospice.dao.hibernate.transformer.TopicLTPreviousExportTransformer;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.ifmc.qms.exception.ExceptionHandler;
import org.ifmc.qms.hibernate.HibernateException;
import org.ifmc.qms.hibernate.SearchException;
import org.ifmc.qms.hibernate.dao.Alias;
import org.ifmc.qms.hibernate.dao.CriteriaQuery;
import org.ifmc.qms.hibernate.dao.Order;
import org.ifmc.qms.session.ISession;
import org.ifmc.qms.session.SessionManager;
import org.ifmc.qms.util.LogUtils;
import org.ifmc.qms.util.PerspectiveUtils;

public class Database {

	/**
	 * Shared DAO that loadPrevExportList_assessments uses to find the export-list entries of one
	 * batch.
	 */
	private static final PrevExpListDAO pelDAO = new PrevExpListDAO();

	/**
	 * Shared DAO behind getProviders; it is protected, so subclasses can reach it.
	 */
	protected static final ProviderDAO provDao = new ProviderDAO();
	/**
	 * Get resident name for the given HIS record id.
	 */
	public static String getNameFrom(String assID) {
		// Stays "" when no Topic matches or the search fails; if several match, the loop leaves
		// the last one's name.
		String name = "";
		CriteriaQuery q = new CriteriaQuery();
		q.add(new Criterion[] { Restrictions.eq("id", assID) });
		TopicDAO topicDao = new TopicDAO();
		try {
			List<Topic> topicList = topicDao.find(q);
			for (Topic t : topicList) {
				name = t.getPatient().getFullName(); 
			}
		} catch (SearchException e) {
			String msg = MessageFormat.format("Unable to get name for HIS record id {0}.",
							assID);
			// The failure is logged under this class's package name and swallowed, so callers get
			// the empty name.
			LogUtils.log(msg, Database.class.getPackage().getName(), e);
		}
		return name;
	}

	
	public static String getCurrentUser() {
		// The session is looked up by the current perspective id, so the user reported depends on
		// which perspective is active.
		ISession session = SessionManager.newInstance().getSession(
				PerspectiveUtils.getCurrentPerspectiveId());

		String currentUserId = null;
		User currentUser = (User) session.getAttribute("USER");
		// "SYSTEM" is returned when no User is stored under the "USER" session attribute.
		if (currentUser == null) {
			currentUserId = "SYSTEM";
		} else {
			currentUserId = currentUser.getId();
		}
		System.out.println("Current user: " + currentUserId);			
		return currentUserId;
	}

	public static void loadExportReadyAssessments(Table tab, Shell shell) {
		Session session = null;
		Transaction tx = null;
			List<TopicLT> topicLts = null;
			// The transformer builds a TopicLT from each projected row, which is why the loop
			// below casts each element to TopicLT and reads patient and provider values from it.
			TopicLTExportTransformer tLTET = new TopicLTExportTransformer();
		try {
			SessionFactory factory = Activator.getDefault().getSessionFactory();
			session = factory.getCurrentSession();		
			tx = session.beginTransaction();
			// The aliases join the patient and its provider so their columns can be projected, and
			// only rows whose status is EXPORT_READY are loaded.
			Criteria criteria = session.createCriteria(TopicLT.class)
							.createAlias("patient", "patient")
							.createAlias("patient.provider", "provider")
							.add(Restrictions.eq("status", "EXPORT_READY"))
							.setProjection(Projections.projectionList()
											.add(Projections.property("id"), "id")
											.add(Projections.property("correctionNum"), "correctionNum")
											.add(Projections.property("targetDate"), "targetDate")
											.add(Projections.property("name"), "name")
											.add(Projections.property("patient.firstName"))
											.add(Projections.property("patient.lastName"))
											.add(Projections.property("patient.middleInitial"))
											.add(Projections.property("provider.facilityName"))
											.add(Projections.property("provider.facilityId"))
											.add(Projections.property("provider.facilityStateCode")))
											.setResultTransformer(tLTET);
			topicLts = criteria.list();
			// After a successful commit the finally block has nothing to roll back; the rollback
			// runs only while the transaction is still able to roll back, such as when the commit
			// was never reached.
			tx.commit(); 
		} catch (HibernateException e) {
			e.printStackTrace();
			MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
			messageBox.setMessage("Error in loading export ready assessments: " + e.toString());
			messageBox.open();
			// Returning here keeps the loop below from running while topicLts is still null.
			return;
		} finally {
			if (tx != null && tx.getStatus().canRollback()) {
				tx.rollback();
			}
		} 
		TopicLT topicLt = null;
		TableItem item;
		String targetDateStr = "";
		// One builder is reused for every row's display name and is emptied at the end of each
		// pass.
		StringBuilder buffer = new StringBuilder();
		for (Iterator li = topicLts.iterator() ; li.hasNext() ; ) {
			topicLt = (TopicLT) li.next();
			item = new TableItem(tab, 0);
			buffer.append(topicLt.getPatient().getLastName());
			buffer.append(", ");
			// The name reads "Last, First M", so "Doe", "Jane" and "Q" give "Doe, Jane Q"; a blank
			// first name leaves "Doe, " followed by any middle initial.
			if (StringUtils.isNotBlank(topicLt.getPatient().getFirstName())) {
				buffer.append(topicLt.getPatient().getFirstName());
			}
			if (StringUtils.isNotBlank(topicLt.getPatient().getMiddleInitial())) {
				buffer.append(" ");
				buffer.append(topicLt.getPatient().getMiddleInitial());
			}
			Date targetDate = topicLt.getTargetDate();
			// The date text must begin in yyyy-MM-dd form, because the substrings take characters
			// 0-3, 5-6 and 8-9. For example, "2012-03-15" yields "2012", "03" and "15" and is
			// rebuilt as "2012-03-15". A shorter string throws StringIndexOutOfBoundsException.
			if (targetDate != null) {
				targetDateStr = targetDate.toString();
				String dischargeYear = targetDateStr.substring(0, 4);
				String dischargeMM = targetDateStr.substring(5, 7);
				String dischargeDD = targetDateStr.substring(8, 10);

				targetDateStr = MessageFormat.format(
								"{0}-{1}-{2}", dischargeYear,
								dischargeMM, dischargeDD);
			}
			// The columns are 0 name, 1 assessment name, 2 correction number, 3 target date, 4
			// status, 5 facility name, 6 facility id, 7 state code and 8 record id. Status is the
			// literal EXPORT_READY because the query filtered on it.
			item.setText(0, buffer.toString());
			item.setText(1, topicLt.getName());
			item.setText(2, topicLt.getCorrectionNum());
			item.setText(3, targetDateStr);
			item.setText(4, "EXPORT_READY");
			item.setText(5, topicLt.getPatient().getProvider().getFacilityName());
			item.setText(6, topicLt.getPatient().getProvider().getFacilityId());
			item.setText(7, topicLt.getPatient().getProvider().getFacilityStateCode());
			item.setText(8,topicLt.getId());
			// Resetting the buffer and the date text keeps one row's values from leaking into the
			// next, so a row with no target date shows an empty cell.
			buffer.delete(0, buffer.length());
			targetDateStr = "";
			topicLt = null;
		}
	}
	
	public static void loadPrevExportList(Table tab) {
		// Existing rows are cleared first, so a repeated call does not stack the list twice.
		tab.removeAll();
		List<String> alreadyAdded = new ArrayList<String>();
		Session session = null;
		Transaction tx = null;

		try {
			SessionFactory factory = Activator.getDefault().getSessionFactory();
			session = factory.getCurrentSession();
			tx = session.beginTransaction();

			// Every Exports row is read, with no filter or ordering.
			List<Exports> pelList = session.createCriteria(Exports.class)
					.list();

			TableItem item;
			StrBuilder sb = new StrBuilder();
			for (Exports pel : pelList ) {
				// The key joins description, location, date and batch id. A row is shown only the
				// first time its key appears, so entries repeating all four values collapse into
				// one table row.
				sb.append(pel.getExportDes()).append(pel.getExportLoc()).append(pel.getExportDate()).append(pel.getBatchId());
				if (!alreadyAdded.contains(sb.toString())) {
					item = new TableItem(tab, 0);
					item.setText(0, pel.getExportDes());						
					item.setText(1, pel.getExportLoc());
					item.setText(2, pel.getExportDate().toString());
					item.setText(3, String.valueOf(pel.getBatchId()));
					alreadyAdded.add(sb.toString());
				}
				sb.clear();
			}

			tx.commit();
		} catch (HibernateException e) {
			// The error is reported on the table's own shell, and the finally block still rolls
			// back the open transaction.
			MessageBox messageBox = new MessageBox(tab.getShell(), SWT.ICON_ERROR);
			messageBox.setMessage("Error in loading previous export list: " + e.toString());
			messageBox.open();
		} finally {
			if (tx != null && tx.getStatus().canRollback()) {
				tx.rollback();
			}
		}
	}

	public static void loadPrevExportList_assessments(Table tab, Shell shell, String batchID) {
			CriteriaQuery q = new CriteriaQuery();
			// batchID is parsed before the try, so a non-numeric value throws
			// NumberFormatException to the caller instead of reaching the message boxes below.
			q.add(new Criterion[] { Restrictions.eq("id.batchId", new Integer(batchID)) });

			try {
				List<PrevExpList> pelList = Collections.emptyList();
				pelList = pelDAO.find(q);
				// An empty batch returns with the table untouched, which also keeps an empty
				// disjunction out of the query.
				if (pelList.isEmpty()) {
					return;
				}
				TableItem item = null;
				String assID = null;
				TopicLT topiclt;
				// Builds an OR of id equalities, one for each assessment id in the batch, so a
				// single query fetches all of them.
				Disjunction disjunction = Restrictions.disjunction();
				for (PrevExpList pel : pelList) {
					assID = pel.getId().getAssId();
					disjunction.add(Restrictions.eq("id", assID));
				}

				// This is the export-ready projection plus status, so column 4 shows each record's
				// stored status rather than a fixed value.
				String[] projList = new String[] { "id", "correctionNum",
								"targetDate", "name", "patient.firstName", "patient.lastName",
								"patient.middleInitial", "provider.facilityName",
								"provider.facilityId",
								"provider.facilityStateCode", "status" };

				TopicLTDAO dao = new TopicLTDAO();
				TopicLTPreviousExportTransformer tltpet = new TopicLTPreviousExportTransformer();

				CriteriaQuery query1 = new CriteriaQuery();
				query1.add(new Alias[] { new Alias("patient", "patient") });
				query1.add(new Alias[] { new Alias("patient.provider", "provider") });
				query1.add(new Criterion[] { disjunction });

				// The transformer yields TopicLT objects despite the Object[] element type; each
				// one is cast below, and null entries are skipped.
				List<Object[]> topicList =  dao.find(query1,
								projList, tltpet);
				Iterator it = topicList.iterator();
				while (it.hasNext()) {
					Object o = it.next();
					topiclt = (TopicLT) o;
					if (topiclt != null) {
						item = new TableItem(tab, 0);
						// Unlike the export-ready view, the middle initial is left out and a null
						// first name becomes "", giving for example "Doe, ".
						item.setText(0, topiclt.getPatient()
										.getLastName()
										+ ", "
										+ StringUtils.defaultString(topiclt.getPatient()
														.getFirstName()));
						item.setText(1, topiclt.getName());
						item.setText(2, topiclt
										.getCorrectionNum());

						// Uses the same yyyy-MM-dd substring rebuild as the export-ready loader; a
						// null date leaves the cell empty.
						String targetDateStr = "";
						Date targetDate = topiclt
										.getTargetDate();
						if (targetDate != null) {
							targetDateStr = targetDate
											.toString();

							String dischargeYear = targetDateStr
											.substring(0, 4);
							String dischargeMM = targetDateStr
											.substring(5, 7);
							String dischargeDD = targetDateStr
											.substring(8, 10);

							targetDateStr = MessageFormat
											.format("{0}-{1}-{2}",
															dischargeYear,
															dischargeMM,
															dischargeDD);
						}
						Patient pat = topiclt.getPatient();
						Provider provider = (Provider) pat
										.getProvider();
						item
										.setText(3,
														targetDateStr);
						item.setText(4, topiclt.getStatus());

						item.setText(5, topiclt
										.getPatient()
										.getProvider()
										.getFacilityName());
						item.setText(6, topiclt
										.getPatient()
										.getProvider()
										.getFacilityId());
						item.setText(7, topiclt
										.getPatient()
										.getProvider()
										.getFacilityStateCode());
						item.setText(8, topiclt.getId());

						item = null;
						assID = null;
					}
				}
			} catch (SearchException e) {
				int style = SWT.ICON_ERROR;
				MessageBox messageBox = new MessageBox(shell, style);
				messageBox
								.setMessage("Error in loading previously exported assessments: "
												+ e.toString());
				messageBox.open();
			} catch (NullPointerException e) {
				int style = SWT.ICON_ERROR;
				MessageBox messageBox = new MessageBox(shell, style);
				messageBox
								.setMessage("Error in loading previously exported assessments: "
												+ e.toString());
				messageBox.open();
			}

	}
	
	public static String createId() {
		// The random UUID's 36-character text, minus its four hyphens, gives a 32-character hex
		// id.
		UUID uuid = UUID.randomUUID();
		return uuid.toString().replace("-", "");
	}


	/**
	 * Provides a sorted list of Providers.
	 * 
	 * @return provider list.
	 */
	public final List<Provider> getProviders() {
		CriteriaQuery q = new CriteriaQuery();
		// Providers are ordered by state code first, then by facility id within each state.
		q.add(new Order[] { Order.asc("facilityStateCode") });
		q.add(new Order[] { Order.asc("facilityId") });
		// If the search fails, this immutable empty list is returned after the exception handler
		// runs.
		List<Provider> provs = Collections.emptyList();
		try {
			provs = provDao.find(q);
		} catch (SearchException e) {
			ExceptionHandler.handleException(e, this.getClass().getName(), false);
		}
		return provs;
	}	
	
	/**
	 * Returns the full name of the resident with last name first.
	 * 
	 * @return String
	 */
	private static String getResidentFullName(final Topic t) {
		// Values in the assessment history under LAST_NAME and FIRST_NAME take precedence, and
		// each blank one falls back to the patient record.
		String lname = t.getAssessmentHistoryValue("LAST_NAME");
		if (StringUtils.isBlank(StringUtils.stripToEmpty(lname))) {
			lname = t.getPatient().getLastName();
		}
		String fname = t.getAssessmentHistoryValue("FIRST_NAME");
		if (StringUtils.isBlank(StringUtils.stripToEmpty(fname))) {
			fname = t.getPatient().getFirstName();
		}
		StringBuilder fullName = new StringBuilder().append(lname);
		// For example, history last name "Doe", a blank history first name and patient first name
		// "Jane" give "Doe, Jane"; with no first name anywhere the result is just "Doe".
		if (StringUtils.isNotBlank(StringUtils.stripToEmpty(fname))) {
			fullName.append(", ").append(fname);
		}
		return fullName.toString();
	}	


}

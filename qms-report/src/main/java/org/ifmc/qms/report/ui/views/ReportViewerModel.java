package org.ifmc.qms.report.ui.views;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.query.JRHibernateQueryExecuterFactory;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

/**
 * A report to show: the compiled template (a <code>platform:/plugin/...</code> URL of a .jasper file),
 * its parameters, the data source that gives its rows, and the name and tool tip of its tab in the
 * report window.
 */
public class ReportViewerModel {

	private JRDataSource jrDataSource;

	private Map<String, ?> parameterMap;

	private String completeReportName;

	private String partName;

	private String toolTip;

	private SessionFactory sessionFactory;

	public void setJrDataSource(JRDataSource jrDataSource) {
		this.jrDataSource = jrDataSource;
	}

	public void setParameterMap(Map<String, ?> parameterMap) {
		this.parameterMap = parameterMap;
	}

	public void setCompleteReportName(String completeReportName) {
		this.completeReportName = completeReportName;
	}

	public String getPartName() {
		return partName;
	}

	public void setPartName(String partName) {
		this.partName = partName;
	}

	public String getToolTip() {
		return toolTip;
	}

	public void setToolTip(String toolTip) {
		this.toolTip = toolTip;
	}

	public void setSessionFactory(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	/**
	 * Loads the compiled template and fills it with the parameters and the data source. A template
	 * that queries with HQL finds an open Hibernate session of the session factory under the
	 * parameter HIBERNATE_SESSION.
	 * 
	 * @return the filled report
	 */
	public JasperPrint fillReport() throws JRException {
		JasperReport report;
		try (InputStream in = new URL(completeReportName).openStream()) {
			report = (JasperReport) JRLoader.loadObject(in);
		} catch (java.io.IOException e) {
			throw new JRException("Cannot read the report " + completeReportName, e);
		}
		Map<String, Object> parameters = new HashMap<String, Object>();
		if (parameterMap != null) {
			parameters.putAll(parameterMap);
		}
		Session session = sessionFactory != null ? sessionFactory.openSession() : null;
		try {
			if (session != null) {
				parameters.put(JRHibernateQueryExecuterFactory.PARAMETER_HIBERNATE_SESSION, session);
			}
			return jrDataSource != null ? JasperFillManager.fillReport(report, parameters, jrDataSource)
					: JasperFillManager.fillReport(report, parameters);
		} finally {
			if (session != null) {
				session.close();
			}
		}
	}
}

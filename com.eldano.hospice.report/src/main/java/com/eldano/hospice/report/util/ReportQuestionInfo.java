/*
 * Holds the two question lists built for one topic, measure questions and assessment determination
 * questions; ReportUtil.putTopicIntoReportTables fills both through the setters.
 */
package com.eldano.hospice.report.util;

import com.eldano.hospice.dao.dt.ReportAssDeterQuestions;
import com.eldano.hospice.dao.dt.ReportMeasureQuestions;

import java.util.List;

public class ReportQuestionInfo {
	
	private List<ReportMeasureQuestions> reportMeasureList;
	private List<ReportAssDeterQuestions> reportAssDeterList;
	
	public List<ReportMeasureQuestions> getReportMeasureList() {
		return reportMeasureList;
	}
	public void setReportMeasureList(List<ReportMeasureQuestions> reportMeasureList) {
		this.reportMeasureList = reportMeasureList;
	}
	public List<ReportAssDeterQuestions> getReportAssDeterList() {
		return reportAssDeterList;
	}
	public void setReportAssDeterList(
			List<ReportAssDeterQuestions> reportAssDeterList) {
		this.reportAssDeterList = reportAssDeterList;
	}

}

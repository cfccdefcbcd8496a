package com.eldano.hospice.dao.dt;

/**
 * ReportMeasureQuestions: one measure question of a topic (HIS record) as the assessment report lists it,
 * with the same fields as an assessment determination question.
 */
public class ReportMeasureQuestions extends ReportAssDeterQuestions
{
}

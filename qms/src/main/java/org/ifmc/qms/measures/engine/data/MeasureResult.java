package org.ifmc.qms.measures.engine.data;

/**
 * The result of a measure for one record: the measure (rule name), whether the record meets it ("Y" or "N")
 * and the value its expression gave.
 */
public class MeasureResult {

	private final String measureId;

	private final String indicator;

	private final String measureValue;

	public MeasureResult(String measureId, String indicator, String measureValue) {
		this.measureId = measureId;
		this.indicator = indicator;
		this.measureValue = measureValue;
	}

	public String getMeasureId() {
		return measureId;
	}

	public String getIndicator() {
		return indicator;
	}

	public String getMeasureValue() {
		return measureValue;
	}
}

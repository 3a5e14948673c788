/*
 * Holds one configured column: its 1-based position in a split line, the metric type and full
 * name, and the last value parsed for it.
 */
package com.dorratra.fieldext.epaplugins.logreader.column;

/**
 * Contains basic data about a column to be collected
 */
public class ColumnData {
	private int colNum;
	private String metricName;
	private String metricType;
	/**
	 * Overwritten as each line is parsed, and keeps the previous line's value until then.
	 */
	private String currentValue;

	public ColumnData(int _colNum, String _metricType, String _metricName) {
		colNum = _colNum;
		metricType = _metricType;
		metricName = _metricName;
	}

	public int getColNum() {
		return colNum;
	}

	public String getMetricName() {
		return metricName;
	}

	public String getMetricType() {
		return metricType;
	}

	public void setCurrentValue(String value) {
		currentValue = value;
	}

	public String getCurrentValue() {
		return currentValue;
	}
}

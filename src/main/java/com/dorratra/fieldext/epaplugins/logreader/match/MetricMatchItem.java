/*
 * Pairs a metric name pattern with the optional regex group that holds the metric value.
 */
package com.dorratra.fieldext.epaplugins.logreader.match;

public class MetricMatchItem {
    
    String metricPattern;
    Integer valueGroup;

    public MetricMatchItem(String _metric, String _valueGroup) {
        metricPattern = _metric;
        // Stays null for an absent or empty value; non-numeric text makes valueOf throw.
        if (_valueGroup != null && !_valueGroup.equals("")) {
            valueGroup = Integer.valueOf(_valueGroup);
        }
    }
    
    public String getMetricPattern() {
        return metricPattern;
    }
    
    public Integer getValueGroup() {
        return valueGroup;
    }
}

/*
 * Derives metric names from the data itself. One column of each split line names the metric and
 * another supplies its value. That value is passed with the name to the reader's getNewValue
 * before being printed as a per-interval counter.
 */
package com.dorratra.fieldext.epaplugins.logreader.column;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;
import com.dorratra.fieldext.epaplugins.logreader.ILineProcessor;
import com.dorratra.fieldext.epaplugins.logreader.StringSplitter;

public class HashedColumnDataLineProcessor implements ILineProcessor {

    private String separators;
    private int     metricNameCol;
    private int     metricValCol;
    private ALogReader logReader;
    
    public HashedColumnDataLineProcessor(String _separators, String _nameCol, String _valueCol, ALogReader _logReader) {
        separators = _separators;
        // Both column numbers are 1-based; a non-numeric setting makes parseInt throw during
        // construction.
        metricNameCol = Integer.parseInt(_nameCol);
        metricValCol = Integer.parseInt(_valueCol);
        logReader = _logReader;
    }
    
    public void process(String line) {
        String[] columnValues = StringSplitter.split(line, separators);
        // A line without the name or value column yields no metric.
        if (columnValues.length < Math.max(metricNameCol, metricValCol)) {
            return;
        }
        
        int currentVal;
        // Integer parsing is tried first, so whole numbers skip the float fallback.
        String curValStr = columnValues[metricValCol - 1];
        try {
            currentVal = Integer.parseInt(curValStr);
        }
        catch (NumberFormatException ex) {
            // Decimal values are truncated, e.g. 3.9 gives 3; text that is not numeric at all
            // yields no metric.
            try {
                currentVal = Float.valueOf(curValStr).intValue();
            }
            catch (NumberFormatException ex2) {
                return;
            }
        }
        // For example, with metric node 'Web' and a name column holding 'GET', the metric is
        // 'Web|GET:Per Interval Count'.
        logReader.printMetric(kPerIntervalCounter
                                    , logReader.getMetricNode() + "|" + columnValues[metricNameCol - 1] + ":Per Interval Count"
                                    , logReader.getNewValue(columnValues[metricNameCol-1], currentVal));
    }

    @Override
    public void tick() {
    }

}

/*
 * Turns one log line into a set of metrics. The line is split on the separator characters, and
 * each configured column is parsed as a number, rounded and stored on its ColumnData. The stored
 * values are printed through the owning reader only when every configured column is present and
 * numeric. Otherwise the whole line is dropped with a debug message.
 */
package com.dorratra.fieldext.epaplugins.logreader.column;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;
import com.dorratra.fieldext.epaplugins.logreader.ILineProcessor;
import com.dorratra.fieldext.epaplugins.logreader.StringSplitter;

import java.util.ArrayList;

/**
 * Processes lines and generates column driven metrics
 */
public class ColumnDataLineProcessor implements ILineProcessor {
    
    private ArrayList<ColumnData>   columnMetaData;  // configuration data
    private String      separators;
    protected ALogReader logReader;

    /**
     * Constructor
     * 
     * @param _columnMetaData  ArrayList of ColumnData instances
     * @param _separators      characters defining token boundaries
     * @param _logReader       owning log reader
     */
    public ColumnDataLineProcessor(ArrayList<ColumnData> _columnMetaData, String _separators, ALogReader _logReader) {
        columnMetaData = _columnMetaData;
        separators = _separators;
        logReader = _logReader;
    }

    /**
     * Parses individual lines and prints the configured column metrics
     */
    @Override
    public void process(String line) {
        String[] columnValues = StringSplitter.split(line, separators);
        boolean validData = true;
        double dblVal = 0;
        Long metricVal = 0L;
        logReader.getLogger().debug("Processing line: '" + line + "'");
        for (ColumnData column : columnMetaData) {
        	int colNum;
            // Column numbers are 1-based, so a column equal to the token count is still in range;
            // a line with fewer tokens than any configured column yields no metrics.
            if ((colNum = column.getColNum()) <= columnValues.length) {
                try {
                    dblVal = Double.parseDouble(columnValues[colNum-1]);
                    // Adding 0.5 before the cast rounds to the nearest whole number, e.g. 12.5
                    // becomes 13 and 12.4 becomes 12.
                    metricVal = (long) (dblVal + 0.5);
                    column.setCurrentValue(metricVal.toString());
                }
                catch (NumberFormatException ex) {
                    logReader.getLogger().debug("Unable to parse column " + colNum + "- '" + columnValues[colNum-1] + "' as integer");
                    validData = false;
                }
            }
            else {
                validData = false;
            }
            if (!validData) {
                // Stops at the first bad column. Later columns keep their values from the previous
                // line, and none of them are printed because the line is rejected.
                break;
            }
        }
        if (validData) {
            for (ColumnData column : columnMetaData) {
                if (column.getColNum() <= columnValues.length) {
                    logReader.printMetric(column.getMetricType(), column.getMetricName(), column.getCurrentValue());
                }
            }
        }
        else {
            logReader.getLogger().debug("Invalid data in line - '" + line + "'");
        }
    }
    
    /**
     * ticker event, not used here
     */
    @Override
    public void tick() {
    }
}

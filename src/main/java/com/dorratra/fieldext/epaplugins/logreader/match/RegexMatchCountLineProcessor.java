package com.dorratra.fieldext.epaplugins.logreader.match;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;
import com.dorratra.fieldext.epaplugins.logreader.ILineProcessor;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Processes lines and generates per interval metrics for increments
 */
public class RegexMatchCountLineProcessor implements ILineProcessor {
    
    private HashMap<Pattern, MetricMatchItem>   matchList;
    private ALogReader                          logReader;

    /**
     * Constructor
     * 
     * @param _matchList  HashMap of Pattern and MetricMatchItem objects
     * @param _logReader  owning LogReader
     */
    public RegexMatchCountLineProcessor(HashMap<Pattern, MetricMatchItem> _matchList, ALogReader _logReader) {
        matchList = _matchList;
        logReader = _logReader;
    }

    /**
     * Parses individual lines and prints per-interval metrics
     */
    @Override
    public void process(String line) {
        // HashMap order is unspecified, so when several patterns match one line, which one is
        // counted is not fixed; at most one metric is printed per line.
        for (Map.Entry<Pattern, MetricMatchItem> pair : matchList.entrySet()) {
            Matcher m = pair.getKey().matcher(line);
            // matches() requires the whole line to match, not just part of it.
            if (m.matches()) {
                MetricMatchItem item = pair.getValue();
                logReader.printMetric(kPerIntervalCounter, getMetricName(m, item.getMetricPattern()), getMetricValue(m, item.getValueGroup()));
                break;
            }
        }
    }

    /**
     * Create the metric name. The metric name pattern may contain group references. These will be
     * translated to the corresponding group value in the matched string
     * 
     * @param m Matcher instance
     * @param metricPattern pattern specified for the metric name
     * @return the completed metric name
     */
    private String getMetricName(Matcher m, String metricPattern) {
        // Replaces {n} with group n, e.g. "App|{1}:Errors" with group 1 "db" gives
        // "App|db:Errors". A '{' without '}' is kept as text, a number above groupCount stays as
        // "{n}", and non-numeric text between braces throws NumberFormatException.
        StringBuffer metricName = new StringBuffer();
        int groupCnt = m.groupCount();
        while (metricPattern != null) {
            int pos = metricPattern.indexOf('{');
            if (pos == -1) {
                metricName.append(metricPattern);
                metricPattern = null;
            }
            else {
                metricName.append(metricPattern.substring(0, pos));
                metricPattern = metricPattern.substring(pos+1);
                
                // get the group id inside of the curly braces
                pos = metricPattern.indexOf('}');
                if (pos == -1) {
                    metricName.append("{");
                    metricName.append(metricPattern);
                    metricPattern = null;
                }
                else {
                    int groupNum = Integer.parseInt(metricPattern.substring(0, pos));
                    if (groupNum <= groupCnt) {
                        metricName.append(m.group(groupNum));
                    }
                    else {
                        metricName.append("{" + groupNum + "}");
                    }
                    metricPattern = metricPattern.substring(pos + 1);
                }
            }
        }
        return metricName.toString();
    }
    
    private String getMetricValue(Matcher m, Integer valueGrp) {
        // Without a usable value group each match counts as 1; a capture that is not an integer
        // also falls back to 1.
        String metricValue = "1";
        if ((valueGrp != null) && (valueGrp <= m.groupCount())) {
            metricValue = m.group(valueGrp);
            try {
                // make sure this is a valid number
                Integer.parseInt(metricValue);
            }
            catch (NumberFormatException ex) {
                logReader.getLogger().error("Invalid metric value - '" + metricValue + "'");
                metricValue = "1";
            }
        }
        return metricValue;
    }
    
    /**
     * ticker event - not used here
     */
    @Override
    public void tick() {
    }
}

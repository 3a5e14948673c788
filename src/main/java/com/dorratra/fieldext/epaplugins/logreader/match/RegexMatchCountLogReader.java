/*
 * Reads MatchList/MatchItem entries into a map from compiled regex to MetricMatchItem and gives it
 * to a RegexMatchCountLineProcessor. That processor prints a per-interval count for the first
 * entry whose pattern matches a whole line. The map is built once, when the line processor is
 * initialized.
 */
package com.dorratra.fieldext.epaplugins.logreader.match;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.jdom.Element;

/**
 * LogReader for generating per interval metrics
 */
public class RegexMatchCountLogReader extends ALogReader {

    public RegexMatchCountLogReader(Element _configData, PrintStream _ps) {
        super(_configData, _ps);
    }

    @Override
    protected void initLineProcessor() {
        setLineProcessor(new RegexMatchCountLineProcessor(parseMatchStrings(), this));
    }
    
    protected HashMap<Pattern, MetricMatchItem> parseMatchStrings() {
        // HashMap iteration order is not the configuration order, so when several patterns match
        // one line, the MatchItem order does not decide which one counts.
        HashMap<Pattern, MetricMatchItem> matchList = new HashMap<Pattern, MetricMatchItem>();
        Element matchNode = getConfigData().getChild("MatchList");
        if (matchNode != null) {
            Iterator matchItems = matchNode.getChildren("MatchItem").iterator();
            while (matchItems.hasNext()) {
                Element thisItem = (Element)matchItems.next();
                String pattern = thisItem.getAttributeValue("pattern");
                if (pattern != null && !pattern.equals("")) {

                    String metricPattern = thisItem.getAttributeValue("metric");
                    if (metricPattern == null || metricPattern.equals("")) {
                        getLogger().error("Missing metricPattern for item '" + pattern);
                        continue;
                    }
                    // a pattern containing ':' carries its own sub path and is joined with '|'
                    if (metricPattern.indexOf(':') == -1) {
                        // For example, with metric node 'Logs', 'Errors' becomes 'Logs:Errors' and
                        // 'App:Errors' becomes 'Logs|App:Errors'.
                        metricPattern = getMetricNode() + ":" + metricPattern;
                    }
                    else {
                        metricPattern = getMetricNode() + "|" + metricPattern;
                    }
                    String valueGroupStr = thisItem.getAttributeValue("valueGrp");
                    // Pattern.compile throws on an invalid expression, which stops the parse. A
                    // metric pattern may still hold {n} group references, which are filled in on
                    // each match.
                    matchList.put(Pattern.compile(pattern), new MetricMatchItem(metricPattern, valueGroupStr));
                }
                else {
                    getLogger().error("Missing pattern attribute in MatchItem");
                }
            }
        }
        if (matchList.isEmpty()) {
            getLogger().warn("RegexMatchCountLogReader: no match items configured");
        }
        return matchList;
    }
}

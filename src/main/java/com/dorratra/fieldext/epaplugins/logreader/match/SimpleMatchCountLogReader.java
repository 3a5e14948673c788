package com.dorratra.fieldext.epaplugins.logreader.match;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;

import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Element;

/**
 * LogReader for generating per interval metrics
 */
public class SimpleMatchCountLogReader extends ALogReader {

    /**
     * Constructor
     * 
     * @param _configData node containing the configuration data
     * @param _ps         PrintStream used for outputting metric data
     */
    public SimpleMatchCountLogReader(Element _configData, PrintStream _ps) {
        super(_configData, _ps);
    }

    @Override
    protected void initLineProcessor() {
        setLineProcessor(new SimpleMatchCountLineProcessor(parseMatchStrings(), this));
    }
    
    /**
     * Parses the match strings from the config node
     * 
     * @return HashMap of lower-case match strings and metric names
     */
    protected HashMap<String, String> parseMatchStrings() {
        HashMap<String, String> matchList = new HashMap<String, String>();
        Element matchNode = getConfigData().getChild("MatchList");
        if (matchNode != null) {
            Iterator matchItems = matchNode.getChildren("MatchItem").iterator();
            while (matchItems.hasNext()) {
                Element thisItem = (Element)matchItems.next();
                String pattern = thisItem.getAttributeValue("pattern", "");
                // An item with no pattern would match every line, so it is skipped.
                if (pattern.equals("")) {
                    continue;
                }
                // Keys are lower-cased because the line processor lower-cases each line before
                // searching. Patterns equal after lower-casing share one key, and the later item's
                // metric replaces the earlier. The name is node and metric joined by ':', e.g.
                // "App:Timeouts".
                matchList.put(pattern.toLowerCase()
                                , getMetricNode() + ":" + thisItem.getAttributeValue("metric"));
            }
        }
        if (matchList.isEmpty()) {
            getLogger().warn("SimpleMatchCountLogReader: no match items configured");
        }
        return matchList;
    }
}

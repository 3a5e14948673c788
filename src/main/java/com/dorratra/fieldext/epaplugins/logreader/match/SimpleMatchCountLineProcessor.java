package com.dorratra.fieldext.epaplugins.logreader.match;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;
import com.dorratra.fieldext.epaplugins.logreader.ILineProcessor;

import java.util.HashMap;
import java.util.Map;

/**
 * Processes lines and generates per interval metrics for increments
 */
public class SimpleMatchCountLineProcessor implements ILineProcessor {
    
    private HashMap<String, String> matchList;
    private ALogReader              logReader;

    /**
     * Constructor
     * 
     * @param _matchList  HashMap of lower-case match strings and metric names
     * @param _logReader  owning LogReader
     */
    public SimpleMatchCountLineProcessor(HashMap<String, String> _matchList, ALogReader _logReader) {
        matchList = _matchList;
        logReader = _logReader;
    }

    /**
     * Parses individual lines and prints per-interval metrics
     */
    @Override
    public void process(String line) {
        // Only the first matching entry in HashMap order is counted per line.
        for (Map.Entry<String, String> pair : matchList.entrySet()) {
            // Keys are lower-cased at load, so lowering the line makes this substring test
            // case-insensitive.
            if (line.toLowerCase().indexOf(pair.getKey()) != -1) {
                logReader.printMetric(kPerIntervalCounter, pair.getValue(), "1");
                break;
            }
        }
    }

    /**
     * ticker event - not used here
     */
    @Override
    public void tick() {
    }
}

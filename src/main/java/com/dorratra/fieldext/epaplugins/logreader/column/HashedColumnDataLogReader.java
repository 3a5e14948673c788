/*
 * Sets up the hashed column reader. It requires the metricNameCol and metricValueCol ReaderParms
 * and passes them, with the split characters (default a single space), to its line processor.
 */
package com.dorratra.fieldext.epaplugins.logreader.column;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;
import com.dorratra.fieldext.epaplugins.logreader.LogReaderInitializationFailedException;

import java.io.PrintStream;

import org.jdom.Element;

public class HashedColumnDataLogReader extends ALogReader {

    public HashedColumnDataLogReader(Element _configData, PrintStream _ps) {
        super(_configData, _ps);
    }

    @Override
    protected void initLineProcessor() throws LogReaderInitializationFailedException {
        // Each missing column setting fails initialization with
        // LogReaderInitializationFailedException; the values are only checked for numeric form
        // when the processor parses them.
        String metricNameCol = getReaderParm("metricNameCol");
        if (metricNameCol == null) {
            throw new LogReaderInitializationFailedException("missing ReaderParm 'metricNameCol'");
        }
        String metricValueCol = getReaderParm("metricValueCol");
        if (metricValueCol == null) {
            throw new LogReaderInitializationFailedException("missing ReaderParm 'metricValueCol'");
        }
        setLineProcessor(new HashedColumnDataLineProcessor(getReaderParm("splitchars", " ")
                                                            , metricNameCol
                                                            , metricValueCol
                                                            , this));
    }
    
}

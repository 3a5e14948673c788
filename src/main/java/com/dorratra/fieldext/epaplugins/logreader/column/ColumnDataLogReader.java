/*
 * Builds the column-driven reader. Its configuration is read once into a list of ColumnData, which
 * is handed with the split characters to a ColumnDataLineProcessor that does all the per-line
 * work.
 */
package com.dorratra.fieldext.epaplugins.logreader.column;

import com.dorratra.fieldext.epaplugins.logreader.ALogReader;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Iterator;

import org.jdom.Element;

/**
 * LogReader for generating metrics from delimited column data
 */
public class ColumnDataLogReader extends ALogReader {

    public ColumnDataLogReader(Element _configData, PrintStream _ps) {
        super(_configData, _ps);
    }

    @Override
    protected void initLineProcessor() {
        // Separators default to a single space when the splitchars ReaderParm is absent.
        setLineProcessor(new ColumnDataLineProcessor(parseColumnData(), getReaderParm("splitchars", " "), this));
    }
    
    /**
     * Parses the XML configuration and loads the data into ColumnData objects
     * 
     * @return ArrayList of ColumnData objects
     */
    protected ArrayList<ColumnData> parseColumnData() {
        ArrayList<ColumnData> columnData = new ArrayList<ColumnData>();
        Iterator columnGroups = getConfigData().getChildren("ColumnGroup").iterator();
        while (columnGroups.hasNext()) {
            Element colGroup = (Element)columnGroups.next();
            // Each ColumnGroup may add its own metricNode, which is combined with the reader's
            // node; every column in the group is named under the result.
            String metricNode = concatMetricNodes(getMetricNode(), colGroup.getAttributeValue("metricNode", ""));
            Iterator columns = colGroup.getChildren("ColumnData").iterator();
            while (columns.hasNext()) {
                Element thisColumn = (Element)columns.next();
                // A missing column attribute becomes 0 and is skipped below; a non-numeric one
                // makes parseInt throw, which is not caught here.
                int colNum = Integer.parseInt(thisColumn.getAttributeValue("column", "0"));
                String metricType = thisColumn.getAttributeValue("type");
                // For example, a node of 'Web|Server' and a metric attribute of 'Hits' give
                // 'Web|Server:Hits'.
                String metricName = metricNode + ":" + thisColumn.getAttributeValue("metric");
                getLogger().debug("Adding column " + colNum + " - " + metricType + ", " + metricName);
                if (colNum > 0) {
                    columnData.add(new ColumnData(colNum, metricType, metricName));
                }
                else {
                    getLogger().warn("Skipping invalid or missing column # for metric '" + metricName);
                }
            }
        }
        getLogger().debug("ColumnDataLogReader: Loaded " + columnData.size() + " column definitions");
        return columnData;
    }
}

/*
 * Checks each built-in reader's handling of single lines without any reader thread. feed hands
 * lines straight to the line processor on the test thread, and the whole printed text is then
 * compared. Each test therefore pins both the metrics printed and the lines that print nothing,
 * including the exact name, type and value format of each metric line.
 */
package com.dorratra.fieldext.epaplugins.logreader;

import static com.dorratra.fieldext.epaplugins.logreader.LogReaderTestSupport.element;
import static org.junit.Assert.*;

import com.dorratra.fieldext.epaplugins.logreader.column.ColumnDataLogReader;
import com.dorratra.fieldext.epaplugins.logreader.column.HashedColumnDataLogReader;
import com.dorratra.fieldext.epaplugins.logreader.match.RegexMatchCountLogReader;
import com.dorratra.fieldext.epaplugins.logreader.match.SimpleMatchCountLogReader;
import com.dorratra.fieldext.util.logger.SystemOutLogger;

import org.junit.Before;
import org.junit.Test;

/**
 * The built-in readers' line rules (jobs 4 to 7), each reader built from its config element after
 * ALogReader.init, as processAll does, and fed lines through its line processor.
 */
public class ReadersTest
{
    private final LogReaderTestSupport.Capture metrics = new LogReaderTestSupport.Capture();

    @Before
    public void init()
    {
        // This runs before each test; the Top prefix in every expected metric name comes from this
        // call.
        ALogReader.init("Top", new SystemOutLogger("[Test]"));
    }

    private String feed(ALogReader reader, String... lines)
    {
        for (String line : lines)
        {
            reader.lineProcessor.process(line);
        }
        // Returns all that was printed since the test began, not only what these lines added.
        return metrics.text();
    }

    @Test
    public void columnDataRoundsValuesAndRejectsBadOrShortLines() throws Exception
    {
        ALogReader reader = new ColumnDataLogReader(element("<LogReader sourceFile=\"a.log\" metricNode=\"Web\">"
            + "<ReaderParms><ReaderParm name=\"splitchars\" value=\",;\"/></ReaderParms><ColumnGroup metricNode=\"Req\">"
            + "<ColumnData column=\"1\" type=\"IntCounter\" metric=\"Count\"/>"
            + "<ColumnData column=\"3\" type=\"IntAverage\" metric=\"Time\"/></ColumnGroup></LogReader>"), metrics.ps);

        // splitchars makes both , and ; separators. "2.5,x;2.4" prints Count 3 and Time 2, each
        // value rounded. "7,x;abc" has no number in column 3, "8,9" has no column 3, and "x,1;2"
        // has no number in column 1. Each of those prints nothing, not even for the columns that
        // were fine.
        assertEquals("<metric type=\"IntCounter\" name=\"Top|Web|Req:Count\" value=\"3\"/>\n"
            + "<metric type=\"IntAverage\" name=\"Top|Web|Req:Time\" value=\"2\"/>\n",
            feed(reader, "2.5,x;2.4", "7,x;abc", "8,9", "x,1;2"));
    }

    @Test
    public void hashColumnCountsTheRiseSinceTheLastValueOfEachNameAndSkipsBadLines() throws Exception
    {
        ALogReader reader = new HashedColumnDataLogReader(element("<LogReader sourceFile=\"a.log\" metricNode=\"Q\">"
            + "<ReaderParms><ReaderParm name=\"metricNameCol\" value=\"2\"/><ReaderParm name=\"metricValueCol\" value=\"1\"/>"
            + "</ReaderParms></LogReader>"), metrics.ps);

        // The name comes from column 2 and the value from column 1. The first value of orders and
        // of users each prints 0. The empty line, the one-column line and the line without a
        // number are skipped. 14.9 after 10 prints 4, with the fraction dropped, and 9 after 14.9
        // prints 0 rather than a fall.
        String text = feed(reader, "10 orders", "5 users", "", "7", "x orders", "14.9 orders", "9 orders");
        String orders = "<metric type=\"PerIntervalCounter\" name=\"Top|Q|orders:Per Interval Count\" value=\"";
        assertEquals(orders + "0\"/>\n"
            + "<metric type=\"PerIntervalCounter\" name=\"Top|Q|users:Per Interval Count\" value=\"0\"/>\n"
            + orders + "4\"/>\n" + orders + "0\"/>\n", text);
    }

    @Test(expected = LogReaderInitializationFailedException.class)
    public void hashColumnWithoutValueColumnFails() throws Exception
    {
        // Without metricValueCol the reader fails while it is built, not when lines arrive.
        new HashedColumnDataLogReader(element("<LogReader sourceFile=\"a.log\"><ReaderParms>"
            + "<ReaderParm name=\"metricNameCol\" value=\"1\"/></ReaderParms></LogReader>"), metrics.ps);
    }

    @Test
    public void simpleMatchCountIgnoresCase() throws Exception
    {
        ALogReader reader = new SimpleMatchCountLogReader(element("<LogReader sourceFile=\"a.log\" metricNode=\"App\">"
            + "<MatchList><MatchItem pattern=\"TimeOut\" metric=\"Timeouts\"/></MatchList></LogReader>"), metrics.ps);

        // TimeOut matches both TIMEOUT and timeout, and each matching line counts 1; a line
        // without it prints nothing.
        assertEquals("<metric type=\"PerIntervalCounter\" name=\"Top|App:Timeouts\" value=\"1\"/>\n"
            + "<metric type=\"PerIntervalCounter\" name=\"Top|App:Timeouts\" value=\"1\"/>\n",
            feed(reader, "read TIMEOUT", "all fine", "timeout again"));
    }

    @Test
    public void regexMatchCountNamesByGroupsAndValuesByValueGroup() throws Exception
    {
        ALogReader reader = new RegexMatchCountLogReader(element("<LogReader sourceFile=\"a.log\" metricNode=\"App\">"
            + "<MatchList><MatchItem pattern=\"(\\w+) took (\\S+) ms\" metric=\"{1}:Time\" valueGrp=\"2\"/>"
            + "<MatchItem pattern=\"ERROR (\\w+)\" metric=\"Errors {1} {3}\"/></MatchList></LogReader>"), metrics.ps);

        // {1} takes group 1, and the colon in the metric turns db into a node under App. valueGrp
        // 2 gives 42, while "slow" is not a number and counts as 1. {3} has no group and stays as
        // written. The pattern must match the whole line, so "an ERROR disk" and "ERROR disk full"
        // print nothing.
        assertEquals("<metric type=\"PerIntervalCounter\" name=\"Top|App|db:Time\" value=\"42\"/>\n"
            + "<metric type=\"PerIntervalCounter\" name=\"Top|App|cache:Time\" value=\"1\"/>\n"
            + "<metric type=\"PerIntervalCounter\" name=\"Top|App:Errors disk {3}\" value=\"1\"/>\n",
            feed(reader, "db took 42 ms", "cache took slow ms", "ERROR disk", "an ERROR disk", "ERROR disk full"));
    }

    @Test
    public void printEventWritesOneEventLine() throws Exception
    {
        ALogReader reader = new SimpleMatchCountLogReader(element("<LogReader sourceFile=\"a.log\"/>"), metrics.ps);
        // Each parameter is split at = into a name and a value, in the order given.
        reader.printEvent("App|Login", 1000L, 25, new String[] { "user=ann", "ok=true" });

        assertEquals("<event resource=\"App|Login\" startTime=\"1000\" duration=\"25\">"
            + "<param name=\"user\" value=\"ann\"/><param name=\"ok\" value=\"true\"/></event>\n", metrics.text());
    }
}

/*
 * Drives LogReaderPlugIn without an agent. Each test builds the plug-in from a config path, the
 * metric stream and false, loads the config, and runs processAll, mostly through start on a daemon
 * thread. Metrics land in a Capture, and log lines land in the log rule, since the standalone
 * logger writes to System.out. The tests cover the metric names that the config's nodes form, the
 * null result of a config that can't be read, the errors for entries that can't start, and an
 * ALogReader subclass named by class in the config.
 */
package com.dorratra.fieldext.epaplugins.logreader;

import static com.dorratra.fieldext.epaplugins.logreader.LogReaderTestSupport.*;
import static org.junit.Assert.*;

import com.dorratra.fieldext.util.logger.SystemOutLogger;

import java.io.File;
import java.io.PrintStream;

import org.jdom.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The standalone start, its config errors and custom readers (jobs 1, 3 and 8).
 */
public class LogReaderPlugInTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * This is not a rule: JUnit builds a new instance for each test, so each test starts with an
     * empty capture.
     */
    private final Capture metrics = new Capture();
    @Rule
    public StdOutCapture log = new StdOutCapture();

    /**
     * Builds one ColumnData entry that reads the second column of each line as an IntCounter. With
     * the top node Top and node App, the metric is named Top|App|Web:Requests. startAtTop makes
     * the reader take lines already in the file.
     */
    private String columnReader(File logFile, String node)
    {
        return "<LogReader type=\"ColumnData\" sourceFile=\"" + logFile + "\" metricNode=\"" + node + "\">"
            + "<ReaderParms><ReaderParm name=\"startAtTop\" value=\"true\"/></ReaderParms>"
            + "<ColumnGroup metricNode=\"Web\"><ColumnData column=\"2\" type=\"IntCounter\" metric=\"Requests\"/></ColumnGroup>"
            + "</LogReader>";
    }

    @Test
    public void standaloneStartPrintsColumnDataMetrics() throws Exception
    {
        File logFile = write(tmp.getRoot(), "app.log", "GET 12\n");
        LogReaderPlugIn plugIn = start(config(tmp.getRoot(), columnReader(logFile, "App")), metrics.ps);

        // Column 2 of "GET 12" is 12, so one metric line carries the value 12.
        assertTrue(metrics.waitFor("<metric type=\"IntCounter\" name=\"Top|App|Web:Requests\" value=\"12\"/>", 10));
        assertTrue(plugIn.getLogger() instanceof SystemOutLogger);
        assertTrue(log.waitFor("[INFO] [LogReader] Started ColumnData LogReader for file " + logFile, 10));
    }

    @Test
    public void missingOrMalformedConfigLoadsNothing() throws Exception
    {
        File missing = new File(tmp.getRoot(), "missing.xml");
        // For a file that doesn't exist, loadConfig returns null and logs an error rather than
        // throwing.
        assertNull(new LogReaderPlugIn(new String[] { missing.getPath() }, metrics.ps, false).loadConfig());
        assertTrue(log.text().contains("[ERROR] [LogReader] Unable to load config file"));

        // The root element is never closed, so parsing fails and the file's path appears in the
        // error.
        File malformed = write(tmp.getRoot(), "bad.xml", "<LogReaderConfig><LogReader>");
        assertNull(new LogReaderPlugIn(new String[] { malformed.getPath() }, metrics.ps, false).loadConfig());
        assertTrue(log.text().contains("[ERROR] [LogReader] " + malformed + " is not well-formed XML"));
    }

    /**
     * The timeout fails the test if processAll blocks instead of returning when the config holds
     * no LogReader entries.
     */
    @Test(timeout = 10000)
    public void configWithoutEntriesReturnsWithWarning() throws Exception
    {
        LogReaderPlugIn plugIn = new LogReaderPlugIn(new String[] { config(tmp.getRoot(), "").getPath() }, metrics.ps, false);
        plugIn.loadConfig();
        plugIn.processAll();
        assertTrue(log.text().contains("[WARN] [LogReader] No LogReader entries found in config file - exiting"));
    }

    @Test
    public void badEntriesAreSkippedAndTheOthersStart() throws Exception
    {
        File logFile = write(tmp.getRoot(), "app.log", "GET 7\n");
        // Each of the seven entries before the good one fails a different check. They have, in
        // order: no type; an unknown type; no sourceFile; a custom class that doesn't exist; a
        // custom entry with no class, reported as class ""; a class without the (Element,
        // PrintStream) constructor; and a class with that constructor that isn't an ALogReader.
        String entries = "<LogReader sourceFile=\"" + logFile + "\"/>"
            + "<LogReader type=\"Unknown\" sourceFile=\"" + logFile + "\"/>"
            + "<LogReader type=\"SimpleMatchCount\"/>"
            + "<LogReader type=\"custom\" class=\"com.example.NoSuchReader\" sourceFile=\"" + logFile + "\"/>"
            + "<LogReader type=\"custom\" sourceFile=\"" + logFile + "\"/>"
            + "<LogReader type=\"custom\" class=\"java.lang.String\" sourceFile=\"" + logFile + "\"/>"
            + "<LogReader type=\"custom\" class=\"" + NotAReader.class.getName() + "\" sourceFile=\"" + logFile + "\"/>"
            + columnReader(logFile, "Good");
        start(config(tmp.getRoot(), entries), metrics.ps);

        assertTrue(metrics.waitFor("name=\"Top|Good|Web:Requests\" value=\"7\"", 10));
        assertTrue(log.waitFor("Started ColumnData", 10));
        String text = log.text();
        assertTrue(text.contains("[ERROR] [LogReader] Missing type for LogReader"));
        assertTrue(text.contains("Unable to find class for type 'Unknown'"));
        assertTrue(text.contains("'sourceFile' attribute is missing or empty for LogReader"));
        assertTrue(text.contains("The class \"com.example.NoSuchReader\" was not found"));
        assertTrue(text.contains("The class \"\" was not found"));
        assertTrue(text.contains("was not found for class \"java.lang.String\""));
        assertTrue(text.contains("\"" + NotAReader.class.getName() + "\" is not a subclass of \"ALogReader\""));
        // split with limit -1 keeps empty pieces, so the piece count minus one is the number of
        // Started lines; only the good entry may start.
        assertEquals(1, text.split("\\[INFO\\] \\[LogReader\\] Started ", -1).length - 1);
    }

    @Test
    public void customReaderRunsThroughTheReaderApi() throws Exception
    {
        // With delta on, 5 gives 0 because there is no earlier value, and 8 gives 8 - 5 = 3. The
        // stop line then ends the reader.
        File logFile = write(tmp.getRoot(), "counts.log", "5\n8\nstop\n");
        String entry = "<LogReader type=\"custom\" class=\"" + CustomReader.class.getName() + "\" sourceFile=\""
            + logFile + "\" delta=\"true\"><ReaderParms><ReaderParm name=\"startAtTop\" value=\"true\"/>"
            + "<ReaderParm name=\"node\" value=\"Queue\"/></ReaderParms></LogReader>";
        start(config(tmp.getRoot(), entry), metrics.ps);

        assertTrue(metrics.waitFor("<metric type=\"IntCounter\" name=\"Custom|Queue:Depth\" value=\"3\"/>", 10));
        assertTrue(metrics.text().contains("name=\"Custom|Queue:Depth\" value=\"0\""));
        // setBreakFlag ends the reader: the file is not opened and read from its top again.
        Thread.sleep(1000);
        assertEquals(1, metrics.text().split("value=\"3\"", -1).length - 1);
    }

    /**
     * A custom reader: the rise of each line's number, under a node named by a ReaderParm.
     */
    public static class CustomReader extends ALogReader
    {
        /**
         * Custom readers are built through this (Element, PrintStream) constructor; a class
         * without it is reported as not found.
         */
        public CustomReader(Element config, PrintStream ps)
        {
            super(config, ps);
        }

        @Override
        protected void initLineProcessor()
        {
            // The node is set without the top node, so metrics are named Custom|Queue:Depth and
            // not Top|Custom|Queue.
            setMetricNode("Custom|" + getReaderParm("node"));
            setLineProcessor(new ILineProcessor()
            {
                public void process(String line)
                {
                    if (line.equals("stop"))
                    {
                        setBreakFlag();
                        return;
                    }
                    // getNewValue, keyed by "depth", returns the rise from the value last passed
                    // under that key, and 0 the first time. Without delta the line itself is
                    // printed.
                    String value = isDelta() ? getNewValue("depth", Integer.parseInt(line)) : line;
                    printMetric(kIntCounter, getMetricNode() + ":Depth", value);
                }

                // Nothing is done per interval; only lines produce metrics.
                public void tick()
                {
                }
            });
        }
    }

    /**
     * Has the reader constructor but is not an ALogReader.
     */
    public static class NotAReader
    {
        /**
         * The constructor matches the one looked up, so the entry gets past that check and fails
         * on the subclass check instead.
         */
        public NotAReader(Element config, PrintStream ps)
        {
        }
    }
}

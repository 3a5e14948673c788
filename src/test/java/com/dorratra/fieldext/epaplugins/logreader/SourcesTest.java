/*
 * Runs ColumnData readers through start on a local file and on a command, and checks by polling
 * the metric text when values appear. reader builds an entry with column 1 as IntCounter N, plus
 * extra attributes and ReaderParms. metric builds the expected line for a node and value, such as
 * Top|Cmd:N with value 5.
 */
package com.dorratra.fieldext.epaplugins.logreader;

import static com.dorratra.fieldext.epaplugins.logreader.LogReaderTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The local file and command sources (jobs 9 and 10), run by the plug-in's reader threads.
 */
public class SourcesTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Capture metrics = new Capture();
    @Rule
    public StdOutCapture log = new StdOutCapture();

    private String reader(String source, String node, String attributes, String parms)
    {
        return "<LogReader type=\"ColumnData\" sourceFile=\"" + source + "\" metricNode=\"" + node + "\" " + attributes + ">"
            + "<ReaderParms>" + parms + "</ReaderParms>"
            + "<ColumnGroup><ColumnData column=\"1\" type=\"IntCounter\" metric=\"N\"/></ColumnGroup></LogReader>";
    }

    private String metric(String node, int value)
    {
        return "<metric type=\"IntCounter\" name=\"Top|" + node + ":N\" value=\"" + value + "\"/>";
    }

    @Test
    public void localFileIsReadFromItsEndUnlessStartAtTop() throws Exception
    {
        File logFile = write(tmp.getRoot(), "app.log", "1\n");
        String startAtTop = "<ReaderParm name=\"startAtTop\" value=\"true\"/>";
        // Two readers share one file. Top, with startAtTop, reads the existing 1, while End begins
        // at the file's end and sees only what is appended.
        start(config(tmp.getRoot(), reader(logFile.getPath(), "Top", "", startAtTop)
            + reader(logFile.getPath(), "End", "", "<ReaderParm name=\"linedelay\" value=\"10\"/>")), metrics.ps);

        assertTrue(metrics.waitFor(metric("Top", 1), 5));
        assertTrue(log.waitFor("Started ColumnData LogReader", 5));
        // The pause lets End open the file and reach its end before 2 is appended, so the append
        // is new to it.
        Thread.sleep(1000);
        Files.write(logFile.toPath(), "2\n".getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);

        assertTrue(metrics.waitFor(metric("End", 2), 15));
        assertTrue(metrics.waitFor(metric("Top", 2), 5));
        // End never reads the 1 that was in the file before it opened it.
        assertFalse(metrics.text().contains(metric("End", 1)));
    }

    @Test
    public void missingFileIsRetriedUpToMaxRetries() throws Exception
    {
        File later = new File(tmp.getRoot(), "later.log");
        File never = new File(tmp.getRoot(), "never.log");
        // later.log is missing at first and is created after the first does-not-exist message,
        // within its 2 retries. never.log never exists, so its reader gives up after its 1 retry.
        start(config(tmp.getRoot(), reader(later.getPath(), "Later", "maxRetries=\"2\"", "<ReaderParm name=\"startAtTop\" value=\"true\"/>")
            + reader(never.getPath(), "Never", "maxRetries=\"1\"", "")), metrics.ps);

        assertTrue(log.waitFor("Log file \"" + later.getAbsolutePath() + "\" does not exist", 5));
        write(tmp.getRoot(), "later.log", "3\n");

        assertTrue(log.waitFor("[ERROR] [LogReader] Exiting logReader due to too many retries on non-existent log file", 40));
        assertTrue(metrics.waitFor(metric("Later", 3), 5));
        // Only the never.log reader gives up, so the exit message appears once.
        assertEquals(1, log.text().split("Exiting logReader", -1).length - 1);
    }

    @Test
    public void commandOutputIsReadAndTheCommandRunAgain() throws Exception
    {
        start(config(tmp.getRoot(), reader("command", "Cmd", "command=\"echo 5\"", "<ReaderParm name=\"cmdDelay\" value=\"6\"/>")), metrics.ps);

        assertTrue(metrics.waitFor(metric("Cmd", 5), 5));
        // Two value-5 lines in a row show that the command ran a second time after its delay.
        assertTrue(metrics.waitFor(metric("Cmd", 5) + "\n" + metric("Cmd", 5), 15));
    }
}

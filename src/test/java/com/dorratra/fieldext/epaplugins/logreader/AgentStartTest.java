/*
 * Runs LogReaderPlugIn.main on a thread of its own, passing a config path and a metric stream as
 * the agent does. It then checks that the metric reaches that stream. It also checks that the
 * plug-in's log lines arrive on System.err, where the agent's feedback channel writes them, and
 * never on System.out, which the stdout rule captures.
 */
package com.dorratra.fieldext.epaplugins.logreader;

import static com.dorratra.fieldext.epaplugins.logreader.LogReaderTestSupport.*;
import static org.junit.Assert.*;

import java.io.File;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The start by the agent (job 2). This class runs in a JVM of its own, so the plug-in's static
 * logger is first made here.
 */
public class AgentStartTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Rule
    public StdOutCapture stdout = new StdOutCapture();

    @Test
    public void agentStartPrintsMetricsAndLogsThroughTheAgentChannel() throws Exception
    {
        File logFile = write(tmp.getRoot(), "app.log", "ok 42\n");
        File config = config(tmp.getRoot(), "<LogReader type=\"ColumnData\" sourceFile=\"" + logFile + "\">"
            + "<ReaderParms><ReaderParm name=\"startAtTop\" value=\"true\"/></ReaderParms>"
            + "<ColumnGroup metricNode=\"App\"><ColumnData column=\"2\" type=\"IntCounter\" metric=\"Count\"/></ColumnGroup>"
            + "</LogReader>");
        Capture metrics = new Capture();
        Capture agentLog = new Capture();
        // System.err is swapped before main starts because the channel prints to whatever
        // System.err is at each message. The finally block puts the old stream back even when an
        // assertion fails.
        PrintStream err = System.err;
        System.setErr(agentLog.ps);
        try
        {
            // main runs on a daemon thread so the test never waits for it to return, and the JVM
            // can exit while it still runs.
            Thread agent = new Thread(() -> LogReaderPlugIn.main(new String[] { config.getPath() }, metrics.ps));
            agent.setDaemon(true);
            agent.start();

            // The longer wait leaves room for the pause main takes before it processes the config.
            assertTrue(metrics.waitFor("<metric type=\"IntCounter\" name=\"Top|App:Count\" value=\"42\"/>", 30));
            assertTrue(agentLog.waitFor("[INFO] [LogReader] Started ColumnData LogReader for file " + logFile, 5));
            assertTrue(agentLog.text().contains("[INFO] [LogReader] Remote JMX Poller"));
            assertFalse(stdout.text().contains("[LogReader]"));
        }
        finally
        {
            System.setErr(err);
        }
    }
}

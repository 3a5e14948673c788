package com.dorratra.fieldext.epaplugins.logreader;

import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.rules.ExternalResource;

/**
 * Helpers for the plug-in tests: files in a temporary folder, a stream that collects what is
 * printed, and bounded waits for a text to arrive.
 */
public class LogReaderTestSupport
{
    /**
     * Collects what is printed to {@code ps}, readable while other threads write.
     */
    public static class Capture extends ExternalResource
    {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        public final PrintStream ps = new PrintStream(bytes, true);

        public String text()
        {
            return bytes.toString();
        }

        /**
         * Waits up to {@code seconds} for {@code expected} to be printed.
         */
        public boolean waitFor(String expected, int seconds) throws InterruptedException
        {
            long end = System.currentTimeMillis() + seconds * 1000L;
            while (!text().contains(expected))
            {
                if (System.currentTimeMillis() > end)
                {
                    return false;
                }
                Thread.sleep(100);
            }
            return true;
        }
    }

    /**
     * A Capture of System.out, where SystemOutLogger writes, while a test runs; use it as a rule.
     */
    public static class StdOutCapture extends Capture
    {
        private PrintStream stdout;

        @Override
        protected void before()
        {
            stdout = System.out;
            System.setOut(ps);
        }

        @Override
        protected void after()
        {
            System.setOut(stdout);
        }
    }

    public static File write(File dir, String name, String text) throws IOException
    {
        File file = new File(dir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Writes a config file holding the given LogReader entries under topMetricNode "Top".
     */
    public static File config(File dir, String logReaders) throws IOException
    {
        return write(dir, "config.xml", "<LogReaderConfig topMetricNode=\"Top\">" + logReaders + "</LogReaderConfig>");
    }

    /**
     * Loads the config and runs processAll on a daemon thread, as main does after its wait.
     */
    public static LogReaderPlugIn start(File config, PrintStream ps)
    {
        LogReaderPlugIn plugIn = new LogReaderPlugIn(new String[] { config.getPath() }, ps, false);
        assertNotNull(plugIn.loadConfig());
        Thread processAll = new Thread(plugIn::processAll);
        processAll.setDaemon(true);
        processAll.start();
        return plugIn;
    }

    public static Element element(String xml) throws Exception
    {
        return new SAXBuilder().build(new StringReader(xml)).getRootElement();
    }
}

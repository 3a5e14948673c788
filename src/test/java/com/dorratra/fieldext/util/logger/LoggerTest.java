/*
 * Checks AgentLogger and LogFactory. recorder makes Proxy channels and loggers that log each call
 * to calls, so tests compare the list of calls made. AgentLogger must send to the channel with its
 * name in front. It must fall back to the second logger when the channel is null, of the wrong
 * type, or throws. LogFactory is checked with a context class loader that can't reach the agent.
 */
package com.dorratra.fieldext.util.logger;

import static org.junit.Assert.*;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The logging library (job 12).
 */
public class LoggerTest
{
    private final List<String> calls = new ArrayList<String>();

    /** A channel or logger that records each call as "method message", or throws if failing */
    private <T> T recorder(Class<T> type, boolean failing)
    {
        // Each call is recorded as interface, method and first argument, with +t when a second
        // argument, the Throwable, is given. null is returned since the methods are void.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            if (failing)
            {
                throw new IllegalStateException("channel down");
            }
            calls.add(type.getSimpleName() + "." + method.getName() + " " + args[0] + (args.length > 1 ? " +t" : ""));
            return null;
        }));
    }

    @Test
    public void agentLoggerWritesToTheChannelWithItsName()
    {
        // The name and a space go before each message sent to the channel, and the fallback logger
        // gets nothing.
        ILogger logger = new AgentLogger("[LogReader]", recorder(IModuleFeedbackChannel.class, false), recorder(ILogger.class, false));
        logger.info("started");
        logger.error("failed", new RuntimeException());

        assertEquals("[IModuleFeedbackChannel.info [LogReader] started, IModuleFeedbackChannel.error [LogReader] failed +t]",
            calls.toString());
    }

    @Test
    public void agentLoggerFallsBackWhenTheChannelIsAbsentOrThrows()
    {
        // In all three cases the fallback gets the message without the name and keeps the
        // Throwable. The throwing channel's exception never reaches the caller.
        new AgentLogger("[LogReader]", null, recorder(ILogger.class, false)).warn("no channel");
        new AgentLogger("[LogReader]", "not a channel", recorder(ILogger.class, false)).debug("wrong type");
        new AgentLogger("[LogReader]", recorder(IModuleFeedbackChannel.class, true), recorder(ILogger.class, false))
            .verbose("thrown", new RuntimeException());

        assertEquals("[ILogger.warn no channel, ILogger.debug wrong type, ILogger.verbose thrown +t]", calls.toString());
    }

    @Test
    public void logFactoryFallsBackToSystemOutLoggerWithoutAnAgent()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // The platform class loader can't see the agent classes, so LogFactory's lookup of the
        // agent fails and it falls back.
        Thread.currentThread().setContextClassLoader(ClassLoader.getPlatformClassLoader());
        System.setOut(new PrintStream(bytes, true));
        try
        {
            assertTrue(LogFactory.getLogger("[LogReader]") instanceof SystemOutLogger);
        }
        finally
        {
            System.setOut(out);
        }
        // The warning is written to System.out, the same place the SystemOutLogger writes.
        assertEquals("[WARN] [LogReader] Unable to attach to Agent logger. Using SystemOutLogger\n", bytes.toString());
    }
}

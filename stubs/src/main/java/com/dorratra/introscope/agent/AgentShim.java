package com.dorratra.introscope.agent;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.PrintStream;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Stand-in for the monitoring agent that loads this plug-in, a host program that can't be had
 * here. getAgent returns an agent whose module feedback channel writes each message with its level
 * to System.err, which stands for the agent's own log. main plays the agent's part of starting a
 * plug-in and no more. It stays out of the plug-in jar.
 */
public class AgentShim
{
    /** The one agent of this JVM */
    private static final IAgent agent = new IAgent()
    {
        private final IModuleFeedbackChannel moduleFeedback = new StdErrFeedbackChannel();

        public Object IAgent_getModuleFeedback()
        {
            return moduleFeedback;
        }
    };

    public static IAgent getAgent()
    {
        return agent;
    }

    /**
     * Loads the plug-in class named by {@code args[0]} and calls its
     * {@code main(String[], PrintStream)} with the remaining arguments and System.out as the
     * metric stream.
     * 
     * @param args - plug-in class name, then the plug-in's own arguments
     */
    public static void main(String[] args) throws Exception
    {
        Class plugInClass = Class.forName(args[0]);
        Method plugInMain = plugInClass.getMethod("main", String[].class, PrintStream.class);
        plugInMain.invoke(null, Arrays.copyOfRange(args, 1, args.length), System.out);
    }

    /**
     * Module feedback channel that writes "[LEVEL] message" lines to System.err.
     */
    private static class StdErrFeedbackChannel implements IModuleFeedbackChannel
    {
        private void write(String level, String message, Throwable t)
        {
            System.err.println("[" + level + "] " + message);
            if (t != null)
            {
                t.printStackTrace(System.err);
            }
        }

        public void info(String message) { write("INFO", message, null); }
        public void warn(String message) { write("WARN", message, null); }
        public void warn(String message, Throwable t) { write("WARN", message, t); }
        public void error(String message) { write("ERROR", message, null); }
        public void error(String message, Throwable t) { write("ERROR", message, t); }
        public void debug(String message) { write("DEBUG", message, null); }
        public void debug(String message, Throwable t) { write("DEBUG", message, t); }
        public void verbose(String message) { write("VERBOSE", message, null); }
        public void verbose(String message, Throwable t) { write("VERBOSE", message, t); }
    }
}

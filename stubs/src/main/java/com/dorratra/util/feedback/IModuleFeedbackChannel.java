package com.dorratra.util.feedback;

/**
 * Stand-in for the monitoring agent's module feedback interface, which the agent hands to its
 * plug-ins at run time. It holds only the members that AgentLogger calls; the real agent brings
 * its own, so this class stays out of the plug-in jar.
 */
public interface IModuleFeedbackChannel
{
    void info(String message);
    void warn(String message);
    void warn(String message, Throwable t);
    void error(String message);
    void error(String message, Throwable t);
    void debug(String message);
    void debug(String message, Throwable t);
    void verbose(String message);
    void verbose(String message, Throwable t);
}

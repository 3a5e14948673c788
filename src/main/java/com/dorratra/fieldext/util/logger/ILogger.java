/*
 * Defines the logging calls that AgentLogger and SystemOutLogger implement; every level except
 * info also has an overload carrying a Throwable.
 */
package com.dorratra.fieldext.util.logger;

/**
 * Logging interface for the FieldAgent
 */
public interface ILogger {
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

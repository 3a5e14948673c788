/*
 * Writes log messages to standard output, each prefixed with a bracketed level tag and the agent
 * name. For example, info("started") with agent name "[FieldAgent]" prints "[INFO] [FieldAgent]
 * started". The overloads that take a Throwable print its stack trace to the same stream right
 * after the message line. LogFactory uses it as the fallback logger and as AgentLogger's backup.
 */
package com.dorratra.fieldext.util.logger;

public class SystemOutLogger implements ILogger {
    /**
     * Printed after the level tag on every line; whatever string is given, including null, is
     * concatenated as is.
     */
    private final String agentName;
    
    public SystemOutLogger(String agentName) {
        this.agentName = agentName;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#info(java.lang.String)
     */
    public void info(String message) {
        System.out.println("[INFO] " + agentName + " " + message);
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#warn(java.lang.String)
     */
    public void warn(String message) {
        System.out.println("[WARN] " + agentName + " " + message);
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#warn(java.lang.String, java.lang.Throwable)
     */
    public void warn(String message, Throwable t) {
        System.out.println("[WARN] " + agentName + " " + message);

        // Goes to System.out rather than System.err, so the trace lines follow the message in the
        // same stream; a null Throwable throws NullPointerException here.
        t.printStackTrace(System.out);
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#error(java.lang.String)
     */
    public void error(String message) {
        System.out.println("[ERROR] " + agentName + " " + message);
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#error(java.lang.String, java.lang.Throwable)
     */
    public void error(String message, Throwable t) {
        System.out.println("[ERROR] " + agentName + " " + message);
        
        t.printStackTrace(System.out);
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#debug(java.lang.String)
     */
    public void debug(String message) {
        System.out.println("[DEBUG] " + agentName + " " + message);
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#debug(java.lang.String, java.lang.Throwable)
     */
    public void debug(String message, Throwable t) {
        System.out.println("[DEBUG] " + agentName + " " + message);
        
        t.printStackTrace(System.out);
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#verbose(java.lang.String)
     */
    public void verbose(String message) {
        // No level filtering is done, so every call at every level prints.
        System.out.println("[VERBOSE] " + agentName + " " + message);
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#verbose(java.lang.String, java.lang.Throwable)
     */
    public void verbose(String message, Throwable t) {
        System.out.println("[VERBOSE] " + agentName + " " + message);
        
        t.printStackTrace(System.out);
    }
}

package com.dorratra.fieldext.util.logger;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Implementation to report messages from the FieldAgent using the
 * moduleFeedback object that is accessible from the Agent API.
 * 
 * Use with LogFactory, which executes java reflection to call the 
 * Agent API to isolate compilation and runtime binding of the agent code
 * against the Agent API, allowing the agent to run on machines that do 
 * not have the Agent installed.
 */
public class AgentLogger implements ILogger {
    /**
     * Null whenever no usable channel was given; every message then goes to backupLogger.
     */
    private final IModuleFeedbackChannel moduleFeedbackChannel;
    private final ILogger backupLogger;
    private final String agentName;
    
    /**
     * Constructor called from LogFactory. If a null reference to moduleFeedback is 
     * passed, a backup logger is used.
     * 
     * @param agentName name prepended to every message
     * @param moduleFeedback reference to the Agent's module feedback object
     * @param backupLogger an alternate logger to use in case the Agent's module feedback channel fails
     */
    public AgentLogger(String agentName, Object moduleFeedback, ILogger backupLogger) {
        // Any object that does not implement IModuleFeedbackChannel is treated the same as null.
        if(moduleFeedback instanceof IModuleFeedbackChannel) {
            this.moduleFeedbackChannel = (IModuleFeedbackChannel)moduleFeedback;
        }
        else {
            this.moduleFeedbackChannel = null;
        }
        // Must not be null: it receives every message when the channel is absent and any message
        // whose channel call throws.
        this.backupLogger = backupLogger;
        this.agentName = agentName;
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#info(java.lang.String)
     */
    public void info(String message) {
        // Only the channel copy is prefixed with agentName; the backup gets the bare message and
        // adds its own prefix. A null agentName prints as "null".
        if(moduleFeedbackChannel != null) {
            try {
                moduleFeedbackChannel.info(agentName + " " + message);
            } catch (Throwable e) {
                backupLogger.info(message);
            }
        }
        else {
            backupLogger.info(message);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#warn(java.lang.String)
     */
    public void warn(String message) {
        if(moduleFeedbackChannel != null) {
            // Same channel-then-backup fallback as info.
            try {
                moduleFeedbackChannel.warn(agentName + " " + message);
            } catch (Throwable e) {
                backupLogger.warn(message);
            }
        }
        else {
            backupLogger.warn(message);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#warn(java.lang.String, java.lang.Throwable)
     */
    public void warn(String message, Throwable t) {
        if(moduleFeedbackChannel != null) {
            // The Throwable is passed through unchanged to whichever logger handles the message.
            try {
                moduleFeedbackChannel.warn(agentName + " " + message, t);
            } catch (Throwable e) {
                backupLogger.warn(message, t);
            }
        }
        else {
            backupLogger.warn(message, t);
        }
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#error(java.lang.String)
     */
    public void error(String message) {
        if(moduleFeedbackChannel != null) {
            // Same fallback as info.
            try { 
                moduleFeedbackChannel.error(agentName + " " + message);
            } catch (Throwable e) {
                backupLogger.error(message);
            }
        }
        else {
            backupLogger.error(message);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#error(java.lang.String, java.lang.Throwable)
     */
    public void error(String message, Throwable t) {
        if(moduleFeedbackChannel != null) {
            // Same fallback as warn with a Throwable.
            try {
                moduleFeedbackChannel.error(agentName + " " + message, t);
            } catch (Throwable e) {
                backupLogger.error(message, t);
            }
        }
        else {
            backupLogger.error(message, t);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#debug(java.lang.String)
     */
    public void debug(String message) {
        if(moduleFeedbackChannel != null) {
            // Same fallback as info.
            try {
                moduleFeedbackChannel.debug(agentName + " " + message);
            } catch (Throwable e) {
                backupLogger.debug(message);
            }
        }
        else {
            backupLogger.debug(message);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#debug(java.lang.String, java.lang.Throwable)
     */
    public void debug(String message, Throwable t) {
        if(moduleFeedbackChannel != null) {
            // Same fallback as warn with a Throwable.
            try {
                moduleFeedbackChannel.debug(agentName + " " + message, t);
            } catch (Throwable e) {
                backupLogger.debug(message, t);
            }
        }
        else {
            backupLogger.debug(message, t);
        }
    }
    
    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#verbose(java.lang.String)
     */
    public void verbose(String message) {
        if(moduleFeedbackChannel != null) {
            // Same fallback as info.
            try {
                moduleFeedbackChannel.verbose(agentName + " " + message);
            } catch (Throwable e) {
                backupLogger.verbose(message);
            }
        }
        else {
            backupLogger.verbose(message);
        }
    }

    /* (non-Javadoc)
     * @see com.dorratra.fieldext.util.logger.ILogger#verbose(java.lang.String, java.lang.Throwable)
     */
    public void verbose(String message, Throwable t) {
        if(moduleFeedbackChannel != null) {
            // Same fallback as warn with a Throwable.
            try {
                moduleFeedbackChannel.verbose(agentName + " " + message, t);
            } catch (Throwable e) {
                backupLogger.verbose(message, t);
            }
        }
        else {
            backupLogger.verbose(message, t);
        }
    }
}

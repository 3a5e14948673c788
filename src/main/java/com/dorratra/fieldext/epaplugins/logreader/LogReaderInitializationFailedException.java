/*
 * Unchecked failure raised while building a log reader from its configuration.
 */
package com.dorratra.fieldext.epaplugins.logreader;

public class LogReaderInitializationFailedException extends RuntimeException
{
    public LogReaderInitializationFailedException(String message)
    {
        super("LogReader Initialization Failed: " + message);
    }
    
    /**
     * Keeps the message unprefixed, unlike the single-argument form.
     */
    public LogReaderInitializationFailedException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

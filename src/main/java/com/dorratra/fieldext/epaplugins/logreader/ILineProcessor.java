/*
 * Callbacks a log reader drives: process per line, tick between reads.
 */
package com.dorratra.fieldext.epaplugins.logreader;

import com.dorratra.fieldext.epaplugins.EPAConstants;

public interface ILineProcessor extends EPAConstants
{
    void process(String line);
    void tick();
}

package com.dorratra.introscope.agent;

/**
 * Stand-in for the monitoring agent's interface, which LogFactory reaches by reflection. It holds
 * only the member that LogFactory calls, and stays out of the plug-in jar.
 */
public interface IAgent
{
    /**
     * Returns the agent's module feedback channel, an IModuleFeedbackChannel.
     */
    Object IAgent_getModuleFeedback();
}

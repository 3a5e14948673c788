/*
 * Returns one shared ILogger that is built on the first request and cached, so later calls ignore
 * their agentName argument. It finds the agent and its feedback object by reflection through the
 * thread's context class loader and wraps that object in an AgentLogger with a SystemOutLogger as
 * backup. If any lookup returns null or throws, a SystemOutLogger is used instead and logs a
 * warning.
 */
package com.dorratra.fieldext.util.logger;

import java.lang.reflect.Method;

/**
 * Use this class to get a reference to an ILogger object.
 */
public class LogFactory {
   private static ILogger logger = null;
   
   private static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];
   protected static final Class[] EMPTY_CLASS_ARRAY = new Class[0]; 
   
   public static ILogger getLogger(){
      return getLogger("[FieldAgent]");
   }
   
   /**
    * Synchronized so that concurrent first calls build and store only one logger.
    */
   public static synchronized ILogger getLogger(String agentName) {
      if(logger == null) {
         
         Method getAgentMethod = null;
         Method getModuleFeedbackMethod = null;

         try {
            getAgentMethod = getMethod("com.dorratra.introscope.agent.AgentShim", "getAgent");
            getModuleFeedbackMethod = getMethod("com.dorratra.introscope.agent.IAgent", "IAgent_getModuleFeedback");
            if(getAgentMethod != null && getModuleFeedbackMethod != null) {
               Object agent = getAgentMethod.invoke(null, EMPTY_OBJECT_ARRAY);
               if(agent != null) {
                  Object moduleFeedback = getModuleFeedbackMethod.invoke(agent, EMPTY_OBJECT_ARRAY);
                  if(moduleFeedback != null) {
                     logger = new AgentLogger(agentName, moduleFeedback, new SystemOutLogger(agentName));
                  }
               }
            }
         }
         catch (Throwable t) {
            t.printStackTrace();
         }
         
         if(logger == null) {
            logger = new SystemOutLogger(agentName);
            logger.warn("Unable to attach to Agent logger. Using SystemOutLogger");
         }
      }

      return logger;
   }
   
   private static Method getMethod(String className, String methodName) {
      Method method = null;
      try {
         // Loads without running static initializers; any failure is swallowed and yields null,
         // which getLogger treats as the agent being absent.
         Class clazz = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
         method = clazz.getMethod(methodName, EMPTY_CLASS_ARRAY);
      } catch (Throwable e) {}
      return method;
   }
}

package com.dorratra.fieldext.epaplugins.logreader;

import com.dorratra.fieldext.epaplugins.logreader.column.ColumnDataLogReader;
import com.dorratra.fieldext.epaplugins.logreader.column.HashedColumnDataLogReader;
import com.dorratra.fieldext.epaplugins.logreader.match.RegexMatchCountLogReader;
import com.dorratra.fieldext.epaplugins.logreader.match.SimpleMatchCountLogReader;
import com.dorratra.fieldext.util.logger.ILogger;
import com.dorratra.fieldext.util.logger.LogFactory;
import com.dorratra.fieldext.util.logger.SystemOutLogger;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Iterator;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * LogReaderPlugIn monitors log files and rolls a variety of metrics from them.
 */
public class LogReaderPlugIn
{
    /** {@code ILogger} object, initialized by the PlugIn */
    private static ILogger logger;

    /** Map of type to class */
    private static HashMap<String, Class> typeToClassMap = new HashMap<String, Class>();

    /** {@code PrintStream} passed to the PlugIn */
    private PrintStream ps;
    
    /** Name of the configuration file to be used */
    private String configFileName = "logreader-config.xml";

    /** Configuration {@code Document} */
    private Document configDoc;

    /**Top metric node */
    private String topMetricNode = "";

    // Initialize the type-to-class Map
    static
    {
        // Keys are uppercase because getClassFromType uppercases the configured type. Type
        // matching is therefore case-insensitive, except for "custom", which is checked
        // separately.
        typeToClassMap.put("COLUMNDATA", ColumnDataLogReader.class);
        typeToClassMap.put("HASHCOLUMN", HashedColumnDataLogReader.class);
        typeToClassMap.put("SIMPLEMATCHCOUNT", SimpleMatchCountLogReader.class);
        typeToClassMap.put("REGEXMATCHCOUNT", RegexMatchCountLogReader.class);
    }

    /**
     * Constructs a new LogReaderPlugIn.   If <code>args.length &gt; 0</code>
     * then <code>args[0]</code> is used as the name of the configuration
     * file. Otherwise the default configuration file name is used.
     * 
     * @param args - arguments passed to the PlugIn via the commandline
     * @param _ps - {@code PrintStream} used to pass info to the Agent
     * @param useAgentLogger - use the agent's logger instead of System.out
     */
    public LogReaderPlugIn(String[] args, PrintStream _ps, boolean useAgentLogger)
    {
        this.ps = _ps;

        // get config filename if provided

        if (args.length > 0)
        {
            this.configFileName = args[0];
        }

        // check for existence of our Logger class
        // and create it if not there

        if (logger == null)
        {
            // The logger is static and created only once per JVM. Later instances keep the first
            // instance's choice of useAgentLogger.
            if (useAgentLogger)
            {
                logger = LogFactory.getLogger("[LogReader]");
            }
            else
            {
                logger = new SystemOutLogger("[LogReader]");
            }
        }

        logger.info("Remote JMX Poller - Release 1.2 02/20/2011");
        logger.info("Copyright(c) 2011 Example Corp.");
        logger.info("Support - contact support(at)example.com");
    }

    /**
     * Returns the {@code ILogger} implementing object
     * @return {@code ILogger} object
     */
    public ILogger getLogger()
    {
        return logger;
    }

    /**
     * Loads the configuration data for LogReader into {@code this.configDoc}.
     * Used by the PlugIn to initialize each log file to be monitored
     * 
     * @return {@code Document} object containing configuration data
     */
    public Document loadConfig()
    {
        Document retval = null;
        File configFile = new File(this.configFileName);

        try
        {
            SAXBuilder builder = new SAXBuilder();
            // Do not resolve external entities or DTDs
            builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            retval = builder.build(configFile);
        }
        catch (JDOMException ex)
        {
            logger.error(configFile + " is not well-formed XML"); 
            logger.error(ex.getMessage());
        }
        catch (IOException ex)
        {
            logger.error("Unable to load config file " + ex.getMessage());
        }

        // configDoc is replaced only on success. A failed reload keeps the previous document but
        // still returns null.
        if (retval != null)
        {
            this.configDoc = retval;
        }
        
        return retval;
    }

    /**
     * Returns the top metric node
     * @return String - the top metric node
     */
    public String getTopMetricNode()
    {
        return this.topMetricNode;
    }
    
    /**
     * <p>Kicks off the monitoring process.
     * 
     * <p>First, the method extracts the top MetricNode specified in {@code this.configDoc}, then
     * for each of the {@code LogReader} entries:
     * <ol>
     * <li>the type is extracted</li>
     * <li>the class name is determined from the type</li>
     * <li>an instance of the {@code ALogReader} sub-class is created and called</li>
     * </ol>
     * After all {@code ALogReader}'s have been started, the method sleeps forever.
     */

    public void processAll()
    {
        // loadConfig must have succeeded first, or configDoc is null here.
        Element root = this.configDoc.getRootElement();
        // topMetricNode is read before ALogReader.init so every reader gets the prefix.
        this.topMetricNode = root.getAttributeValue("topMetricNode", "");
        Iterator logReaders = root.getChildren("LogReader").iterator();
        
        if (!logReaders.hasNext())
        {
            logger.warn("No LogReader entries found in config file - exiting");
            return;
        }

        // Must run before any reader is built, because ALogReader constructors read the static
        // logger and topMetricNode.
        ALogReader.init(topMetricNode, this.getLogger());

        while (logReaders.hasNext())
        {
            Element logReader = (Element)logReaders.next();
            this.startLogReader(logReader);
        }
        // Keeps the calling thread here for good. The reader threads do their work.
        while (true)
        {
            try
            {
                Thread.sleep(60000L);
            }
            catch (InterruptedException e)
            {
            }
        }
    }

    /**
     * Creates the appropriate {@code ALogReader} based on the readerType specified
     * and runs it as a thread.
     * 
     * @param logReaderConfig - {@code Element} of configuration data
     */
    private void startLogReader(Element logReaderConfig)
    {
        // A missing type skips only this entry. The other readers still start.
        String readerType = logReaderConfig.getAttributeValue("type", "");
        if ("".equals(readerType))
        {
            this.getLogger().error("Missing type for LogReader");
            return;
        }

        // instantiate LogReader of specified type

        ALogReader logReader = null;
        try
        {
            // "custom" is matched case-sensitively. It takes a fully qualified class name from the
            // class attribute; a missing one is a class that is not found.
            if ("custom".equals(readerType))
            {
                logReader = this.loadLogReader(logReaderConfig.getAttributeValue("class", ""), logReaderConfig);
            }
            else
            {
                logReader = this.loadLogReader(this.getClassFromType(readerType), logReaderConfig);
            }
        }
        catch (LogReaderInitializationFailedException ex)
        {
            logger.error(ex.getMessage());
            return;
        }

        // run our reader as a thread so it can continue to process
        // and we can go about our merry way!
        
        Thread t = new Thread(logReader);
        // Non-daemon, so the JVM stays up while any reader thread runs.
        t.setDaemon(false);
        t.start();
        
        this.getLogger().info("Started " + readerType + " LogReader for file " +
                logReaderConfig.getAttributeValue("sourceFile"));
    }
    
    /**
     * Returns an {@code ALogReader} or subclass thereof based on the provided class name.
     * The method will throw a {@code LogReaderInitializationFailedException} if it does
     * not understand the className.
     * 
     * @param className - String name of class to be instantiated
     * @param configData - {@code Element} of configuration data
     * @return {@code ALogReader} object
     * @throws {@code LogReaderInitializationFailedException} if the provided class name 
     *          is not understood
     */
    private ALogReader loadLogReader(String className, Element configData)
            throws LogReaderInitializationFailedException
    {
        Class logReaderClass;
        try
        {
            logReaderClass = Class.forName(className);
        }
        catch (ClassNotFoundException e)
        {
            throw new LogReaderInitializationFailedException("The class \"" + className + 
                    "\" was not found", e);
        }
        return this.loadLogReader(logReaderClass, configData);
    }
    
    /**
     * Returns an {@code ALogReader} or subclass thereof based on the provided 
     * {@code Class} object. 
     * 
     * @param logReaderClass - {@code Class} to be instantiated
     * @param logReaderConfig - {@code Element} of configuration data
     * @return {@code ALogReader} object
     * @throws {@code LogReaderInitializationFailedException} if the class cannot
     *          be instantiated as an {@code ALogReader}
     */
    private ALogReader loadLogReader(Class logReaderClass, Element logReaderConfig)
        throws LogReaderInitializationFailedException
    {
        /*
         * Constructor which takes an Element and a PrintStream as parameters.
         */

        ALogReader logReader = null;

        if (logReaderClass == null)
        {
            throw new LogReaderInitializationFailedException("LogReader class is null");
        }

        String className = logReaderClass.getName();

        // get constructor and return instance created

        try
        {
            Class[] parameterTypes =
            {
                Element.class, PrintStream.class
            };

            // Only a public (Element, PrintStream) constructor is found, so custom readers must
            // declare one.
            Constructor constructor = logReaderClass.getConstructor(parameterTypes);

            if (constructor != null)
            {
                Object constructorParameters[] =
                {
                    logReaderConfig, this.ps
                };

                // A constructor that throws arrives wrapped in InvocationTargetException. That is
                // handled by the Throwable branch below. A class that is not an ALogReader fails
                // the cast.
                logReader = (ALogReader) constructor.newInstance(constructorParameters);
            }
        }
        catch (ClassCastException e)
        {
            throw new LogReaderInitializationFailedException("\"" + className + 
                    "\" is not a subclass of \"ALogReader\"", e);
        }
        catch (NoSuchMethodException e)
        {
            throw new LogReaderInitializationFailedException(
                "The constructor with parameters (PrintStream, String, Properties) " +
                "was not found for class \"" + className + "\"", e);
        }
        catch (InstantiationException e)
        {
            throw new LogReaderInitializationFailedException(
                "Could not create an instance of class \"" + className + "\"", e);
        }
        catch (IllegalAccessException e)
        {
            throw new LogReaderInitializationFailedException(
                "Could not access constructor with parameters (PrintStream, String, Properties) " +
                "of class \"" + className + "\"", e);
        }
        catch (Throwable e)
        {
            // The stack trace goes to ps, the agent stream, not to the logger.
            e.printStackTrace(this.ps);
            throw new LogReaderInitializationFailedException(
                "Could not create an instance of the LogReader \"" + className + "\"" +
                " because " + (e instanceof InvocationTargetException ? e.getCause() : e).getMessage(), e);
        }

        return logReader;
    }

    /**
     * Returns the class that should be used to process this type of log
     * file or throws a {@code LogReaderInitializationFailedException} for an
     * unrecognized type.
     * @param readerType
     * @return the {@code ALogReader} class registered for the type
     */
    private Class getClassFromType(String readerType)
    {
        Class readerClass = typeToClassMap.get(readerType.toUpperCase());
        if (readerClass == null)
        {
            throw new LogReaderInitializationFailedException("Unable to find class for type '" + readerType + "'");
        }
        return readerClass;
    }

    /**
     * Main thread. Creates a new LogReaderPlugin and starts it. The PlugIn
     * will continue running until killed.
     * 
     * @param args
     */
    public static void main(String[] args)
    {
        // Standalone run: metrics go to System.out and logging uses SystemOutLogger.
        main(args, System.out, false);
    }

    /**
     * Main thread. Creates a new LogReaderPlugin and starts it. The PlugIn
     * will continue running until killed.
     * 
     * @param args - arguments passed to the PlugIn via the commandline
     * @param ps - {@code PrintStream} used to pass info to the Agent
     */
    public static void main(String[] args, PrintStream ps)
    {
        // Entry point when run by the agent: uses the agent's logger.
        main(args, ps, true);
    }
    
    /**
     * Main thread. Creates a new LogReaderPlugin and starts it. The PlugIn
     * will continue running until killed.
     * 
     * @param args - arguments passed to the PlugIn via the commandline
     * @param ps - {@code PrintStream} used to pass info to the Agent
     * @param useAgentLogger - {@code boolean}
     */
    public static void main(String[] args, PrintStream ps, boolean useAgentLogger)
    {
        LogReaderPlugIn plugIn = new LogReaderPlugIn(args, ps, useAgentLogger);

        // get info about what files to monitor and exit if we don't
        // have a configuration file

        if (plugIn.loadConfig() == null)
        {
            // A missing or malformed config ends here without starting any reader.
            return;
        }

        // Wait 10 seconds before starting the readers

        try
        {
            // Readers start 10 seconds after the config loads.
            Thread.sleep(10000);
        }
        catch (InterruptedException e)
        {
        }

        // Call the method to start the processing.  This method runs as
        // an infinite loop - once it ends, it is no longer possible to
        // do anything else in the main thread.  Therefore, this must be
        // the last call in the method

        plugIn.processAll();
    }
}

package com.dorratra.fieldext.epaplugins.logreader;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.dorratra.fieldext.epaplugins.EPAConstants;
import com.dorratra.fieldext.util.logger.ILogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Element;

/**
 * {@code ALogReader} is the abstract base class responsible for monitoring
 * log files which are concurrently being updated by processes not under the
 * control of the process executing the {@code ALogReader}
 */
public abstract class ALogReader implements EPAConstants, Runnable
{

    /** {@code PrintStream} used by EPAgent to communicate with the PlugIns */
    protected PrintStream ps;

    /** {@code File} object representing the log file to monitor */
    protected File logFileToMonitor;

    /**{@code ILineProcessor} which evaluates each line in the log file*/ 
    protected ILineProcessor lineProcessor;

    /**{@code Element} of configuration data for the {@code ALogReader} */ 
    private Element configData;

    /** {@code HashMap<String, String>} of {@code ALogReader}-specific parameters */
    private HashMap<String, String> readerParms;
    
    /** Metric Node */
    private String metricNode;

    /** Use to store previous values for lines which provide running tallies */
    private HashMap<String, Integer> prevValues = new HashMap<String, Integer>();

    /** Used to decide whether to record the metric delta */
    private boolean isDelta = false;

    /** Flag indicating the {@code ALogreader} is using a command as input */
    protected boolean isCmdInput = false;

    /**
     * Checked by the read loop in processLogFile and by run, and set from another thread through
     * setBreakFlag. Once set, the running pass ends and run opens no new reader.
     */
    private volatile boolean breakFlag = false;

    /** Command to be executed - isCmdInput must be {@code true} */
    protected String cmdString = "";

    /** The local command process of the current pass, ended when the pass ends */
    private Process cmdProcess;

    /** Max number of times to retry a log file before giving up */
    protected int maxReaderRetries = 60;

    /** Top Metric Node for the {@code PlugIn} */
    private static String topMetricNode = "";

    /** {@code ILogger} object */
    private static ILogger logger;
    //SSH Info
    Element remoteConnection;
    /**
     * True only when the config has a RemoteConnection child. It switches getReader to SSH and
     * stops processLogFile from skipping to EOF.
     */
    private Boolean isRemote=false;
    JSch jsch;
    Session sshSession=null;
    Channel sshChannel=null;

    /**
     * Constructs a new {@code ALogReader} and initializes its state. The 
     * {@code configData} is parsed for parameters indicating the log file to monitor, 
     * the maximum number of retries, the {@code metricNode} in which to record 
     * the result of the {@code ALogReader}'s metrics, and an optional array of 
     * {@code ALogReader}-specific parameters.
     * 
     * @param _configData
     * @param _ps
     */
    public ALogReader(Element _configData, PrintStream _ps)
    {
        this.ps = _ps;
        this.configData = _configData;
        // sourceFile is required. The value "command", in any case, means the output of the
        // command attribute is read instead of a file.
        String logFileName = configData.getAttributeValue("sourceFile", "");
        if (logFileName.equals(""))
        {
            throw new LogReaderInitializationFailedException("'sourceFile' attribute is missing or empty for LogReader");
        }

        // The SSH session is opened here, during construction. If it fails, sshSession stays null
        // and every later getReader attempt returns null.
        remoteConnection = _configData.getChild("RemoteConnection");
        if (remoteConnection != null) {
            this.isRemote = true;
            initRemoteConnection(remoteConnection);
        }
        // In command mode logFileToMonitor stays null, so file checks must stay behind isCmdInput.
        if (logFileName.equalsIgnoreCase("command"))
        {
            this.isCmdInput = true;
            this.cmdString = configData.getAttributeValue("command","");
        }
        else
        {
            this.logFileToMonitor = new File(logFileName);
        }

        // topMetricNode is the static value set by init. An empty part is dropped: "Logs" and
        // "App" give "Logs|App", "" and "App" give "App".
        metricNode = concatMetricNodes(topMetricNode,configData.getAttributeValue("metricNode", ""));

        // Only the exact lowercase string "true" turns delta on.
        if (_configData.getAttributeValue("delta", "false").equals("true"))
        {
            this.isDelta = true;
        }

        // No default is passed, so null means the attribute is absent and 60 stays. With the
        // 30-second wait in run, 60 retries is about 30 minutes.
        String retryParm = _configData.getAttributeValue("maxRetries");
        if (retryParm != null)
        {
            try
            {
                this.maxReaderRetries = Integer.parseInt(retryParm);
            }
            catch (NumberFormatException ex)
            {
                logger.warn("Invalid value '" + retryParm + "' specified for "
                        + "maxRetries.  Using default value of " + this.maxReaderRetries);
            }
        }
        // readerParms must be filled before initLineProcessor, because subclasses may read
        // parameters there.
        initReaderParms();
        initLineProcessor();
    }

    /** 
     * The {@code initLineProcessor} method must be implemented by all sub-classes.
     * The method is responsible for setting the {@code lineProcessor} variable providing
     * the ILineProcessor that will be called for each line of the log file
     */
    protected abstract void initLineProcessor() throws LogReaderInitializationFailedException;

    /**
     * Sets an internal flag to exit the tail of the file and then exit.
     * Should call to allow a soft exit of the agent or plugin.
     */
    public void setBreakFlag() {
        this.breakFlag=true;
    }

    /**
     * Implements a "unix-like"/linux tail-like behavior and hence loops until
     * the break flag is set or, for command input, the command output ends.
     * During the loop, the {@code ALogReader}'s {@code ILineProcessor} will be
     * called for each line in the log file.
     */
    public void processLogFile(BufferedReader reader)
    {
        String rec;
        boolean startAtTop = "true".equalsIgnoreCase(getReaderParm("startAtTop", "false"));
        // A non-numeric linedelay throws NumberFormatException here, before the try, so it
        // propagates out to run.
        int lineDelay = Integer.parseInt(getReaderParm("linedelay", "0"));

        try
        {
            rec = null;
            // A local file is read to EOF first, so only lines appended after start-up are
            // processed. Command output and remote "tail -f" output are read from their first
            // line.
            if (!isCmdInput && !startAtTop && !isRemote)
            {
                logger.debug("Starting at EOF...");
                while ((rec = reader.readLine()) != null)
                {
                }
            }

            logger.debug("Waiting for Data...");
            rec = reader.readLine();

            while (!breakFlag)
            {
                // For a file, null only means no more data yet. The outer loop waits and reads
                // again.
                while (rec != null && !breakFlag)
                {
                    lineProcessor.process(rec);
                    if (lineDelay > 0)
                    {
                        this.waitMillis(lineDelay);
                    }
                    rec = reader.readLine();
                }
                // tick runs once per drained batch, even when no line arrived.
                lineProcessor.tick();
                if (breakFlag)
                {
                    break;
                }
                // For command input, null after the 5-second wait means the output has ended. run
                // then starts the command again.
                if (isCmdInput)
                {
                    waitSeconds(5);
                    rec = reader.readLine();
                    if (rec == null) 
                    {
                        break;
                    }
                }
                else
                {
                    logger.debug("EOF reached.  Waiting 10 seconds");
                    // Files are polled every 10 seconds. This pass only ends through breakFlag or
                    // an exception.
                    this.waitSeconds(10);
                    rec = reader.readLine();
                }
            }
        }
        catch (Throwable e)
        {
            // Any Throwable, including one from the line processor, ends this pass only. run then
            // opens a new reader.
            getLogger().error(e.getMessage(), e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (IOException e)
                { // ignore
                }
            }
            // The exec channel is closed so the remote tail or command does not keep running after
            // the pass.
            if (this.isRemote && this.sshChannel != null) {
                try
                {
                    getLogger().debug("Disconnecting Channel");
                    this.sshChannel.disconnect();
                }
                catch (Exception e)
                { // ignore
                }
            }
            // Likewise a local command is ended with its pass.
            if (this.cmdProcess != null)
            {
                this.cmdProcess.destroy();
            }
        }
        getLogger().debug("Ending processLogFile()");
    }

    /**
     * Initializes the {@code HashMap} of parameters.
     */
    private void initReaderParms()
    {
        this.readerParms = new HashMap<String, String>();
        Element readerParmsElem = configData.getChild("ReaderParms");
        if (readerParmsElem == null)
        {
            return;
        }
        // A later ReaderParm with the same name overwrites an earlier one. A missing value
        // attribute stores null, which getReaderParm(name, default) turns into the default.
        List theParms = readerParmsElem.getChildren("ReaderParm");
        Iterator itr = theParms.iterator();
        while (itr.hasNext())
        {
            Element elem = (Element) itr.next();
            readerParms.put(elem.getAttributeValue("name"), elem.getAttributeValue("value"));
        }
    }

    /**
     * Returns the value for specified parameter, or {@code null} if no such
     * parameter has been specified.
     * 
     * @param parmName - the name of the parameter
     * @return String value of the parameter
     */
    public String getReaderParm(String parmName)
    {
        return this.readerParms.get(parmName);
    }

    /**
     * Returns {@code true} if the {@code ALogReader} is configured to compute metrics
     * as a delta from their previous value.
     * @return boolean
     */
    public boolean isDelta()
    {
        return this.isDelta;
    }

    /**
     * Returns the value for specified parameter or the default value if no such 
     * parameter has been specified.
     * 
     * @param parmName - the name of the parameter
     * @param defaultVal - the default String value of the parameter
     * @return String value of the parameter
     */
    public String getReaderParm(String parmName, String defaultVal)
    {
        String value = this.readerParms.get(parmName);
        if (value == null)
        {
            value = defaultVal;
        }
        return value;
    }

    /**
     * Sets the static logger variable and the top metric node for all {@code ALogReader}s
     * This method must be called before any {@code ALogReader}s are instantiated.
     * 
     * @param _topMetricNode - the top-level metric node as specified in the configuration file
     * @param _logger - the {@code ILogger} object instantiated by the PlugIn
     */
    public static void init(String _topMetricNode, ILogger _logger)
    {
        // Must run before any constructor, because the constructor reads topMetricNode and logger.
        topMetricNode = _topMetricNode;
        logger = _logger;
    }

    /**
     * Returns the {@code ILogger} object for this agent or plugin.
     * @return ILogger object
     */
    public ILogger getLogger()
    {
        return logger;
    }

    /**
     * Sets the MetricNode for this {@code ALogReader}.  The input is not concatenated
     * with the topMetricNode. 
     * @param nodeName - String name of MetricNode
     */
    public void setMetricNode(String nodeName)
    {
        // Unlike the constructor, this does not prefix topMetricNode.
        this.metricNode = nodeName;
    }

    /**
     * Returns the MetricNode for this {@code ALogReader}
     * @return String name of the MetricNode
     */
    public String getMetricNode()
    {
        return this.metricNode;
    }

    /**
     * Returns the {@code ALogReader}'s {@code configData} {@code Element}
     * @return Element object containing configData
     */
    public Element getConfigData()
    {
        return this.configData;
    }

    /**
     * Returns a {@code HashMap} of the {@code ALogReader}'s parameters and values
     * @return {@code HashMap<String, String>} of parameters and values
     */
    public HashMap<String, String> getReaderParms()
    {
        return this.readerParms;
    }

    /**
     * Returns the new value for the specified delta metric as an Integer formatted
     * as a String
     * 
     * @param metricName - String name of the metric
     * @param curValue - int value of the metric
     * @return Integer value of the calculated delta, formatted as a String
     */
    public String getNewValue(String metricName, int curValue)
    {
        // The first value seen for a name returns "0" and only records the baseline. Example:
        // previous 100, current 130 gives "30". A later 90 gives "0".
        int newValue = 0;

        if (prevValues.containsKey(metricName))
        {
            newValue = curValue - prevValues.get(metricName);
            if (newValue < 0)
            {
                newValue = 0;
            }
        }

        // The baseline is always replaced, also after a drop, so 90 becomes the next reference.
        prevValues.put(metricName, curValue);
        return Integer.toString(newValue);
    }

    /**
     * This method is provided in order to allow {@code ALogReader} objects
     * to programitically define or reset their {@code ILineProcessor}
     * @param _lineProcessor
     * @return {@code ILineProcessor} object just set
     */
    public ILineProcessor setLineProcessor(ILineProcessor _lineProcessor)
    {
        this.lineProcessor = _lineProcessor;
        return this.lineProcessor;
    }

    /**
     * Concatenates two MetricNode names together using the "|" delimiter
     * @param part1
     * @param part2
     * @return the concatenated MetricNode name
     */
    public String concatMetricNodes(String part1, String part2)
    {
        // Both parts must be non-null. Only one "|" is added between them.
        if (part1.equals(""))
        {
            return part2;
        }
        else if (part2.equals(""))
        {
            return part1;
        }
        return part1 + "|" + part2;
    }

    /**
     * This method can be run via a {@code Thread.start()} invocation, or via the
     * parent thread. Starting as a thread is recommended.
     */
    @Override
    public void run()
    {

        int retryCnt = 0;
        // cmdDelay is in seconds. A non-numeric value throws before the loop starts.
        int cmdDelay = Integer.parseInt(this.getReaderParm("cmdDelay", "0"));

        // retryCnt counts only consecutive failures to open a reader. Any successful open resets
        // it, so the reader keeps running as long as its source opens, until setBreakFlag.
        while (retryCnt < this.maxReaderRetries && !breakFlag)
        {
            // tick also runs before each open attempt, including attempts that fail.
            lineProcessor.tick();
            BufferedReader reader = getReader();

            if (reader != null)
            {
                this.processLogFile(reader);
                // Example: cmdDelay 20 waits 15 seconds, cmdDelay 3 waits 0, and the default 0
                // waits 10.
                if (this.isCmdInput)
                {
                    // Wait for specified time less 5 seconds.  This
                    // adjusts for the fact that processLogFile
                    // automatically waits 5 seconds before returning

                    this.waitSeconds(cmdDelay == 0 ? 10 : Math.max(cmdDelay - 5,0));
                }
                retryCnt = 0;
            }
            else
            {
                getLogger().verbose("Reader is null - waiting 30 seconds to try again");
                this.waitSeconds(30);
                retryCnt++;
            }
        }
        if (retryCnt >= this.maxReaderRetries)
        {
            logger.error("Exiting logReader due to too many retries on non-existent log file");
        }
    }

    /**
     * Returns a BufferedReader on the sourceFile for the {@code ALogReader}
     * 
     * @return BufferedReader
     */
    protected BufferedReader getReader()
    {
        BufferedReader theReader = null;
        logger.debug("Is Remote: "+this.isRemote.toString());
        // A remote file is followed with "tail -f" over SSH. Backslashes become "/" so
        // Windows-style paths form a Unix path.
        if(this.isRemote){
            try {
                String commandToRun;
                String remoteLogFile="";
                if(isCmdInput){
                    commandToRun = this.cmdString;
                }else{
                    remoteLogFile = logFileToMonitor.toString().replace('\\', '/');
                    // Checked first so a missing remote file returns null and counts as a retry in
                    // run.
                    if(!remoteFileExists(remoteLogFile)) {
                        logger.warn("Remote log file \"" + logFileToMonitor.getAbsolutePath() + "\" does not exist");
                        return null;
                    }
                    commandToRun = "tail -f "+remoteLogFile;
                }
                // At most one exec channel per reader is open: the previous one is closed before a
                // new one.
                if(sshChannel != null){
                    sshChannel.disconnect();
                }
                // If the session failed to open, sshSession is null. The exception this causes is
                // caught below, and run counts a retry.
                sshChannel = sshSession.openChannel("exec");
                logger.info("Running command: "+commandToRun);
                ((ChannelExec)sshChannel).setCommand(commandToRun);
                sshChannel.setInputStream(null);
                ((ChannelExec)sshChannel).setErrStream(System.err);
                // The stream is taken before connect() so output produced right after connecting
                // is captured.
                theReader = new BufferedReader(new InputStreamReader(sshChannel.getInputStream()));
                sshChannel.connect(5000);
            } catch (Exception e) {
                logger.error("SSH Error: "+e.toString());
                if (this.sshChannel != null) {
                    this.sshChannel.disconnect();
                }
                return null;
            }
        }
        else
        {
            try
            {
                if (isCmdInput)
                {
                    logger.debug("Executing command - '"+cmdString+"'");
                    // cmdString is split on whitespace, as Runtime.exec does, without a shell, so pipes
                    // and redirection are passed as plain arguments. Its errors go to System.err.
                    cmdProcess = new ProcessBuilder(StringSplitter.split(cmdString, " \t\n\r\f"))
                        .redirectError(ProcessBuilder.Redirect.INHERIT).start();
                    theReader = new BufferedReader(new InputStreamReader(cmdProcess.getInputStream()));
                }
                else if (logFileToMonitor.exists() && logFileToMonitor.isFile())
                {
                    theReader = new BufferedReader(new FileReader(logFileToMonitor));
                }
                else
                {
                    if (!logFileToMonitor.exists())
                    {
                        logger.warn("Log file \"" + logFileToMonitor.getAbsolutePath() +
                                "\" does not exist");
                    }
                    else
                    {
                        logger.warn("Filesystem object \"" + logFileToMonitor.getAbsolutePath() +
                        "\" is not a file");
                    }
                    return null;
                }
            }
            catch (IOException ex)
            {
                logger.error(ex.getMessage(), ex);
                return null;
            }
        }
        return theReader;
    }

    /**
     * <p>
     * Method to enable printing of metric string to the
     * <code>PrintStream ps</code> object. The metric is written with the
     * given <code>type</code>.
     * </p>
     * 
     * @param type
     * @param name
     * @param value
     */
    public void printMetric(String type, String name, String value)
    {
        String metricString = "<metric type=\"" + type + "\" name=\"" + name
            + "\" value=\"" + value + "\"/>";
        // Several reader threads share ps. Locking on it keeps each metric on its own whole line.
        synchronized(ps)
        {
            ps.println(metricString);
        }
        logger.debug("Recording " + metricString);
    }

    /**
     * <p>
     * Method to enable printing of an event string to the <code>PrintStream ps</code> object.
     * Each entry of <code>params</code> is a <code>name=value</code> pair.
     * </p>
     *
     * @param resource - The Metric Node name of the event.
     * @param startTime - The timestamp of the event.
     * @param duration - The number of milliseconds that the event took.
     * @param params - The event parameters as <code>name=value</code> strings.
     */
    public void printEvent(String resource, long startTime, int duration, String[] params)
    {
        // Layout: [0] is the opening tag, [1..n] are the params, [n+1] is the closing tag. Two
        // params give four entries.
        String[] eventString = new String[params.length + 2];

        eventString[0] = "<event resource=\"" + resource + "\" " +
                "startTime=\"" + startTime + "\" " +
                "duration=\"" + duration + "\">";

        for (int i = 0; i < params.length; i++)
        {
            // A param without "=" throws ArrayIndexOutOfBoundsException. "a=b=c" yields value "b",
            // and the rest is dropped.
            String[] paramArray = params[i].split("=");
            eventString[i + 1] = "<param name=\"" + paramArray[0] + "\" value=\"" + paramArray[1] + "\"/>";
        }

        eventString[params.length + 1] = "</event>";

        String outString = "";
        for (String thisString : eventString)
        {
            outString = outString.concat(thisString);
        }
        
        synchronized(ps)
        {
            ps.println(outString);
        }
        logger.debug("Recording " + outString);
    }

    /**
     * Delays execution of process for defined <code>seconds</code>.
     * 
     * @param seconds to wait for
     */
    public void waitSeconds(int seconds)
    {
        try
        {
            // Interrupts are swallowed, so interrupting the thread does not stop a reader. Use
            // setBreakFlag.
            Thread.sleep(seconds * 1000);
        }
        catch (InterruptedException ex)
        {
        }
    }

    /**
     * Delays execution of process for defined <code>millis</code>.
     * 
     * @param millis to wait for
     */
    public void waitMillis(int millis)
    {
        try
        {
            Thread.sleep(millis);
        }
        catch (InterruptedException ex)
        {
        }
    }
    public Boolean getIsRemote() {
        return isRemote;
    }

    public void setIsRemote(Boolean inBool) {
        this.isRemote=inBool;
    }

    /**
     * Opens the SSH session described by the RemoteConnection element.
     * @param _configData
     */

    private void initRemoteConnection(Element _configData) {  // Set up SSH information. 
        this.jsch = new JSch();
        String remoteHost = _configData.getAttributeValue("host", "");
        // Port must be an integer. A missing or empty port throws NumberFormatException out of the
        // constructor.
        int remotePort = Integer.parseInt(_configData.getAttributeValue("port", ""));
        LogReaderUserInfo userInfo = new LogReaderUserInfo();
        userInfo.setUser(_configData.getAttributeValue("user",""));
        userInfo.setPassword(_configData.getAttributeValue("pass","" ));
        
        try { //  Open the SSH Session.
            // known_hosts is loaded only if it exists. Host keys not found there are refused,
            // because LogReaderUserInfo.promptYesNo answers false.
            File knownHosts = new File(new File(System.getProperty("user.home"), ".ssh"), "known_hosts");
            if (knownHosts.isFile()) {
                this.jsch.setKnownHosts(knownHosts.getPath());
            }
            this.sshSession = jsch.getSession(userInfo.getUser(), remoteHost, remotePort);
            this.sshSession.setUserInfo(userInfo);
            // 10-second connect timeout. On any failure the session is set to null.
            this.sshSession.connect(10000);
        } catch (Exception e) {
            System.out.println("SSH Error: "+e.toString());
            this.sshSession=null;
        }
    }

    /**
     * Checks over the SSH session whether the given remote file exists.
     * @param testFile
     * @return Boolean
     */
    public Boolean remoteFileExists(String testFile) {
        // Any output line containing "yes" counts as found. Errors return false, so getReader
        // treats the file as missing.
        String testCommand = "test -e "+testFile+" && echo \"yes\" || echo \"no\"";
        Boolean testReturn=false;
        Channel testChannel = null;
        logger.info("Checking for file: "+testFile);
        try {
            testChannel = sshSession.openChannel("exec");
            ((ChannelExec)testChannel).setCommand(testCommand);
            testChannel.setInputStream(null);
            ((ChannelExec)testChannel).setErrStream(System.err);
            BufferedReader testReader = new BufferedReader(new InputStreamReader(testChannel.getInputStream()));
            testChannel.connect(10000);
            String testLine=null;
            while ((testLine = testReader.readLine()) != null) {
                if (testLine.contains("yes")) {
                    testReturn=true;
                    break;
                }
            }
            testChannel.disconnect();
            return testReturn;
        } catch(Exception e) {
            logger.error(e.getMessage(), e);
            if(testChannel != null)
                testChannel.disconnect();
            return false;
        }
    }
}

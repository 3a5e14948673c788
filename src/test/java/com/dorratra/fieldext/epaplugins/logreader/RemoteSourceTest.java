package com.dorratra.fieldext.epaplugins.logreader;

import static com.dorratra.fieldext.epaplugins.logreader.LogReaderTestSupport.*;
import static org.junit.Assert.*;

import com.dorratra.fieldext.epaplugins.logreader.column.ColumnDataLogReader;
import com.dorratra.fieldext.util.logger.SystemOutLogger;

import java.io.File;
import java.security.KeyPair;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The remote source over SSH (job 11), against an SSH server in this JVM on a loopback port that
 * runs commands through a shell and takes one user's password.
 */
public class RemoteSourceTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Capture metrics = new Capture();
    @Rule
    public StdOutCapture log = new StdOutCapture();

    private SshServer server;

    @Before
    public void startServer() throws Exception
    {
        server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets the system pick a free port; getPort gives the real one once the server has
        // started.
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(tmp.getRoot().toPath().resolve("hostkey")));
        server.setPasswordAuthenticator((user, pass, session) -> "reader".equals(user) && "secret".equals(pass));
        // Commands run as local processes, so the readers' tail -f and echo run on this machine.
        server.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
        server.start();
        // The readers look for known_hosts under user.home, so this decides which hosts they
        // accept.
        System.setProperty("user.home", tmp.newFolder("home").getPath());
    }

    @After
    public void stopServer() throws Exception
    {
        server.stop(true);
    }

    /** Writes the server's host key to known_hosts under the test's user.home */
    private void trustServer() throws Exception
    {
        // The server generated its key pair when it started, so the first key loaded is the one it
        // presents.
        KeyPair key = server.getKeyPairProvider().loadKeys(null).iterator().next();
        new File(System.getProperty("user.home"), ".ssh").mkdir();
        // A host on a port other than 22 is written as [host]:port in known_hosts, followed by its
        // public key.
        write(new File(System.getProperty("user.home"), ".ssh"), "known_hosts",
            "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(key.getPublic()) + "\n");
    }

    private String reader(String source, String node)
    {
        // Both entries carry the same command. Only the entry whose sourceFile is "command" runs
        // it; the other reads its file.
        return "<LogReader type=\"ColumnData\" sourceFile=\"" + source + "\" metricNode=\"" + node + "\" command=\"echo 9\">"
            + "<RemoteConnection host=\"127.0.0.1\" port=\"" + server.getPort() + "\" user=\"reader\" pass=\"secret\"/>"
            + "<ColumnGroup><ColumnData column=\"1\" type=\"IntCounter\" metric=\"N\"/></ColumnGroup></LogReader>";
    }

    @Test
    public void remoteFileAndCommandAreReadOverSsh() throws Exception
    {
        trustServer();
        File logFile = write(tmp.getRoot(), "remote.log", "4\n");
        start(config(tmp.getRoot(), reader(logFile.getPath(), "File") + reader("command", "Cmd")), metrics.ps);

        assertTrue(metrics.waitFor("<metric type=\"IntCounter\" name=\"Top|File:N\" value=\"4\"/>", 20));
        assertTrue(metrics.waitFor("<metric type=\"IntCounter\" name=\"Top|Cmd:N\" value=\"9\"/>", 20));
        // The remote file is read by running tail -f on the server.
        assertTrue(log.text().contains("Running command: tail -f " + logFile));
    }

    @Test
    public void missingRemoteFileOrUnknownHostKeyOpensNoReader() throws Exception
    {
        // Readers built directly need init first, which otherwise comes before processAll builds
        // them.
        ALogReader.init("Top", new SystemOutLogger("[Test]"));
        File missing = new File(tmp.getRoot(), "missing.log");
        // The constructor connects at once; with no known_hosts entry the host key is rejected and
        // the reader gets no input.
        ALogReader untrusted = new ColumnDataLogReader(element(reader(missing.getPath(), "Untrusted")), metrics.ps);
        assertNull(untrusted.getReader());
        assertTrue(log.text().contains("reject HostKey"));

        trustServer();
        ALogReader trusted = new ColumnDataLogReader(element(reader(missing.getPath(), "Missing")), metrics.ps);
        assertNull(trusted.getReader());
        // Once the key is trusted the connection succeeds, and the missing file is what stops the
        // reader; its path is logged in absolute form.
        assertTrue(log.text().contains("Remote log file \"" + missing.getAbsolutePath() + "\" does not exist"));
    }
}

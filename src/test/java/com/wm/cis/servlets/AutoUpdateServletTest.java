/*
 * Starts an SSH server with password login and SCP, serving a temporary updates folder with
 * version.properties, ReadMe.txt and CIS.zip. It also writes a known_hosts entry into a separate
 * user home so that clients accept the host key. One test runs UpdateDownloaderTimerTask in this
 * JVM; the other drives AjaxUpdater and AutoUpdateServlet of a separately started web program.
 * version rewrites the advertised version between requests, so the steps of the web test depend on
 * their order.
 */
package com.wm.cis.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.cis.CISTestSupport;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.timer.UpdateDownloaderTimerTask;

import java.io.File;
import java.io.FileOutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.scp.server.ScpCommandFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The auto-update against an SSH update server on port 22 of this machine: the check, the daily
 * download and the update, which unpacks CIS.zip over the CIS home.
 */
public class AutoUpdateServletTest {

    private static SshServer sshd;

    private static File updates;

    private static File userHome;

    @BeforeClass
    public static void startUpdateServer() throws Exception {
        File base = Files.createTempDirectory("cis-updates").toFile();
        updates = new File(base, "updates");
        userHome = new File(base, "user");
        sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        // The settings give only a host name, so clients reach the server on the default SSH port.
        sshd.setPort(22);
        // The RSA host key is generated into the temporary folder.
        SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(new File(base, "hostkey").toPath());
        keys.setAlgorithm("RSA");
        sshd.setKeyPairProvider(keys);
        // Only the one user and password that settings() supplies are accepted.
        sshd.setPasswordAuthenticator((user, password, session) -> "cis".equals(user) && "secret".equals(password));
        // Lets clients copy files over SCP.
        sshd.setCommandFactory(new ScpCommandFactory());
        sshd.start();
        // Reads back the generated key so that the known_hosts line matches it; the host name
        // localhost must equal the ftpServer setting.
        PublicKey hostKey = keys.loadKeys(null).iterator().next().getPublic();
        FileUtils.writeStringToFile(new File(userHome, ".ssh/known_hosts"), "localhost " + PublicKeyEntry.toString(hostKey) + "\n",
                StandardCharsets.UTF_8);

        // The server advertises 2.0 and ships a zip whose updated.txt contains "2.0", which the
        // update test looks for after unpacking.
        version("2.0");
        FileUtils.writeStringToFile(new File(updates, "ReadMe.txt"), "What is new in 2.0", StandardCharsets.UTF_8);
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(updates, "CIS.zip")));
        zip.putNextEntry(new ZipEntry("updated.txt"));
        zip.write("2.0".getBytes(StandardCharsets.UTF_8));
        zip.close();
    }

    @AfterClass
    public static void stopUpdateServer() throws Exception {
        sshd.stop();
    }

    private static void version(String version) throws Exception {
        FileUtils.writeStringToFile(new File(updates, "version.properties"), "cis.version=" + version + "\n", StandardCharsets.UTF_8);
    }

    /**
     * The ftp-named settings point at the SSH server; the folder path ends in "/".
     */
    private static String settings() {
        return "ftpServer=localhost\nftpUpdateFolder=" + updates + "/\nftpUser=cis\nftpPass=secret\n";
    }

    @Test
    public void theDailyDownloadFetchesTheNewBuild() throws Exception {
        // Makes SSH clients in this JVM read the known_hosts file written above.
        System.setProperty("user.home", userHome.getPath());
        CISTestSupport.startStaf();
        File home = CISTestSupport.newHome("download");
        FileUtils.writeStringToFile(new File(home, "user.properties"), settings(), StandardCharsets.UTF_8);
        // Loads the settings and fixes paths such as READ_ME_FILE and LATEST_CIS_FILE that the
        // assertions read.
        CISConstants.initializeVariables(home.getPath(), CISConstants.JETTY_STAF_HANDLE, null, null);

        // a download that fails ends that check alone, not the timer of every later one
        FileUtils.writeStringToFile(new File(home, "user.properties"), settings().replace("ftpPass=secret", "ftpPass=wrong"),
                StandardCharsets.UTF_8);
        new UpdateDownloaderTimerTask().run();
        FileUtils.writeStringToFile(new File(home, "user.properties"), settings(), StandardCharsets.UTF_8);
        // With the correct password restored, this run fetches ReadMe.txt and the new CIS.zip.
        new UpdateDownloaderTimerTask().run();

        assertEquals("What is new in 2.0", FileUtils.readFileToString(new File(CISConstants.READ_ME_FILE), StandardCharsets.UTF_8));
        assertTrue(new File(CISConstants.LATEST_CIS_FILE).isFile());
    }

    @Test
    public void theWebProgramChecksDownloadsAndUpdates() throws Exception {
        File home = CISTestSupport.newHome("update");
        FileUtils.writeStringToFile(new File(home, "user.properties"), settings(), StandardCharsets.UTF_8);
        int port = CISTestSupport.freePort();
        String url = "http://localhost:" + port;
        // The web program gets its own user.home so it finds the same known_hosts.
        Process web = CISTestSupport.startWebProgram(home, port, "-Duser.home=" + userHome);
        try {
            // Expects true while 2.0 is advertised and false once 1.0 is, so the answer follows
            // version.properties.
            assertEquals("true", CISTestSupport.get(url + "/AjaxUpdater?action=isNewCISBuildAvailable"));
            version("1.0");
            assertEquals("false", CISTestSupport.get(url + "/AjaxUpdater?action=isNewCISBuildAvailable"));
            assertTrue(CISTestSupport.get(url + "/AutoUpdateServlet?userAction=Check&ftpServer=localhost&ftpUser=cis&ftpPass=secret"
                    + "&ftpUpdateFolder=" + updates + "/").contains("already updated"));
            version("2.0");

            // Keeps the session cookie across Check, download and Update, which share servlet
            // session state; it is reset in finally.
            CookieHandler.setDefault(new CookieManager());
            assertTrue(CISTestSupport.get(url + "/AutoUpdateServlet?userAction=Check&ftpServer=localhost&ftpUser=cis&ftpPass=secret"
                    + "&ftpUpdateFolder=" + updates + "/").contains("A new CIS build is available"));
            assertEquals("What is new in 2.0", CISTestSupport.get(url + "/AutoUpdateServlet?userAction=download"));
            File script = new File(home, "auto-update");
            File kept = new File(home, "auto-update.kept");
            // Swapping the real auto-update script for an empty file makes Update report that it
            // could not start; the script is then put back.
            assertTrue(script.renameTo(kept));
            FileUtils.touch(script);
            assertTrue(CISTestSupport.get(url + "/AutoUpdateServlet?userAction=Update").contains("Unable to start the auto-update script"));
            assertTrue(script.delete() && kept.renameTo(script));
            // The web program exits while answering the update, so a broken connection is
            // expected.
            try {
                CISTestSupport.get(url + "/AutoUpdateServlet?userAction=Update");
            } catch (java.io.IOException exitedWhileAnswering) {
            }
            // Polls for up to 30 seconds (60 × 500 ms) for updated.txt unpacked over the home.
            for (int i = 0; i < 60 && !new File(home, "updated.txt").exists(); i++) {
                CISTestSupport.sleep(500);
            }
            assertEquals("2.0", FileUtils.readFileToString(new File(home, "updated.txt"), StandardCharsets.UTF_8));
        } finally {
            CookieHandler.setDefault(null);
            web.destroy();
        }
    }
}

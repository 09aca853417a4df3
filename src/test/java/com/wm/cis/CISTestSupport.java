/*
 * Gives tests a shared STAF daemon and disposable CIS homes. startStaf runs one daemon per JVM, on
 * a free port, and the initialize and web-program helpers call it first, so any test can rely on
 * the daemon being up. newHome copies the built home into a temporary folder. initializedHome also
 * points CISConstants at that copy. startWebProgram launches startCIS.sh with the daemon's port
 * and blocks until the web program answers over HTTP.
 */
package com.wm.cis;

import com.ibm.staf.STAFException;
import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFProc;
import com.wm.cis.constants.CISConstants;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;

/**
 * Starts one STAF daemon stand-in for the test JVM and makes CIS homes from the one that the build
 * assembled under target/cis-home.
 */
public class CISTestSupport {

    /**
     * Resolved against the JVM working directory when the class loads, so tests must run from the
     * project root.
     */
    public static final File BUILT_HOME = new File("target/cis-home").getAbsoluteFile();

    /**
     * -1 means no daemon yet; once set it is shared by every caller in this JVM.
     */
    private static int stafPort = -1;

    /**
     * Synchronized so that concurrent first calls start only one daemon; later calls just return
     * the same port.
     */
    public static synchronized int startStaf() throws Exception {
        if (stafPort == -1) {
            stafPort = freePort();
            System.setProperty("staf.port", Integer.toString(stafPort));
            final STAFProc daemon = new STAFProc(stafPort);
            Thread thread = new Thread() {
                public void run() {
                    try {
                        daemon.serve();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            };
            // Daemon thread, so the serving loop does not keep the test JVM alive after the tests
            // end.
            thread.setDaemon(true);
            thread.start();
            // Probes with a new handle up to 100 times, 100 ms apart, about 10 s; if none succeeds
            // the port is still returned without an error.
            for (int i = 0; i < 100; i++) {
                try {
                    new STAFHandle("probe");
                    break;
                } catch (STAFException e) {
                    sleep(100);
                }
            }
        }
        return stafPort;
    }

    public static int freePort() throws IOException {
        // Port 0 lets the operating system choose a free port; the socket is closed at once, so
        // the port is only free at that moment.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** A fresh CIS home: a copy of what the build assembled, without what runs left there. */
    public static File newHome(String name) throws IOException {
        File home = Files.createTempDirectory("cis-" + name).toFile();
        // An entry that is not a directory goes to copyFileToDirectory, so each name here must
        // exist in the built home as a file or folder.
        for (String shipped : new String[] {"startCIS.sh", "conf", "WEB-INF", "webapp", "jetty", "ant_targets", "auto-update", "lib"}) {
            File file = new File(BUILT_HOME, shipped);
            if (file.isDirectory()) {
                FileUtils.copyDirectory(file, new File(home, shipped));
            } else {
                FileUtils.copyFileToDirectory(file, home);
            }
        }
        // Marked executable so ProcessBuilder can start the copied script whatever mode the copy
        // left it with.
        new File(home, "startCIS.sh").setExecutable(true);
        return home;
    }

    /**
     * A fresh CIS home with its temp folder, initialized as the web program initializes CIS, for
     * product Prod and its run folder 2026-01-01_00-00_Prod.
     */
    public static File initializedHome(String name) throws Exception {
        // The daemon is started before CISConstants is initialized with the Jetty STAF handle
        // name.
        startStaf();
        File home = newHome(name);
        new File(home, "temp").mkdirs();
        CISConstants.initializeVariables(home.getPath(), CISConstants.JETTY_STAF_HANDLE, "Prod", "2026-01-01_00-00_Prod");
        return home;
    }

    /**
     * Starts startCIS.sh with no argument, the web program, on the given port; javaOpts go to its
     * JVM.
     */
    public static Process startWebProgram(File home, int jettyPort, String... javaOpts) throws Exception {
        return startWebProgram(home, jettyPort, startStaf(), javaOpts);
    }

    /** Starts the web program with the STAF daemon of the given port. */
    public static Process startWebProgram(File home, int jettyPort, int stafPort, String... javaOpts) throws Exception {
        // Appends the port line, keeping earlier content; calling this twice on one home leaves
        // two jetty.port lines.
        FileUtils.writeStringToFile(new File(home, "user.properties"), "jetty.port=" + jettyPort + "\n", StandardCharsets.UTF_8, true);
        ProcessBuilder builder = new ProcessBuilder(new File(home, "startCIS.sh").getPath());
        builder.environment().put("STAF_PORT", Integer.toString(stafPort));
        // The options are joined with single spaces; no options give an empty JAVA_OPTS.
        builder.environment().put("JAVA_OPTS", String.join(" ", javaOpts));
        builder.inheritIO();
        Process process = builder.start();
        // Returns only after getCISVersion answers, within 60 s; the caller owns the process and
        // must destroy it.
        waitFor("http://localhost:" + jettyPort + "/AjaxUpdater?action=getCISVersion", 60);
        return process;
    }

    private static void waitFor(String url, int seconds) throws IOException {
        // Four tries per second, 250 ms apart: 60 s gives 240 attempts before the IOException.
        for (int i = 0; i < seconds * 4; i++) {
            try {
                get(url);
                return;
            } catch (IOException e) {
                sleep(250);
            }
        }
        throw new IOException(url + " did not answer in " + seconds + " s");
    }

    public static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(true);
        // Statuses of 400 and up read the error stream, which may be null, hence the null check
        // before closing.
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        try {
            // An error status becomes an IOException, so waitFor keeps retrying while the server
            // answers with errors.
            if (connection.getResponseCode() >= 400) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            if (null != in) {
                in.close();
            }
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Wrapped so that callers need not declare InterruptedException.
            throw new RuntimeException(e);
        }
    }
}

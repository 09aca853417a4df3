/*
 * Sets up a home whose product Long has one task that sleeps 20 seconds and then touches woke.txt.
 * It starts STAF from the home's lib folder and the web program, then starts a run and calls
 * StopCISServlet once the run is reported as running. It then checks that both processes exit and
 * that the task never reaches its touch.
 */
package com.wm.cis.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.cis.CISTestSupport;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/** Stop CIS during a run: the run's processes, STAF and the web program end. */
public class StopCISServletTest {

    @Test
    public void stoppingDuringARunEndsItsProcessesStafAndTheWebProgram() throws Exception {
        File home = CISTestSupport.newHome("stop");
        File tasks = new File(home, "tasks");
        // An empty product properties file lets Long be selected as a product.
        FileUtils.writeStringToFile(new File(home, "user_Long.properties"), "", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(home, "resources/Long/TestConfig.xml"), "<TestConfig><project name=\"P\">"
                + "<task name=\"sleeper\" machinename=\"localhost\"><task.home>" + new File(tasks, "sleeper") + "</task.home>"
                + "<startup-script><target name=\"default\"><sleep seconds=\"20\"/><touch file=\"" + new File(home, "woke.txt")
                + "\"/></target></startup-script></task></project></TestConfig>", StandardCharsets.UTF_8);
        int stafPort = CISTestSupport.freePort();
        // STAFProc runs on a free port from the jars in the home's lib folder, via a classpath
        // wildcard.
        Process staf = new ProcessBuilder("java", "-cp", new File(home, "lib").getPath() + "/*", "com.ibm.staf.STAFProc",
                Integer.toString(stafPort)).inheritIO().start();
        int port = CISTestSupport.freePort();
        String url = "http://localhost:" + port;
        Process web = CISTestSupport.startWebProgram(home, port, stafPort);
        try {
            CISTestSupport.get(url + "/startTest?selectedProducts=Long");
            File started = new File(tasks, "sleeper/logs");
            // The task's logs folder appears once it has started; this is polled for up to 30
            // seconds, then two more seconds pass before the running check.
            for (int i = 0; i < 60 && !started.exists(); i++) {
                CISTestSupport.sleep(500);
            }
            CISTestSupport.sleep(2000);
            assertEquals("true", CISTestSupport.get(url + "/AjaxUpdater?action=isCISRunning"));
            try {
                // The web program exits while answering, so a broken connection is expected.
                CISTestSupport.get(url + "/StopCISServlet");
            } catch (IOException exitedWhileAnswering) {
            }
            assertTrue(web.waitFor(30, TimeUnit.SECONDS));
            assertTrue(staf.waitFor(10, TimeUnit.SECONDS));
            // Gives a task that survived the stop further time to reach its touch before woke.txt
            // is checked.
            CISTestSupport.sleep(10000);
            assertFalse("the task ran on after the stop", new File(home, "woke.txt").exists());
        } finally {
            // Destroyed in finally in case a wait above failed; processes that have already exited
            // are unaffected.
            web.destroy();
            staf.destroy();
        }
    }
}

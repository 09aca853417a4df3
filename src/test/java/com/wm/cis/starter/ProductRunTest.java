/*
 * Runs one whole product run through the web program and checks everything it leaves behind: the
 * HTML report, the summed test counts, both chart images, the after-run Ant script's output and
 * the result mail caught by GreenMail. The product's TestConfig.xml is built as text. Project
 * Build has task compile, whose stop script fakes a JUnit result of 4 tests with 1 failure plus a
 * 60% line coverage file. Project Test, which depends on Build, has task slow, whose stop script
 * outlasts its one-minute timeout, and task broken, which depends on slow and fails at startup. A
 * second test runs startCIS.sh in remote mode for a task with no TestConfig.xml and reads the
 * task's status back through STAF.
 */
package com.wm.cis.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.cis.CISTestSupport;
import com.wm.cis.staf.CISStafUtility;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.mail.internet.MimeMessage;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

/**
 * A product run started from the web page: two projects, three tasks (one depends on another, one
 * fails at startup, one runs past its timeout), the report, the chart, AfterTestConfig.xml and the
 * result mail. Needs mail-primary.example to name this machine (.ci/run adds it to /etc/hosts).
 */
public class ProductRunTest {

    /**
     * Builds one task element on this machine with the given extra attributes; task.home is
     * tasks/<name>, and the startup and stop scripts are each one Ant target named default holding
     * the given Ant XML.
     */
    private static String task(String name, String attributes, File tasks, String startup, String stop) {
        return "<task name=\"" + name + "\" machinename=\"localhost\" " + attributes + "><task.home>" + new File(tasks, name)
                + "</task.home><startup-script><target name=\"default\">" + startup + "</target></startup-script>"
                + "<stop-script><target name=\"default\">" + stop + "</target></stop-script></task>";
    }

    /**
     * Scans every pixel for a strong red; loose bounds are used instead of one exact colour
     * because the chart is a JPEG, whose compression shifts pixel values.
     */
    private static boolean hasRed(BufferedImage chart) {
        for (int x = 0; x < chart.getWidth(); x++) {
            for (int y = 0; y < chart.getHeight(); y++) {
                Color c = new Color(chart.getRGB(x, y));
                if (c.getRed() > 200 && c.getGreen() < 60 && c.getBlue() < 60) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void aRunFromTheWebPageEndsWithItsReportAndItsMail() throws Exception {
        // The mail host name must resolve to this machine, so that the result mail reaches
        // GreenMail listening here.
        assertEquals("mail-primary.example must name this machine", "127.0.0.1",
                InetAddress.getByName("mail-primary.example").getHostAddress());
        File home = CISTestSupport.newHome("run");
        File tasks = new File(home, "tasks");
        FileUtils.writeStringToFile(new File(home, "user_Demo.properties"), "\n", StandardCharsets.UTF_8);
        // The placeholders are left for the run to fill in; this folder also receives the summary
        // that generateJunitSummary writes.
        String junit = "${report.folder.path}/ProjectReports/${project.name}/${task.name}/junit";
        FileUtils.writeStringToFile(new File(home, "resources/Demo/TestConfig.xml"), "<TestConfig>"
                + "<project name=\"Build\">" + task("compile", "", tasks, "<echo message=\"compiling\"/>",
                        "<mkdir dir=\"" + junit + "\"/><echo file=\"${task.home}/TEST-all.xml\">&lt;testsuites&gt;"
                        + "&lt;testsuite tests=\"4\" failures=\"1\" errors=\"0\"/&gt;&lt;/testsuites&gt;</echo>"
                        + "<generateJunitSummary xmlFilePath=\"${task.home}/TEST-all.xml\" propFilePath=\"" + junit
                        + "/TCSummary.properties\"/><echo file=\"${report.folder.path}/ProjectReports/Build/compile/coverage/"
                        + "coverage.xml\">&lt;report&gt;&lt;data&gt;&lt;all&gt;&lt;coverage type=\"line, %\" value=\"60% (3/5)\"/&gt;"
                        + "&lt;/all&gt;&lt;/data&gt;&lt;/report&gt;</echo>") + "</project>"
                + "<project name=\"Test\" depends=\"Build\">"
                + task("slow", "timeoutInMin=\"1\"", tasks, "<echo message=\"up\"/>", "<sleep seconds=\"150\"/>")
                + task("broken", "depends=\"slow\"", tasks, "<fail message=\"startup broken on purpose\"/>", "")
                + "</project></TestConfig>", StandardCharsets.UTF_8);
        // Runs after the product run and writes the product name and overall result into
        // after.txt, which must later read Demo FAIL.
        FileUtils.writeStringToFile(new File(home, "resources/Demo/AfterTestConfig.xml"), "<project default=\"after\">"
                + "<target name=\"after\"><echo file=\"${local.cis.home}/after.txt\">${product.name} ${test.result}</echo>"
                + "</target></project>", StandardCharsets.UTF_8);

        GreenMail mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        int port = CISTestSupport.freePort();
        Process web = CISTestSupport.startWebProgram(home, port);
        MimeMessage message;
        try {
            // Starts the run the way the web page does; CIS must report itself running straight
            // after.
            CISTestSupport.get("http://localhost:" + port + "/startTest?selectedProducts=Demo");
            assertEquals("true", CISTestSupport.get("http://localhost:" + port + "/AjaxUpdater?action=isCISRunning"));
            // Polls once a second, at most 300 times (about five minutes), until CIS stops
            // running; slow's stop script alone sleeps 150 seconds.
            for (int i = 0; i < 300 && "true".equals(CISTestSupport.get("http://localhost:" + port + "/AjaxUpdater?action=isCISRunning")); i++) {
                CISTestSupport.sleep(1000);
            }
            // The mail may follow the end of the run, so up to 30 more seconds are allowed for it.
            assertTrue(mail.waitForIncomingEmail(30000, 1));
            message = mail.getReceivedMessages()[0];
        } finally {
            // Both servers are stopped even when an assertion fails, so later tests can take their
            // ports.
            web.destroy();
            mail.stop();
        }

        // Only one run happened in this fresh home, so the first Demo folder under reports is
        // taken as its report.
        String run = new File(home, "reports").list(new com.wm.utils.DirectoryFilter("Demo"))[0];
        File report = new File(home, "reports/" + run);
        String index = FileUtils.readFileToString(new File(report, "index.html"), StandardCharsets.UTF_8);
        // The junit row reads total 4, passed 3, failed 1: the 4 tests less the 1 failure written
        // by compile's stop script.
        assertTrue(index, index.contains("<td>junit</td><td>4</td><td>3</td><td>1</td>"));
        // machinename localhost shows in the report as the loopback address.
        assertTrue(index.contains("<td>compile</td><td>127.0.0.1</td>"));
        assertTrue(index.contains("<td>FINISHED</td><td>FAIL</td>"));
        // slow's stop sleeps 150 seconds past its one-minute timeout; broken fails in its startup
        // script.
        assertTrue(index.contains("<td>Failed While Stopping</td>"));
        assertTrue(index.contains("<td>Failed During Startup</td>"));
        assertTrue(index.contains("<h3>Overall Coverage Statistics</h3>"));
        // The coverage value appears exactly as written in compile's coverage.xml.
        assertTrue(index.contains("<td>60% (3/5)</td>"));
        assertTrue(new File(home, "reports/coveragegraph_Demo.jpeg").isFile());
        Properties totals = new Properties();
        totals.load(new java.io.FileReader(new File(report, "TCSummary.properties")));
        // The run's totals equal compile's summary, the only one any task wrote.
        assertEquals("4", totals.getProperty("Total"));
        assertEquals("1", totals.getProperty("Failed"));
        assertTrue("the Failed bar is red", hasRed(ImageIO.read(new File(home, "reports/testgraph_Demo.jpeg"))));
        // broken still gets a log folder under its project although its startup failed.
        assertTrue(new File(home, "logs/" + run + "/ProjectLogs/Test/broken/stdout.txt").isFile());
        assertEquals("Demo FAIL", FileUtils.readFileToString(new File(home, "after.txt"), StandardCharsets.UTF_8));

        // The subject names the product and result; the body carries the startup failure's own
        // message.
        assertTrue(message.getSubject(), message.getSubject().contains("Demo: FAIL"));
        String body = GreenMailUtil.getBody(message);
        assertTrue(body.contains("Possible Reason for Tasks Failure"));
        assertTrue(body.contains("startup broken on purpose"));
    }

    @Test
    public void aTaskWithoutItsTestConfigFailsAndItsProcessEnds() throws Exception {
        File home = CISTestSupport.initializedHome("remote");
        // Starts the remote side for project P, task T of product Prod; this home has no
        // TestConfig.xml for them.
        ProcessBuilder builder = new ProcessBuilder(new File(home, "startCIS.sh").getPath(), "remote", "P", "T", "Prod", "2026-01-01_00-00_Prod");
        // STAF_PORT points the script's STAF clients at the daemon started for this test.
        builder.environment().put("STAF_PORT", Integer.toString(CISTestSupport.startStaf()));
        Process remote = builder.inheritIO().start();
        try {
            // Up to 60 seconds for the process to end; it must exit with 1 and leave Failed During
            // Startup as the status of P/T in STAF.
            assertTrue("the task's process did not end", remote.waitFor(60, TimeUnit.SECONDS));
            assertEquals(1, remote.exitValue());
            assertEquals("Failed During Startup", CISStafUtility.getTaskStatus("P", "T"));
        } finally {
            // Kills the process if it is still alive, so a hung run does not outlive the test.
            remote.destroyForcibly();
        }
    }
}

/*
 * Starts the web program once for the class against a fresh CIS home holding one product, Demo,
 * plus one run's log and one run's report, then requests its pages and Ajax actions over HTTP and
 * checks the returned text. The static home, url and process are shared by the first three tests,
 * so the test that saves the product configuration writes the original file back before it ends.
 * The last test does not use the web program: it works on a separate home from
 * CISTestSupport.initializedHome and on CISProperties inside this JVM.
 */
package com.wm.cis.starter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.cis.CISTestSupport;
import com.wm.cis.constants.CISProperties;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The web program started by startCIS.sh, and every page and Ajax action it serves. */
public class JettyCISControllerTest {

    /**
     * Run folder name used by both the log and the report written in start; the status test
     * expects its leading timestamp part to appear, reformatted, in Demo's status row.
     */
    private static final String RUN = "2026-01-02_03-04_Demo";

    private static File home;

    private static Process web;

    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        home = CISTestSupport.newHome("web");
        // Demo's own Quartz schedule, daily at 03:00; the status table is expected to show that
        // time.
        FileUtils.writeStringToFile(new File(home, "user_Demo.properties"), "product.scheduled.time=0 0 3 * * ?\n", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(home, "logs/" + RUN + "/LOCAL_CONTROLLER/stdout.txt"), "run output", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(home, "reports/" + RUN + "/index.html"), "<html>the report</html>", StandardCharsets.UTF_8);
        // Passed=2 and Failed=0 are what make this run show as PASS in getProductsStatus.
        FileUtils.writeStringToFile(new File(home, "reports/" + RUN + "/TCSummary.properties"), "Total=2\nPassed=2\nFailed=0\n", StandardCharsets.UTF_8);
        // A port that is free at this moment, so the test depends on no fixed port.
        int port = CISTestSupport.freePort();
        url = "http://localhost:" + port;
        web = CISTestSupport.startWebProgram(home, port);
    }

    @AfterClass
    public static void stop() {
        // Ends the web program's process, which would otherwise keep running after the class
        // finishes.
        web.destroy();
    }

    private static String get(String path) throws Exception {
        return CISTestSupport.get(url + path);
    }

    @Test
    public void everyPageShowsItsData() throws Exception {
        assertTrue(get("/").contains("/ScheduleTestServlet"));
        String homePage = get("/HomeServlet");
        // The product known from user_Demo.properties must appear as a checked choice; the whole
        // page is the failure message.
        assertTrue(homePage, homePage.contains("value=\"Demo\" checked"));
        assertTrue(homePage.contains("CIS 1.0"));
        assertTrue(get("/DashboardServlet").contains("Products: Demo"));
        assertTrue(get("/LogServlet").contains("/logs/" + RUN + "/"));
        // Files under logs are served by their path inside the home.
        assertTrue(get("/logs/" + RUN + "/LOCAL_CONTROLLER/stdout.txt").contains("run output"));
        assertTrue(get("/reports").contains("/reports?date=" + RUN));
        assertTrue(get("/reports?date=" + RUN).contains("the report"));
        // product plus reportType=testsummary returns the TCSummary.properties of the product's
        // run.
        assertTrue(get("/reports?product=Demo&reportType=testsummary").contains("Passed=2"));
        assertTrue(get("/webapp/auto-update.jsp").contains("userAction"));
    }

    @Test
    public void theAjaxActionsAnswer() throws Exception {
        assertEquals("1.0", get("/AjaxUpdater?action=getCISVersion"));
        assertTrue(get("/AjaxUpdater?action=getCurrentTime").matches("\\d\\d-\\w{3}-\\d{4} \\d\\d:\\d\\d"));
        // The CIS-wide next run is expected at 02:00, not at the 03:00 set for Demo in start, so
        // it does not follow the product file.
        assertTrue(get("/AjaxUpdater?action=getNextRunTime").endsWith("02:00"));
        assertEquals("false", get("/AjaxUpdater?action=isCISRunning"));
        // The web program's stdout stream is expected to hold the home it was started with.
        assertTrue(get("/AjaxUpdater?action=getStream&stream=stdout&lines=0").contains("main cis home is :" + home));
        String status = get("/AjaxUpdater?action=getProductsStatus");
        // The row joins the product, the run folder's timestamp in display form, and PASS taken
        // from the report's TCSummary.properties.
        assertTrue(status, status.contains("<td>Demo</td><td>02-Jan-2026 03:04</td><td>PASS</td>"));
        // The product's next scheduled time follows its 03:00 cron.
        assertTrue(status.contains("03:00</td>"));
        // Nothing was started, matching the false from isCISRunning above.
        assertTrue(status.contains("<td>Idle</td>"));
    }

    @Test
    public void savingTheConfigurationChangesTheProductFile() throws Exception {
        assertTrue(get("/configureProduct?action=display&productName=Demo").contains("product.scheduled.time=0 0 3 * * ?"));
        // The save goes as a form POST; properties=a%3D1 decodes to the single line a=1.
        HttpURLConnection post = (HttpURLConnection) new URL(url + "/configureProduct").openConnection();
        post.setDoOutput(true);
        OutputStream out = post.getOutputStream();
        out.write("action=save&productName=Demo&properties=a%3D1".getBytes(StandardCharsets.UTF_8));
        out.close();
        assertTrue(new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("saved successfully"));
        // The posted text replaces the whole file, so the old schedule line is gone.
        assertEquals("a=1", FileUtils.readFileToString(new File(home, "user_Demo.properties"), StandardCharsets.UTF_8));
        // Writes the original schedule back, since the other tests share this home and expect
        // Demo's 03:00 time.
        FileUtils.writeStringToFile(new File(home, "user_Demo.properties"), "product.scheduled.time=0 0 3 * * ?\n", StandardCharsets.UTF_8);
    }

    @Test
    public void aSettingSavedWhenCisPropertiesCannotBeReadKeepsTheOthers() throws Exception {
        // Uses a home of its own and checks CISProperties in this JVM, not the web program.
        File conf = new File(CISTestSupport.initializedHome("settings"), "conf/cis.properties");
        assertEquals(8080, CISProperties.getJettyPort());
        File kept = new File(conf.getPath() + ".kept");
        // Moving the file aside makes it unreadable under its own name while its content stays on
        // disk; renameTo gives false if the move failed.
        assertTrue(conf.renameTo(kept));
        CISProperties.setProperty(CISProperties.CIS_SCHEDULED_TIME, "0 0 4 * * ?");
        assertEquals("0 0 4 * * ?", CISProperties.getCISScheduledTime());
        // Saving one setting must not drop the others: the port read before the move is still 8080
        // after the save.
        assertEquals(8080, CISProperties.getJettyPort());
    }
}

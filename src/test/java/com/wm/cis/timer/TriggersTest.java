/*
 * Checks that each way of starting a run actually starts one: a Quartz cron for CIS and one for a
 * single product, a one-time time set through the schedule servlet, a new build seen on a build
 * server, and a mail whose subject matches. Each test writes a fresh home, starts the web program
 * on a free port and then waits for a folder named after the product under logs, the first sign of
 * a run. The started process is kept in a field so that the After method ends it whether the test
 * passed or not.
 */
package com.wm.cis.timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.wm.cis.CISTestSupport;
import com.wm.cis.constants.CISConstants;
import com.wm.utils.DirectoryFilter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Test;

import standin.BuildServer;

/** Each trigger that JettyCISController starts, seen starting a real run of its product. */
public class TriggersTest {

    private Process web;

    @After
    public void stop() {
        // Null when a test failed before start was reached.
        if (null != web) {
            web.destroy();
        }
    }

    /** A CIS home with the products, each with a TestConfig.xml of no project, and the settings. */
    private static File home(String name, String settings, String... products) throws Exception {
        File home = CISTestSupport.newHome(name);
        for (String product : products) {
            FileUtils.writeStringToFile(new File(home, "user_" + product + ".properties"), "", StandardCharsets.UTF_8);
            FileUtils.writeStringToFile(new File(home, "resources/" + product + "/TestConfig.xml"), "<TestConfig/>", StandardCharsets.UTF_8);
        }
        // user.properties holds the CIS-wide settings, such as products.to.execute and
        // cis.scheduled.time.
        FileUtils.writeStringToFile(new File(home, "user.properties"), settings, StandardCharsets.UTF_8);
        return home;
    }

    private static void settings(File home, String product, String settings) throws Exception {
        // Replaces the whole product file, dropping the empty one that home wrote.
        FileUtils.writeStringToFile(new File(home, "user_" + product + ".properties"), settings, StandardCharsets.UTF_8);
    }

    private static void assertRunStarts(File home, String product, int seconds) {
        // Looks twice a second, so seconds=40 means up to 80 looks; list gives null while logs
        // does not exist yet.
        for (int i = 0; i < seconds * 2; i++) {
            String[] runs = new File(home, "logs").list(new DirectoryFilter(product));
            if (null != runs && runs.length > 0) {
                return;
            }
            CISTestSupport.sleep(500);
        }
        throw new AssertionError("no run of " + product + " started in " + seconds + " s");
    }

    private String start(File home) throws Exception {
        int port = CISTestSupport.freePort();
        // Kept in the field so that stop can end it.
        web = CISTestSupport.startWebProgram(home, port);
        return "http://localhost:" + port;
    }

    private static Calendar inSeconds(int seconds) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.SECOND, seconds);
        return time;
    }

    private static String cron(Calendar time) {
        // Quartz cron with seconds first and ? for the day of week, pinned to one year so it fires
        // once; 14:30:05 on day 9 of month 3 gives "5 30 14 9 3 ?" followed by the year.
        return new SimpleDateFormat("s m H d M ? yyyy").format(time.getTime());
    }

    @Test
    public void quartzRunsTheProductsAndEachScheduledProductAtTheirCronTime() throws Exception {
        // The CIS-wide cron and Solo's own cron both point at this same second.
        Calendar at = inSeconds(20);
        File home = home("quartz", "cis.scheduled.time=" + cron(at) + "\nproducts.to.execute=Nightly\n", "Nightly", "Solo");
        settings(home, "Solo", "product.scheduled.time=" + cron(at) + "\n");
        String url = start(home);
        // The next run is that second in CISConstants' date format, and the status table carries
        // the same text.
        assertEquals(CISConstants.getFormattedDate(at.getTime()), CISTestSupport.get(url + "/AjaxUpdater?action=getNextRunTime"));
        assertTrue(CISTestSupport.get(url + "/AjaxUpdater?action=getProductsStatus").contains(CISConstants.getFormattedDate(at.getTime())));
        // Nightly gets 40 seconds, the 20-second wait plus a margin; Solo fires at the same
        // second, so 10 more seconds suffice.
        assertRunStarts(home, "Nightly", 40);
        assertRunStarts(home, "Solo", 10);
    }

    @Test
    public void aOneTimeScheduleRunsTheProductsAtItsTime() throws Exception {
        File home = home("once", "products.to.execute=Once\n", "Once");
        String url = start(home);
        Calendar at = inSeconds(60);
        // Sent in the display format, the same text getNextRunTime must echo back; the space
        // becomes %20 to keep the URL valid.
        String startTime = new SimpleDateFormat(CISConstants.DISPLAY_TIME_FORMAT).format(at.getTime());
        CISTestSupport.get(url + "/ScheduleTestServlet?startTime=" + startTime.replace(" ", "%20"));
        assertEquals(startTime, CISTestSupport.get(url + "/AjaxUpdater?action=getNextRunTime"));
        // 75 seconds: the 60 before the set time plus a margin.
        assertRunStarts(home, "Once", 75);
    }

    @Test
    public void aNewBuildOnTheBuildServerRunsTheProduct() throws Exception {
        File root = java.nio.file.Files.createTempDirectory("cis-builds").toFile();
        // The build server is given one folder, Core_5, in sandbox main; the product must record
        // Core=5 from it.
        FileUtils.writeStringToFile(new File(root, "sandboxes/main/Core_5/products/Core.prop"), "product=x", StandardCharsets.UTF_8);
        int port = CISTestSupport.freePort();
        BuildServer buildServer = new BuildServer(port, root);
        try {
            File home = home("newbuild", "products.to.execute=Fresh\n", "Fresh");
            // Polls every minute at the build server on the free port, for component Core in
            // sandbox main.
            settings(home, "Fresh", "auto.trigger.polling.interval.minutes=1\nauto.trigger.poll.server=localhost:" + port
                    + "\nauto.trigger.poll.sandbox=main\nauto.trigger.poll.components=Core\n");
            start(home);
            // 30 seconds is under the one-minute interval, so the run is expected from the first
            // poll.
            assertRunStarts(home, "Fresh", 30);
            assertTrue(FileUtils.readFileToString(new File(home, "currentBuildInfo_Fresh.properties"), StandardCharsets.UTF_8)
                    .contains("Core=5"));
        } finally {
            // The build server is stopped even when the test fails.
            buildServer.stop();
        }
    }

    /** GreenMail with the user cis, IMAP on port 143 and SMTP on the given port. */
    private static GreenMail mailServer(int smtpPort) {
        // IMAP stays on the standard port 143 because the product settings give only the host, and
        // a restart on the same ports lets the trigger find the server again.
        GreenMail mail = new GreenMail(new ServerSetup[] {new ServerSetup(143, "127.0.0.1", ServerSetup.PROTOCOL_IMAP),
            new ServerSetup(smtpPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP)});
        // Login cis with password secret, the same pair the product settings name.
        mail.setUser("cis@localhost", "cis", "secret");
        mail.start();
        // MailTrigger polls once a minute: GreenMail must keep the idle connection that long
        mail.getImap().setClientSocketTimeout(300000);
        return mail;
    }

    @Test
    public void aMailWithTheSubjectRunsTheProduct() throws Exception {
        int smtpPort = CISTestSupport.freePort();
        GreenMail mail = mailServer(smtpPort);
        try {
            File home = home("mail", "products.to.execute=Mailed\n", "Mailed");
            // The doubled backslash stands for one in the regex \d+, so Build 42 ready matches and
            // Not for CIS does not.
            settings(home, "Mailed", "product.email.user=cis\nproduct.email.pass=secret\nproduct.email.host=127.0.0.1\n"
                    + "product.email.subject.to.search=.*Build \\\\d+ ready.*\n");
            start(home);
            CISTestSupport.sleep(5000);
            // A non-matching mail goes first, so the trigger must pass over mail it does not want.
            GreenMailUtil.sendTextEmail("cis@localhost", "builds@localhost", "Not for CIS", "text", mail.getSmtp().getServerSetup());
            GreenMailUtil.sendTextEmail("cis@localhost", "builds@localhost", "Build 42 ready", "text", mail.getSmtp().getServerSetup());
            assertRunStarts(home, "Mailed", 90);

            // the trigger connects again once the mail server, away for a while, is back
            mail.stop();
            File log = new File(home, "logs/MAIN_CIS/stderr.txt");
            // Waits up to 90 seconds for the trigger's failed connection to show in the main
            // stderr log, proof it noticed the server gone.
            for (int i = 0; i < 90 && !FileUtils.readFileToString(log, StandardCharsets.UTF_8).contains("Connection refused"); i++) {
                CISTestSupport.sleep(1000);
            }
            // A new server on the same ports, with an empty mailbox; mail now refers to it, so
            // finally stops this one.
            mail = mailServer(smtpPort);
            // Sends a fresh matching mail every 5 seconds, up to 40 times, until a second run
            // folder appears, since the moment of reconnection is not known.
            for (int i = 0; i < 40 && new File(home, "logs").list(new DirectoryFilter("Mailed")).length < 2; i++) {
                GreenMailUtil.sendTextEmail("cis@localhost", "builds@localhost", "Build 43 ready", "text", mail.getSmtp().getServerSetup());
                CISTestSupport.sleep(5000);
            }
            // Exactly two runs in all: one from Build 42 ready and one after the reconnect.
            assertEquals(2, new File(home, "logs").list(new DirectoryFilter("Mailed")).length);
        } finally {
            mail.stop();
        }
    }
}

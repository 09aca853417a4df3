/*
 * Prepares a home and exercises CISStafUtility over the STAF handle that CISConstants holds. The
 * tests cover product-scoped shared variables, task status events waited on across threads,
 * transfer nodes, process and file-system requests, a controller's exit code without STAF, and the
 * running-products list. get uses a separate handle to show that shared variables are visible
 * beyond CIS's own handle.
 */
package com.wm.cis.staf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.staf.STAFHandle;
import com.wm.cis.CISTestSupport;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Node;

/** The STAF stand-in as CIS uses it: through CISConstants, CISStafUtility and CISStafEvents. */
public class CISStafUtilityTest {

    private static File home;

    @BeforeClass
    public static void initialize() throws Exception {
        home = CISTestSupport.initializedHome("staf");
    }

    private static String get(String request) throws Exception {
        // Opens a new handle named "other" for each request and returns the VAR service's result
        // text.
        return new STAFHandle("other").submit2("local", "VAR", request).result;
    }

    @Test
    public void sharedVariablesAreSeenByEveryHandleAndDeletedPerProduct() throws Exception {
        assertEquals(home.getPath(), CISConstants.MAIN_CIS_HOME);
        // Stored under the product prefix, so "P.T.status" becomes Prod_P.T.status; the value's
        // '=', spaces and markup come back unchanged.
        CISStafUtility.setStafVariable(CISConstants.MAIN_CIS_CONTROLLER, "P.T.status", "a=b <b>c</b> d");
        assertEquals("a=b <b>c</b> d", get("GET SHARED VAR Prod_P.T.status"));
        new STAFHandle("other").submit2("local", "VAR", "SET SHARED VAR Other_x=1");

        // Deletes only Prod_ variables: the status reads as empty and the task status as
        // "Unknown", while Other_x survives.
        CISStafUtility.deleteSharedVariables("Prod");
        assertEquals("", CISStafUtility.getStafVariable("P.T.status"));
        assertEquals("Unknown", CISStafUtility.getTaskStatus("P", "T"));
        assertEquals("1", get("GET SHARED VAR Other_x"));
    }

    @Test
    public void aWaitForAnEventEndsWhenAnotherThreadPostsIt() throws Exception {
        // Clears status and events first so that an event left by another test cannot end the wait
        // at once.
        CISStafUtility.clearTaskStatusAndEvents("P", "W");
        Thread waiter = new Thread() {
            public void run() {
                CISStafUtility.waitForTaskToStop("P", "W");
            }
        };
        waiter.start();
        // Still alive after 500 ms shows the waiter is blocked; posting FINISHED must then release
        // it within five seconds.
        waiter.join(500);
        assertTrue(waiter.isAlive());
        CISStafUtility.setTaskStatus("P", "W", CISConstants.TASK_STATUS_FINISHED);
        waiter.join(5000);
        assertFalse(waiter.isAlive());
    }

    @Test
    public void aDependencyThatDidNotStartIsAnError() throws Exception {
        CISStafUtility.clearTaskStatusAndEvents("P", "D");
        // A status of Did Not Start makes the wait for a start throw instead of blocking.
        CISStafUtility.setTaskStatus("P", "D", CISConstants.TASK_STATUS_DID_NOT_START);
        try {
            CISStafUtility.waitForTaskToStart("P", "D");
            fail("a task that did not start must not count as started");
        } catch (CISException expected) {
            assertTrue(expected.getMessage().contains("Did Not Start"));
        }
    }

    @Test
    public void aTransferNodeCopiesAFolderAndAFileList() throws Exception {
        File source = new File(home, "src");
        FileUtils.writeStringToFile(new File(source, "a.txt"), "a", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(source, "b.sh"), "echo b", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(source, "sub/c.dat"), "<c/>", StandardCharsets.UTF_8);
        File taskHome = new File(home, "taskhome");
        // The first resource copies the whole folder with its subfolder; the second copies only
        // the listed a.txt and b.sh and compares sizes.
        String xml = "<transfer><resource from=\"${local.cis.home}/src\" to=\"${task.home}/all\"/>"
                + "<resource from=\"${local.cis.home}/src\" to=\"${task.home}/some\" checksize=\"true\">a.txt, b.sh</resource></transfer>";
        Node transfer = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();

        CISStafUtility.processTransferNode(transfer, CISConstants.MACHINE_NAME_LOCAL, CISConstants.MAIN_CIS_CONTROLLER,
                taskHome.getPath(), "T", "P");

        assertEquals("<c/>", FileUtils.readFileToString(new File(taskHome, "all/sub/c.dat"), StandardCharsets.UTF_8));
        assertTrue(new File(taskHome, "all/a.txt").isFile());
        assertTrue(new File(taskHome, "some/a.txt").isFile());
        assertTrue(new File(taskHome, "some/b.sh").isFile());
        assertFalse(new File(taskHome, "some/sub").exists());
        // The copy must leave no all.zip behind in the task home.
        assertFalse(new File(taskHome, "all.zip").exists());
    }

    @Test
    public void aProcessStartedWithWaitHasWrittenItsOutput() throws Exception {
        File out = new File(home, "out/stdout.txt");
        // WAIT makes the request return only after echo has ended, so the output file is complete
        // when read.
        CISConstants.handle.submit2("local", "PROCESS", "START SHELL COMMAND echo PARMS hello world WORKDIR " + home
                + " WORKLOAD test TITLE echo WAIT STDOUT " + out + " STDERR " + new File(home, "out/stderr.txt"));
        assertEquals("hello world\n", FileUtils.readFileToString(out, StandardCharsets.UTF_8));
    }

    @Test
    public void aMissingEntryIsReportedAsRC48() throws Exception {
        // 48 is STAF's return code for an entry that does not exist.
        assertEquals(48, CISConstants.handle.submit2("local", "FS", "GET ENTRY " + new File(home, "none") + " TYPE ").rc);
    }

    @Test
    public void withoutStafAControllerExitsWithStafsReturnCode() throws Exception {
        // STAF_PORT points at a free port where nothing listens, and 21 is STAF's "not running"
        // return code, which the controller passes on as its exit code.
        ProcessBuilder local = new ProcessBuilder(new File(home, "startCIS.sh").getPath(), "local", "Prod", "2026-01-01_00-00_Prod");
        local.environment().put("STAF_PORT", Integer.toString(CISTestSupport.freePort()));
        assertEquals(21, local.start().waitFor());
    }

    @Test
    public void theRunningProductsListKeepsEachStartedProductUntilItStops() throws Exception {
        // Run status is kept per product; anyProductRunning stays true until every started product
        // has been set back to false.
        CISStafUtility.setProductCISRunStatus("A", true);
        CISStafUtility.setProductCISRunStatus("B", true);
        assertTrue(CISStafUtility.isProductCISRunning("A"));
        assertFalse(CISStafUtility.isProductCISRunning("C"));
        CISStafUtility.setProductCISRunStatus("A", false);
        assertFalse(CISStafUtility.isProductCISRunning("A"));
        assertTrue(CISStafUtility.anyProductRunning());
        CISStafUtility.setProductCISRunStatus("B", false);
        assertFalse(CISStafUtility.anyProductRunning());
    }
}

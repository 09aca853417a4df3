/*
 * Writes small TestConfig.xml documents into a prepared home and parses them with
 * TestConfigObject. The tests then check name lookups, task scripts run through AntExecutor, stop
 * dependencies, timeouts and refused configurations, and separately LocalCISController.cleanup of
 * run folders. parse overwrites the same file each time, so every test sees only the configuration
 * it wrote.
 */
package com.wm.cis.parser;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.cis.CISTestSupport;
import com.wm.cis.ant.AntExecutor;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;
import com.wm.cis.starter.LocalCISController;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.junit.BeforeClass;
import org.junit.Test;

/** TestConfig.xml as RemoteCISController reads and runs it, and the cleanup of old run folders. */
public class TestConfigObjectTest {

    private static File home;

    @BeforeClass
    public static void initialize() throws Exception {
        // The product name and report folder name that the first test expects come from this
        // prepared home.
        home = CISTestSupport.initializedHome("parser");
    }

    private static TestConfigObject parse(String projects) throws Exception {
        File file = new File(home, "TestConfig.xml");
        FileUtils.writeStringToFile(file, "<TestConfig>" + projects + "</TestConfig>", StandardCharsets.UTF_8);
        return new TestConfigObject(file.getPath());
    }

    /**
     * Builds a task on machine localhost with task.home /tmp/<name>; attributes are inserted
     * verbatim and content follows task.home.
     */
    private static String task(String name, String attributes, String content) {
        return "<task name=\"" + name + "\" machinename=\"localhost\" " + attributes + "><task.home>/tmp/" + name
                + "</task.home>" + content + "</task>";
    }

    @Test
    public void aTaskScriptRunsAsAnAntBuildWithTheTaskTokens() throws Exception {
        File out = new File(home, "script.txt");
        TestConfigObject config = parse("<project name=\"P\">" + task("t1", "", "<tokens greeting=\"hello\"/><startup-script>"
                + "<target name=\"default\"><if><equals arg1=\"${task.name}\" arg2=\"t1\"/><then>"
                + "<echo file=\"" + out + "\">${greeting} ${project.name}.${task.name} ${product.name} ${log.report.folder.name}</echo>"
                + "</then></if></target></startup-script>") + "</project>");
        // Looking up "p" and " T1 " expects project and task names to match regardless of case and
        // surrounding spaces.
        Task task = config.getProject("p").getTask(" T1 ");

        // The machine name localhost is expected to resolve to the main controller.
        assertEquals(CISConstants.MAIN_CIS_CONTROLLER, task.getMachineName());
        // The startup script runs as an Ant target with the task's tokens as properties; the
        // if/equals only writes the file when task.name is t1.
        AntExecutor.executeAsAntTarget(task.getStartupScriptNode(), task.getTokens());

        // The text joins the task's own token, project, task, product and report folder names, so
        // each token source is checked.
        assertEquals("hello P.t1 Prod 2026-01-01_00-00_Prod", FileUtils.readFileToString(out, StandardCharsets.UTF_8));
    }

    /**
     * An Ant fail element surfaces from executeAsAntTarget as a BuildException.
     */
    @Test(expected = BuildException.class)
    public void aFailingScriptFailsTheTask() throws Exception {
        Task task = parse("<project name=\"P\">" + task("t1", "", "<startup-script><target name=\"default\">"
                + "<fail message=\"broken\"/></target></startup-script>") + "</project>").getProject("P").getTask("t1");
        AntExecutor.executeAsAntTarget(task.getStartupScriptNode(), task.getTokens());
    }

    @Test
    public void dependentTasksAreStoppedFirst() throws Exception {
        Project project = parse("<project name=\"P\">" + task("a", "timeoutInMin=\"5\"", "") + task("b", "depends=\"a\"", "")
                + task("c", "depends=\"a, b\"", "") + "</project>").getProject("P");
        // b and c depend on a, and c also depends on b, so stopping a must first stop b and c, and
        // stopping b must first stop c.
        assertArrayEquals(new String[] {"b", "c"}, project.getTask("a").getStopDependencyTaskNames());
        assertArrayEquals(new String[] {"c"}, project.getTask("b").getStopDependencyTaskNames());
        assertEquals(5, project.getTask("a").getTimeoutInMin());
        // -1 is expected when no timeoutInMin attribute is given.
        assertEquals(-1, project.getTask("b").getTimeoutInMin());
    }

    @Test
    public void invalidConfigurationsAreRefused() throws Exception {
        // In order, the cases are a duplicate task name, a dependency on an unknown task, a task
        // without task.home, and a duplicate project name.
        String[] invalid = {
            "<project name=\"P\">" + task("a", "", "") + task("a", "", "") + "</project>",
            "<project name=\"P\">" + task("a", "depends=\"x\"", "") + "</project>",
            "<project name=\"P\"><task name=\"a\" machinename=\"localhost\"/></project>",
            "<project name=\"P\">" + task("a", "", "") + "</project><project name=\"P\">" + task("b", "", "") + "</project>",
        };
        for (String projects : invalid) {
            try {
                parse(projects);
                fail("accepted " + projects);
            } catch (CISException expected) {
                // (?s) lets .* cross line breaks in multi-line messages.
                assertTrue(expected.getMessage(), expected.getMessage().matches("(?s).*(Duplicate|invalid task|mandatory).*"));
            }
        }
    }

    @Test
    public void cleanupKeepsTheNewestRunFoldersOfTheProduct() throws Exception {
        File logs = new File(home, "cleanup");
        String[] folders = {"2026-01-01_10-00_Prod", "2026-01-02_10-00_Prod", "2026-01-03_10-00_Prod",
            "2026-01-04_10-00_Prod", "2026-01-01_09-00_Other", "notes_Prod"};
        for (String folder : folders) {
            new File(logs, folder).mkdirs();
        }
        // cleanup reads the number of run folders to keep from the home's user.properties.
        FileUtils.writeStringToFile(new File(home, "user.properties"), "max.backup.count=2\n", StandardCharsets.UTF_8);

        LocalCISController.cleanup(logs.getPath(), "Prod");

        // Only the two newest timestamped Prod folders are removed from the list; the older ones
        // go, while another product's folder and an untimestamped folder stay.
        assertArrayEquals(new String[] {"2026-01-01_09-00_Other", "2026-01-03_10-00_Prod", "2026-01-04_10-00_Prod",
            "notes_Prod"}, sorted(logs.list()));
    }

    /**
     * Sorts in place because File.list gives no guaranteed order.
     */
    private static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }
}

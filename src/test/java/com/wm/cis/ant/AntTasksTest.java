/*
 * Runs the Ant task library end to end. Class setup builds an initialized CIS home with STAF
 * running, a work folder, and a build-server tree under buildserver that BuildServer is given
 * along with a free port. Each test writes input files into the shared work folder and runs a
 * short script through run. It then checks the files, properties, STAF variables or HTTP posts the
 * tasks leave behind. Because dir is shared by all tests and is reused on reruns, a test that
 * needs a file to be absent deletes it first.
 */
package com.wm.cis.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.staf.STAFHandle;
import com.wm.cis.CISTestSupport;
import com.wm.cis.parser.Project;
import com.wm.cis.parser.TestConfigObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.BuildServer;
import standin.ReportDashboard;

/**
 * Every task of the library in a short script, run as RemoteCISController runs a task's script:
 * through AntExecutor with the taskdefs it writes, or through the script's own taskdef.
 */
public class AntTasksTest {

    /**
     * Work folder inside the CIS home; scripts get its path as the dir token, and read and
     * properties resolve names against it.
     */
    private static File dir;

    /**
     * Created once in initialize and stopped in stop, so every test reaches the same server and
     * tree.
     */
    private static BuildServer buildServer;

    /**
     * host:port form handed to scripts as the server token.
     */
    private static String server;

    @BeforeClass
    public static void initialize() throws Exception {
        // initializedHome also starts the STAF daemon that the STAF tests submit to.
        File home = CISTestSupport.initializedHome("anttasks");
        dir = new File(home, "work");
        File root = new File(home, "buildserver");
        for (String prop : new String[] {"Comp_7/products/Prod.prop", "Comp_12/products/Prod.prop", "Comp_9/products/Prod.prop",
            "Lib_1.2.10/products/Lib.prop", "Lib_1.10.2/products/Lib.prop", "Lib_1.9.30/products/Lib.prop",
            "Lib_1.9.30.1/products/Lib.prop"}) {
            write(new File(root, "sandboxes/main/" + prop), "product=x");
        }
        // Sandbox broken holds a Comp build next to a validation.error file, and the parsefile
        // test expects validation of that sandbox to fail.
        write(new File(root, "sandboxes/broken/Comp_3/products/Prod.prop"), "product=x");
        write(new File(root, "sandboxes/broken/Comp_3/validation.error"), "missing jar");
        // Two numbered installers and one static installer for the getLatestInstaller test.
        write(new File(root, "installers/Setup_41.jar"), "installer 41");
        write(new File(root, "installers/Setup_42.jar"), "installer 42");
        write(new File(root, "PDShare/static/Linux_SetupSTATIC.jar"), "static installer");
        int port = CISTestSupport.freePort();
        buildServer = new BuildServer(port, root);
        server = "localhost:" + port;
    }

    @AfterClass
    public static void stop() {
        buildServer.stop();
    }

    private static void write(File file, String text) throws Exception {
        FileUtils.writeStringToFile(file, text, StandardCharsets.UTF_8);
    }

    private static String read(String name) throws Exception {
        return FileUtils.readFileToString(new File(dir, name), StandardCharsets.UTF_8);
    }

    private static Properties properties(String name) throws Exception {
        Properties properties = new Properties();
        FileReader reader = new FileReader(new File(dir, name));
        properties.load(reader);
        reader.close();
        return properties;
    }

    /** Runs the target body as a task script, with the tokens dir and server. */
    private static void run(String target) throws Exception {
        // Wraps the body in a script element with a single target named default, the shape
        // executeAsAntTarget is given here.
        String xml = "<script><target name=\"default\">" + target + "</target></script>";
        // Besides dir and server, the tokens place report output. With project P and task T, the
        // parsefile sandbox report lands in report/ProjectReports/P/T/SandboxBuildNos.
        LinkedHashMap tokens = new LinkedHashMap();
        tokens.put("dir", dir.getPath());
        tokens.put("server", server);
        tokens.put("report.folder.path", new File(dir, "report").getPath());
        tokens.put("project.name", "P");
        tokens.put("task.name", "T");
        AntExecutor.executeAsAntTarget(DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement(), tokens);
    }

    private static void fails(String target, String message) throws Exception {
        try {
            run(target);
            // fail throws an AssertionError, not a BuildException, so a script that wrongly
            // succeeds escapes the catch and fails the test.
            fail("the script did not fail: " + target);
        } catch (BuildException expected) {
            // The actual message doubles as the assertion message, so a mismatch shows what the
            // task reported.
            assertTrue(expected.getMessage(), expected.getMessage().contains(message));
        }
    }

    @Test
    public void testSummariesCountTotalPassedAndFailed() throws Exception {
        // JUnit totals: 5+2 = 7 tests, failures plus errors 1+1+0 = 2, so 5 passed.
        write(new File(dir, "junit.xml"), "<testsuites><testsuite tests=\"5\" failures=\"1\" errors=\"1\"/>"
                + "<testsuite tests=\"2\" failures=\"0\" errors=\"0\"/></testsuites>");
        // Total 6, failures 1 plus not-run 1 = 2 failed, so 4 passed.
        write(new File(dir, "nunit.xml"), "<test-results total=\"6\" failures=\"1\" not-run=\"1\"/>");
        write(new File(dir, "qftest.xml"), "<report><report-summary><summary tests=\"4\" passedtests=\"3\"/></report-summary></report>");
        // CSV rows give Total 3+4+1 = 8, Passed 2+4+0 = 6 and Failed 1+0+1 = 2; pkgC leaves the
        // Updates column empty.
        write(new File(dir, "venus.csv"), "Venus Package Name,Start,Elapsed,Status,Total,Passed,Failed,Disabled,IS,Updates,Java,Vendor,OS,OSV,Report\n"
                + "pkgA,10:00,5,done,3,2,1,0,9.0,none,17,x,Linux,6,a.html\npkgB,10:05,5,done,4,4,0,0,9.0,none,17,x,Linux,6,b.html\n"
                + "pkgC,10:10,5,done,1,0,1,0,9.0,,17,x,Linux,6,c.html\n");
        run("<generateJunitSummary xmlFilePath=\"${dir}/junit.xml\" propFilePath=\"${dir}/junit.properties\"/>"
                + "<generateNunitSummary xmlFilePath=\"${dir}/nunit.xml\" propFilePath=\"${dir}/nunit.properties\"/>"
                + "<generateQFTestSummary xmlFilePath=\"${dir}/qftest.xml\" propFilePath=\"${dir}/qftest.properties\"/>"
                + "<generateTestSummaryFromCSV csvFilePath=\"${dir}/venus.csv\" reportFolder=\"${dir}/venus\"/>");
        assertEquals("7 5 2", summary("junit.properties"));
        assertEquals("6 4 2", summary("nunit.properties"));
        assertEquals("4 3 1", summary("qftest.properties"));
        assertEquals("8 6 2", summary("venus/TCSummary.properties"));
        // pkgA has one failure and its row is expected in red; pkgC's empty Updates value must
        // still become an empty cell between 9.0 and 17.
        assertTrue(read("venus/index.html").contains("<tr bgcolor=\"red\"><td>pkgA</td>"));
        assertTrue(read("venus/index.html").contains("<td>9.0</td><td></td><td>17</td>"));
    }

    /**
     * Joins Total, Passed and Failed with spaces, e.g. 7 5 2 for the JUnit file.
     */
    private static String summary(String name) throws Exception {
        Properties p = properties(name);
        return p.getProperty("Total") + " " + p.getProperty("Passed") + " " + p.getProperty("Failed");
    }

    @Test
    public void parsefileReplacesTokensAndTakesTheLatestBuildFromTheSandbox() throws Exception {
        // Both ${...} forms are written literally. parsefile is expected to fill dir from the
        // script's tokens and latest.build.number with Comp's newest build in sandbox main: 12,
        // not 9.
        write(new File(dir, "install.txt"), "Home=${dir}\nInstallProducts=a/Comp_${latest.build.number}/Prod,b/Lib_1/Lib\n");
        run("<parsefile file=\"${dir}/install.txt\" installerfile=\"true\" useLatestBuild=\"true\" validateSandbox=\"true\""
                + " server=\"${server}\" sandbox=\"main\"/>");
        String parsed = read("install.txt");
        assertTrue(parsed, parsed.contains("InstallProducts=a/Comp_12/Prod,b/Lib_1/Lib"));
        // The filled Home value is expected in properties-file escaping, with each backslash
        // doubled and each colon escaped.
        assertTrue(parsed.contains("Home=" + dir.getPath().replace("\\", "\\\\").replace(":", "\\:")));
        assertTrue(read("report/ProjectReports/P/T/SandboxBuildNos/index.html").contains("Comp_12/products/Prod.prop"));

        // Rewritten because the first run replaced the placeholder inside install.txt itself.
        write(new File(dir, "install.txt"), "InstallProducts=a/Comp_${latest.build.number}/Prod\n");
        // Comp in sandbox broken has a validation.error file, so validation must fail, naming the
        // component.
        fails("<parsefile file=\"${dir}/install.txt\" validateSandbox=\"true\" server=\"${server}\" sandbox=\"broken\"/>",
                "Validation failed for component Comp");
        // No sandbox named none exists, so looking up Prod there must fail.
        fails("<parsefile file=\"${dir}/install.txt\" useLatestBuild=\"true\" server=\"${server}\" sandbox=\"none\"/>",
                "Unable to find the product Prod in the sandbox none");
    }

    @Test
    public void buildNumbersComeFromPropFilesAndTheSandboxListing() throws Exception {
        // The installed Lib prop names build 1.10.2, the same as the newest sandbox build, so
        // LatestBuildNumber should find the installation up to date.
        write(new File(dir, "dist/install/products/Lib.prop"), "product=a/b/Lib_1.10.2/Lib");
        // Deleted because an earlier run may have left it. With no base file, the first
        // isnewbuildavailable reports true and writes the base, so the second call, seeing the
        // same builds, reports false.
        new File(dir, "new.properties").delete();
        run("<getBuildNumber propfile=\"${dir}/dist/install/products/Lib.prop\" property=\"installed\"/>"
                + "<getbuildnumberfromsandbox server=\"${server}\" sandbox=\"main\" component=\"Lib\" result=\"sandbox\"/>"
                + "<taskdef name=\"LatestBuildNumber\" classname=\"com.wm.cis.ant.taskdefs.LatestBuildNumber\"/>"
                + "<LatestBuildNumber aquarius=\"${server}\" server=\"main\" product=\"Lib\" propertyName=\"latest\""
                + " distDir=\"${dir}/dist\" installPropFile=\"Lib\"/>"
                + "<isnewbuildavailable server=\"${server}\" sandbox=\"main\" components=\"Prod,Lib\" basefile=\"${dir}/new.properties\" result=\"first\"/>"
                + "<isnewbuildavailable server=\"${server}\" sandbox=\"main\" components=\"Prod,Lib\" basefile=\"${dir}/new.properties\" result=\"second\"/>"
                + "<echo file=\"${dir}/numbers.txt\">${installed} ${sandbox} ${latest} ${latest.buildnumber} ${latest.uptodate} ${first} ${second}</echo>");
        // installed, sandbox and latest are all 1.10.2; latest.buildnumber is expected as 2,
        // matching the last part of 1.10.2; then uptodate true, first true and second false.
        assertEquals("1.10.2 1.10.2 1.10.2 2 true true false", read("numbers.txt"));
        // The base file records Prod's newest build, 12.
        assertEquals("12", properties("new.properties").getProperty("Prod"));
    }

    @Test
    public void getLatestInstallerDownloadsTheFirstMatchingOrTheStaticInstaller() throws Exception {
        // With no type, the first name matching the prefix and suffix is taken: Setup_41.jar over
        // Setup_42.jar. With type Linux, the static installer under PDShare/static is taken
        // instead.
        run("<mkdir dir=\"${dir}/download\"/><getLatestInstaller server=\"${server}\" filePrefix=\"Setup_\" fileSuffix=\".jar\" downloadDir=\"${dir}/download\" fileName=\"first\"/>"
                + "<getLatestInstaller server=\"${server}\" type=\"Linux\" filePrefix=\"Setup\" fileSuffix=\".jar\" downloadDir=\"${dir}/download\" fileName=\"static\"/>"
                + "<echo file=\"${dir}/installers.txt\">${first} ${static}</echo>");
        assertEquals("Setup_41.jar Linux_SetupSTATIC.jar", read("installers.txt"));
        // The downloaded file's content shows the static installer itself was fetched.
        assertEquals("static installer", read("download/Linux_SetupSTATIC.jar"));
    }

    @Test
    public void lineMatchersCountMatchingLines() throws Exception {
        // Three lines end with Started: one earlier than the search start time used below, and two
        // at or after it. The blank line and the stack-trace lines match nothing.
        write(new File(dir, "logs/server/server.log"), "2026-01-01 10:00:00 old Started\n\njava.lang.IllegalStateException: old\n"
                + "\tat Server.start\n2026-01-01 11:00:00 Started\n"
                + "2026-01-01 11:00:01 Started\n2026-01-01 11:00:02 ready\n");
        // depth 1 lets linematcher find server.log one folder below logs, and count 3 needs all
        // three Started lines. CustomLineMatcher counts only from its search start time, so it
        // finds 2, meeting minCount 2.
        run("<linematcher dir=\"${dir}/logs\" depth=\"1\" filename=\"server.log\" match=\".*Started\" count=\"3\""
                + " checkevery=\"1\" checkeveryunit=\"second\" maxwait=\"1\" maxwaitunit=\"second\" failonerror=\"true\"/>"
                + "<taskdef name=\"CustomLineMatcher\" classname=\"com.wm.cis.ant.taskdefs.CustomLineMatcher\"/>"
                + "<CustomLineMatcher dir=\"${dir}/logs/server\" filename=\"server.log\" match=\".*Started\" minCount=\"2\""
                + " searchStartTime=\"2026-01-01 11:00:00\" checkevery=\"1\" checkeveryunit=\"second\" maxwait=\"1\""
                + " maxwaitunit=\"second\" failonerror=\"true\"/>");
        // Only two lines fall after the start time, so minCount 3 is not reached within the
        // one-second wait.
        fails("<taskdef name=\"CustomLineMatcher\" classname=\"com.wm.cis.ant.taskdefs.CustomLineMatcher\"/>"
                + "<CustomLineMatcher dir=\"${dir}/logs/server\" filename=\"server.log\" match=\".*Started\" minCount=\"3\""
                + " searchStartTime=\"2026-01-01 11:00:00\" checkevery=\"1\" checkeveryunit=\"second\" maxwait=\"1\""
                + " maxwaitunit=\"second\" failonerror=\"true\"/>", "not found the required no. of times");
        // none.log does not exist anywhere under logs.
        fails("<linematcher dir=\"${dir}/logs\" filename=\"none.log\" match=\".*\" count=\"1\" checkevery=\"1\""
                + " checkeveryunit=\"second\" maxwait=\"1\" maxwaitunit=\"second\"/>", "Unable to locate the file none.log");
    }

    @Test
    public void checkDiskSpaceFailsBelowTheErrorThresholdWarnsBelowTheWarnThresholdOrFailsForABadUnit() throws Exception {
        // 1 KB is expected to be below the free space of the test folder, so this passes; 2000000
        // GB, about two petabytes, is expected to exceed it and fail.
        run("<checkDiskSpace path=\"${dir}\" unit=\"KB\" errorThreshold=\"1\"/>");
        fails("<checkDiskSpace path=\"${dir}\" unit=\"GB\" errorThreshold=\"2000000\"/>", "is below ErrorThreshold");
        // The warning is written to System.err, so the stream is swapped for a buffer and restored
        // in finally even when the task throws.
        PrintStream err = System.err;
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        System.setErr(new PrintStream(warnings, true));
        try {
            run("<checkDiskSpace path=\"${dir}\" unit=\"GB\" errorThreshold=\"1\" warnThreshold=\"2000000\"/>");
        } finally {
            System.setErr(err);
        }
        assertTrue(warnings.toString(), warnings.toString().contains("is below WarnThreshold"));
        // TB is not an accepted unit, so the task fails before checking space.
        fails("<checkDiskSpace path=\"${dir}\" unit=\"TB\" errorThreshold=\"1\"/>", "Invalid unit");
    }

    @Test
    public void reportsOfCoverageComponentsFixesAndMergedPages() throws Exception {
        // No block coverage entry is given, so the block column is expected as 0%; the class value
        // 80% (8/10) gives ClassCoverage 80.
        write(new File(dir, "coverage/coverage.xml"), "<report><data><all name=\"all\"><coverage type=\"class, %\" value=\"80% (8/10)\"/>"
                + "<coverage type=\"method, %\" value=\"50% (1/2)\"/><coverage type=\"line, %\" value=\"75% (3/4)\"/></all></data></report>");
        write(new File(dir, "components/IS.prop"), "product=a/b/IS_9.0.1/IntegrationServer");
        // Fix1, Fix3 and Fix10 are named so that only numeric order picks Fix10; as text, Fix3
        // sorts last.
        new File(dir, "install/install/fix/backup/IS_9.0_Fix1").mkdirs();
        new File(dir, "install/install/fix/backup/IS_9.0_Fix3").mkdirs();
        new File(dir, "install/install/fix/backup/IS_9.0_Fix10").mkdirs();
        write(new File(dir, "pages/a.html"), "<html><body class=\"main\"><p>first</p></body></html>");
        write(new File(dir, "pages/b.html"), "<html><body><p>second</p></body></html>");
        // c.html has an empty body, so it adds nothing to the merged page.
        write(new File(dir, "pages/c.html"), "<html><body/></html>");
        run("<generateCoverageStatistics reportxml=\"${dir}/coverage/coverage.xml\" reporturl=\"http://cis\" property=\"coverage\"/>"
                + "<generateInstalledComponentReport serverurl=\"is:5555\" userpass=\"u/p\" property=\"components\">"
                + "<fileset dir=\"${dir}/components\" includes=\"*.prop\"/></generateInstalledComponentReport>"
                + "<taskdef name=\"generateInstalledFixReport\" classname=\"com.wm.cis.ant.taskdefs.GenerateInstalledFixReport\"/>"
                + "<generateInstalledFixReport installdir=\"${dir}/install\" reportFile=\"${dir}/fixes.txt\"/>"
                + "<generateInstalledFixReport installdir=\"${dir}/install\" reportFile=\"fixes-here.txt\"/>"
                + "<taskdef name=\"htmlMerge\" classname=\"com.wm.cis.ant.taskdefs.HTMLMerge\"/>"
                + "<htmlMerge tofile=\"${dir}/merged.html\"><fileset dir=\"${dir}/pages\" includes=\"*.html\"/></htmlMerge>"
                + "<generateALFSummary/>"
                + "<echo file=\"${dir}/reports.txt\">${coverage}${components}</echo>");
        String reports = read("reports.txt");
        assertTrue(reports, reports.contains("<td>all classes</td><td>80% (8/10)</td><td>50% (1/2)</td><td>0%</td><td>75% (3/4)</td>"));
        assertTrue(reports.contains("<td>IntegrationServer</td><td>9.0.1</td><td>is:5555</td><td>u/p</td>"));
        assertEquals("80", properties("coverage/CoverageSummary.properties").getProperty("ClassCoverage"));
        // Only the highest fix, Fix10, is reported, followed by a trailing comma.
        assertEquals("fixes=IS_9.0_Fix10,", read("fixes.txt"));
        // The second report used a relative path and is expected in the JVM working directory, not
        // in dir; deleting it keeps reruns clean.
        assertTrue(new File("fixes-here.txt").delete());
        String merged = read("merged.html");
        // Body content is merged in file order, a before b; neither a.html's body attribute nor an
        // XML declaration may appear in the result.
        assertTrue(merged, merged.indexOf("first") > 0 && merged.indexOf("second") > merged.indexOf("first"));
        assertFalse(merged, merged.contains("main") || merged.contains("<?xml"));
    }

    @Test
    public void aTestConfigIsGeneratedAndATargetRunForEachNode() throws Exception {
        // node.port is global and applies to both nodes. n1 names its property with key and n2
        // with name, and each-n2.txt later shows that both forms are read.
        write(new File(dir, "user_nodes.xml"), "<userproperties><globalproperties><property key=\"node.port\" value=\"5555\"/>"
                + "</globalproperties><node name=\"n1\"><property key=\"node.host\" value=\"h1\"/></node>"
                + "<node name=\"n2\"><property name=\"node.host\" value=\"h2\"/></node></userproperties>");
        // Attribute values and text naming a property key are replaced per node: for n1,
        // machinename node.host becomes h1 and /cis/node.port becomes /cis/5555.
        write(new File(dir, "tokens.xml"), "<Projects><project name=\"Deploy\"><task name=\"t\" machinename=\"node.host\">"
                + "<task.home>/cis/node.port</task.home></task></project>"
                + "<project name=\"Check\"><task name=\"c\" machinename=\"node.host\"><task.home>/c</task.home></task></project></Projects>");
        // ${name} is filled with the node name for each run of target touch.
        write(new File(dir, "each.xml"), "<project><target name=\"touch\"><echo file=\"${dir}/each-${name}.txt\">${node.host}:${node.port}</echo>"
                + "</target></project>");
        run("<generateTestConfig testConfigWithTokens=\"${dir}/tokens.xml\" testConfig=\"${dir}/TestConfig.xml\""
                + " userPropertiesXml=\"${dir}/user_nodes.xml\"/>"
                + "<executeTargetForEachNode userPropertiesXml=\"${dir}/user_nodes.xml\" antFilePath=\"${dir}/each.xml\""
                + " targetToExecute=\"touch\" parallelExecution=\"true\"/>");
        String config = read("TestConfig.xml");
        // Each project is copied per node, with the node name appended to its name and recorded as
        // nodeName.
        assertTrue(config, config.contains("<project name=\"Deploy.n1\" nodeName=\"n1\"><task machinename=\"h1\" name=\"t\">"
                + "<task.home>/cis/5555</task.home>"));
        String names = "";
        for (Project project : new TestConfigObject(new File(dir, "TestConfig.xml").getPath()).getProjects()) {
            names += project.getProjectName() + " ";
        }
        // Projects are ordered node by node: both projects for n1, then both for n2.
        assertEquals("Deploy.n1 Check.n1 Deploy.n2 Check.n2 ", names);
        // The node names are also published as a shared STAF variable, prefixed with the product
        // Prod that initializedHome set.
        assertEquals("n1, n2", new STAFHandle("t").submit2("local", "VAR", "GET SHARED VAR Prod_node.names").result);
        assertEquals("h2:5555", read("each-n2.txt"));
    }

    @Test
    public void stafVariablesAreSetByTheStafAndStatusReporterTasks() throws Exception {
        write(new File(dir, "live.properties"), "Passed=4\nFailed=1\n");
        // The set returns rc 0, and the get of an unset variable is expected to return 13;
        // resultPrefix stores each code as set.rc and get.rc.
        run("<staf location=\"local\" service=\"VAR\" request=\"SET SHARED VAR from.ant=yes\" resultPrefix=\"set\"/>"
                + "<staf location=\"local\" service=\"VAR\" request=\"GET SHARED VAR missing.var\" resultPrefix=\"get\"/>"
                + "<dynamicTestStatusReporter command=\"start\" maincis=\"local\" product=\"Prod\" project=\"P\" task=\"T\""
                + " testType=\"junit\" tcSummaryFile=\"${dir}/live.properties\"/>"
                + "<echo file=\"${dir}/staf.txt\">${set.rc} ${get.rc}</echo>");
        STAFHandle handle = new STAFHandle("t");
        assertEquals("0 13", read("staf.txt"));
        assertEquals("yes", handle.submit2("local", "VAR", "GET SHARED VAR from.ant").result);
        // The reporter sets its variables in the background. The loop polls up to 50 times at 100
        // ms, about 5 s, until the FAILED variable exists (rc 0).
        for (int i = 0; i < 50 && handle.submit2("local", "VAR", "GET SHARED VAR Prod_P_T$junit.FAILED").rc != 0; i++) {
            CISTestSupport.sleep(100);
        }
        // Values come from live.properties: Passed=4 and Failed=1.
        assertEquals("4", handle.submit2("local", "VAR", "GET SHARED VAR Prod_P_T$junit.PASSED").result);
        assertEquals("1", handle.submit2("local", "VAR", "GET SHARED VAR Prod_P_T$junit.FAILED").result);
        // stop is expected to set the POLL variable to false.
        run("<dynamicTestStatusReporter command=\"stop\" maincis=\"local\" product=\"Prod\" project=\"P\" task=\"T\" testType=\"junit\"/>");
        assertEquals("false", handle.submit2("local", "VAR", "GET SHARED VAR Prod_P_T$junit.POLL").result);
        String handles = null;
        // handles starts null, so the loop runs at least once. It waits up to about 5 s for the
        // reporter's handles to be unregistered, and the assertion message appears only if some
        // remain.
        for (int i = 0; i < 50 && !"[]".equals(handles); i++) {
            CISTestSupport.sleep(100);
            handles = handle.submit2("local", "HANDLE", "LIST HANDLES NAME DynamicTestStatusReporter").result;
        }
        assertEquals("the poller's handles stay registered", "[]", handles);
    }

    @Test
    public void updateReportToDashboardPostsTheRunsTotals() throws Exception {
        // Two task summaries under the run folder add up to TestCount 5+2 = 7 and Passed 4+2 = 6.
        write(new File(dir, "run/ProjectReports/P/T/junit/TCSummary.properties"), "Total=5\nPassed=4\nFailed=1\n");
        write(new File(dir, "run/ProjectReports/P/U/nunit/TCSummary.properties"), "Total=2\nPassed=2\nFailed=0\n");
        int port = CISTestSupport.freePort();
        ReportDashboard dashboard = new ReportDashboard(port);
        try {
            run("<taskdef name=\"updateReportToDashboard\" classname=\"com.wm.cis.ant.taskdefs.UpdateReportToDashboard\"/>"
                    + "<updateReportToDashboard product=\"Prod\" reportFolderPath=\"${dir}/run\" reportURL=\"http://cis/reports/run\""
                    + " dashboardURL=\"http://localhost:" + port + "/submitReport\"/>");
            // Exactly one post is expected; it carries TestCount and no Total key.
            assertEquals(1, dashboard.getReceived().size());
            String report = dashboard.getReceived().get(0);
            assertTrue(report, report.contains("product=Prod") && report.contains("TestCount=7") && report.contains("Passed=6"));
            assertFalse(report.contains("Total"));
        } finally {
            // Stopped in finally so that a failed assertion does not leave the dashboard's port
            // open.
            dashboard.stop();
        }
    }
}

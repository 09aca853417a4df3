/*
 * Drives one product's local test run from the command line: main clears the product's shared STAF
 * variables, runs startExecution, and clears them again. startExecution prunes old log and report
 * folders, runs the start.cis Ant target and an optional before-test-config Ant file, then has
 * TestConfigObject execute all projects and wait for them. It then builds the report and finally
 * runs the after-test-config Ant file and an email Ant target. The public static counters and
 * summary strings are shared state: they are reset at the start of each run and read when the pass
 * or fail result is decided.
 */
package com.wm.cis.starter;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.constants.CISProperties;
import com.wm.cis.exception.CISException;
import com.wm.cis.parser.Project;
import com.wm.cis.parser.Task;
import com.wm.cis.parser.TestConfigObject;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.utils.CISReporter;
import com.wm.utils.AntUtils;
import com.wm.utils.DirectoryFilter;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.io.FileUtils;
import org.xml.sax.SAXException;

public class LocalCISController {
	
	/**
	 * Reset to zero by startExecution; the run counts as PASS only if this equals passedTestCases
	 * at the end and no task failed.
	 */
	public static int totalTestCases = 0;
    public static int passedTestCases = 0;
    
    /**
     * Passed unchanged to the after-test-config and email Ant targets as test.statistics;
     * projectSummary likewise goes out as projects.summary.
     */
    public static String testSummary = "";
    public static String projectSummary = "";
	

	/**
	 * Only static members are used, so no instances are created.
	 */
	private LocalCISController() {
	}
	
	/**
     * This is the main method from where the execution of CIS starts
     * 
     * @param args
     *            an array of String object containing the values for CIS local home, product name, logFolder name
     * @throws SAXException
     * @throws IOException
     * @throws InterruptedException
     * @throws CISException
     * @throws ParserConfigurationException
     */
    public static void main(String[] args) throws SAXException, IOException,
            InterruptedException, CISException, ParserConfigurationException {

        // Arguments are positional: home folder, product name, log folder name; with fewer than
        // three, an ArrayIndexOutOfBoundsException is thrown before anything runs.
        String localCISHome = args[0];
        String productName = args[1];
        String logFolderName = args[2];
        CISConstants.initializeVariables(localCISHome, "CIS_Local", productName, logFolderName);

        // Shared STAF variables for the product are cleared both before and after the run, so a
        // run does not start from values left by an earlier one.
        CISStafUtility.deleteSharedVariables(productName);
        startExecution(localCISHome,productName, logFolderName);
        CISStafUtility.deleteSharedVariables(productName);
    }
    
    /**
     * Keeps at most getMaxBackupCount() matching folders under baseFolderPath by deleting the
     * first ones in ascending name order; with timestamp-prefixed names those are the oldest.
     * Example: 7 matching folders and a limit of 5 give noOfFoldersToDelete = 2, removing the two
     * lowest names. Any error, including a failed delete, is only printed, so cleanup does not
     * stop a run.
     */
    public static void cleanup(String baseFolderPath, String productName) {
    	try {
	    	File f = new File(baseFolderPath);
	    	if(null != f && f.exists()) {
	    		String[] listFiles = f.list(new DirectoryFilter(productName));
	    		if(null != listFiles && listFiles.length > CISProperties.getMaxBackupCount()) {	    			
	    			// Sorting is needed because File.list returns names in no guaranteed order.
	    			Arrays.sort(listFiles);
	    			int noOfFoldersToDelete = listFiles.length - CISProperties.getMaxBackupCount();
	    			
	    			for(int i=0;i < noOfFoldersToDelete;i++) {
	    				String folder = baseFolderPath + File.separator + listFiles[i];
	    				FileUtils.deleteDirectory(new File(folder));
	    			}
	    		}
	    	}
    	}catch (Throwable t) {
    		System.out.println(t.getMessage());
		}
    }
    
    private static void executeStartCISTarget(String productName) throws Exception {
		
		// Only the home folder and product name are passed to the start.cis target.
		Hashtable userProperties = new Hashtable();
		userProperties.put("local.cis.home", CISConstants.LOCAL_TASK_HOME);
		userProperties.put("product.name", productName);
				
		String cisXmlFilePath = CISConstants.CONF_FOLDER_PATH + "cis.xml";			
		System.out.println("Executing the xml file : " + cisXmlFilePath);
		AntUtils.executeAntTarget(cisXmlFilePath, userProperties, "start.cis");		
	}
  
    public static void startExecution(String localCISHome, String productName, String logFolderName)
            throws SAXException, IOException, InterruptedException,
            CISException, ParserConfigurationException {

        // Captured before cleanup and start.cis, so the reported duration covers those steps as
        // well.
        long cisStartTime = System.currentTimeMillis();
        totalTestCases = 0;
        passedTestCases = 0;

        // Every failure, whether from the Ant targets, the test config or the report, is caught
        // here and only printed, so main still reaches the second deleteSharedVariables call.
        try {
        	
        	/* delete old log and report folders*/
        	cleanup(CISConstants.LOCAL_TASK_HOME + File.separator + "logs", productName);
        	cleanup(CISConstants.LOCAL_TASK_HOME + File.separator + "reports", productName);
        	
        	executeStartCISTarget(productName);
        	
            Date d = new Date(cisStartTime);
            System.out.println("***********************************");
            System.out.println("EXECUTION OF PRODUCT " + productName + " STARTED AT " + d.toString());
            System.out.println("***********************************");

            executeBeforeTestConfig();
            
            TestConfigObject testConfig = new TestConfigObject(
                    CISConstants.TEST_CONFIG_FILE_PATH);
            // Events and variables are cleared before the projects start, and the end time is
            // taken only after waitForProjectsToComplete returns, so the duration covers the
            // finished projects.
            testConfig.clearAllEventsAndVariables();
            testConfig.executeProjects();
            testConfig.waitForProjectsToComplete();

            long cisEndTime = System.currentTimeMillis();
            String timeTaken = getTimeTaken(cisStartTime, cisEndTime);
            CISReporter.generateReport(testConfig, cisStartTime, timeTaken);

            // Runs last, after the end time and report, and passes the formatted duration on as
            // time.to.execute.
            executeAfterTestConfig(timeTaken, testConfig);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
    

    /**
     * The before-test-config file is optional: when it does not exist nothing runs; when present
     * it is executed with no target name and these properties.
     */
    private static void executeBeforeTestConfig() throws Exception {
		
		Hashtable userProperties = new Hashtable();
		userProperties.put("local.cis.home", CISConstants.LOCAL_TASK_HOME);
		userProperties.put("task.home", CISConstants.LOCAL_TASK_HOME);
		userProperties.put("cis.url", CISConstants.getCISURL());
		userProperties.put("report.folder.path", CISConstants.CURRENT_REPORT_FOLDER_PATH);
		userProperties.put("main.cis.controller", CISConstants.MAIN_CIS_CONTROLLER);
		userProperties.put("local.cis.start.time",CISConstants.LOCAL_CIS_START_TIME);
		userProperties.put("product.name", CISConstants.PRODUCT_NAME);
				
		String beforeTestConfigXml = CISConstants.BEFORE_TEST_CONFIG_FILE_PATH;
		File f = new File(beforeTestConfigXml);
		if(f.exists()) {
			AntUtils.executeAntTarget(beforeTestConfigXml, userProperties, null);		
		}
	}

    /**
     * Computes whole hours, then whole minutes of the remainder; seconds are dropped. If the
     * factors are 3,600,000 and 60,000 ms, a span of 5,430,000 ms gives 1 hour with a remainder of
     * 1,830,000 ms, which is 30 minutes, returned as "1 Hr 30 Min " with a trailing space.
     */
    public static String getTimeTaken(long cisStartTime, long cisEndTime) {
        long timeTaken = (cisEndTime - cisStartTime);
        long timeTakenInHours = timeTaken / CISConstants.HOUR_TO_MILLISECOND_CONVERSION_FACTOR;
        long min = timeTaken % CISConstants.HOUR_TO_MILLISECOND_CONVERSION_FACTOR;
        long timeTakenInMin = min / CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;
        return timeTakenInHours + " Hr " + timeTakenInMin + " Min ";
    }
    
    private static void executeAfterTestConfig(String timeTaken, TestConfigObject testConfig) throws Exception {
		
		Hashtable userProperties = new Hashtable();
		userProperties.put("local.cis.home", CISConstants.LOCAL_TASK_HOME);
		userProperties.put("task.home", CISConstants.LOCAL_TASK_HOME);
		userProperties.put("cis.url", CISConstants.getCISURL());
		userProperties.put("report.folder.path", CISConstants.CURRENT_REPORT_FOLDER_PATH);
		userProperties.put("log.report.folder.name", CISConstants.LOG_FOLDER_NAME);
		userProperties.put("main.cis.controller", CISConstants.MAIN_CIS_CONTROLLER);
		userProperties.put("local.cis.start.time",CISConstants.LOCAL_CIS_START_TIME);
		userProperties.put("time.to.execute", timeTaken);
		userProperties.put("product.name", CISConstants.PRODUCT_NAME);
		userProperties.put("test.statistics", testSummary);
		// FAIL if any test case did not pass or any task did not reach FINISHED; with zero test
		// cases and all tasks finished, the result is PASS.
		String testResult = "PASS";
		if(passedTestCases != totalTestCases ||  isAnyTaskFailed(testConfig)) {
			testResult = "FAIL";
		}
		userProperties.put("test.result", testResult);
		userProperties.put("projects.summary", projectSummary);
		// Failure reasons are only gathered when a task failed; otherwise an empty string keeps
		// the property defined for the Ant files.
		if(isAnyTaskFailed(testConfig)) {
			userProperties.put("tasks.failure.reason", CISReporter.getPossibleTasksFailureReason(testConfig));
		} else {
			userProperties.put("tasks.failure.reason", "");
		}
				
		String afterTestConfigXml = CISConstants.AFTER_TEST_CONFIG_FILE_PATH;
		File f = new File(afterTestConfigXml);
		// Skipped when the after-test-config file is absent; the email target below runs either
		// way.
		if(f.exists()) {
			AntUtils.executeAntTarget(afterTestConfigXml, userProperties, null);					
		} 
		
		userProperties.put("to.list", "team-list@mail.example");
		userProperties.put("from.address", "CISUsageTracker_"+CISProperties.getCISVersion()+"@mail.example");
		
		// The primary mail host is used if it answers within
		// MINUTE_TO_MILLISECOND_CONVERSION_FACTOR milliseconds, else the secondary one; getByName
		// throws if the name cannot be resolved.
		if(InetAddress.getByName("mail-primary.example").isReachable(CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR)){
			userProperties.put("email.host", "mail-primary.example");
		}else{
			userProperties.put("email.host", "mail-secondary.example");
		}
		
		AntUtils.executeAntTarget(CISConstants.LOCAL_TASK_HOME + File.separator + "ant_targets" + File.separator + "email" + File.separator + "build.xml", userProperties, null);
		
	}

	/**
	 * Responsible for checking whether any task failed during CIS run
	 *  
	 * @param testConfig 
	 * @return
	 */
	private static boolean isAnyTaskFailed(TestConfigObject testConfig) {
		
		// Returns true at the first task whose STAF status is anything other than FINISHED,
		// ignoring case, which includes STARTED and the failure statuses; null or empty projects
		// count as no failure. Each call queries STAF again.
		Project[] projects = testConfig.getProjects();
		if (null != projects && projects.length > 0) {
			for (Project p : projects) {				
				Task[] tasks = p.getTasks();
				for (Task t : tasks) {
					String taskStatus = CISStafUtility.getTaskStatus(p.getProjectName(), t.getTaskName());
					if (!taskStatus.equalsIgnoreCase("FINISHED")) {
						return true;
					}
				}
			}
		}
		
		return false;
	}

}

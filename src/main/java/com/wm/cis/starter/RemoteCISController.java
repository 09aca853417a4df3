/*
 * Runs one task of one project as a separate process. main reads the names and folders from its
 * arguments, loads the test config, arms an optional timeout, then runs the task's install,
 * pre-startup and startup scripts, waits for dependent tasks to stop, and runs its stop script.
 * Progress is reported through the STAF task status: STARTED after startup, FINISHED after a clean
 * stop, or a failure status from the step that failed. The static names and test config are set
 * first and read by every later step.
 */
package com.wm.cis.starter;

import com.wm.cis.ant.AntExecutor;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;
import com.wm.cis.parser.Project;
import com.wm.cis.parser.Task;
import com.wm.cis.parser.TestConfigObject;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.timer.StopRemoteCISTimerTask;
import com.wm.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Timer;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXException;

public class RemoteCISController {

	
	/**
	 * Set from the command line before any other step; setTaskTimeout and stopTask look the task
	 * up again through these.
	 */
	private static String projectName = null;
  private static String taskName = null;
  
  private static TestConfigObject testConfig = null;
  
  /**
   * new Timer() starts a non-daemon thread, so main cancels it and then calls System.exit to end
   * the process.
   */
  private static Timer timer = new Timer();

  public static void main(String args[]) throws InterruptedException, SAXException, IOException, TransformerException, CISException, ParserConfigurationException {
    
	// Expected arguments in order: project name, task name, home folder, product name, log folder
	// name.
	projectName = args[0];
    taskName = args[1];
    String localCISHome = args[2];
    String productName = args[3];
    String logFolderName = args[4];
    
    System.out.println("remote log folder is "+logFolderName);
    printStartupMsg(localCISHome);
    
    initializeCIS(localCISHome, productName, logFolderName);
    
    // Must follow initializeCIS, because it reads the project and task from testConfig.
    setTaskTimeout();

    executeTask(projectName, taskName, testConfig);
    
		timer.cancel();
		
		System.exit(0);
  }
  
  /**
   * Sets a timer which will trigger the stopping of task if its start up/stop is taking too much time
   */
  private static void setTaskTimeout() {
	  Project project = testConfig.getProject(projectName);
	  Task  task = project.getTask(taskName);
		int timeout = task.getTimeoutInMin();
		// A timeout of -1 means no timer; otherwise minutes become milliseconds, e.g. 30 minutes
		// with a 60,000 ms factor gives a delay of 1,800,000 ms.
		if(timeout != -1) {
			StopRemoteCISTimerTask timeoutTask = new StopRemoteCISTimerTask(project.getProjectName(),task.getTaskName());  
			timer.schedule(timeoutTask, (task.getTimeoutInMin() * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR)); 
		}
  }
  /**
   * Initializes the required variables for the CIS and creates the 
   * testconfig instance 
   */
  private static void initializeCIS(String localCISHome, String productName, String logFolderName) {
		try {			
			// initialize the constants relevant for CIS
			CISConstants.initializeVariables(localCISHome, "CIS_Remote"+projectName+taskName, productName, logFolderName);
			testConfig = new TestConfigObject(CISConstants.TEST_CONFIG_FILE_PATH);
			
		} catch (Throwable t) {
			t.printStackTrace();
			CISStafUtility.setTaskStatus(projectName, taskName, "Failed During Startup");
			// without the test config the task cannot run, and the timer thread would keep the
			// process alive
			System.exit(1);
		}
  }

	private static void printStartupMsg(String localCISHome) throws SAXException, IOException, InterruptedException, ParserConfigurationException {
		Date d = new Date();
		System.out.println("***********************************");
		System.out.println("Starting the execution of project: "+projectName+" and task: "+taskName+" with the task home as: "+localCISHome+" at : "+d.toString());
		System.out.println("***********************************");
	}
  
  private static void executeTask(String projectName, String taskName, TestConfigObject testConfig) throws IOException, TransformerException, CISException {
	    
	  long waitStartTime = 0;
      long waitEndTime = 0;
      long waitTime = 0;
    
	   // The temp folder under the task home is wiped and recreated before every task so no files
	   // from an earlier run remain.
	   File tempFolder = new File(CISConstants.LOCAL_TASK_HOME+File.separator+"temp");         
       FileUtils.deleteDirRecursively(tempFolder);               
       tempFolder.mkdir();
      
      
		Project project = testConfig.getProject(projectName);          
		Task t = project.getTask(taskName);
      
      try {
         // If startup throws, the wait and stop below are skipped and the status stays "Failed
         // During Startup" as set by startTask.
         startTask(t);
        
       	// before stopping the task wait for dependency if it is defined    
		waitStartTime = System.currentTimeMillis();	
		System.out.println("Waiting for dependent task to stop");
        t.waitForDependentTasksToStop();
		waitEndTime = System.currentTimeMillis();
		// Time spent waiting for dependent tasks, stored in STAF on the main controller under
		// project.task.waitTime, e.g. "P1.T1.waitTime".
		waitTime = (waitEndTime - waitStartTime);
		CISStafUtility.setStafVariable(CISConstants.MAIN_CIS_CONTROLLER, projectName+"."+taskName+".waitTime", Long.toString(waitTime));	

        stopTask();
        // Reached only when the stop script succeeded; a stop failure leaves "Failed While
        // Stopping".
        CISStafUtility.setTaskStatus(projectName, taskName, "FINISHED");
      }catch(Throwable e) {
    	// failure handled in respective methods
    	  e.printStackTrace();
      }
  }
  
  /**
   * The three scripts run in fixed order, each with the task's tokens; the first failure skips the
   * rest, marks the task as failed during startup and is rethrown as a CISException carrying the
   * caught message.
   */
  private static void startTask(Task t) throws CISException {
    try {      
    	// execute install-script for the machines defined in the command line    	
    	System.out.println("Starting execution of install-script");
      	AntExecutor.executeAsAntTarget(t.getInstallScriptNode(), t.getTokens());
      	 
      	// execute pre-startup-script for the machines defined in the command line               
        System.out.println("Starting execution of pre-startup-script");
        AntExecutor.executeAsAntTarget(t.getPreStartupScriptNode(), t.getTokens());
        
        // execute startup-script for the machines defined in the command line               
        System.out.println("Starting execution of startup-script");
        AntExecutor.executeAsAntTarget(t.getStartupScriptNode(), t.getTokens());
        
        CISStafUtility.setTaskStatus(projectName, taskName, "STARTED");
        
      }catch(Throwable e) {
    	CISStafUtility.setTaskStatus(projectName, taskName, "Failed During Startup");
        throw new CISException("Startup of task " + taskName + " failed. Error Msg: " + e.getMessage());
      }
  }

  /**
   * Public, and relies only on the static names and testConfig, so it works once initializeCIS has
   * completed; the caught error's message is not carried into the CISException.
   */
  public static void stopTask() throws CISException {  
	  Project project = testConfig.getProject(projectName);          
		Task  t = project.getTask(taskName);
	  try {
	        System.out.println("Starting execution of stop-script");
	        AntExecutor.executeAsAntTarget(t.getStopScriptNode(), t.getTokens());
	        
		  } catch (Throwable e) {
			  CISStafUtility.setTaskStatus(projectName, taskName, "Failed While Stopping");
			  throw new CISException("Failed to stop the task " + t.getTaskName());
	      }
  }
}

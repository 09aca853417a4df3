package com.wm.cis.starter;

import com.ibm.staf.STAFResult;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafUtility;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One thread per product. It launches that product's local controller as a separate STAF process
 * and skips the launch if STAF says the product is already running.
 */
public class ProductCISRunner extends Thread {
	private Log log = LogFactory.getLog(this.getClass());
	
	private String logFolderName = null;
	  private String productName = null;
	  
	  public ProductCISRunner(String productName) {
		  // The name becomes part of a space-separated STAF command, folder names and the title. A
		  // null name throws NullPointerException.
		  this.productName = productName.trim();
	  }
	
	@Override
	public void run() {
	    try {	    	
	      if (!CISStafUtility.isProductCISRunning(productName)) {
	        CISStafUtility.setProductCISRunStatus(productName, true);
	        System.out.println("Starting execution of product " + productName + " at " + CISConstants.getFormattedDate(new Date()));
	        
	        try {
	          executeCISAsLocal();
	        
	          System.out.println("Execution of Product " + productName + " completed");
	        } finally {
	          CISStafUtility.setProductCISRunStatus(productName, false);
	        }
	      } else
	        System.out.println("Skipping the execution of product " + productName + " as it is already running");
	    }
	    catch (Throwable e)
	    {
	      e.printStackTrace();
	    }
	  }
	  
	  /**
	   * Launch the CIS in local mode in a different process
	   * @throws IOException 
	 * @throws CISException 
	   */
	  private void executeCISAsLocal() throws IOException, CISException {		  

		  // Must come first: every log path below is built from logFolderName, which is otherwise
		  // null.
		  setLogFolderName();		  
	    // Create the product local controller's logs folder		  
	    CISStafUtility.createDir(CISConstants.MACHINE_NAME_LOCAL, getLocalControllerLogFolderPath());
	    // submit the request for launching the local controller as a new process on the machine
	    String command = "START SHELL COMMAND " + 
	    	CISConstants.getCISExecutable(CISConstants.MACHINE_NAME_LOCAL, CISConstants.LOCAL_TASK_HOME ) + 
	      getParameters() + 
	      getWorkDir() +
	      getWorkload() +
	      getTitle() + 
	      getWaitTime() + 
	      getStdOut() + 
	      getStdErr();

	    log.debug("command to launch product CIS is " + command);
	    // With WAIT, submit2 blocks until the local controller ends. So the run status is cleared
	    // and completion printed only after it finishes.
	    STAFResult stafResult = CISConstants.handle.submit2(CISConstants.MACHINE_NAME_LOCAL, "PROCESS", command);
	    // A failed launch is only printed; run() still reports completion and clears the status.
	    if (stafResult.rc != 0)
	      // log the error 
	      System.err.println("Error while launching the product " + this.productName + " : " + stafResult.result);
	  }
	  
	  private String getWorkload() {	    
	    return " WORKLOAD " + CISStafUtility.getWorkLoadName() + " ";
	  }
	  /**
	   * Sets the log folder name from the current timestamp and the product name
	   */
	  private void setLogFolderName() {
	    Date d = new Date();
	    // Minute resolution: two launches of the same product in the same minute share a log
	    // folder. The leading stamp also lets cleanup sort folders oldest first.
	    SimpleDateFormat dstamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
	    logFolderName = dstamp.format(d);
	    logFolderName = logFolderName + "_" + productName;
	  }
	  
	  /**
	   * Returns the working dir for the product local controller
	   * @return
	   */
	  private String getWorkDir() {
		  return " WORKDIR "+CISConstants.LOCAL_TASK_HOME;
	  }
	  
	  /**
	   * Prepares the parms that will be passed while launching the product local controller
	   * @return
	   */
	  private String getParameters() {
	    return " PARMS " + "local " + productName + " " + logFolderName + " ";
	  }

	  /**
	   * Returns the title, containing the product name, to be displayed in STAF
	   * @return
	   */
	  private String getTitle() {
	    return " TITLE " + "LOCAL_CIS_FOR_" + productName;
	  }
	  
	  /**
	   * Used for returning the WAIT keyword while running any process in STAF
	   * @return
	   */
	  private String getWaitTime() {
	    return " WAIT ";
	  }
	  
	  /**
	   * Returns the fully qualified path of the stdout file for product local controller
	   * @return
	   */
	  public String getLocalControllerStdOutFilePath() {
	    return getLocalControllerLogFolderPath() + "/" + "stdout.txt";
	  }
	  
	  /**
	   * Returns the fully qualified path of the log folder for product local controller
	   * @return
	   */
	  public String getLocalControllerLogFolderPath() {
	    return CISConstants.LOCAL_TASK_HOME + '/' + "logs" + '/' + logFolderName + '/' + "LOCAL_CONTROLLER";
	  }
	  
	  /**
	   * Returns the fully qualified path of the stdError file for product local controller
	   * @return
	   */
	  public String getLocalControllerStdErrFilePath() {
	    return getLocalControllerLogFolderPath() + "/" + "stderr.txt";
	  }
	  
	  /**
	   * Returns the STDERR keyword to be passed to STAF
	   * @return
	   */
	  public String getStdErr() {
	    return " STDERR " + getLocalControllerStdErrFilePath();
	  }
	  
	  /**
	   * Returns the STDOUT keyword to be passed to STAF
	   * @return
	   */
	  public String getStdOut() {
	    return " STDOUT " + getLocalControllerStdOutFilePath();
	  }	
}

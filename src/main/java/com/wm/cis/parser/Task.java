package com.wm.cis.parser;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.starter.LocalCISController;
import com.wm.utils.XMLUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One thread per task: run() transfers files, waits for its startup dependencies and then launches
 * the task on machineName through the STAF PROCESS service.
 */
public class Task extends Thread
{
	private static final String TOKEN_TASK_START_DATE = "task.start.date";
	private static final String  TOKEN_TASK_START_TIME = "task.start.time";
	private static final String  DATE_FORMAT = "yyyyMMdd";
	private static final String  TIME_FORMAT = "HHmm";
	private Log log = LogFactory.getLog(this.getClass());
	private String machineName = null;//machine on which this task will run
	private String remoteTaskHome = null;//home directory of this task on the remote machine
	private String taskName = null;//name of this task
	private String[] startupDependencyTaskNames = null;//tasks on which this task depends
	private String[] stopDependencyTaskNames = null;//tasks that should be stopped before this task is stopped
	private Node transferNode = null;//XML node to transfer files from a source to remote machine
	private String timeTaken = "";
	public String getTimeTaken() { return timeTaken;}
	private boolean transferDefault = true;//whether to use the default transfer from MainCISController to remote CIS
	private String parentProjectName = null;//the name of the project to which this task belongs to
	private Node installScriptNode = null;
	private Node preStartupScriptNode = null;
	private Node startupScriptNode = null;
	private Node stopScriptNode = null;
	private int timeoutInMin = -1;
	private LinkedHashMap tokens = new LinkedHashMap();
	
	/**
     * Task  constructor 
     * @param item
     * @throws CISException
     */
    public Task(Node item,String projectName) throws CISException
	{   
		//STEP 1 : get the name of the Task
		taskName = XMLUtils.getAttributeValue(item,"name");
		
		//STEP 2: find a comma separated list of dependent Tasks
		String dependencyTaskNames = XMLUtils.getAttributeValue(item,"depends");
		setStartupDependencyTaskName(dependencyTaskNames);
		//STEP 3: get the timeout 
		setTimeoutInMin(XMLUtils.getAttributeValue(item,"timeoutInMin"));
		
		//STEP 4: machine name should be either localhost or some other machine name
		machineName = XMLUtils.getAttributeValue(item,"machinename");
		if(machineName.equalsIgnoreCase("localhost"))
		{
			machineName = CISConstants.MAIN_CIS_CONTROLLER;
		}
		parentProjectName = projectName;
		transferNode = XMLUtils.getChildNodeByName(item,"transfer");
		this.installScriptNode = XMLUtils.getChildNodeByName(item, "install-script");
		this.preStartupScriptNode = XMLUtils.getChildNodeByName(item, "pre-startup-script");
		this.startupScriptNode = XMLUtils.getChildNodeByName(item, "startup-script");
		this.stopScriptNode = XMLUtils.getChildNodeByName(item, "stop-script");
		// Must come before setTokens, since the builtin tokens read remoteTaskHome, machineName,
		// parentProjectName and taskName, which are all assigned by this point.
		setRemoteTaskHome(item);
		setTransferDefault(item);
		setTokens(item);
		
	}
    
    private void setTimeoutInMin(String timeoutStr)
	{
		// A null or blank value leaves the timeout at -1. A non-numeric value throws
		// NumberFormatException out of the constructor.
		if(null != timeoutStr && timeoutStr.trim().length() > 0)
		{
			this.timeoutInMin = Integer.parseInt(timeoutStr.trim());
		}
	}
	
	public int getTimeoutInMin()
	{
		return this.timeoutInMin;
	}
	
    
    private void setTokens(Node item)
	{
		//first add the builtin tokens
		this.addBuiltinTokens();
		Node tokensNode = XMLUtils.getChildNodeByName(item, "tokens");
		if(null != tokensNode)
		{
			NamedNodeMap attributes = tokensNode.getAttributes();
			for(int i=0;i<attributes.getLength();i++)
			{
				Node attr = attributes.item(i);
				String key = attr.getNodeName();
				String value = attr.getNodeValue();
				// Declared attributes are added after the builtin tokens, so an attribute with a
				// builtin name replaces its value but keeps its original map position.
				tokens.put(key,value);
			}
		}
	
	}
	
	private void addBuiltinTokens()
	{
		tokens.put("task.home", this.remoteTaskHome);
		// The token reports "localhost" when the machine name equals MACHINE_NAME_LOCAL.
		if(this.machineName.equalsIgnoreCase(CISConstants.MACHINE_NAME_LOCAL))
		{
			tokens.put("machinename","localhost");
		}
		else
		{
			tokens.put("machinename", this.machineName);
		}
		tokens.put("project.name", this.parentProjectName);
		tokens.put("task.name", this.taskName);
		tokens.put("main.cis.controller", CISConstants.MAIN_CIS_CONTROLLER);
		tokens.put("log.report.folder.name", CISConstants.LOG_FOLDER_NAME);
		tokens.put("cis.url", CISConstants.getCISURL());
		
		// Date and time come from the same instant, so the two tokens always agree. They are
		// captured when the Task is built, not when it runs. The time uses a 24-hour clock, so
		// 2:05 pm gives 1405.
		Date d = new Date();
		SimpleDateFormat dstamp = new SimpleDateFormat(DATE_FORMAT);
	    SimpleDateFormat tstamp = new SimpleDateFormat(TIME_FORMAT);
	    tokens.put(TOKEN_TASK_START_DATE, dstamp.format(d));
	    tokens.put(TOKEN_TASK_START_TIME, tstamp.format(d));
	    
	    tokens.put("local.cis.start.time", CISConstants.LOCAL_CIS_START_TIME);
		tokens.put("report.folder.path", CISConstants.CURRENT_REPORT_FOLDER_PATH);
        tokens.put("log.folder.path", CISConstants.CURRENT_LOG_FOLDER_PATH);
        tokens.put("product.name", CISConstants.PRODUCT_NAME);
	}
    
	private void setTransferDefault(Node item)
	{
		String transfer = XMLUtils.getAttributeValue(item,"transferDefault");
		// Only "false", in any case, disables the default transfer. A missing or other value keeps
		// it on.
		if (null != transfer && "false".equalsIgnoreCase(transfer))
		{
			this.transferDefault = false;
		}
	}	
	
	/**
	 * Every task will be executed on some remote machine
	 * The task home holds the files necessary for running this task on that machine
	 * @return the task.home configured for this task
	 */
	public String getTaskHome()
	{
		return this.remoteTaskHome;		
	}
	
	public String getMachineName()
	{
		return this.machineName;		
	}
	
	/**
	 * Get the remote machine home where the task is installed on the remote machine
	 * This information is taken from the mandatory task.home element of the task
	 * 
	 */
	private void setRemoteTaskHome(Node item) throws CISException
	{
		ArrayList remoteHome = XMLUtils.getChildElementsByTagName(item, "task.home");
		if(null != remoteHome && remoteHome.size() != 0)
		{
			// Only the first task.home element is used, with its text trimmed.
			Node remoteTaskHomeNode = (Node) remoteHome.get(0);
			remoteTaskHome = remoteTaskHomeNode.getTextContent().trim();
		}
		else 
		{
			throw new CISException("task.home is mandatory. Please provide a task.home for Task: " +  this.taskName);
		}
	}
	
	
	/**
	 * run()
	 * This method starts the task
	 * It transfers the files to the remote machine, waits for the dependent tasks to start,
	 * then executes the startup script on the remote machine
	 * and records the time taken
	 */
	public void run()
	{
		
		log.debug("entering the run method of Task");
		setName(parentProjectName + "." + this.taskName);// setting the name of the thread for debugging purposes
		try
		{			
			// Files are transferred before waiting on dependencies. A CISException from either
			// step marks the task "Did Not Start", and the startup script is never run.
			transferFiles();
			waitForDependentTasksToStart();			
		}
		catch(CISException e)
		{
			log.error(e.getMessage(), e);
			CISStafUtility.setTaskStatus(this.parentProjectName ,this.taskName,"Did Not Start");
			return;
		}
		//execute the start up script on remote machine
		try
		{
			//save start up time
			long taskStartTime = System.currentTimeMillis();
			executeTaskOnRemoteMachine();
			//compute total time taken and save it for reports
			long taskEndTime = System.currentTimeMillis();
			// A missing or unparsable waitTime variable leaves 0. Any other value is added to the
			// start time, so it is excluded from the reported duration. For example, a start of
			// 1000, a waitTime of 300 and an end of 5000 give a span of 3700.
			long waitTime = 0;
			try
			{
				waitTime = Long.parseLong(CISStafUtility.getStafVariable(parentProjectName + "." + taskName + ".waitTime"));
			}
			catch(Throwable t)
			{
				//not much to be done, continue making the call
			}
			timeTaken = LocalCISController.getTimeTaken(taskStartTime + waitTime, taskEndTime);
		}
		catch(CISException e)
		{
			CISStafUtility.setTaskStatus(this.parentProjectName ,this.taskName,"Failed During Startup");
		}		
	}

	private void executeTaskOnRemoteMachine() throws CISException 
	{
			// Old logs and reports are removed before the log folder is recreated, so the STDOUT
			// and STDERR files in the command point into an existing, empty folder.
			CISStafUtility.deleteDir(machineName,remoteTaskHome+"/"+"logs");			
			CISStafUtility.deleteDir(machineName,remoteTaskHome+"/"+"reports");
			CISStafUtility.createDir(machineName,getRemoteLogFolderPath());//create the log dir on the remote machine
			CISStafUtility.setTaskStatus(this.parentProjectName ,this.taskName,"STARTING");
			CISStafUtility.addTaskToListOfExecutedTasks(taskName);
			//publish the Main CIS controller address as a system variable so that the start up service can use it
			
			CISStafUtility.setStafSystemVariable(this.machineName,"MAIN_CIS_CONTROLLER",CISStafUtility.getLocalMachineIPAddress());
			log.info("Starting the execution of Task: " + this.taskName + " in project: " + this.parentProjectName);
			// On non-Windows machines the executable is made runnable before it is launched.
			setFilePermissionOnUnix();
			CISStafUtility.addRemoteMachineToList(machineName);
            // Every fragment starts with a space, so the pieces join into valid STAF options.
            // getEnvironmentVariables adds nothing.
            String command = "START SHELL COMMAND " + CISConstants.getCISExecutable(this.machineName, this.remoteTaskHome) + getParameters() + getWorkDir() + getEnvironmentVariables() + getWorkload() + getTitle() + getWaitTime() + getStdOut()+ getStdErr();
   			log.info("Executing a STAF PROCESS service on Remote Machine :" + command);
   			CISConstants.handle.submit2(machineName,"PROCESS",command);
   			// After the process returns, any status other than FINISHED or one of the two failure
   			// states is rewritten as "Failed During Startup".
   			String taskStatus = CISStafUtility.getTaskStatus(this.parentProjectName, this.taskName);
   			if(! (taskStatus.equalsIgnoreCase("FINISHED") || taskStatus.equalsIgnoreCase("Failed During Startup") || taskStatus.equalsIgnoreCase("Failed While Stopping") ) )
   			{
   				CISStafUtility.setTaskStatus(this.parentProjectName, this.taskName, "Failed During Startup");
   			}
		
	}
	
	private String getWorkload()
	{
		return " WORKLOAD " + CISStafUtility.getWorkLoadName() + " ";
	}
	
	private void setFilePermissionOnUnix() throws CISException
	{
		if(! CISStafUtility.isWindowsMachine(this.machineName))
		{
			String command = "START SHELL COMMAND chmod 777 " + CISConstants.getCISExecutable(this.machineName, this.remoteTaskHome) + getWorkDir() + getStdOut()+ getStdErr();
   			log.info("Setting the execute permission for .sh file on Remote Machine :" + command);
   			CISConstants.handle.submit2(this.machineName,"PROCESS",command);
		}
	}
	
	private String getVariables() throws CISException
	{
		return " VAR MainCISController=" + CISStafUtility.getLocalMachineIPAddress();
	}
	
	
	private String getWorkDir()
	{
		return " WORKDIR " + this.remoteTaskHome;
	}
	private String getStdErr()
	{
		return " STDERR " + getStdErrFilePath();
	}
	
	private String getRemoteLogFolderPath()
	{
	
		// For a home of /opt/t1 this gives
		// /opt/t1/logs/<LOG_FOLDER_NAME>/ProjectLogs/<project>/<task>.
		return this.remoteTaskHome + "/" 
                + "logs" + "/" 
                + CISConstants.LOG_FOLDER_NAME + "/" 
                + "ProjectLogs" + "/" 
      			+ parentProjectName + "/" 
      			+ this.taskName ;
		
	}
	
	private String getStdOutFilePath()
	{
		return this.getRemoteLogFolderPath() + "/" + "stdout.txt";
	}
	private String getStdErrFilePath()
	{
		return this.getRemoteLogFolderPath() + "/" + "stderr.txt"; 
	}
	private String getStdOut()
	{
		return " STDOUT " + getStdOutFilePath();
	}
		
	
	private String getWaitTime()
	{
		// WAIT carries no timeout value, so submit2 blocks until the remote process ends.
		return " WAIT " ;
	}
	
	private String getTitle()
	{
		return " TITLE " + this.parentProjectName + "." + this.taskName;
	}
	
	private String getEnvironmentVariables()
	{
		//no environment variables are passed to the remote process
		return "";
	}

	private String getParameters()
	{
		// The arguments are positional: "remote", project, task, product name, log folder name.
		return " PARMS remote " + this.parentProjectName + " " + this.taskName + " " + CISConstants.PRODUCT_NAME + " " +  CISConstants.LOG_FOLDER_NAME + " ";
	}

	/**
	 * wait for all tasks specified in startupDependencyTaskNames to start
	 *	 
	 */
	private void waitForDependentTasksToStart() throws CISException
	{
		//if the task doesn't have any dependencies or it is the first task that's being
		//executed, then proceed to execute the task
		if( (startupDependencyTaskNames == null) ||
			(startupDependencyTaskNames.length == 0))
		{
			return;	
		}		
		//since this task is about to start
		//set its status to be waiting
		CISStafUtility.setTaskStatus(this.parentProjectName ,this.taskName,"WAITING_TO_START");
		for(int i=0; i < startupDependencyTaskNames.length; i++)
		{
			// Names are trimmed because the split keeps spaces around commas: "a, b" yields "a"
			// and " b".
			String dependentTaskname = this.startupDependencyTaskNames[i].trim();
			log.info("Task: " +  this.taskName + " is waiting for dependent Task: " + dependentTaskname + " to Start");
			try
			{
				CISStafUtility.waitForTaskToStart(this.parentProjectName ,dependentTaskname);
			}
			catch(CISException e)
			{
				e.printStackTrace();
				// The first dependency that fails aborts the wait, and later dependencies are not
				// waited on.
				throw new CISException("Could not start the task " + this.taskName + " as one of the tasks" + "(" + this.parentProjectName + "." + dependentTaskname + ")" + " it depends on did not start successfully ");
			}
		}		
	}

	public void waitForDependentTasksToStop()
	{
		//if the task doesn't have any dependencies or it is the first task that's being
		//stopped, then proceed to stop the task
		if( (stopDependencyTaskNames == null) ||
			(stopDependencyTaskNames.length == 0))
		{
			return;	
		}		
		//since this task is about to stop
		//set its status to be waiting
		CISStafUtility.setTaskStatus(this.parentProjectName , this.taskName, "WAITING_TO_STOP"); 
		for(int i=0; i < stopDependencyTaskNames.length; i++)
		{
			log.info("Task: " +  this.taskName + " is waiting for Task: " + stopDependencyTaskNames[i] + " to Stop");
			// Dependencies are waited on one after another, in the order they were added.
			CISStafUtility.waitForTaskToStop(this.parentProjectName ,stopDependencyTaskNames[i]);
		}
			
	}

	private void transferFiles() throws CISException
	{
		log.debug("starting transfer of files to remote machine");
		//STEP 1 transfer files from the Main CIS controller to the remote CIS first
		CISStafUtility.processTransferNode(this.transferNode,CISConstants.MACHINE_NAME_LOCAL, machineName,remoteTaskHome,taskName,parentProjectName);
		
		//STEP 2 by default also transfer all the files from the Main CIS controller to the remote CIS test harness
		if(this.transferDefault)
		{
			CISStafUtility.processTransferNode(CISConstants.DEFAULT_MAIN_CIS_TO_REMOTE_CIS_TRANSFER_NODE,CISConstants.MACHINE_NAME_LOCAL,machineName,remoteTaskHome,taskName,parentProjectName);
		}
			
		log.debug("completed transfer of files to remote machine");
	}
	public String getTaskName()
	{
		return this.taskName;
	}
	
	public Node getInstallScriptNode()
	{
		return this.installScriptNode;
	}
	public Node getPreStartupScriptNode()
	{
		return this.preStartupScriptNode;
	}	
	public Node getStartupScriptNode()
	{
		return this.startupScriptNode;
	}
	public Node getStopScriptNode()
	{
		return this.stopScriptNode;
	}
	public void clearAllEventsAndVariables()
	{
		CISStafUtility.clearTaskStatusAndEvents(this.parentProjectName,this.taskName);
	}

	public String[] getStopDependencyTaskNames()
	{
		return stopDependencyTaskNames;
	}

	public void addStopDependencyTaskName(String stopDependencyTaskName)
	{
		// The array starts as null and is copied one element larger on each append.
		if(null == stopDependencyTaskNames)
		{
			stopDependencyTaskNames = new String[]{stopDependencyTaskName};
		}
		else
		{
			String[] newArray = new String[stopDependencyTaskNames.length + 1];
			System.arraycopy(stopDependencyTaskNames,0,newArray,0,stopDependencyTaskNames.length);
			newArray[stopDependencyTaskNames.length] = stopDependencyTaskName;
			stopDependencyTaskNames = newArray;
		}//end else
	}

	public String[] getStartupDependencyTaskNames()
	{
		return startupDependencyTaskNames;
	}

	public void setStartupDependencyTaskName(String startupDependencyTaskNames)
	{
		// A null attribute gives null and an empty one gives an empty array. Adjacent commas
		// produce no empty names: "a,,b" gives "a" and "b".
		this.startupDependencyTaskNames = StringUtils.split(startupDependencyTaskNames,",");
	}

	public LinkedHashMap getTokens()
	{
		// Returns the map itself, so changes by callers affect this task.
		return tokens;
	}
}

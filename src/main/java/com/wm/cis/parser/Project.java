package com.wm.cis.parser;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.starter.LocalCISController;
import com.wm.utils.XMLUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.w3c.dom.Node;

public class Project extends Thread {
 private Log log = LogFactory.getLog(this.getClass());
 
 public Task[] getTasks() {
  return tasks;
 }
 
 private Task[] tasks = null;
 private String projectName = null;
 private String nodeName = null;
 private String timeTaken = ""; 
 
 public String getTimeTaken() {
  return timeTaken;
 }

 // These are the names of the projects that this project is dependent on
 private String startupDependencyProjectNames = null;

 /**
  * Tasks must all be built and checked for unique names and homes before dependencies are linked,
  * because getTask returns the first match. An unknown dependency name aborts construction of the
  * whole project.
  */
 public Project(Node item) throws CISException {
  projectName =  XMLUtils.getAttributeValue(item, "name");
  nodeName = XMLUtils.getAttributeValue(item, "nodeName");
  startupDependencyProjectNames = XMLUtils.getAttributeValue(item,
    "depends");

  // get the task names under this project node
  ArrayList taskNodes = XMLUtils.getChildElementsByTagName(item,
    "task");
  tasks = new Task[taskNodes.size()];
  for (int i = 0; i < taskNodes.size(); i++) {
   tasks[i] = new Task((Node) taskNodes.get(i), projectName);
  }
  // ensure unique task names and task homes
  ensureUniqueTaskNamesAndTaskHomes();

  for (int i = 0; i < tasks.length; i++) {
   // register each task as a stop dependency of the tasks it depends on
   String[] startupDependencyTaskNames = tasks[i]
     .getStartupDependencyTaskNames();

   if ((null != startupDependencyTaskNames)
     && (0 != startupDependencyTaskNames.length)) {
    // there are task names that might be dependent on
    for (int j = 0; j < startupDependencyTaskNames.length; j++) {
     Task task = getTask(startupDependencyTaskNames[j]);
     if (null == task) {
      throw new CISException("Task " + tasks[i].getTaskName()
        + " in project " + projectName
        + " depends on an invalid task "
        + startupDependencyTaskNames[j]);
     } else {
      // Adding the current task name as a stop dependent task
      task.addStopDependencyTaskName(tasks[i].getTaskName());

     }
    }
   }
  }
 }

 private void ensureUniqueTaskNamesAndTaskHomes() throws CISException {
  // Ensuring unique task names or task homes
  Hashtable tnames = new Hashtable();
  Hashtable thomes = new Hashtable();
  for (int i = 0; i < tasks.length; i++) {
   String tname = tasks[i].getTaskName();
   String thome = tasks[i].getTaskHome();
   log.info("tname = " + tname + " thome " + thome);
   // Hashtable refuses null keys, so a task with a null name or home fails here with a
   // NullPointerException. The stored values are never read; the tables act only as sets.
   if (tnames.containsKey(tname)) {
    throw new CISException("Duplicate Task Name " + tname
      + " in the project " + projectName);
   } else {
    tnames.put(tname, "unused");
   }

   if (thomes.containsKey(thome)) {
    throw new CISException("Duplicate Task home " + thome
      + " in the project " + projectName
      + ". All the tasks should have a unique task.home");
   } else {
    thomes.put(thome, "unused");
   }
  }
 }

 /**
  * Order matters: dependent projects finish first, then STARTED is set, every task is started
  * before any is awaited, and FINISHED is set only after all logs are back.
  */
 @Override
 public void run() {
  // setting name of the thread
  setName(projectName);
  // waiting for the dependent projects to complete
  waitForDependentProjectsToComplete();

  // Setting the status of the project as started

  CISStafUtility.setProjectStatus(projectName, "STARTED");

  log.info("Starting the execution of Project: " + projectName);
  System.out.println("Starting the execution of Project : " + projectName);
  
  // Timing begins after the dependency wait, so timeTaken covers only this project's own tasks.
  long projectStartTime =  System.currentTimeMillis();
  
  // start the execution of all the tasks in this project.
  for (int i = 0; i < tasks.length; i++) {
   tasks[i].start();
  }

  // Project have to wait till all the tasks have been finished.
  for (int i = 0; i < tasks.length; i++) {
   log.info("Waiting for the task "+ tasks[i].getTaskName()+" of Project "+projectName+" to finish ");
   // Tasks are awaited in array order; logs for one task are fetched while later tasks may still
   // be running.
   CISStafUtility.waitForTaskToStop(projectName, tasks[i].getTaskName());
   log.info("Wait for the task "+ tasks[i].getTaskName()+" of Project "+projectName+" Completed ");
   
   // getting all the logs and reports back.
   getLogsAndReportsBack(tasks[i]);
  }

  long projectEndTime = System.currentTimeMillis();
  
  timeTaken = LocalCISController.getTimeTaken(projectStartTime, projectEndTime);
  
  // setting the status of the project as FINISHED
  CISStafUtility.setProjectStatus(projectName, "FINISHED");

  log.info("Execution of Project: " + projectName+" completed");
 }

 /**
  * Getting all the logs and reports back.
  * 
  */
 private void getLogsAndReportsBack(Task task) {

  System.out.println("getting the logs and reports back for task "
    + task.getTaskName());

  try {
   CISStafUtility.processTransferNode(
     CISConstants.DEFAULT_REMOTE_CIS_TO_MAIN_CIS_TRANSFER_NODE, task
       .getMachineName(),
     CISConstants.MAIN_CIS_CONTROLLER, task.getTaskHome(), task
       .getTaskName(), projectName);
  } catch (CISException e) {
   // A failed transfer is only printed, so the project still reaches FINISHED.
   e.printStackTrace();
  }
  System.out.println("after getting all the logs and reports back for task "
    + task.getTaskName());
 }

 /**
  * This method waits for the dependent projects to complete
  */
 private void waitForDependentProjectsToComplete() {
  // A null or empty depends attribute skips the WAITING_TO_START status entirely.
  if (startupDependencyProjectNames != null
    && !"".equals(startupDependencyProjectNames)) {

   // Setting the status of the project to waiting to start
   CISStafUtility.setProjectStatus(projectName,
     "WAITING_TO_START");

   StringTokenizer st = new StringTokenizer(startupDependencyProjectNames,
     ",");
   while (st.hasMoreElements()) {
    String dependentProjectname = ((String) st.nextElement()).trim();

    log.info("Project : " + projectName + " is waiting for dependent Project : "
      + dependentProjectname + " to Finish");
    // Waits one dependency at a time in listed order; names are trimmed and empty entries between
    // commas are skipped.
    CISStafUtility.waitForProjectToStop(dependentProjectname);
   }
  }
 }

 /**
  * Lookup trims and ignores case; a null name never matches and returns null.
  */
 public Task getTask(String taskName) {
  if (null != taskName) {
   taskName = taskName.trim();
  }
  for (int i = 0; i < tasks.length; i++) {
   if (tasks[i].getTaskName().equalsIgnoreCase(taskName)) {
    return tasks[i];
   }
  }
  return null;
 }

 public String getProjectName() {
  return projectName;
 }
 
 public String getNodeName() {
  return nodeName;
 }

 /**
  * Clearing the status of the project and events related to the Project in STAF Handle
  * 
  */
 public void clearAllEventsAndVariables() {

  // Clearing the status of the project
  CISStafUtility.clearProjectStatusAndEvents(projectName);

  // clearing the events of all the tasks of this project
  for (int i = 0; i < tasks.length; i++) {
   tasks[i].clearAllEventsAndVariables();
  }
 }
}

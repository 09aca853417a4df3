package com.wm.cis.timer;

import com.wm.cis.staf.CISStafUtility;

import java.util.TimerTask;

/**
 * 
 * <p>This class will be fired if CIS task remains in start or stop mode
 * for a long time</p>
 *
 */
public class StopRemoteCISTimerTask extends TimerTask {
	/**
	 * project name
	 */
	private String projectName = null;
	/**
	 * task name
	 */
	private String taskName = null;	
	/**
	 * parameterized constructor to initialize the variables
	 * @param pName project name
	 * @param tName task name
	 */
	public StopRemoteCISTimerTask(String pName,String tName){
		this.projectName=pName;
		this.taskName=tName;
	}
	/**
	 * Inherited method that will be called if timeout occurs
	 */
	public final void run() {
		setTaskStatus();
		System.out.println("****************************");
		System.out.println("Task did not complete with the given timeout. So killing it");
		System.out.println("****************************");
		System.exit(1);
	}
	/**
	 * Sets the task status in the Engine
	 */
	private void setTaskStatus(){
		String taskStatus=CISStafUtility.getTaskStatus(projectName,taskName);
		if (taskStatus.equalsIgnoreCase("STARTING")){
			CISStafUtility.setTaskStatus(projectName,taskName,"Failed During Startup");
		}else if (taskStatus.equalsIgnoreCase("STARTED")||taskStatus.equalsIgnoreCase("WAITING_TO_STOP")){
			CISStafUtility.setTaskStatus(projectName,taskName,"Failed While Stopping");
		}
	}
 }

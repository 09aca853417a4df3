/*
 * Wraps one Quartz Scheduler obtained from StdSchedulerFactory and registers CIS jobs on it with
 * cron triggers. The all-products job is stored under the fixed name and group "CISRunner". Each
 * product job uses the product name as its name and group. Jobs fire only after start().
 * getNextFireTime finds a trigger by the same name and group that was used to register it.
 */
package com.wm.cis.timer.quartz;

import java.text.ParseException;
import java.util.Date;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class QuartzScheduler {

	private SchedulerFactory sf = null;
	private Scheduler sched = null;
	
	public QuartzScheduler() throws SchedulerException {
		//get the singleton instance 
		
        sf = new StdSchedulerFactory();
        sched = sf.getScheduler();
	}
	
	public void addCISRunnerJob(Class jobClass,String scheduledTime,
			String[] productsToExecute,boolean sequentialExecution) throws ParseException,SchedulerException{
		
		JobDetail job = new JobDetail("CISRunner", 
        		"CISRunner",jobClass );
		
		job.getJobDataMap().put("products.to.execute",productsToExecute);
		job.getJobDataMap().put("execute.products.in.sequence", sequentialExecution);
		
		// The trigger points to the job stored below by name and group. A malformed cron
		// expression throws ParseException here, before anything is added to the scheduler.
		CronTrigger trigger = new CronTrigger("CISRunner", "CISRunner", 
                    "CISRunner", "CISRunner", 
                    scheduledTime); 
		
		// The job is stored first, replacing any existing one, because the trigger refers to it
		// only by name.
		sched.addJob(job, true);
        sched.scheduleJob(trigger); 		
	}
	
	public void addProductRunnerJob(String productName,Class jobClass,String scheduledTime) 
		throws ParseException,SchedulerException{
		
		JobDetail job = new JobDetail(productName, 
        		productName,jobClass );
		
		// Naming the trigger after the product lets getNextFireTime(productName, productName) find
		// it.
		CronTrigger trigger = new CronTrigger(productName, productName, 
                productName, productName, scheduledTime);
		
		sched.addJob(job, true);
        sched.scheduleJob(trigger);

	}
	
	public void start() throws Exception{	
        sched.start();
	}
	
	public void shutdown() throws Exception{
		// Passing true waits for jobs that are running to finish.
		sched.shutdown(true);
	}
	public Date getNextFireTime(String triggerName,String triggerGroup){
		
	    CronTrigger trigger = null;
		try {
			// A missing trigger or a SchedulerException yields null; otherwise the next cron fire
			// time after now is returned.
			trigger = (CronTrigger)sched.getTrigger(triggerName, triggerGroup);
			if (null == trigger)
				return null;
			else
				return trigger.getFireTimeAfter(new Date());
		} catch (SchedulerException e) {
			e.printStackTrace();
		}
		return null;
	}	
}

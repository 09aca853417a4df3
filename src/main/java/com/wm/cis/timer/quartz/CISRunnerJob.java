/*
 * Quartz job that reads the product list and the sequencing flag from its job data map, under the
 * keys that QuartzScheduler.addCISRunnerJob stores, and starts a CISRunner with them each time its
 * trigger fires.
 */
package com.wm.cis.timer.quartz;

import com.wm.cis.starter.CISRunner;

import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * 
 * Quartz job that starts CIS for the configured products at the scheduled time.
 * 
 */
public class CISRunnerJob implements Job {
	
	public void execute(JobExecutionContext context)
	throws JobExecutionException {
		
		JobDataMap jobDataMap = context.getJobDetail().getJobDataMap();
		String[] productsToExecute = (String[])jobDataMap.get("products.to.execute");
		boolean sequentialExecution = jobDataMap.getBoolean("execute.products.in.sequence");
		System.out.println("CIS is starting due to scheduled time");
		new CISRunner(productsToExecute,sequentialExecution).start();
    }
}

/*
 * Quartz job that starts a ProductCISRunner for a single product whenever its trigger fires.
 */
package com.wm.cis.timer.quartz;

import com.wm.cis.starter.ProductCISRunner;

import org.quartz.Job;
import org.quartz.JobDetail;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ProductCISRunnerJob implements Job {	
		
	public void execute(JobExecutionContext context)
    throws JobExecutionException {
		JobDetail jobDetail = context.getJobDetail();
        // The job's own name is the product name, because addProductRunnerJob names each job after
        // its product.
        String prodName = jobDetail.getName();
		System.out.println("Product CIS is starting due to scheduled time for product "+prodName);
		new ProductCISRunner(prodName).start();
    }
}

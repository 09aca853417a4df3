package com.wm.cis.timer;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.constants.CISProperties;
import com.wm.cis.constants.CISUtilities;
import com.wm.cis.exception.CISException;
import com.wm.cis.starter.CISRunner;
import com.wm.cis.starter.ProductCISRunner;

import java.io.File;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 
 * <p>This class functions as the triggering point for starting CIS.</p>
 * <p>It serves as the listener to CIS. If new build is available, it passes
 * the control to product CISs</p>  
 *
 */
public class AutoTriggerTimerTask extends TimerTask {

	private String sandbox = null;
	private String server = null;
	private String components = null;
	private String prodName = null; 
	
	private static Log log = LogFactory.getLog(AutoTriggerTimerTask.class);
	/**
	 * Constructor to initialize the variables
	 * @param prodName name of the product, or null to run all configured products
	 * @param sandbox name of the sandbox to be monitored
	 * @param server URL of the sandbox server
	 * @param components name of the parent components
	 */
	public AutoTriggerTimerTask(String prodName,String sandbox,String server,String components) {
		this.prodName = prodName;		
		this.sandbox=sandbox;
		this.server=server;
		this.components=components;
	}
	
	
	public final void run() {
		String fileName = CISConstants.LOCAL_TASK_HOME+File.separator+"currentBuildInfo.properties";
		if(null != prodName){
			fileName = 
				CISConstants.LOCAL_TASK_HOME+File.separator+"currentBuildInfo_"+prodName+".properties";
		}
			
		if (CISUtilities.isNewBuildAvailable(server,sandbox,components,fileName)) {			
			if (null != prodName) {
				log
						.info("Product CIS is starting automatically due to the availability of a new build for product "
								+ prodName);
				new ProductCISRunner(prodName).start();
			} else {
				log
						.info("CIS is starting automatically due to the availability of a new build");
				try {
					String[] products = CISProperties.getProductsToExecute();
					boolean executeInSequence = CISProperties
							.isExecuteProductsInSequence();
					new CISRunner(products, executeInSequence)
							.start();
				} catch (CISException e) {
					e.printStackTrace();
				}
			}
		}
	}

	

}

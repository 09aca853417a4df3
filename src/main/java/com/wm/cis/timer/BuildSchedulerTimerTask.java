package com.wm.cis.timer;

import com.wm.cis.constants.CISProperties;
import com.wm.cis.exception.CISException;
import com.wm.cis.starter.CISRunner;

import java.util.TimerTask;

/**
 * 
 * <p>This class is used to start CIS at periodic time specified by the user
 * using scheduling option</p>
 *
 */
public class BuildSchedulerTimerTask extends TimerTask {
	public final void run() {
		System.out.println("CIS Started because of periodic scheduling");
		try {
			new CISRunner(CISProperties.getProductsToExecute(), CISProperties.isExecuteProductsInSequence()).start();
		} catch (CISException e) {
			e.printStackTrace();
		}
	}
}

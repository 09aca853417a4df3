package com.wm.cis.staf;

import com.wm.cis.constants.CISConstants;

/**
 * This class contains methods to delete/post/wait for a STAF event.
 */
public class CISStafEvents 
{
	public static final String STAF_EVENT_STOP_CIS = "STOP_CIS";

	/**
	 * This method deletes a staf event
	 * @param eventName - name of the event that needs to be deleted
	 */
	public static void deleteStafEvent(String eventName)
	{
		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER,"SEM","DELETE EVENT "+CISConstants.PRODUCT_NAME+"_"+eventName);
		System.out.println("after deleting the event "+CISConstants.PRODUCT_NAME+"_"+eventName);
	}
	
	/**
	 * This method posts a staf event
	 * @param eventName - name of the event that needs to be posted
	 */
	public static void postStafEvent(String eventName)
	{
		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER,"SEM", "POST EVENT "+CISConstants.PRODUCT_NAME+"_"+eventName);
		System.out.println("after posting an event : "+CISConstants.PRODUCT_NAME+"_"+eventName);
	}

	/**
	 * This method lets the staf thread wait for the specified event.
	 * The thread remains blocked until the event is posted.
	 * @param eventName - on which the specified staf thread needs to wait.
	 */
	public static void waitForEvent(String eventName)
	{
		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER,"SEM", "WAIT EVENT "+CISConstants.PRODUCT_NAME+"_"+eventName);
	}
}

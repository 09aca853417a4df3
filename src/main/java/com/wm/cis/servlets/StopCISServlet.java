/*
 * Stops a running CIS and ends the process. If CISStafUtility reports a product running, it posts
 * the STOP_CIS event and stops the STAF processes on each remote machine. It then waits, deletes
 * the products-running system variable, shuts STAF down and exits the JVM. When no product is
 * running, it only forwards to index.jsp.
 */
package com.wm.cis.servlets;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafUtility;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StopCISServlet extends HttpServlet 
{


  public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
  {
  	if(CISStafUtility.anyProductRunning())
  	{

  		// The event name has no product prefix, unlike the ones CISStafEvents builds from
  		// PRODUCT_NAME.
  		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER,"SEM", "POST EVENT STOP_CIS");
  		
  		ArrayList remoteMachineList = CISStafUtility.getRemoteMachineList();
  		
  		for(int i =0;i < remoteMachineList.size(); i++)
  		{
  			String machineName = (String)remoteMachineList.get(i);
  			
  			System.out.println("Stopping all STAF processes on remote machine "+machineName);
  			// A failure on one machine is printed, and the loop goes on to the next machine.
  			try 
  			{
					CISStafUtility.stopAllProcessesStartedBySTAF(CISStafUtility.getWorkLoadName(),machineName);
				} 
  			catch (CISException e) 
				{
					e.printStackTrace();
				}
  		}
			try 
			{
				// Waits ten seconds after the remote stop requests before deleting the variable
				// and shutting STAF down. An interrupt is printed and the shutdown goes ahead.
				Thread.sleep(10000);
			} 
			catch (InterruptedException e) 
			{
				e.printStackTrace();
			}
  		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER,"VAR", "DELETE SYSTEM VAR "+CISConstants.PRODUCTS_RUNNING);
  		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER,"SHUTDOWN", "SHUTDOWN");
  		
  		request.setAttribute(CISConstants.PRODUCTS_RUNNING,"");
  		
  		System.out.println("after stoppping all the STAF processes");
  		
  		// Exit ends the whole JVM, web server included, so the forward below runs only when no
  		// product is running.
  		System.exit(1);
  	}
	  RequestDispatcher view = request.getRequestDispatcher("/webapp/index.jsp");

    try 
    {
      view.forward(request, response);
    } 
    catch (ServletException e) 
    {
      e.printStackTrace();
    }
  }
}

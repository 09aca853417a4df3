/*
 * Starts a CIS run for the products in the selectedProducts request values. It picks parallel or
 * sequential mode from executionPolicy and launches a CISRunner thread. It then forwards to
 * home.jsp, setting a message attribute when no products were sent.
 */
package com.wm.cis.servlets;

import com.wm.cis.starter.CISRunner;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class StartCISServlet extends HttpServlet 
{
	private static final long serialVersionUID = 6629441880647864270L;
	
	private Log log = LogFactory.getLog(this.getClass());

	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
  {
  	log.info("Request URL received for starting CIS is  = " + request.getRequestURI());
  	log.info("Parameters received in request URL for starting CIS is  = " + request.getQueryString());
  	
  	String executionPolicy = request.getParameter("executionPolicy");
  	log.info("Starting CIS with execution policy "+executionPolicy);

  	String[] selectedProducts = request.getParameterValues("selectedProducts");
  	  	
  	// getParameterValues gives null when no selectedProducts parameter is sent, so the page shows
  	// the message instead of starting a run.
  	if(null == selectedProducts)
  	{
  		request.setAttribute("message","No product found in resources folder for execution");
  	}
  	else
  	{
  		request.removeAttribute("message");
  		
  		CISRunner runner = null;
  		
  		// Only a case-insensitive "Parallel" gives parallel mode. A null, empty or any other
  		// policy gives sequential mode, which is the second argument true.
  		if(null != executionPolicy && executionPolicy.equalsIgnoreCase("Parallel"))
  			runner = new CISRunner(selectedProducts,false);
  		else
  			runner = new CISRunner(selectedProducts,true);
  		
  		// CISRunner runs in its own thread, so the request does not wait for the products to
  		// finish.
  		runner.start();
  		
  		try 
  		{
				// Holds the request for five seconds after the runner starts, before the page is
				// shown. An interrupt only ends the wait early.
				Thread.sleep(5000);
			} 
  		catch (InterruptedException e) 
			{
			}
  	}

	  RequestDispatcher view = request.getRequestDispatcher("/webapp/home.jsp");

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

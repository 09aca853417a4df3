/*
 * Lets a web request replace the single pending one-shot build run. doGet passes the startTime
 * parameter to scheduleTestExecution, which cancels any timer held in the static fields and
 * schedules a new BuildSchedulerTimerTask at the parsed time. It then forwards to index.jsp.
 */
package com.wm.cis.servlets;

import com.wm.cis.timer.BuildSchedulerTimerTask;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ScheduleTestServlet extends HttpServlet 
{
	private static final long serialVersionUID = 6629441880647864270L;
	
	private static BuildSchedulerTimerTask bstt = null;
	
	private static Timer t = null;
	
	public static Date nextExecutionTime = null;
	
  public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException 
  {
  	String startTime = request.getParameter("startTime");
  	 
  		scheduleTestExecution(startTime);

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
  
  public static final void scheduleTestExecution(String startTime)
  {
  	// Any earlier schedule is cancelled first, so at most one run is pending. A null or blank
  	// startTime therefore only clears the schedule.
  	if(null != t)
  	{
  		t.cancel();
  		t = new Timer();
  		nextExecutionTime = null;
  	}
  	
  	if(null == startTime || startTime.trim().length() == 0)
  		return;
  	
  	try 
  	{
  		// The input must be day, three-letter month and year, then 24-hour hours and minutes. A
  		// mismatch throws ParseException and leaves nextExecutionTime null.
  		SimpleDateFormat d = new SimpleDateFormat("dd-MMM-yyyy HH:mm");
  		Date startDate = d.parse(startTime);
  		
  		t = new Timer();
  		bstt = new BuildSchedulerTimerTask();

  		nextExecutionTime = startDate;
  		// A start date already in the past makes Timer run the task at once.
  		t.schedule(bstt, startDate);
  	} 
  	catch (ParseException e) 
  	{
  		e.printStackTrace();
  	}
  }
}

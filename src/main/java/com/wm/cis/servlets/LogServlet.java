/*
 * Stores the sorted names that DirectoryFilter with a null argument accepts in
 * LOCAL_TASK_HOME/logs into the session attribute logNames, then forwards to logs.jsp.
 */
package com.wm.cis.servlets;

import com.wm.cis.constants.CISConstants;
import com.wm.utils.DirectoryFilter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogServlet extends HttpServlet{
	
	private static final long serialVersionUID = 7771068770110904286L;

	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		File logFolder = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "logs");
		// When the logs folder is missing the attribute is left alone, so logs.jsp sees any list
		// stored earlier in the session, or none.
		if(logFolder.exists()) {
			String[] logNames = logFolder.list(new DirectoryFilter(null));
			Arrays.sort(logNames);
			request.getSession().setAttribute("logNames", new ArrayList<String>(Arrays.asList(logNames)));
		}
		RequestDispatcher view = request.getRequestDispatcher("/webapp/logs.jsp");
		try {
			view.forward(request, response);
		} catch (ServletException e) {
			e.printStackTrace();
		}
	}	

}

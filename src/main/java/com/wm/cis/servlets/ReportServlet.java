/*
 * Handles report browsing in three cases chosen by the date, product and reportType parameters.
 * With none of them it lists the reports folder into the session and forwards to reports.jsp. With
 * a product and reportType "testsummary" it redirects to the newest matching folder's
 * TCSummary.properties. Otherwise it redirects to the index.html of the folder named by date.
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

public class ReportServlet extends HttpServlet{

	private static final String REPORT_TYPE_TEST_SUMMARY = "testsummary";
	private static final long serialVersionUID = 7771068770110904286L;

	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String reportFolderName = request.getParameter("date");
		String productName = request.getParameter("product");
		String reportType = request.getParameter("reportType");

		if(null == reportFolderName && null == productName &&  null == reportType ) {
			File reportFolder = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "reports");
			if(reportFolder.exists()) {
				String[] reportNames = reportFolder.list(new DirectoryFilter(null));
				Arrays.sort(reportNames);
				request.getSession().setAttribute("reportNames", new ArrayList<String>(Arrays.asList(reportNames)));
			}
			RequestDispatcher view = request.getRequestDispatcher("/webapp/reports.jsp");
			try {
				view.forward(request, response);
			} catch (ServletException e) {
				e.printStackTrace();
			}
		} else if (null != productName && null != reportType && REPORT_TYPE_TEST_SUMMARY.equalsIgnoreCase(reportType)){
			File reportsFolder = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "reports");
			if(reportsFolder.exists()) {
				String[] listFiles = reportsFolder.list(new DirectoryFilter(productName));
				if(null != listFiles && listFiles.length > 0) {
					// The last name after sorting is taken as the newest report; when no folder
					// matches, nothing is written to the response.
					Arrays.sort(listFiles);
					String latestReportFolderName = listFiles[listFiles.length - 1];
					response.sendRedirect("reports/" + latestReportFolderName + "/" + "TCSummary.properties");
				}
			}

		} else {
			// The redirect paths are relative, so the browser resolves them against the current
			// request URL.
			response.sendRedirect("reports/" + reportFolderName + "/index.html");
		}
	}
}

/*
 * Drives the web-based CIS upgrade through the "userAction" parameter. Check stores the FTP
 * details from the request and marks the session, download fetches the latest build and returns a
 * readme text, and Update launches the update script through STAF and then stops the JVM. Every
 * action is refused while any product run is in progress. Download and Update go ahead only in a
 * session where Check has run. Any exception is logged and its message is shown on the auto-update
 * page.
 */
package com.wm.cis.servlets;

import com.ibm.staf.STAFResult;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.utils.AutoUpdateUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AutoUpdateServlet extends HttpServlet
{
	private Log log = LogFactory.getLog(getClass());
	/**
	 * These are instance fields set by the last Check, so download and Update use whatever this
	 * servlet instance last stored, whichever session stored it.
	 */
	private String ftpUser = null;
	private String ftpPass = null;
	private String ftpServer = null;
	private String ftpUpdateFolder = null;

	@Override
	public final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{

		try {
			String action = request.getParameter( "userAction");
			request.removeAttribute("message");

			if(CISStafUtility.anyProductRunning()) {
				request.setAttribute("message", "CIS cannot be upgraded while a run is in progress");
				forwardToUpdatePage(request, response);
				return;
			}

			if(action.equalsIgnoreCase("Check")) {
				//Get FTP Server, User, Password details
				ftpServer = request.getParameter("ftpServer");
				ftpUpdateFolder = request.getParameter("ftpUpdateFolder");
				ftpUser = request.getParameter("ftpUser");
				ftpPass = request.getParameter("ftpPass");
				request.getSession().setAttribute("sessionStarted", "true");
				//Check FTP Server for New CIS Build

				boolean newBuildAvailable = AutoUpdateUtil.isNewCISBuildAvailable(ftpUser,
						ftpPass,
						ftpServer,
						ftpUpdateFolder);

				if(newBuildAvailable ){
					request.setAttribute("newBuildAvailable","true");
					forwardToUpdatePage(request, response);
					return;
				}	
				request.setAttribute("message", "Your CIS is already updated to Latest Version");
				forwardToUpdatePage(request, response);
				return;
			}

			else if(action.equalsIgnoreCase("download")) {
				// Without a prior Check in this session the request is forwarded to the update
				// page and nothing is downloaded.
				if(!isSessionStarted(request, response)) 	return;

				AutoUpdateUtil.downloadLatestBuild( ftpUser,
						ftpPass,
						ftpServer,
						ftpUpdateFolder);
				response.setContentType("text/xml");
				response.setHeader("Cache-Control", "no-cache");
				PrintWriter out = response.getWriter();
				// The response body is the text of CISConstants.READ_ME_FILE.
				out.print(FileUtils.readFileToString(new File(CISConstants.READ_ME_FILE)));
				out.close();
				return;
			}
			else if(action.equalsIgnoreCase("Update")) {
				if(!isSessionStarted(request, response)) 
					return;
				invokeAutoUpdateClient(CISConstants.LATEST_CIS_FILE);
				// Reached only after STAF returned rc 0 for the PROCESS request; the script was
				// started with ASYNC, so the submit returned without waiting for it.
				System.exit(0);
				return;	
			}
		}catch(Throwable t) {
			log.error(t);
			request.setAttribute("message", t.getMessage());
			forwardToUpdatePage(request, response);
			return;
		}
	}

	/**
	 * True only when the session attribute sessionStarted equals "true" ignoring case. Otherwise
	 * it forwards to the update page itself, so the caller only has to return.
	 */
	private boolean isSessionStarted(HttpServletRequest request, HttpServletResponse response) {
		if(null == request.getSession().getAttribute("sessionStarted") || !request.getSession().getAttribute("sessionStarted").toString().equalsIgnoreCase("true")) {
			forwardToUpdatePage(request, response);
			return false;
		}
		return true;
	}

	private void forwardToUpdatePage(HttpServletRequest request,
			HttpServletResponse response) {
		// Forward errors are printed and swallowed, so callers carry on as if the page was sent.
		RequestDispatcher view = request.getRequestDispatcher("/webapp/auto-update.jsp");
		try {
			view.forward(request, response);
		} catch (ServletException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Assembles "START SHELL COMMAND <home>/auto-update/autoUpdate.bat PARMS <home> <build path>
	 * WORKDIR ... TITLE CIS_Auto-Updater ASYNC STDOUT ... STDERR ...". Each piece supplies its own
	 * leading space, and getEnvironmentVariables adds nothing.
	 */
	private void invokeAutoUpdateClient(String latestCISBuildLocalPath) throws CISException {
		//Start the auto-update script through the STAF PROCESS service
		String command = getAutoUpdateCommand() + getParameters(latestCISBuildLocalPath) + getWorkDir() + getEnvironmentVariables() + getTitle() + getWaitTime() + getStdOut() + getStdErr();

		log.info("Executing a STAF PROCESS service on Local Machine :" + command);
		STAFResult stafResult = CISConstants.handle.submit2(CISConstants.MACHINE_NAME_LOCAL,
				"PROCESS",
				command);
		// CIS stays up when the script did not start
		if (stafResult.rc != 0) {
			throw new CISException("Unable to start the auto-update script: " + stafResult.result);
		}
	}

	private String getParameters(String latestCISBuildLocalPath) {
		// The script receives the CIS home and the local path of the downloaded build as its two
		// arguments.
		return " PARMS " + CISConstants.MAIN_CIS_HOME + " " + latestCISBuildLocalPath;
	}

	public  String getAutoUpdateCommand() {
		return "START SHELL COMMAND " + CISConstants.MAIN_CIS_HOME + File.separator + "auto-update" + File.separator + "autoUpdate.bat";
	}

	private String getWorkDir() {
		return " WORKDIR " + CISConstants.MAIN_CIS_HOME + File.separator + CISConstants.AUTO_UPDATE_FOLDER_NAME;
	}

	private String getEnvironmentVariables() {
		return "";
	}

	private String getTitle() {
		return  " TITLE CIS_Auto-Updater";
	}

	private String getWaitTime() {
		return " ASYNC ";
	}

	private String getStdOut() {
		return " STDOUT " + CISConstants.MAIN_CIS_HOME + File.separator + "auto-update" + File.separator + "STDOUT.txt";
	}
	private String getStdErr() {
		return " STDERR " + CISConstants.MAIN_CIS_HOME + File.separator + "auto-update" + File.separator + "STDERR.txt";
	}
}

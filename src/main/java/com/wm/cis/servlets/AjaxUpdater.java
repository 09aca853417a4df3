/*
 * Serves small Ajax polling requests for the CIS web pages. doGet picks a handler by the "action"
 * parameter and writes the resulting string with a text/xml content type and caching disabled. The
 * product status handler builds one HTML table row per product. It takes the last run from the
 * newest folder under LOCAL_TASK_HOME/logs and reuses that run's "<time>_<product>" folder name to
 * find the report folder, the log folder and TCSummary.properties. The stream handler returns the
 * part of the main controller's stdout or stderr file past a line offset given by the caller.
 */
package com.wm.cis.servlets;

import com.ibm.staf.STAFException;
import com.wm.cis.ant.taskdefs.DynamicTestStatusReporter;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.constants.CISProperties;
import com.wm.cis.constants.CISUtilities;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.starter.JettyCISController;
import com.wm.cis.utils.AutoUpdateUtil;
import com.wm.cis.utils.CISReporter;
import com.wm.utils.DirectoryFilter;
import com.wm.utils.HTMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;

public class AjaxUpdater extends HttpServlet
{
	/**
	 * Joins the lines returned by getStream; it is a plain newline, not an HTML break.
	 */
	public static final String HTML_LINE_SEPARATOR = "\n";

	private static final long serialVersionUID = -803503550186170124L;
	
	/**
	 * Static, so it is shared by every instance; updateCountToHashtable loops over it to match
	 * STAF keys to products.
	 */
	private static String[] productNames = null;

	@Override
	protected final void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException
	{
		String action = request.getParameter( "action" );
		String result = "";

		// Actions are compared ignoring case; an action that matches no branch leaves result
		// empty, so the response body is empty.
		if( action.equalsIgnoreCase( "getCurrentTime" ) ) {
			result = getCurrentTime();
		} else if( action.equalsIgnoreCase( "getCISVersion" ) ) {
			result = CISProperties.getCISVersion();
		} else if( action.equalsIgnoreCase( "getNextRunTime" ) ) {
			result = CISUtilities.getNextCISFireTime();
		} else if( action.equalsIgnoreCase( "getStream" ) ) {
			result = getStream(request);
		} else if( action.equalsIgnoreCase( "isCISRunning" ) ) {
			result = Boolean.toString( CISStafUtility.anyProductRunning() );
		} else if( action.equalsIgnoreCase( "getProductsStatus" ) ) {
			result = getProductsStatus(request);
		} else if( action.equalsIgnoreCase( "isNewCISBuildAvailable" ) ) {
			// While any product run is in progress the FTP check is skipped and "false" is
			// reported.
			if(CISStafUtility.anyProductRunning())
				result = "false";
			else
				result = Boolean.toString( AutoUpdateUtil.isNewCISBuildAvailable( CISProperties.getFTPUser(), CISProperties.getFTPPass(), CISProperties.getFTPServer(), CISProperties.getFTPUpdateFolder()));
		}
		response.setContentType("text/xml");
		response.setHeader("Cache-Control", "no-cache");
		PrintWriter out = response.getWriter();
		out.print(result);
		out.close();
	}

	private String getProductsStatus(HttpServletRequest request) {
		// The column order here must match the order of rowData built for each product below.
		String[] columnNames = new String[] {"Product/Test",
				"Last Execution At",
				"Result",
				"Reports",
				"Logs",
				"Next Execution at",
				"Configure",
				"Status",
				"Start/Stop"
		};
		
		String result = "";

		try {
			// The header table comes first and each product row is appended to it. Any exception
			// is printed, and whatever was appended so far is returned.
			result = HTMLUtils.getHtmlTableWithHeader(columnNames);
			String[] allProducts = CISUtilities.getAllProductNames();

			if (null != allProducts && allProducts.length > 0)
			{
				
				for(int i = 0; i < allProducts.length; i++)
				{
					String lastExecutionTime = getLastExecutionTime(allProducts[i]);
					String lastLogFolderLink = getLastLogFolderLink(lastExecutionTime , allProducts[i]);
					String lastReportFolderLink = getLastReportFolderLink(lastExecutionTime , allProducts[i]);
					String lastTestResult = getTestResult(lastExecutionTime, allProducts[i]);
					
					String startStopButton = "<form action=\"/startTest\">" + "<input type=\"hidden\" id=\"selectedProducts\" value=\"" + allProducts[i] + "\" name=\"selectedProducts\" />" 
							+ "<input type=\"submit\"" + " id=\"startTestButton\"" + " value=\"Start Test\" />" + "</form>";
					Hashtable rowAttr = new Hashtable();
					rowAttr.put("bgcolor", "white");
					
					String runStatus = "Idle";
					// A running product gets a yellow row, the "Running" status and a disabled
					// button with no enclosing form, so no start can be submitted for it.
					if (CISStafUtility.isProductCISRunning(allProducts[i])) {
						runStatus = "Running";
						rowAttr.put("bgcolor", "#FFFFAA");
						startStopButton =  "<input type=\"submit\"" + " id=\"startTestButton\"" + " value=\"Start Test\" disabled=\"true\"/>";
					}

					// The scheduler is asked with the product name as both arguments; a null fire
					// time shows NOT_SCHEDULED_MESSAGE.
					Date nextFireTime = CISConstants.scheduler.getNextFireTime(allProducts[i], allProducts[i]);
					String nextFireString = CISConstants.NOT_SCHEDULED_MESSAGE;
					if(null != nextFireTime )
						nextFireString = CISConstants.getFormattedDate( nextFireTime );
					
					String configureProduct = "<a target=\"newpage\" href=\"/configureProduct?action=display&productName=" + allProducts[i] + "\"" + ">" 
					+ "configure" + "</a>";

					
					
					// Reformats the folder timestamp for display. When it does not parse, such as
					// "--" for a product with no log folder, the exception is swallowed and the
					// raw value is shown.
					try {
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH-mm");
						Date d = sdf.parse(lastExecutionTime);
						lastExecutionTime = CISConstants.getFormattedDate(d);
					} catch(Throwable t) {
						
					}
					String[] rowData = new String[]{allProducts[i], lastExecutionTime, lastTestResult , lastReportFolderLink, lastLogFolderLink , nextFireString , configureProduct, runStatus , startStopButton};
					result += HTMLUtils.convertArrayToHtmlRow(rowData, rowAttr);
				}

			}
			
			
		}catch(Throwable t) {
			t.printStackTrace();
		}
		return result;
	}

	/**
	 * Reads Failed and Passed from the run's TCSummary.properties. It returns FAIL when Failed is
	 * above zero and PASS when Passed is above zero and Failed is zero. It returns an empty string
	 * when the file is missing or both counts are zero.
	 */
	private String getTestResult(String executionTime, String productName) {
		File tcSummaryFile = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "reports" + File.separator + executionTime + "_" + productName  + File.separator + "TCSummary.properties");
		if(tcSummaryFile.exists()) {
			String failedCount = CISReporter.getPropValue("Failed", tcSummaryFile);
			String passCount = CISReporter.getPropValue("Passed", tcSummaryFile);
			
			if(Integer.parseInt(failedCount)  > 0) 
				return "FAIL";
			else if (Integer.parseInt(passCount) > 0 && (Integer.parseInt(failedCount)  == 0))
				return "PASS";
		}
		return "";
	}

	/**
	 * Links to the /reports path only when the "<time>_<product>" folder exists, otherwise returns
	 * "--". A time of "--" makes it look for a "--_<product>" folder.
	 */
	private String getLastReportFolderLink(String lastExecutionTime,String productName) {
		File lastReportFolder = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "reports" + File.separator  +  lastExecutionTime +"_"+ productName );
		if(lastReportFolder.exists()) {
			return "<a target=\"newpage\" href=\"/reports/" + lastExecutionTime +"_"+ productName + "\"" + ">" + "Latest Report" + "</a>";
		}
		return "--";
	}

	/**
	 * Same scheme as the report link, but under logs and the /logs path.
	 */
	private String getLastLogFolderLink(String lastExecutionTime,String productName) {
		
		File lastLogFolder = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "logs" + File.separator  +  lastExecutionTime+ "_" + productName);
		if(lastLogFolder.exists()) {
			return "<a target=\"newpage\" href=\"/logs/" + lastExecutionTime+ "_" + productName + "\"" + ">" + "Latest Log" + "</a>";
		}
		return "--";
	}

	/**
	 * Returns the timestamp prefix of the newest log folder name that DirectoryFilter accepts for
	 * this product, or "--" when the logs folder or such names are missing.
	 */
	private String getLastExecutionTime(String productName) {
		File logFolder = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "logs");
		if(logFolder.exists()) {
			String[] listFiles = logFolder.list(new DirectoryFilter(productName));
			if(null != listFiles && listFiles.length > 0) {
				// The names begin with the timestamp that getProductsStatus parses as
				// yyyy-MM-dd_HH-mm. Lexical order of that fixed-width prefix is chronological, so
				// the last sorted name is the latest run.
				Arrays.sort(listFiles);
				String latestLogFolderName = listFiles[listFiles.length - 1];
				int endIndex = latestLogFolderName.indexOf(productName);
				// Steps back over the separator before the product name. For "T_prodA" and product
				// "prodA", indexOf gives 2, minus one is 1, and substring(0, 1) yields "T".
				endIndex --;
				return latestLogFolderName.substring(0 ,  endIndex);
			}
		}
		return "--";
	}

	/**
	 * Builds a pass/fail table for one product from two tables keyed "<product>$<type>". Each key
	 * with that product prefix adds a row holding the type after the first '$', plus the pass and
	 * fail counts stored under the same key.
	 */
	private String getProductResultInHTML(String product, Hashtable passTable  , Hashtable failTable)
	{
			String result = "Current Test Execution Status of Product : " + product;

			result = result + "<table border=\"1\">";
			result = result + "<tr bgcolor=\"Gainsboro\">";
			result = result + "<th>Type</th>";
			result = result + "<th>Passed</th>";
			result = result + "<th>Failed</th>";
			result = result + "</tr>";
			
			Iterator keySet = passTable.keySet().iterator();

			while(keySet.hasNext())
			{
				String key = (String)keySet.next();

				if(key.startsWith(product + "$"))
				{
					String testType = key.substring(key.indexOf("$") + 1);
					String passCount = (String)passTable.get(product + "$" + testType);
					String failCount = (String)failTable.get(product + "$" + testType);
					result = result + "<tr>";
					result = result + "<td>" + testType + "</td>";
					result = result + "<td>" + passCount + "</td>";
					result = result + "<td>" + failCount + "</td>";
					result = result + "</tr>";
					result = result + "</table>";
				}
			}

			return result;

	}

	/**
	 * Reads the STAF variable named by key from the main controller. It stores the value under
	 * "<product>$<type>" for every product whose name followed by "_" occurs in the key. On
	 * STAFException the exception message is stored as the value.
	 */
	private void updateCountToHashtable(String key, Hashtable passTable)
	{
		String value = null;

		try	{
			value = DynamicTestStatusReporter.getStafVariable (CISConstants.MAIN_CIS_CONTROLLER,key);
		} catch (STAFException e) {
			e.printStackTrace();
			value = e.getMessage();
		}

		// The type lies between the first '$' and the last '.', so key "run$unit.passed" gives
		// "unit".
		String testType = key.substring(key.indexOf("$") + 1 , key.lastIndexOf("."));

		for(int i = 0 ; i < productNames.length;i++)
		{
			if(key.indexOf(productNames[i] + "_") != -1)
			{
				passTable.put(productNames[i] + "$" + testType, value);
			}
		}
	}


	private String getCurrentTime() {
		return CISConstants.getFormattedDate(new Date() );
	}

	private String getStream(HttpServletRequest request) throws IOException {
		String result = "";

		String parValue  = request.getParameter( "lines");
		int lineCount = Integer.parseInt(parValue);

		String streamName  = request.getParameter( "stream");
		File f = null;

		if (streamName.equalsIgnoreCase( "stdout")) {
			f = JettyCISController.getMainCISStdOutFile();
		} else if (streamName.equalsIgnoreCase( "stderr")) {
			f = JettyCISController.getMainCISStdErrFile();
		}

		if(null!= f && f.exists()) {
			List lines = FileUtils.readLines(f);
			if(lines.size() > lineCount) {
				for(int i = lineCount; i< lines.size(); i++) {
					result = result + lines.get(i).toString() + HTML_LINE_SEPARATOR;			
				}
			}
		}
		return result;
	}
}

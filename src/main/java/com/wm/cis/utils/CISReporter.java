/*
 * Builds the HTML summary page (index.html) for one CIS run and two trend charts from per-tool
 * TCSummary.properties files, STAF task status and coverage statistics from an Ant target.
 * generateReport drives the sequence: header, run times, consolidated test counts, coverage,
 * per-project task tables, footer, then JPEG charts of the newest report folders. Test totals and
 * the project summary HTML accumulate in static fields of LocalCISController, so the counting step
 * must run before anything that reads those counters. Link helpers build CIS web URLs from the
 * same folder layout they check on disk.
 */
package com.wm.cis.utils;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.parser.Project;
import com.wm.cis.parser.Task;
import com.wm.cis.parser.TestConfigObject;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.starter.LocalCISController;
import com.wm.utils.AntUtils;
import com.wm.utils.DirectoryFilter;
import com.wm.utils.HTMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.jfree.data.category.DefaultCategoryDataset;

public class CISReporter {

	
	/**
	 * Order matters here: addTCSummaryToIndexFile fills the static test counters and writes the
	 * root TCSummary.properties before the project tables are built, and each task's index.html is
	 * written just before its report link is chosen.
	 */
	public static void generateReport(TestConfigObject testConfig,long cisStartTime, String timeTaken) throws IOException {
		
		// 1- create the reports folder for this build if it does not exist
		File reportFolder = new File(CISConstants.CURRENT_REPORT_FOLDER_PATH);
		// Creating the whole path lets the later writes, including TCSummary.properties, land in a
		// folder that may not exist yet on a first run.
		if (!reportFolder.exists()) {
			reportFolder.mkdirs();
		}
		
		// 2 - create the index.html file
		File reportFile = new File(CISConstants.CURRENT_REPORT_FOLDER_PATH + File.separator + "index.html");

		// The header goes first because every later section is appended to this same file through
		// HTMLUtils.addToHTMLFile.
		HTMLUtils.dumpHtmlHeader(reportFile);
		
		// 3- add table data in the index file
		addExecutionTimetoIndexFile(reportFile, cisStartTime, timeTaken);

		// 4- get all the reports available for every project and task.
		// and update the reports summary
		addTCSummaryToIndexFile(reportFile, testConfig, reportFolder);
		
		addCoverageStatisticsToIndexFile(reportFile);
		
		addProjectSummaryToIndexFile(reportFile, testConfig);
			
		HTMLUtils.closeHtmlTable(reportFile);

		HTMLUtils.dumpHtmlFooter(reportFile);
		
		// 5- Generate a chart for all the reports available
		generateTCChart();
		
		// 6- Generate a chart for coverage
		generateCoverageChart();
	}

	/**
	 * Appends one table per project to the static LocalCISController.projectSummary, which this
	 * method never clears, then writes the whole accumulated string both to the page and to the
	 * STAF variable projects.summary.
	 */
	private static void addProjectSummaryToIndexFile(File reportFile, TestConfigObject testConfig) throws IOException {
		String[] headerNames = {"Task Name","Machine","Duration","Log", "Report","Task Status","Test Result" };
		String projectSummaryHeader = "Execution Summary of Project ";
		String nodeSummaryHeader = "Execution Summary on Node ";
		
		Project[] projects = testConfig.getProjects();
		if (null != projects && projects.length > 0) {
			for (int i = 0; i < projects.length; i++) {
				Project p = projects[i];
				// Projects bound to a node are titled by node name; when getNodeName returns null
				// the project heading and project name are used instead.
				String header = nodeSummaryHeader;
				String itemName = p.getNodeName();
				if (null == itemName) {
					header = projectSummaryHeader;
					itemName = p.getProjectName();
				}
				LocalCISController.projectSummary += "<h3>" + header + " " + itemName
						+ " [" + p.getTimeTaken() + "] " + "</h3>";
				LocalCISController.projectSummary += HTMLUtils.getHtmlTableWithHeader(headerNames);
				
				Task[] tasks = p.getTasks();
				for (int j = 0; j < tasks.length; j++) {
					Task t = tasks[j];
					// Runs before getLinkToTaskReport so that the task-level index.html exists
					// when a task has several tool report folders and the link to it is chosen.
					generateReportIndexForTask(t, p.getProjectName());
					String taskStatus = CISStafUtility.getTaskStatus(p.getProjectName(), t.getTaskName());
					String testResult = getTaskTestResult(p, t);
					

					String[] rowData = { t.getTaskName(), t.getMachineName(), t.getTimeTaken(),
							getLinkToTaskLog(p.getProjectName(), t.getTaskName()),
							getLinkToTaskReport(p.getProjectName(), t.getTaskName()),
							taskStatus,testResult }; 
					
					// A null attribute table leaves the row unstyled; red marks a task whose STAF
					// status is anything but FINISHED (case-insensitive) or whose result is FAIL,
					// so FINISHED with FAIL is still red.
					Hashtable rowAttr = null;
					if (!taskStatus.equalsIgnoreCase("FINISHED") || testResult.equalsIgnoreCase("FAIL")) {
						rowAttr = new Hashtable();
						rowAttr.put("bgcolor", "red");
					}
					
					LocalCISController.projectSummary += HTMLUtils.convertArrayToHtmlRow(rowData, rowAttr);
				}
				LocalCISController.projectSummary += HTMLUtils.getHtmlTableClosureString();
				LocalCISController.projectSummary += "<br/><br/><br/>";
			}
		}
		
		// Add all project summaries to index.html file
		HTMLUtils.addToHTMLFile(reportFile, LocalCISController.projectSummary);
		
		// Set project summary to STAF variable also
		CISStafUtility.setStafVariable(CISConstants.MAIN_CIS_CONTROLLER, "projects.summary", LocalCISController.projectSummary);
	}
	
	/**
	 * Scans each tool report folder of the task: the first TCSummary.properties with Failed above
	 * zero returns FAIL at once; otherwise Total values are summed and a positive sum gives PASS.
	 * Example: totals 5 and 3 with no failures sum to 8, so PASS; no folders or no summary files
	 * give an empty string.
	 */
	private static String getTaskTestResult(Project p, Task t) {
		ArrayList toolsReportFolders = getToolsReportFolders(
				p.getProjectName(), t.getTaskName());
		
		int totalCount = 0;
		if (null != toolsReportFolders) {
			for (int k = 0; k < toolsReportFolders.size(); k++) {
				File folder = (File) toolsReportFolders.get(k);
				File folderTCSummary = new File(folder + File.separator
						+ "TCSummary.properties");
				if (folderTCSummary.exists()) {
					totalCount += Integer.parseInt(getPropValue("Total",
							folderTCSummary));
					if (Integer.parseInt(getPropValue("Failed",
							folderTCSummary)) > 0) {
						return "FAIL";
					}
				}
			}
		} 
		
		if (totalCount > 0) {
			return "PASS";
		} else {
			return "";
		}
	}

	/**
	 * Plots class, method and line coverage for up to the ten last-sorting report folders matched
	 * by the product filter, reading each folder's CoverageSummary.properties; a folder without
	 * that file, or a missing key, is plotted as 0.
	 */
	private static void generateCoverageChart() throws FileNotFoundException,
			IOException {
		File baseReportFolder = new File(CISConstants.MAIN_CIS_HOME
				+ File.separator + "reports");
		File[] reportFolders = baseReportFolder
				.listFiles(new DirectoryFilter(CISConstants.PRODUCT_NAME));
		// Sorting by name puts the folders that sort last at the tail of the array, and the chart
		// runs left to right in that order.
		Arrays.sort(reportFolders);
		// noOfReports is one more than the number of folders plotted because the loop stops before
		// i reaches 0. With 25 folders it stays 11 and i runs 10 down to 1, picking indices 15 to
		// 24; with 4 folders it becomes 5 and picks indices 0 to 3; with none the loop does not
		// run.
		int noOfReports = 11;
		if (noOfReports > reportFolders.length) {
			noOfReports = reportFolders.length + 1;
		}

		DefaultCategoryDataset defaultcategorydataset = new DefaultCategoryDataset();
		for (int i = noOfReports - 1; i > 0; i--) {
			File report = reportFolders[reportFolders.length - i];
			// The first 16 characters of the folder name become the chart category, so each
			// matching folder name must be at least that long.
			String date = report.getName().substring(0, 16);
			File coverageSummary = new File(report.getAbsolutePath()
					+ File.separator + "CoverageSummary.properties");
			int clsCoverage = 0;
			int methodCoverage = 0;
			int lineCoverage = 0;
			if (coverageSummary.exists()) {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream(coverageSummary);
				p.load(fis);
				fis.close();
				String line = p.getProperty("LineCoverage", "0");
				lineCoverage = Integer.parseInt(line);
				String method = p.getProperty("MethodCoverage", "0");
				methodCoverage = Integer.parseInt(method);

				String cls = p.getProperty("ClassCoverage", "0");
				clsCoverage = Integer.parseInt(cls);

			}
			defaultcategorydataset.addValue(clsCoverage, "Class Coverage",
					date);
			defaultcategorydataset.addValue(methodCoverage, "Method Coverage",
					date);
			defaultcategorydataset.addValue(lineCoverage, "Line Coverage", date);

		}

		// The chart is written beside the report folders, named with the product so each product
		// keeps its own file.
		LineChartCreator.createChart(
				defaultcategorydataset,
				baseReportFolder + File.separator + "coveragegraph_"
						+ CISConstants.PRODUCT_NAME + ".jpeg", "Coverage Summary of " + CISConstants.PRODUCT_NAME);

	}

	/**
	 * Standalone entry that points MAIN_CIS_HOME at a fixed local folder and regenerates only the
	 * test chart, without writing any index page.
	 */
	public static void main(String[] args) throws FileNotFoundException,
			IOException {
		CISConstants.MAIN_CIS_HOME = "C:\\Adapter80_CIS";
		generateTCChart();

	}

	/**
	 * Uses the same folder selection as generateCoverageChart, but reads Passed and Failed from
	 * each folder's TCSummary.properties, the file generateConsolidatedTestCaseCount writes at a
	 * report folder's root, and stacks the two counts per run.
	 */
	private static void generateTCChart() throws FileNotFoundException,
			IOException {
		File baseReportFolder = new File(CISConstants.MAIN_CIS_HOME
				+ File.separator + "reports");
		File[] reportFolders = baseReportFolder
				.listFiles(new DirectoryFilter(CISConstants.PRODUCT_NAME));
		Arrays.sort(reportFolders);
		int noOfReports = 11;
		if (noOfReports > reportFolders.length) {
			noOfReports = reportFolders.length + 1;
		}

		DefaultCategoryDataset defaultcategorydataset = new DefaultCategoryDataset();
		for (int i = noOfReports - 1; i > 0; i--) {
			File report = reportFolders[reportFolders.length - i];
			String date = report.getName().substring(0, 16);
			File tcResult = new File(report.getAbsolutePath()
					+ File.separator + "TCSummary.properties");
			int passed = 0;
			int failed = 0;
			if (tcResult.exists()) {
				Properties p = new Properties();
				FileInputStream fis = new FileInputStream(tcResult);
				p.load(fis);
				fis.close();
				String pa = p.getProperty("Passed", "0");
				passed = Integer.parseInt(pa);
				String fa = p.getProperty("Failed", "0");
				failed = Integer.parseInt(fa);
			}
			defaultcategorydataset.addValue(passed, "Passed", date);
			defaultcategorydataset.addValue(failed, "Failed", date);
		}

		StackedBarChartCreator.createChart(
				defaultcategorydataset,
				baseReportFolder + File.separator + "testgraph_"
						+ CISConstants.PRODUCT_NAME + ".jpeg",
				"Test Summary of " + CISConstants.PRODUCT_NAME);
	}

	/**
	 * Runs the merge.coins.coverage.reports target of the coins.coverage build file, passing the
	 * current report folder, controller, product, CIS URL and log folder name as Ant user
	 * properties.
	 */
	private static void addCoverageStatisticsToIndexFile(File reportFile) throws IOException {

		// Execute a ant target to merge all the coverage reports
		String emmaXmlFile = CISConstants.LOCAL_TASK_HOME + File.separator
				+ "ant_targets" + File.separator + "coins.coverage"
				+ File.separator + "build.xml";
		Hashtable userProperties = new Hashtable();
		userProperties.put("report.folder.path",
				CISConstants.CURRENT_REPORT_FOLDER_PATH);
		userProperties.put("main.cis.controller",
				CISConstants.MAIN_CIS_CONTROLLER);
		userProperties.put("product.name", CISConstants.PRODUCT_NAME);
		userProperties.put("cis.url", CISConstants.getCISURL());
		userProperties.put("log.report.folder.name",
				CISConstants.LOG_FOLDER_NAME);

		// A failed Ant run is only printed; the page is still written with whatever the STAF
		// variable coverage.statistics holds.
		try {
			AntUtils.executeAntTarget(emmaXmlFile, userProperties,
					"merge.coins.coverage.reports");
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Read only after the Ant target has returned.
		String coverageStatistics = CISStafUtility.getStafVariable("coverage.statistics");
		HTMLUtils.addToHTMLFile(reportFile, coverageStatistics);
		HTMLUtils.addToHTMLFile(reportFile, "</br></br>");
	}

	/**
	 * The overall table is added only when the consolidated total is positive; a run with no
	 * TCSummary.properties anywhere gets no statistics section, though a zero-count summary file
	 * is still written.
	 */
	private static void addTCSummaryToIndexFile(File reportFile,TestConfigObject testConfig, File reportFolder) throws IOException {
		generateConsolidatedTestCaseCount(reportFolder);
		
		if (LocalCISController.totalTestCases > 0) {
			LocalCISController.testSummary = getHTMLTestCaseSummary(reportFile, testConfig);
			HTMLUtils.addToHTMLFile(reportFile, LocalCISController.testSummary);
			HTMLUtils.addToHTMLFile(reportFile, "</br></br>");
		}
	}
	
	/**
	 * The start time is rendered with Date.toString, so it follows the JVM default time zone;
	 * timeTaken is inserted as given.
	 */
	private static void addExecutionTimetoIndexFile(File reportFile, long cisStartTime, String timeTaken) throws IOException {
		Date startTime = new Date(cisStartTime);
		HTMLUtils.addToHTMLFile(reportFile, "Test Execution Started At: "
				+ startTime);
		HTMLUtils.addToHTMLFile(reportFile, "</br>");
		HTMLUtils.addToHTMLFile(reportFile, "Total Time Taken: "
				+ timeTaken);
		HTMLUtils.addToHTMLFile(reportFile, "</br></br>");
	}

	/**
	 * Writes an index.html into the task's report folder linking every direct subfolder that has
	 * its own index.html, using relative hrefs so the page works wherever the report tree is
	 * served; nothing is written when no such subfolder exists.
	 */
	public static void generateReportIndexForTask(Task t, String projectName) throws IOException {
		String reportString = "";
		File taskReportFolder = new File(CISConstants.CURRENT_REPORT_FOLDER_PATH + File.separator + "ProjectReports"
				+ File.separator + projectName + File.separator + t.getTaskName());
		
		if (taskReportFolder.exists() && taskReportFolder.listFiles().length > 0) {
			File[] listFiles = taskReportFolder.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					File folderIndexFile = new File(listFiles[i].getAbsolutePath() + File.separator + "index.html");
					if (folderIndexFile.exists()) {
						String folderName = listFiles[i].getName();
						reportString = reportString
								+ "<BR/><BR/><BR/>"
								+ "<a href=\""
								+ folderName + "/index.html"
								+ "\">" + folderName + " Report </a>";
					}
				}
			}
			
			// An empty string means no subfolder had an index.html, so no task index file is
			// created.
			if (null != reportString && reportString.trim().length() > 0) {
				File indexFile = new File(CISConstants.CURRENT_REPORT_FOLDER_PATH + File.separator + "ProjectReports"
						+ File.separator + projectName + File.separator + t.getTaskName() + File.separator + "index.html");
				FileUtils.writeStringToFile(indexFile, reportString);
			}
		}
	}
	
	/**
	 * With more than one tool folder the link goes to the task-level index.html made by
	 * generateReportIndexForTask; with exactly one it goes straight to that tool's own index.html.
	 * In both cases the target must exist on disk, otherwise the fixed text is returned.
	 */
	public static String getLinkToTaskReport(String projectName,String taskName) {
		ArrayList toolsReportFolders = getToolsReportFolders(projectName, taskName);
		if(null != toolsReportFolders && toolsReportFolders.size() > 1) {
			File taskReportFile = new File(CISConstants.CURRENT_REPORT_FOLDER_PATH + File.separator + "ProjectReports" 
					+ File.separator + projectName + File.separator + taskName + File.separator + "index.html");
			if (taskReportFile.exists()) {
				return "<a href=\""
						+ CISConstants.getCISURL()
						+ "/reports/"
						+ CISConstants.LOG_FOLDER_NAME
						+ "/ProjectReports/" + projectName + "/" + taskName + "/index.html" + "\"> View Reports </a>";
			}
		} else if (null != toolsReportFolders && toolsReportFolders.size() == 1) {
			File toolReportFolder = (File)toolsReportFolders.get(0);
			File toolReportFile = new File(toolReportFolder.getAbsolutePath() + File.separator + "index.html");
			if (toolReportFile.exists()) {
				return "<a href=\""
						+ CISConstants.getCISURL()
						+ "/reports/"
						+ CISConstants.LOG_FOLDER_NAME
						+ "/ProjectReports/" + projectName + "/" + taskName + "/" + toolReportFolder.getName() + "/index.html" + "\"> View Reports </a>";
				
			}
		}
		return "No Report Generated for this Task";
	}
	
	/**
	 * Links to the task's log directory rather than a file, and only when that directory exists
	 * under the current log folder.
	 */
	public static String getLinkToTaskLog(String projectName,String taskName) {
		String taskLogFolderPath = CISConstants.CURRENT_LOG_FOLDER_PATH + File.separator + "ProjectLogs"
				+ File.separator + projectName + File.separator + taskName
				+ File.separator;
		File taskLogFolder = new File(taskLogFolderPath);
		if (taskLogFolder.exists()) {
			return "<a href=\""
					+ CISConstants.getCISURL()
					+ "/logs/"
					+ CISConstants.LOG_FOLDER_NAME
					+ "/ProjectLogs/" + projectName + "/" + taskName + "\"> View Logs </a>";
		} else {
			return "No Logs Generated for this Task";
		}
	}
	
	/**
	 * Returns the direct subdirectories of the task's report folder, or null when that folder is
	 * missing, empty or holds only plain files; callers therefore test for null and never receive
	 * an empty list.
	 */
	public static ArrayList getToolsReportFolders(String projectName,String taskName) {
		// collect the tool report sub folders of the task report folder
		File taskReportFolder = new File(CISConstants.CURRENT_REPORT_FOLDER_PATH + File.separator + "ProjectReports"
				+ File.separator + projectName + File.separator + taskName);
		if (taskReportFolder.exists() && taskReportFolder.listFiles().length >= 1) {
			ArrayList toolsReports = new ArrayList();
			File[] listFiles = taskReportFolder.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					toolsReports.add(listFiles[i]);
				}
			}
			
			if (toolsReports.size() > 0) {
				return toolsReports;
			}
		}
		return null;
	}

	/**
	 * This method will create TCSummary.properties file for current report with following values.
	 * 1- Total number of test cases
	 * 2- Number of passed test cases
	 * 3- Number of failed test cases.
	 * @param reportFolder 
	 */
	public static void generateConsolidatedTestCaseCount(File reportFolder) {
		// The walk adds to the static counters without resetting them, so they must hold their
		// starting values before this call; Failed is derived as total minus passed, e.g. 40 total
		// and 37 passed store Failed=3.
		consolidateTestcaseCount(reportFolder);
		
		File propFile = new File(reportFolder.getAbsolutePath() + File.separator
						+ "TCSummary.properties");
		Properties prop = new Properties();
		prop.setProperty("Total", Integer.toString(LocalCISController.totalTestCases));
		prop.setProperty("Passed", Integer.toString(LocalCISController.passedTestCases));
		prop.setProperty("Failed", Integer.toString(LocalCISController.totalTestCases - LocalCISController.passedTestCases));

		try {
			// A write failure is printed and ignored; the counters stay in memory for the HTML
			// summary even if the file is not written.
			FileOutputStream fos = new FileOutputStream(propFile);
			prop.store(fos, "Updated by CIS " + new Date());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Depth-first walk: any entry named TCSummary.properties, in any letter case, is counted and
	 * directories are descended into, so summaries at every depth contribute, including one
	 * already at the root.
	 */
	public static void consolidateTestcaseCount(File folder) {
		if (folder.getName().equalsIgnoreCase(
				"TCSummary.properties")) {
			updateTCCount(folder);

		} else if (folder.isDirectory()) {
			File[] listFiles = folder.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				consolidateTestcaseCount(listFiles[i]);
			}
		}
	}

	/**
	 * Total is added before Passed is parsed, so a file with a valid Total but a missing or
	 * non-numeric Passed still raises the total; any error is printed and the rest of that file is
	 * skipped.
	 */
	public static void updateTCCount(File file) {
		Properties prop = new Properties();
		try {
			FileInputStream fis = new FileInputStream(file);
			prop.load(fis);
			fis.close();

			String tString = prop.getProperty("Total");
			LocalCISController.totalTestCases += Integer.parseInt(tString);
			String pString = prop.getProperty("Passed");
			LocalCISController.passedTestCases += Integer.parseInt(pString);
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Starts with the overall row from the static counters, then adds one row per tool folder of
	 * every task, labelled by the folder name, in project and task order; reportFile is not read
	 * here.
	 */
	public static String getHTMLTestCaseSummary(File reportFile, TestConfigObject testConfig) throws IOException {
		String result = "<h3>Overall Test Statistics</h3>";
		String[] headerNames = {"Type","Test Case Count","Passed","Failed" };
		result += HTMLUtils.getHtmlTableWithHeader(headerNames);
		// Add overall Summary in the Beginning of the table
		result += getHTMLRowForTCSummary("Total", Integer.toString(LocalCISController.totalTestCases), Integer.toString(LocalCISController.passedTestCases), 
				Integer.toString(LocalCISController.totalTestCases - LocalCISController.passedTestCases));
		
		
		// get all the projects or nodes and get the tools report folders. 
		// get the test results summary for all the tools available for a task.
		
		Hashtable rowAttr= new Hashtable();
		rowAttr.put("bgcolor", "Gainsboro");
		
		
		Project[] projects = testConfig.getProjects();
		if (null != projects && projects.length > 0) {
			for (int i = 0; i < projects.length; i++) {
				Project p = projects[i];
				
				Task[] tasks = p.getTasks();
				for (int j = 0; j < tasks.length; j++) {
					Task t = tasks[j];
					
					ArrayList toolsReportFolders = getToolsReportFolders(
							p.getProjectName(), t.getTaskName());
					
					if (null != toolsReportFolders) {
						for (int k = 0; k < toolsReportFolders.size(); k++) {
							File folder = (File) toolsReportFolders.get(k);
							File folderTCSummary = new File(folder + File.separator
									+ "TCSummary.properties");
							if (folderTCSummary.exists()) {
								String type = folder.getName();
								String total = getPropValue("Total",
										folderTCSummary);
								String pass = getPropValue("Passed",
										folderTCSummary);
								String fail = getPropValue("Failed",
										folderTCSummary);
								
								
								result += getHTMLRowForTCSummary(type,
										total, pass, fail);
								
							}
						}
					}
				}
			}
		}
		
		result += HTMLUtils.getHtmlTableClosureString();
		return result;
	}
	
	/**
	 * A row is red when not every test passed or when none passed, so 0 of 0 is red and 10 of 10
	 * is unstyled; each count is parsed as an integer and must be numeric text.
	 */
	private static String getHTMLRowForTCSummary(String type, String total,
			String passed, String failed) throws IOException {
		String[] rowData = {
				type,total,passed,failed
		};
		Hashtable rowAttr = null;
		
		if (Integer.parseInt(passed) != Integer.parseInt(total) || (Integer.parseInt(passed)) == 0) {
			rowAttr = new Hashtable();
			rowAttr.put("bgcolor", "red");
		}
		
		return HTMLUtils.convertArrayToHtmlRow(rowData,rowAttr);
	}

	/**
	 * Returns the stored value, or null when the key is absent; if the file cannot be read the
	 * result is a message string instead of a number.
	 */
	public static String getPropValue(String property, File folderTCSummary) {
		Properties prop = new Properties();
		try {
			FileInputStream fis = new FileInputStream(folderTCSummary);
			prop.load(fis);

			return prop.getProperty(property);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return "Unable to get property " + property;
	}
	
	/**
	 * For every task whose STAF status is not FINISHED, appends the whole stderr.txt and the last
	 * 50 lines of stdout.txt from its log folder; finished tasks add nothing beyond the heading.
	 */
	public static String getPossibleTasksFailureReason(TestConfigObject testConfig) {
		String result = "<h3> Possible Reason for Tasks Failure </h3>";
		Project[] projects = testConfig.getProjects();
		if (null != projects && projects.length > 0) {
			for (int i = 0; i < projects.length; i++) {
				Project p = projects[i];
				Task[] tasks = p.getTasks();
				for (int j = 0; j < tasks.length; j++) {
					Task t = tasks[j];
					String taskStatus = CISStafUtility.getTaskStatus(p.getProjectName(), t.getTaskName());
					if (!taskStatus.equalsIgnoreCase("FINISHED")) {
						result = result + getLogContentsInHtmlFormat(t.getTaskName(), p.getProjectName(), "stderr.txt", -1);
						result = result + getLogContentsInHtmlFormat(t.getTaskName(), p.getProjectName(), "stdout.txt", 50);
					} 
				}
			}
		}

		return result;
	}
	
	
	/**
	 * Returns the log contents in html format (if there are any newlines,
	 * it returns <br/> in its place so that a newline is represented in a html file).
	 * 
	 * It takes an input the number of lines to return. If you want to return the
	 * whole file, you should give the number as -1.
	 * 
	 * @param taskName - the task whose log is read
	 * @param projectName - the project of the task
	 * @param logFileName - the fileName to return contents of
	 * @param noOfLinesFromBottom - no of lines from bottom to return.
	 * @return the log contents
	 */
	private static String getLogContentsInHtmlFormat(String taskName, String projectName, String logFileName,
			int noOfLinesFromBottom) {
		
		String result = "<h4> " + logFileName + " of Task " + taskName + " </h4>";
		result += "<p align=\"left\">";
		String taskLogFolderPath = CISConstants.CURRENT_LOG_FOLDER_PATH + File.separator + "ProjectLogs"
				+ File.separator + projectName + File.separator + taskName + File.separator;
		String logFilePath = taskLogFolderPath + logFileName;
		System.out.println("file path = " + logFilePath);
		try {
			List lines = FileUtils.readLines(new File(logFilePath));
			int startIndex = 0;
			if(noOfLinesFromBottom != -1 && noOfLinesFromBottom < lines.size()) {
				startIndex = lines.size() - noOfLinesFromBottom;
			} else {
				startIndex = 0;
			}
			for (int i = startIndex; i < lines.size(); i++) {
				result += lines.get(i) + "<br/>";
			}
		} catch (Throwable e) {
			e.printStackTrace();
			// On a read failure the section still closes with the paragraph tag, carrying the
			// message and path in place of log text.
			result += "could not find (or read) log file " + logFileName + " for task " + taskName + " at " + logFilePath;
		}
		result += "</p>";
		return result;
	}

}

/*
 * Turns a CSV of per-package test results into an HTML summary table plus a properties file of
 * pass and fail totals, both in reportFolder. execute reads the CSV line by line and skips blank
 * lines, the header row and the "Total across" row. Each remaining row's first fifteen fields
 * become a table row coloured by its Failed count, while the Passed and Failed columns are summed.
 * TCSummary.properties is then written from those sums, and the closed table is handed to
 * HTMLUtils for index.html.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.utils.HTMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GenerateTestSummaryFromCSV extends Task{
	public static final String TASK_NAME = "generateTestSummaryFromCSV";
	
	private String csvFilePath = "";
	private String reportFolder = "";
	
	public void setCsvFilePath(String csvFilePath) {
		this.csvFilePath = csvFilePath;
	}

	public void setReportFolder(String reportFolder) {
		this.reportFolder = reportFolder;
	}

	public void execute() {
		try {
			File csvFile = new File(csvFilePath);
			//fail,pass count
			int passCount = 0;
			int failCount = 0;
			//get the html report
			//get html tables with headers
			String[] headerNames = {       
					"Venus Package Name"
					, "Start Time"
					, "Elapsed Time"
					, "Status"
					, "Total"
					, "Passed"
					, "Failed"
					, "Disabled"
					, "IS Version"
					, "Updates"
					, "Java Version"
					, "Java Vendor"
					, "OS"
					, "OS Version"
					, "Report"		
			};
			String htmlReport = HTMLUtils.getHtmlTableWithHeader(headerNames);
			//go thru each line
			List readLines = FileUtils.readLines(csvFile);
			for (int i = 0; i < readLines.size(); i++) {
				String line = (String) readLines.get(i);
				if(null != line && line.trim().length() > 0){
					// Both the header row and the totals row are matched by prefix, so they
					// neither add to the sums nor appear in the table.
					if(line.startsWith("Venus Package Name") || line.startsWith("Total across")){
						continue;
					}else{
						// every field, empty ones too
						Iterator<String> st = Arrays.asList(line.split(",", -1)).iterator();
						// Fields are taken by position in the header's order. A row with fewer
						// than fifteen fields makes next() throw NoSuchElementException, which the
						// IOException handler does not catch; fields past the fifteenth are
						// ignored.
						String packageName = st.next();
						String startTime = st.next();
						String elapsedTime = st.next();
						String status = st.next();
						String total = st.next();
						String pass = st.next();
						// The Passed and Failed fields must be plain integers, otherwise parseInt
						// throws NumberFormatException.
						passCount += Integer.parseInt(pass);
						String fail = st.next();
						failCount += Integer.parseInt(fail);
						String disabled = st.next();
						String isVersion = st.next();
						String updates = st.next();
						String javaVersion = st.next();
						String javaVendor = st.next();
						String os = st.next();
						String osVersion = st.next();
						String reportFile = st.next();
						//for html
						String[] rowData = new String[] {
								 packageName
								, startTime
								, elapsedTime
								, status
								, total
								, pass
								, fail
								, disabled
								, isVersion
								, updates
								, javaVersion
								, javaVendor
								, os
								, osVersion
								, reportFile		
						};
						Hashtable rowAttr = null;
						// Example: a row whose Failed field is "2" gets bgcolor red, and one with
						// "0" gets white.
						if(Integer.parseInt(fail) > 0){
							rowAttr = new Hashtable();
							rowAttr.put("bgcolor", "red");
						}else{
							rowAttr = new Hashtable();
							rowAttr.put("bgcolor", "white");
						}
						htmlReport += HTMLUtils.convertArrayToHtmlRow(rowData, rowAttr);
					}						
				}
			}		
			htmlReport += HTMLUtils.getHtmlTableClosureString();
			// Totals come from the summed columns, not from the Total column: rows with Passed 8
			// and 5 and Failed 2 and 0 give Total 15, Passed 13, Failed 2. Disabled counts are
			// left out.
			generateTCSummaryFile(passCount, failCount);
			generateHtmlIndexFile(htmlReport);
		} catch (IOException e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	private void generateHtmlIndexFile(String htmlReport) throws IOException {
		File htmlReportFolder = new File(reportFolder);
		// Creates the report folder and any missing parents before index.html is written.
		if(!htmlReportFolder.exists()){
			htmlReportFolder.mkdirs();
		}
		File htmlIndexFile = new File(reportFolder + File.separator + "index.html");
		HTMLUtils.addToHTMLFile(htmlIndexFile, htmlReport);
	}

	private void generateTCSummaryFile(int passCount, int failCount) {
		//updates the TCSummary.properties
		Properties prop = new Properties();
		prop.setProperty("Total", Integer.toString((passCount+failCount)));
		prop.setProperty("Failed", Integer.toString(failCount));
		prop.setProperty("Passed", Integer.toString(passCount));
		File tcSummaryFolder = new File(reportFolder);
		// This method runs before generateHtmlIndexFile in execute, so this is the call that
		// creates the folder before the properties file is opened.
		tcSummaryFolder.mkdirs();
		try {
			FileOutputStream fos = new FileOutputStream(reportFolder+File.separator+"TCSummary.properties");
			// Keys are Total, Failed and Passed, and the header comment carries the current time.
			prop.store(fos, "Updated by CIS "+new Date());
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	public static void main(String[] args) {
		GenerateTestSummaryFromCSV gts = new GenerateTestSummaryFromCSV();
		gts.setCsvFilePath("d:/testReportSummary.csv");
		gts.setReportFolder("d:/");
		gts.setProject(new Project());
		gts.execute();
	}
}

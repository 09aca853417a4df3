/*
 * Ant task that totals test results found under a report folder and posts them to a dashboard.
 * execute creates a temporary properties file, then walks the folder tree adding the Total and
 * Passed counts from every file named TCSummary.properties into two instance counters. It writes
 * those totals, with product, reportURL and the current time, into the temp file, and sends that
 * file to dashboardURL with ant-contrib's PostTask. The counters start at zero only when the
 * object is built, so a second execute on the same instance adds to the earlier totals.
 */
package com.wm.cis.ant.taskdefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Properties;

import net.sf.antcontrib.net.PostTask;

import org.apache.tools.ant.Task;

public class UpdateReportToDashboard extends Task {
	
	public static final String TASK_NAME="updateReportToDashboard";

	private String product = null;
	private String reportFolderPath = null;
	private String reportURL = null;
	private String dashboardURL = null;
	private int totalTestCases = 0;
	private int passedTestCases = 0;
	
	public void setProduct(String product) {
		this.product = product;
	}
	
	public void setReportFolderPath(String reportFolderPath) {
		this.reportFolderPath = reportFolderPath;
	}
	
	public void setReportURL(String reportURL) {
		this.reportURL = reportURL;
	}

	public void setDashboardURL(String dashboardURL) {
		this.dashboardURL = dashboardURL;
	}

	/**
	 * Every failure, whether in temp-file creation, reading, writing or posting, is caught here
	 * and only printed, so the Ant build carries on and nothing reaches the caller.
	 */
	public void execute() {
		try {
			File propFile = File.createTempFile("dashboard_" + System.currentTimeMillis(), ".properties");
			readTCSummary(new File(reportFolderPath));
			createPropFile(propFile, this.totalTestCases, this.passedTestCases);
			postStatusToDashboard(propFile);
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * Depth-first walk. A file is counted when its name equals TCSummary.properties ignoring case,
	 * so tcsummary.PROPERTIES also counts; other files are skipped and directories are recursed
	 * into.
	 */
	private void readTCSummary(File file) {
		if(file.getName().equalsIgnoreCase("TCSummary.properties")) {
			updateTCCount(file);
		}
		else if(file.isDirectory()) {
			File[] listFiles = file.listFiles();
			for(int i=0;i<listFiles.length;i++) {
				readTCSummary(listFiles[i]);
			}
		}
	}

	private void updateTCCount(File file) {
		Properties prop = new Properties();
		try {
			FileInputStream fis = new FileInputStream(file);
			prop.load(fis);
			fis.close();
		    String tString = prop.getProperty("Total");
		    // A missing key gives parseInt a null, and the NumberFormatException is caught below.
		    // If Total parses but Passed is missing, only the total is added.
		    totalTestCases += Integer.parseInt(tString);
		    String pString = prop.getProperty("Passed");
		    passedTestCases += Integer.parseInt(pString);
		}
		catch(Throwable e) {
			e.printStackTrace();
		}
	}

	private void postStatusToDashboard(File propFile) throws MalformedURLException {
		PostTask p = new PostTask();
		p.setTo(new URL(dashboardURL));
		p.setVerbose(true);
		p.setFile(propFile);
		p.setFailonerror(true);
		p.setWantresponse(true);
		p.execute();
	}

	/**
	 * setProperty throws on a null value, so an unset product or reportURL fails before the file
	 * is written, and execute's catch then skips the post.
	 */
	private void createPropFile(File propFile, int testCount, int passed) {
		Properties prop = new Properties();
		prop.setProperty("product", product);
		prop.setProperty("reportURL", reportURL);
		prop.setProperty("LastRunTime", new Date().toString());
		prop.setProperty("TestCount",Integer.toString(testCount));
		prop.setProperty("Passed", Integer.toString(passed));
		try {
			FileOutputStream fos = new FileOutputStream(propFile);
			prop.store(fos, "Updated by CIS " + new Date());
			fos.close();
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public static void main(String arg[]) {
		UpdateReportToDashboard u = new UpdateReportToDashboard();
		u.setReportFolderPath("D:/2009-07-14_15-42");
		u.setReportURL("http%3A%2F%2Freports.example%3A8080%2Freports%2F2009-07-14_17-27");
		u.setProduct("ESB");
		u.setDashboardURL("http://dashboard.example:8080/test/submitReport");
		u.execute();
		
	}
}

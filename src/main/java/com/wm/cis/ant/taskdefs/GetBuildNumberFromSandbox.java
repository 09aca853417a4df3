/*
 * Looks up the latest build number of one component in a build sandbox and stores it in the Ant
 * property named by result. ParseFileTask fetches the sandbox page and reads the number from it.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISConstants;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class GetBuildNumberFromSandbox extends Task{
	
	private String server = null;
	private String sandbox = null;
	private String component = null;	
	private String result = null;
	public static final String TASK_NAME = "getbuildnumberfromsandbox";
	
	public void setServer(String server) {
		this.server = server;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	public void setComponent(String component) {
		this.component = component;
	}	

	public void setResult(String result) {
		this.result = result;
	}

	public void execute() {
		// MessageFormat puts server into placeholder {0} and sandbox into {1} of the URL pattern
		// defined in CISConstants.
		String urlToCheck = MessageFormat.format(CISConstants.SANDBOX_URL_FORMAT ,server, sandbox);
		try {
			String componentDetails = ParseFileTask.getURLContents(urlToCheck);
			// Passes "[.]*" as the pattern argument, along with the component name, to pick the
			// number out of the fetched page.
			String buildNumber = new ParseFileTask().getLatestBuildNumbers(componentDetails, "[.]*", component);
			getProject().setProperty(result, buildNumber);			
		} catch (IOException e) {
			throw new BuildException(e);
		}
	}

	
		
	/**
	 * Standalone run with a fresh Project that prints the resulting property.
	 */
	public static void main(String[] args) {
		GetBuildNumberFromSandbox inba = new GetBuildNumberFromSandbox();
		inba.setServer("buildserver.example");
		inba.setSandbox("dataservewebM802");
		inba.setComponent("TNConsole");
		inba.setResult("result");
		inba.setProject(new Project());
		inba.execute();
		String property = inba.getProject().getProperty("result");
		System.out.println(property);
	}
	
}

/*
 * Asks CISUtilities.isNewBuildAvailable about the given server, sandbox, components and base file,
 * and stores the answer in the Ant property named by result.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISUtilities;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class ISNewBuildAvailable extends Task{
	private String server = null;
	private String sandbox = null;
	private String components = null;
	private String basefile = null;
	private String result = null;
	
	public static final String TASK_NAME = "isnewbuildavailable";
	
	public void setServer(String server) {
		this.server = server;
	}

	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	/**
	 * @param components the components to set
	 */
	public void setComponents(String components) {
		this.components = components;
	}

	/**
	 * @param basefile the basefile to set
	 */
	public void setBasefile(String basefile) {
		this.basefile = basefile;
	}	

	/**
	 * @param result the result to set
	 */
	public void setResult(String result) {
		this.result = result;
	}

	public void execute() {
		// Boolean.toString yields exactly "true" or "false", so build files can compare the
		// property against those strings.
		String res = Boolean.toString(CISUtilities.isNewBuildAvailable(server, sandbox, components, basefile));
		getProject().setProperty(result, res);
	}

		
	/**
	 * Standalone run with a fresh Project; components are passed as one comma-separated string,
	 * and the stored answer is printed.
	 */
	public static void main(String[] args) {
		ISNewBuildAvailable inba = new ISNewBuildAvailable();
		inba.setServer("buildserver.example");
		inba.setSandbox("dataservewebM802");
		inba.setComponents("integrationServer,TNConsole");	
		inba.setBasefile("currentBuild.properties");
		inba.setResult("result");
		inba.setProject(new Project());
		inba.execute();
		String property = inba.getProject().getProperty("result");
		System.out.println(property);
	}
	
}

package com.wm.cis.ant.taskdefs;

import com.ibm.staf.STAFException;
import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFResult;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class DynamicTestStatusReporter extends Task {
	public static final String TASK_NAME = "dynamicTestStatusReporter";

	private File tcSummaryFile = null;

	private String product = null;

	private String project = null;

	private String task = null;

	private String testType = null;

	private String command = null;

	private String maincis = null;

	private String pollVarName = null;

	public DynamicTestStatusReporter() {

	}

	public void setTcSummaryFile(File tcSummaryFile) {
		this.tcSummaryFile = tcSummaryFile;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	/**
	 * Sets the "project" attribute. This String overload is separate from Ant's
	 * setProject(Project).
	 */
	public void setProject(String project) {
		this.project = project;
	}

	public void setTask(String task) {
		this.task = task;
	}

	public void setMaincis(String maincis) {
		this.maincis = maincis;
	}

	public void setCommand(String command) {
		this.command = command;
	}

	public void setTestType(String testType) {
		this.testType = testType;
	}

    public void execute() throws BuildException {
		// build the name of the polling variable
		pollVarName = product + "_" + project + "_" + task + "$" + testType
				+ ".POLL";
		// With product "p", project "q", task "t" and testType "ALF" the name is "p_q_t$ALF.POLL".
		// Any command other than "start" sets it to "false", which ends a running poller at its
		// next read.
		if (command.equalsIgnoreCase("start")) {
			// Begin a thread to check for updates and update the appropriate
			// SVAR.
			Thread t = new Thread() {
				public void run() {
					startDynamicUpdate();
				}

			};
			// The poller runs on its own thread, so execute returns at once, and a BuildException
			// thrown there ends only that thread, not the build.
			t.start();

		} else {
			try {
				setStafVariable(maincis, pollVarName, "false");
			} catch (STAFException e) {
				throw new BuildException(e);
			}

		}
	}

	private void startDynamicUpdate() {
		String pollValue = "true";

		try {
			// Setting POLL to "true" first overrides any earlier "false", so the loop below starts
			// polling.
			setStafVariable(maincis, pollVarName, pollValue);
		} catch (STAFException e) {
			throw new BuildException(e);
		}

		// Keep checking for the POLL value; if it is true then update the stats.
		// If false, then exit.
		while ("true".equalsIgnoreCase(pollValue)) {
			// Set passed/failed vars
			try {

				String passVarName = product + "_" + project + "_" + task + "$"
						+ testType + ".PASSED";
				String failVarName = product + "_" + project + "_" + task + "$"
						+ testType + ".FAILED";

				// A missing summary file skips the update for that round. Missing Passed or Failed
				// keys are published as "0".
				if (tcSummaryFile.exists()) {
					Properties p = new Properties();
					FileInputStream in = new FileInputStream(tcSummaryFile);
					p.load(in);
					in.close();
					String passed = p.getProperty("Passed", "0");
					String failed = p.getProperty("Failed", "0");

					setStafVariable(maincis, passVarName, passed);
					setStafVariable(maincis, failVarName, failed);

				}
			} catch (Throwable t) {
				t.printStackTrace();
				throw new BuildException(t);
			}

			// Refresh the local pollValue
			try {
				// The loop continues only while the shared value equals "true", ignoring case.
				pollValue = getStafVariable(maincis, pollVarName);
			} catch (STAFException e) {
				throw new BuildException(e);
			}

		}
	}

	/**
	 * Sets the value of the STAF variable on the designated machine. The
	 * operation is called using the handle.
	 * 
	 * @param machineName
	 *            The Machine on which the STAF variable is to be set.
	 * @param varName
	 *            The name of the STAF variable.
	 * @param varValue
	 *            The value of the STAF variable.
	 * @throws STAFException
	 */
	public static void setStafVariable(String machineName, String varName,
			String varValue) throws STAFException {

		// Each call registers a handle, sets a shared variable on machineName as "name=value"
		// and unregisters the handle.
		STAFHandle handle = new STAFHandle("DynamicTestStatusReporter");
		handle.submit2(machineName, "VAR",
				"SET SHARED VAR " + varName + "=" + varValue);
		handle.unRegister();

	}

	/**
	 * Returns the value of the STAF variable on the designated machine.
	 * 
	 * @param machineName
	 *            The Machine from which the STAF variable is read.
	 * @param varName
	 *            The name of the STAF variable.
	 * @return The value of the variable.
	 * @throws STAFException
	 */
	public static String getStafVariable(String machineName, String varName)
			throws STAFException {

		STAFHandle handle = new STAFHandle("DynamicTestStatusReporter");
		STAFResult stafResult = handle.submit2(machineName, "VAR",
				"GET SHARED VAR " + varName);
		handle.unRegister();
		return stafResult.result;
	}

	public static void main(String[] args) {
		DynamicTestStatusReporter dtsr = new DynamicTestStatusReporter();
		dtsr.setCommand("start");
		dtsr.setMaincis("local");
		dtsr.setProduct("testProduct");
		dtsr.setProject("testProject");
		dtsr.setTask("testTask");
		dtsr.setTestType("ALF");
		dtsr.setTcSummaryFile(new File("d:/tcSummary.properties"));
		dtsr.setProject(new Project());
		dtsr.execute();
	}

}

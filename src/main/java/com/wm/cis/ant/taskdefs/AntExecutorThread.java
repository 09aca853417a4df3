/*
 * Runs one or more comma-separated Ant targets from a build file on its own thread, trimming each
 * name; a failing target is stored in e while the remaining targets still run, so e ends with the
 * last failure.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.utils.AntUtils;

import java.util.Properties;

class AntExecutorThread extends Thread {

	public String antFilePath = null;

	public Properties p = null;

	public String targetToExecute = null;

	public Exception e = null;

	public AntExecutorThread(String antFilePath, Properties p,
			String targetToExecute) {
		this.antFilePath = antFilePath;
		this.p = p;
		this.targetToExecute = targetToExecute;
	}

	public void run() {
		String[] targets = targetToExecute.split(",");
		for (int i = 0; i < targets.length; i++) {
			try {
				AntUtils.executeAntTarget(antFilePath, p, targets[i].trim());
			} catch (Exception e) {
				this.e = e;
			}
		}
	}
}

/*
 * Reads a component properties file, extracts a build number from its "product" value and stores
 * it in the Ant property named by the property attribute.
 */
package com.wm.cis.ant.taskdefs;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

public class GetBuildNumber extends Task{
	
	private String property = null;
	private File propfile = null;
	public static final String TASK_NAME = "getBuildNumber";

	public void setPropfile(File propfile) {
		this.propfile = propfile;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public void execute() {
		try {
			String result = getComponentVersion(propfile);
			setVersionToProperty(result);
		} catch (IOException e) {			
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	private void setVersionToProperty(String result) throws IOException {
		getProject().setProperty(property, result);		
	}

	/**
	 * When the file does not exist nothing is read and null is returned, and execute then stores
	 * that null.
	 */
	private String getComponentVersion(File componentPropFile) throws IOException {
		if (componentPropFile.exists()) {
			Properties props = new Properties();
			FileInputStream in = new FileInputStream(componentPropFile);
			props.load(in);
			in.close();
			String product = props.getProperty("product");
			return getBuildNumber(product);
		}
		return null;
	}

	private String getBuildNumber(String product) {
		//the version is the third '/'-separated token, after its first '_'
		StringTokenizer st = new StringTokenizer(product, "/");
		// Skips the first two tokens; with fewer than three tokens nextElement throws
		// NoSuchElementException.
		st.nextElement();st.nextElement();
		String version = (String) st.nextElement(); 
		// Example: "a/b/rel_123/x" yields the token "rel_123" and then "123". With no '_', indexOf
		// returns -1, so the start is 0 and the whole token is kept.
		version = version.substring(version.indexOf("_")+1);
		return version;
	}

}

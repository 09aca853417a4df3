/*
 * Downloads an installer from a build server into downloadDir and records the saved file name in
 * the Ant property named by fileName. When type is set, the file name and URL are built directly
 * from type, prefix and suffix. Otherwise the server's page is parsed and the first link matching
 * the prefix, one or more digits and the suffix is downloaded under its link text. Both routes end
 * in downloadFile, which runs Ant's Get task.
 */
package com.wm.cis.ant.taskdefs;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Get;
import org.htmlparser.Parser;
import org.htmlparser.filters.LinkRegexFilter;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;

public class GetLatestInstaller extends Task{
	public static final String TASK_NAME = "getLatestInstaller";
	
	private String server = null;
	private String filePrefix = null;
	private String fileSuffix = null;
	private String fileName = null;
	private String downloadDir = null;
	private String type = null;
	
	public void setType(String type) {
		this.type = type;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void setFilePrefix(String filePrefix) {
		this.filePrefix = filePrefix;
	}

	public void setFileSuffix(String fileSuffix) {
		this.fileSuffix = fileSuffix;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public void setDownloadDir(String downloadDir) {
		this.downloadDir = downloadDir;
	}
	
	public void execute() {
		try {
			if(null != type){
				getStaticURL();
			}else{
				getFirstMatchingURL();
			}			
		} catch (Throwable e) {			
			e.printStackTrace();
			// Only the message is passed on, so the stack trace appears only through the
			// printStackTrace call above.
			throw new BuildException(e.getMessage());
		}
	}

	private void getFirstMatchingURL() throws ParserException, MalformedURLException {
		Parser parser = new Parser("http://"+server);
		// Prefix and suffix are inserted as raw regex text, so the "." in ".jar" matches any
		// character. With prefix "Inst_" and suffix ".jar", the link "Inst_42.jar" matches.
		LinkRegexFilter lrf = new LinkRegexFilter(filePrefix+"(\\d)+"+fileSuffix);		
		NodeList linkNodes = parser.extractAllNodesThatMatch(lrf);
		// The first match in page order wins, not the one with the highest number.
		LinkTag link = (LinkTag) linkNodes.elementAt(0);		
		String linkToDownload = link.extractLink();
		// The local file name comes from the link text, not from the URL, which is why it is
		// validated before use.
		String installerFileName = link.getLinkText();
		if (!isPlainFileName(installerFileName)) {
			throw new BuildException("Invalid installer file name: " + installerFileName);
		}
		downloadFile(linkToDownload, installerFileName);
	}

	/**
	 * Accepts only a bare name: non-empty, not "." or "..", without '/' or '\\', and unchanged by
	 * File.getName. The download therefore lands directly inside downloadDir.
	 */
	private static boolean isPlainFileName(String name) {
		return null != name && name.length() > 0
				&& !name.equals(".") && !name.equals("..")
				&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& new File(name).getName().equals(name);
	}

	private void getStaticURL() throws MalformedURLException {
		// Example: type "T", prefix "P_" and suffix ".jar" give "T_P_STATIC.jar", fetched from the
		// server's /PDShare/static/ path.
		String installerFileName = type + "_" + filePrefix + "STATIC" + fileSuffix;
		String downloadURL = "http://"+server+"/PDShare/static/"+installerFileName;
		downloadFile(downloadURL,installerFileName);
	}

	private void downloadFile(String linkToDownload, String installerFileName) throws MalformedURLException {
		Get getTask = new Get();
		// Shares this task's project with Get, which is the same project the fileName property is
		// set on afterwards.
		getTask.setProject(getProject());
		getTask.setSrc(new URL(linkToDownload));
		getTask.setDest(new File(downloadDir+File.separator+installerFileName));
		getTask.execute();
		// The property is set only after Get returns without throwing.
		getProject().setProperty(fileName, installerFileName);
	}

	public static void main(String[] args) {
		GetLatestInstaller pft = new GetLatestInstaller();
		pft.setServer("buildserver.example");
		pft.setFilePrefix("ZallaDorInstaller825_");
		pft.setFileSuffix(".jar");
		pft.setDownloadDir("D:\\");
		pft.setFileName("fileName");
		pft.setType("SuiteIntCollector");
		pft.setProject(new Project());
		pft.execute();
		System.out.println("installer file name is "+pft.getProject().getProperty("fileName"));
	}

}

/*
 * Ant task that rewrites files in place, replacing each ${key} with the value of every project
 * property, both in the single file and in every file of the added filesets. The steps run in a
 * fixed order: property replacement, then an optional sandbox validation against an admin URL,
 * then, when useLatestBuild is set, build-number replacement. That last step reads the
 * InstallProducts= line of the single file and finds the entries holding the
 * ${latest.build.number} marker. It looks up the highest version for each entry on a downloaded
 * listing page, writes the resolved entries back and saves a copy of the page as a report.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Replace;
import org.apache.tools.ant.types.FileSet;

public class ParseFileTask extends Task {
	private String SANDBOX_VALIDATION_URL = "http://{0}/tools/admin.cgi?server={1}&validate=Validate&action=touchTimestamp&Touch=Touch&.cgifields=validate";

	public static final String NO_VALIDATION_ERROR = "Validate operation reports no problems";

	private File file = null;

	/**
	 * Flag to indicate the file for parse is an installation file
	 */
	private boolean installerFile = false;

	/**
	 * Each of these gets a backslash in front. The backslash itself comes first so the added ones
	 * are not escaped again: "C:\dir" becomes "C:\\dir" and then "C\:\\dir".
	 */
	private String[] specialChars = new String[] { "\\", ":", "=", ";" };

	/**
	 * @param useLatestBuild
	 *            the useLatestBuild to set
	 */
	public void setUseLatestBuild(boolean useLatestBuild) {
		this.useLatestBuild = useLatestBuild;
	}

	private boolean useLatestBuild = false;

	private String server = null;

	/**
	 * Literal marker text looked for in InstallProducts entries; Java does not expand it.
	 */
	private String latestBuildNumberToken = "${latest.build.number}";

	private String sandbox = null;

	/**
	 * @param validateSandbox
	 *            the validateSandbox to set
	 */
	public void setValidateSandbox(boolean validateSandbox) {
		this.validateSandbox = validateSandbox;
	}

	private boolean validateSandbox = false;

	/**
	 * @param server
	 *            the server to set
	 */
	public void setServer(String server) {
		this.server = server;
	}

	/**
	 * @param sandbox
	 *            the sandbox to set
	 */
	public void setSandbox(String sandbox) {
		this.sandbox = sandbox;
	}

	/**
	 * @param file
	 *            the file to set
	 */
	public void setFile(File file) {
		this.file = file;
	}

	/**
	 * @param installerFile
	 *            the installerFile flag to set
	 */
	public void setInstallerfile(boolean installerFile) {
		this.installerFile = installerFile;
	}

	
	private Vector filesets = new Vector();

	public void addFileset(
			FileSet fileset) {
		filesets.add(fileset);
	}

	public static final String TASK_NAME = "parsefile";

	public void execute() {

		Hashtable props = null;
		try {
			Project p = getProject();
			props = p.getProperties();
			// Each property triggers its own Replace run over every target file, so the work grows
			// with properties times files.
			Enumeration keys = props.keys();
			while (keys.hasMoreElements()) {
				String key = keys.nextElement().toString();
				String value = props.get(key).toString();
				// Escaping applies to values only; the ${key} token is matched as written.
				if (installerFile)
					value = getEscapedValue(value);
				replaceToken("${" + key + "}", value);
			}
		} catch (Throwable e) {
			e.printStackTrace();
			throw new BuildException("Token replacement failed : "
					+ e.getMessage());
		}

		if (validateSandbox) {
			try {
				validateSandbox();
			} catch (Throwable e) {
				String validationURL = MessageFormat.format(
						SANDBOX_VALIDATION_URL, server, sandbox);
				throw new BuildException(
						"Sandbox validation failed. Reason : " + e.getMessage()
								+ ". Access the URL: " + validationURL);
			}
		}

		if (useLatestBuild) {
			try {
				replaceBuildNumber();
				snapshotSandboxBuilds(props);
			} catch (IOException e) {
				throw new BuildException(
						"File parsing failed for latest build number. Reason : "
								+ e.getMessage());
			}
		}

	}

	/**
	 * Writes the listing page to
	 * report.folder.path/ProjectReports/<project.name>/<task.name>/SandboxBuildNos/index.html; a
	 * missing property shows up as "null" in that path.
	 */
	private void snapshotSandboxBuilds(Hashtable props) throws IOException {
		String content = getURLContents(getAquariusURL());
		String reportFolderPath =  (String) props.get("report.folder.path");
		String projectName = (String) props.get("project.name");
		String taskName = (String) props.get("task.name");
		String reportFile = reportFolderPath
		+ File.separator + "ProjectReports"
		+ File.separator + projectName + File.separator
		+ taskName + File.separator
		+ "SandboxBuildNos" + File.separator
		+ "index.html";
		FileUtils.writeStringToFile(new File(reportFile), content);
	}

	/**
	 * A response with the no-problems text passes. Otherwise it fails only if the response
	 * mentions the component name of a marked InstallProducts entry, and other reported problems
	 * are let through. The BuildException thrown here is caught in execute and rethrown with the
	 * URL.
	 */
	private void validateSandbox() throws IOException {
		String validationURL = MessageFormat.format(SANDBOX_VALIDATION_URL,
				server, sandbox);

		String validationResult = getURLContents(validationURL);
		if (validationResult.indexOf(NO_VALIDATION_ERROR) != -1) {
			return;
		}

		List componentsToValidate = getComponentsToReplace();
		if (componentsToValidate.size() == 0)
			return;

		for (int i = 0; i < componentsToValidate.size(); i++) {
			String key = componentsToValidate.get(i).toString();
			String componentName = getComponentName(key);
			if (validationResult.indexOf(componentName) != -1)
				throw new BuildException("Validation failed for component "
						+ componentName);
		}

	}

	/**
	 * Applies one token to the single file and to each file included by each fileset, resolved
	 * against that fileset's base directory.
	 */
	private void replaceToken(String key, String value) {
		if (null != filesets) {

			Iterator e = filesets.iterator();
			while (e.hasNext()) {
				FileSet fs = (FileSet) e.next();
				String[] files = fs.getDirectoryScanner().getIncludedFiles();
				File dir = fs.getDirectoryScanner().getBasedir();
				for (int i = 0; i < files.length; i++) {
					File f = new File(dir, files[i]);
					replaceTokenInFile(key, value, f);
				}
			}

		}
		if (null != file)
			replaceTokenInFile(key, value, file);

	}

	private void replaceTokenInFile(String key, String value, File f) {
		Replace rep = new Replace();
		rep.setFile(f);

		rep.setToken(key);
		rep.setValue(value);

		// Each Replace runs with a new, empty Project rather than this task's project.
		rep.setProject(new Project());
		rep.execute();
	}




	/**
	 * For an entry such as "IS_${latest.build.number}/IntegrationServer," the component is "IS"
	 * and the product is "IntegrationServer,". A found version of 8.2.1 yields
	 * "IS_8.2.1/IntegrationServer,". The whole entry, trailing comma included, is then replaced in
	 * the files. With no marked entries, nothing is downloaded.
	 */
	private void replaceBuildNumber() throws IOException {
		List componentsToReplace = getComponentsToReplace();
		if (componentsToReplace.size() == 0)
			return;
		String content = getURLContents(getAquariusURL());
		for (int i = 0; i < componentsToReplace.size(); i++) {
			String key = componentsToReplace.get(i).toString();
			String componentName = getComponentName(key);
			String productName = getProductName(key);
			String version = getLatestBuildNumbers(content, componentName,
					productName);
			String value = key.replace(latestBuildNumberToken, version);
			replaceToken(key, value);
		}

	}

	/**
	 * Text after the last slash, or the whole key when there is none.
	 */
	private String getProductName(String key) {
		return key.substring(key.lastIndexOf("/") + 1);
	}

	/**
	 * Takes the first slash-separated segment holding the marker and cuts it before its last
	 * underscore: "IS_${latest.build.number}" gives "IS". A segment without an underscore makes
	 * substring throw StringIndexOutOfBoundsException.
	 */
	private String getComponentName(String key) {

		StringTokenizer st = new StringTokenizer(key, "/");
		while (st.hasMoreElements()) {
			String element = st.nextElement().toString();
			if (element.contains(latestBuildNumberToken)) {
				return element.substring(0, element.lastIndexOf("_"));

			}
		}
		return null;
	}

	private String getAquariusURL() {
		return MessageFormat
				.format(
						CISConstants.SANDBOX_URL_FORMAT,
						server, sandbox);
	}

	public String getLatestBuildNumbers(String content, String componentName,
			String productName) throws IOException {
		// Drops the trailing comma that getComponentsToReplace keeps on all but the line's last
		// entry.
		productName = productName.replace(",", "");

		// Matches "<component>_<version>/products/<product>.prop"; both names enter the regex as
		// is, so the dot before prop matches any character.
		Pattern p = Pattern.compile(MessageFormat.format(
				"({0}_)([\\d\\.]*\\d+)/products/" + productName + ".prop",
				componentName));
		Matcher m = p.matcher(content);
		int latestBuild = 0;
		String latestVersion = null;
		String[] latestVersionToken = new String[] { "0", "0", "0", "0", "0" };
		String[] buildNumberToken = null;
		// How many parts the highest version has.
		int latestParts = 1;
		boolean found = false;
		while (m.find()) {
			found = true;
			String buildNumber = m.group(2);

			buildNumberToken = buildNumber.split("\\.");
			// A single-part number is kept in slot 0 as well, so it feeds the final join.
			if (buildNumberToken.length == 1) {
				if (Integer.parseInt(buildNumber) > latestBuild) {
					latestVersion = buildNumber;
					latestVersionToken[0] = buildNumber;
					latestBuild = Integer.parseInt(buildNumber);
				}
				continue;
			}

			// There is no break after a larger part; the later parts are then compared with slots
			// just copied from this version, so they are equal and change nothing. With 8.2.1
			// stored, 8.3.0 sets the slots to 8,3,0,0,0 and latestParts to 3.
			for (int i = 0; i < buildNumberToken.length; i++) {
				// an older version: stop at the first smaller part
				if (Integer.parseInt(buildNumberToken[i]) < Integer
						.parseInt(latestVersionToken[i])) {
					break;
				}
				if (Integer.parseInt(buildNumberToken[i]) > Integer
						.parseInt(latestVersionToken[i])) {
					for (int j = i; j < latestVersionToken.length; j++) {
						latestVersionToken[j] = j < buildNumberToken.length ? buildNumberToken[j] : "0";
					}
					latestParts = buildNumberToken.length;
				}
			}

		}

		// No matching entry raises IOException, which execute reports as a BuildException.
		if (!found)
			throw new IOException("Unable to find the product " + productName
					+ " in the sandbox " + sandbox
					+ ". Please access this url to get the list of products"
					+ " available on sandbox " + getAquariusURL());

		latestVersion = latestVersionToken[0];
		for (int i = 1; i < latestParts; i++) {
			latestVersion += "." + latestVersionToken[i];
		}

		return latestVersion;
	}

	/**
	 * Reads the whole response in 255-byte chunks, closes the stream even on failure and decodes
	 * with the platform default charset.
	 */
	public static String getURLContents(String url) throws IOException {
		InputStream is = (InputStream) new URL(url).getContent();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bbuf = new byte[255];
		int len;
		try {
			while ((len = is.read(bbuf)) != -1)
				baos.write(bbuf, 0, len);
		} finally {
			is.close();
		}
		return baos.toString();
	}

	/**
	 * Uses only the first line starting with "InstallProducts=" and the text after its first "=";
	 * with no such line the list is empty. Both callers run after property replacement has already
	 * rewritten the file. Entries are split on commas and kept only if they hold the marker. Each
	 * kept entry gets its comma back unless it was the last on the line:
	 * "A_1/x,IS_${latest.build.number}/y,B_2/z" yields "IS_${latest.build.number}/y,".
	 */
	private List getComponentsToReplace() throws IOException {
		String components = "";

		List readLines = FileUtils.readLines(file);
		for (int i = 0; i < readLines.size(); i++) {
			if (readLines.get(i).toString().startsWith("InstallProducts=")) {
				components = readLines.get(i).toString();
				components = components.substring(components.indexOf("=") + 1);
				break;
			}
		}
		StringTokenizer st = new StringTokenizer(components, ",");
		List tokenList = new ArrayList();
		while (st.hasMoreElements()) {
			String element = st.nextElement().toString();
			if (element.contains(latestBuildNumberToken)) {
				if (st.hasMoreElements()) {
					tokenList.add(element + ",");
				} else {
					tokenList.add(element);
				}
			}
		}
		return tokenList;
	}

	private String getEscapedValue(String value) {
		for (int i = 0; i < specialChars.length; i++) {
			String spe = specialChars[i];
			value = value.replace(spe, "\\" + spe);
		}
		return value;
	}

	
	public static void main(String args[]) {
		ParseFileTask pft = new ParseFileTask();
		pft.setFile(new File("C:\\installScript.txt"));
		pft.setInstallerfile(true);
		pft.setUseLatestBuild(true);
		pft.setServer("buildhost-b.example");
		pft.setSandbox("SuiteTest");
		pft.setValidateSandbox(false);
		pft.setProject(new Project());
		pft.getProject().setProperty("machinename", "localhost");
		pft.execute();
		
		
	}
}

/*
 * Ant task that compares an installed product version with the highest version listed on a remote
 * page. It reads the "product" entry of <distDir>/install/products/<installPropFile>.prop, then
 * downloads the page at a URL formatted from aquarius and server. One regex,
 * "<product>_<version>/", is applied to both texts. The highest listed version, its last numeric
 * part and, when found, the installed version go into project properties named after propertyName;
 * with no project attached the versions are printed instead. Any failure ends the task with a
 * BuildException.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISConstants;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class LatestBuildNumber extends Task {

	String propertyName;

	String aquarius;

	String server;

	String product;

	String distDir;

	String installPropFile;

	public String getInstallPropFile() {
		return installPropFile;
	}

	public void setInstallPropFile(String installPropFile) {
		this.installPropFile = installPropFile;
	}

	public String getDistDir() {
		return distDir;
	}

	public void setDistDir(String distDir) {
		this.distDir = distDir;
	}

	public String getProduct() {
		return product;
	}

	public void setProduct(String product) {
		this.product = product;
	}

	public String getAquarius() {
		return aquarius;
	}

	public void setAquarius(String aquarius) {
		this.aquarius = aquarius;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public void execute() {
		String aquariusUrl = MessageFormat
				.format(
						CISConstants.SANDBOX_URL_FORMAT,
						aquarius, server);
		System.out.println("aquarius url is : " + aquariusUrl);
		try {

			// Group 2 captures digits and dots ending in a digit, just before a slash:
			// "WIR_8.2.1/" gives "8.2.1". The product text is placed into the regex as is.
			Pattern p = Pattern.compile(MessageFormat
					.format("({0}_)([\\d\\.]*\\d+)/", product));
			// (WIR_)([\d\.]*\d+)/

			File propFile = new File(getDistDir() + "/install/products/"
					+ getInstallPropFile() + ".prop");
			System.out.println("prop File is: " + propFile);
			// Stays empty when the prop file is missing or its product entry does not match, and
			// .installed is then not set.
			String installedVersion = "";
			if (propFile.exists()) {
				Properties props = new Properties();
				FileInputStream in = new FileInputStream(propFile);
				props.load(in);
				in.close();
				// A prop file without a "product" key gives null here, and the matcher call fails;
				// the exception surfaces as a BuildException.
				String product = props.getProperty("product");
				Matcher m = p.matcher(product);
				if (m.find()) {
					installedVersion = m.group(2);
					if (project != null) {
						project.setProperty(propertyName + ".installed",
								installedVersion);
					} else {
						System.out
								.println("Installed product version: "
										+ installedVersion);
					}
				}
			}

			String content = loadStringFromStream((InputStream) new URL(
					aquariusUrl).getContent());
			Matcher m = p.matcher(content);
			int latestBuild = 0;
			String latestVersion = "";
			// Highest dotted version seen so far, one part per slot, with unused slots holding
			// "0"; single-part numbers are tracked only through latestBuild and never touch this
			// array.
			String[] latestVersionToken = new String[] { "0", "0", "0", "0",
					"0" };
			// How many parts the highest version has.
			int latestParts = 1;
			while (m.find()) {
				String buildNumber = m.group(2);

				String[] buildNumberToken = buildNumber.split("\\.");
				if (buildNumberToken.length == 1) {
					if (Integer.parseInt(buildNumber) > latestBuild) {
						latestVersion = buildNumber;
						latestBuild = Integer.parseInt(buildNumber);
					}
					continue;
				}

				for (int i = 0; i < buildNumberToken.length; i++) {
					if (Integer.parseInt(buildNumberToken[i]) > Integer
							.parseInt(latestVersionToken[i])) {
						// slots past the new version's parts are cleared
						for (int j = i; j < latestVersionToken.length; j++) {
							latestVersionToken[j] = j < buildNumberToken.length ? buildNumberToken[j] : "0";
						}
						latestParts = buildNumberToken.length;
						break;
					}
					// an older version: stop at the first smaller part
					if (Integer.parseInt(buildNumberToken[i]) < Integer
							.parseInt(latestVersionToken[i])) {
						break;
					}
				}
				// Joins the parts of the highest version, so the result reads like "8.2.1.5".
				// latestBuild is taken from its last part.
				latestVersion = latestVersionToken[0];
				for (int i = 1; i < latestParts; i++) {
					latestVersion += "." + latestVersionToken[i];
				}
				latestBuild = Integer
						.parseInt(latestVersionToken[latestParts - 1]);
			}

			
			if (project != null) {
				project.setProperty(propertyName, latestVersion);
				project.setProperty(propertyName + ".buildnumber", String
						.valueOf(latestBuild));
				if (latestVersion.equals(installedVersion)) {
					project.setProperty(propertyName + ".uptodate", "true");
				}
			} else {
				System.out.print("Latest available product version: "
						+ latestVersion);
			}

		} catch (Exception e) {
			throw new BuildException(e);
		}

	}

	/**
	 * Reads the whole stream in 255-byte chunks and decodes it with the platform default charset;
	 * the stream is left open for the caller.
	 */
	protected static String loadStringFromStream(InputStream is)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] bbuf = new byte[255];
		int len;
		while ((len = is.read(bbuf)) != -1)
			baos.write(bbuf, 0, len);
		return baos.toString();
	}

	/**
	 * Runs the task against a fresh Project, so results land in properties rather than being
	 * printed.
	 */
	public static void main(String argv[]) throws Exception {
		LatestBuildNumber lb = new LatestBuildNumber();
		lb.setAquarius("buildhost-a.example");
		lb.setServer("dataserveSuiteIntCollector");
		lb.setProduct("WIR");
		lb.setPropertyName("version");
		lb.setProject(new Project());
		lb.execute();
	}

}

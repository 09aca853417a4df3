/*
 * Builds an HTML table of installed components from properties files selected by nested filesets,
 * and stores it in an Ant property. execute reads each included file in turn. Each file that
 * exists adds a row with the product name and build number taken from its "product" value, plus
 * the configured server URL and user/pass. setProperty then renders all collected rows. Any error
 * stops the build.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.exception.CISException;
import com.wm.utils.HTMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;

public class GenerateInstalledComponentReport extends Task {
	
	/**
     * Task name
     */
    public static final String TASK_NAME = "generateInstalledComponentReport";
    
    /**
     * List File sets
     */
    protected Vector filesets = new Vector();
    
    /**
     * Property whose value will get updated using this task
     */
    private String property = null;
    
    /**
     * Rows in fileset order and then scanner order; each is a four-element String array matching
     * colNames.
     */
    private ArrayList componentDetails = new ArrayList();
    
    private String[] colNames = { "Installed Component", "Build Number", "ServerURL", "User/Pass"};
    
    private String serverurl = null;
    private String userpass = null;
    
	
	public GenerateInstalledComponentReport() {
		super();
	}

	public void setServerurl(String serverurl)
	{
		this.serverurl = serverurl;
	}
	
	public void setUserpass(String userpass)
	{
		this.userpass = userpass;
	}
	
	public void setProperty(String property) 
	{
		this.property = property;
    }
	
	public void addFileset(FileSet set) {
        filesets.addElement(set);
    }
	
	public void execute()
	{
		try {
			for (int i = 0; i < filesets.size(); i++) {
                FileSet fs = (FileSet) filesets.get(i);
                File dir = fs.getDir();
                DirectoryScanner ds  = fs.getDirectoryScanner(getProject());
                String[] includedFiles = ds.getIncludedFiles();
                
                if (null != includedFiles)
                {	
                	for (int j = 0; j < includedFiles.length; j++ )
                	{
                		// The scanner returns paths relative to the fileset's base directory, so
                		// the absolute path is rebuilt here.
                		String fileToProcess = dir.getAbsolutePath() + File.separator + includedFiles[j];
                		readComponentDetailsFromFile(fileToProcess);            		
                	}
                }               
            }
			
			setProperty();			
		} catch(Throwable e) {
			e.printStackTrace();
            // Any error, including the CISException from a bad file, is wrapped in a
            // BuildException so that the build fails.
            throw new BuildException(e);
        }
		
		
	}
	
	/**
	 * With no rows this still stores a table holding only the header.
	 */
	private void setProperty() throws IOException
	{
		String result = HTMLUtils.getHtmlTableWithHeader(colNames);
		
		for (int i = 0; i < componentDetails.size(); i++)
		{
			String[] values = (String[])componentDetails.get(i);
			result += HTMLUtils.convertArrayToHtmlRow(values, null);
		}
		result += HTMLUtils.getHtmlTableClosureString();
		
		getProject().setProperty(property,  result  );
	}
	
	private void readComponentDetailsFromFile(String fileToProcess) throws CISException
	{
		try {		
			File propFile = new File(fileToProcess);
			// A missing file adds no row; a file without a "product" key fails in the parsing
			// helpers, and the failure is rethrown as a CISException naming the file.
			if (propFile.exists()) 
			{
				Properties props = new Properties();
				FileInputStream in = new FileInputStream(propFile);
				props.load(in);
				in.close();
				String product = props.getProperty("product");
				String productName = getProductName(product);
				String productVersion = getProductVersion(product);
				
				String[] c = {productName, productVersion, serverurl, userpass};
				componentDetails.add(c);
			} 
		} catch (Throwable t) { 
			throw new CISException("Error while reading the product version from file " + fileToProcess + " " + t.getMessage());
		}
		
	}
	 
	/**
	 * Takes the third "/"-separated token and keeps the text after its first underscore, e.g.
	 * "a/b/IS_7.1/c" gives "7.1"; a token without "_" is kept whole (indexOf -1 plus 1 is 0), and
	 * fewer than three tokens throws.
	 */
	private  String getProductVersion(String product)
	{
		// the third "/"-separated token holds the build number after its first underscore
		StringTokenizer st  = new StringTokenizer(product, "/");
		st.nextElement();
		st.nextElement();
		String version = (String)st.nextElement();
		version = version.substring(version.indexOf("_") + 1, version.length());
		
		return version;
	}
	
	/**
	 * Text after the last "/", e.g. "a/b/IS_7.1/c" gives "c"; a value without "/" is returned
	 * whole.
	 */
	private String getProductName(String key)
	{
		return key.substring(key.lastIndexOf("/") + 1, key.length());
	}
}

package com.wm.cis.ant.taskdefs;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

/**
 * Ant task that keeps, per component, the highest-named fix directory under
 * installdir/install/fix/backup and writes them as one "fixes=" line to reportFile.
 */
public class GenerateInstalledFixReport extends Task {

	public static final String TASK_NAME = "generateInstalledFixReport";
	
	private String reportFile = null;
	private String installdir = null;
	private String fixNames = "";
	private boolean append = false;
	
	 public GenerateInstalledFixReport() {
			super();
		}
	 
	public void setInstalldir(String installdir)
	{
		this.installdir = installdir;
	}
	
	public void setReportFile(String reportFile)
	{
		this.reportFile = reportFile;
	}
	
	public void setAppend(boolean append)
	{
		this.append = append;
	}
	
	public void execute()
	{
		
		String fixBackupDirPath = installdir +  File.separator + "install" + 
		File.separator + "fix" + File.separator + "backup";
		
		File fixBackupDir = new File(fixBackupDirPath);
		
		/* capture the fixes directories under 
		 * installdir/install/fix/backup	
		 */
	
		File[] fixDirectories = fixBackupDir.listFiles();		
		// A missing or unreadable backup directory gives an empty list, so the report is still
		// written as just "fixes=".
		if (fixDirectories == null)
			fixDirectories = new File[0];
		
		/* Add only the latest fixes to the list */
		
		Hashtable ht = new Hashtable();
		
		for(int i = 0; i< fixDirectories.length;i++)
		{
			File fixDirectory = fixDirectories[i];
			
			if(fixDirectory.isDirectory() && fixDirectory.getName().indexOf("_") != -1)
			{
				// Split at the first '_', and the version keeps that underscore: "IS_7.1_Fix3"
				// gives "IS" and "_7.1_Fix3". A directory without '_' is no fix and is skipped.
				int underscoreIndex = fixDirectory.getName().indexOf("_");
				String componentName = fixDirectory.getName().substring(0,underscoreIndex);
				String componentVersion = fixDirectory.getName().substring(underscoreIndex,fixDirectory.getName().length());
				if(!ht.containsKey(componentName))
				{
					ht.put(componentName, componentVersion);				
				}
				else  // Add the latest version to the map
				{
					String savedVersion = (String)ht.get(componentName);
					// Versions compare as strings whose numbers compare by value, e.g. "_SP2" beats
					// "_SP1" and "_Fix10" beats "_Fix9".
					if(padNumbers(savedVersion).compareTo(padNumbers(componentVersion)) < 0) 
					{
						ht.remove(componentName);
					    ht.put(componentName, componentVersion);	
					}
				}
			}
		}			
		
		Enumeration keys = ht.keys();
		while( keys.hasMoreElements() )
		{
		   String key = (String) keys.nextElement();
		   String value = (String)ht.get(key);
		   // Key and version rejoin into the full directory name, each followed by a comma;
		   // Hashtable order is unspecified.
		   fixNames+= key +  value +",";
		}
		
		try
		{		
			/* write the fix names to the report file */
				
			File f = new File(reportFile);
			// Without append the old file is replaced. With append, its text after "fixes=" is
			// kept behind the new names: "fixes=A_1," plus "B_2," gives "fixes=B_2,A_1,".
			if (f.exists() && !append)
			f.delete();
	
			String existingFixes = "";
			if (f.exists() && append) {
				existingFixes = FileUtils.readFileToString(f);
				// Assumes the existing file starts with "fixes="; a shorter file makes substring
				// throw.
				existingFixes=existingFixes.substring("fixes=".length());
			}
			
			if(!f.exists()) {
				f.getAbsoluteFile().getParentFile().mkdirs();
				f.createNewFile();
			}
			FileUtils.writeStringToFile(f, "fixes="+fixNames+existingFixes);
		}
		catch (Throwable t) { t.printStackTrace(); throw new BuildException(t);}
	}
	
	// Pads each number to 20 digits, so that numbers compare by value inside a string.
	private static String padNumbers(String version)
	{
		return Pattern.compile("\\d+").matcher(version).replaceAll(number -> String.format("%20s", number.group()).replace(' ', '0'));
	}
	
	public static void main(String [] args)
	{
		GenerateInstalledFixReport gifr = new GenerateInstalledFixReport();
			
		gifr.setInstalldir("D:\\test"); 
		gifr.setReportFile("D:\\fixReport.txt");
		gifr.setAppend(false);
		
		gifr.setProject(new Project());
		gifr.execute();	
	}
	
}

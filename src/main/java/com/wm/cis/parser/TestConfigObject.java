/*
 * Reads a test configuration XML file into one Project per "project" element and rejects duplicate
 * project names. The projects array is filled once by the constructor and then shared by the other
 * methods. executeProjects checks every task's machine through CISStafUtility before calling start
 * on any project. waitForProjectsToComplete blocks on each project in turn, and
 * clearAllEventsAndVariables clears each project's state and then the STOP_CIS event.
 */
package com.wm.cis.parser;

import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafEvents;
import com.wm.cis.staf.CISStafUtility;

import java.io.IOException;
import java.util.Hashtable;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TestConfigObject
{
	
	/**
	 * Stays null only if parsing throws; a successful constructor leaves it non-null, with one
	 * entry per project element.
	 */
	private Project[] projects = null;
	
	public final Project[] getProjects()
	{
		return projects;
	}
  
	//get the list of projects and process them one by one
	public TestConfigObject(String testConfigFilePath) throws SAXException,IOException,  CISException, ParserConfigurationException
	{
		parseTestConfigFile(testConfigFilePath);		
	}
	public void clearAllEventsAndVariables()
	{
		
		for(int i= 0 ; i < this.projects.length; i++)
		{
			projects[i].clearAllEventsAndVariables();
		}
		CISStafEvents.deleteStafEvent("STOP_CIS");
	}
	
	//Parse the TestConfig xml file
	private void parseTestConfigFile(String testConfigFilePath) throws SAXException,IOException, 
																		CISException, ParserConfigurationException
	{

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance( );
		//do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The features must be set on the factory before this call, because the builder takes its
		// settings when it is created.
		DocumentBuilder db = dbf.newDocumentBuilder( );
		Document doc = db.parse(  testConfigFilePath );
		// Matches project elements at any depth, in document order.
		NodeList projectList = doc.getElementsByTagName("project");
		projects = new Project[projectList.getLength()];
		for(int i=0; i< projectList.getLength() ;i++)
		{
			projects[i] =  new Project(projectList.item(i));
		}
		// Runs only after every Project is built, so an error from a Project constructor surfaces
		// first.
		ensureUniqueProjectNames();	
	}
	private void ensureUniqueProjectNames() throws CISException
	{
		Hashtable pnames = new Hashtable();
		for(int i=0; i< this.projects.length;i++)
		{
			String pname = this.projects[i].getProjectName();
			// Names are compared exactly, while getProject ignores case, so "Alpha" and "alpha"
			// both pass here and getProject("alpha") returns whichever comes first.
			if(pnames.containsKey(pname))
			{
				throw new CISException("Duplicate Project Name " + pname + " in TestConfig.xml file ");
			}
			pnames.put(pname,"unused");
		}
	}
	
	
	
	public final void executeProjects() throws CISException
	{
		//before executing the projects, make sure that for each project's task
		//staf is up on the remote machine.
		for(int i=0; i < this.projects.length;i++)
		{
			Project p = this.projects[i];
			Task[] tasks = p.getTasks();
			for(int j=0;j<tasks.length;j++)
			{
				if(! CISStafUtility.isTrustLevelSetTo5(tasks[j].getMachineName()))
				{
					throw new CISException("Either STAF is not started or Trust level is not set to 5 on/for machine " + tasks[j].getMachineName() + " used in task " + tasks[j].getTaskName() + ". Set the Trust level, start STAF and restart CIS");
				}
			}
			
		}
		// Reached only when every task's machine passed the check, so one failing machine starts
		// no project at all.
		for(int i=0; i < this.projects.length;i++)
		{
			this.projects[i].start();
		}
	}	
	
	public final Project getProject(String projectName)
	{
		for(int i=0;i < projects.length; i++)
		{
			if(projects[i].getProjectName().equalsIgnoreCase(projectName))
			{
				return projects[i];
			}
		}
		// Returned when no project name matches.
		return null;
	}

	public void waitForProjectsToComplete()
	{
		for(int i=0;i < projects.length; i++)
		{
			CISStafUtility.waitForProjectToStop(projects[i].getProjectName());
		}
	}

}

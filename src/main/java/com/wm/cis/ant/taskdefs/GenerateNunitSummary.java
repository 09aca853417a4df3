/*
 * Totals an NUnit XML result file and writes the counts to a properties file. execute parses
 * xmlFilePath and sums the total attribute, and not-run plus failures, over every test-results
 * element. It stores Total, Failed and Passed (Total minus Failed) at propFilePath. Errors are
 * only printed, so the build goes on, and nothing is written if parsing or counting fails.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.utils.XMLUtils;

import java.io.FileOutputStream;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenerateNunitSummary extends Task{
	
	public static final String TASK_NAME = "generateNunitSummary";
	
	private static final String TAG_TEST_RESULTS = "test-results";
	private static final String ATTRIBUTE_NOT_RUN = "not-run";
	private static final String ATTRIBUTE_FAILURES = "failures";
	private static final String ATTRIBUTE_TOTAL = "total";
	
	private String xmlFilePath = "";
	private String propFilePath = "";
	
	public void setXmlFilePath(String xmlFilePath)
	{
		this.xmlFilePath = xmlFilePath;
	}
	
	public void setPropFilePath(String propFilePath)
	{
		this.propFilePath = propFilePath;
	}
	
	
	public void execute()
	{
		try {
			 DocumentBuilderFactory dbf =
		     DocumentBuilderFactory.newInstance();
			// do not resolve external entities or DTDs
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		   
		    DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(xmlFilePath);
            
            // Every test-results element anywhere in the document adds to the sums; with none, all
            // three values are 0.
            NodeList testsuiteList = doc.getElementsByTagName(TAG_TEST_RESULTS);
            int totalCount = 0;
            int failCount = 0;
            for (int i = 0 ; i < testsuiteList.getLength(); i++)
            {
            	Node testsuite = testsuiteList.item(i);      
            	failCount +=  getFailedTestCaseCount(testsuite);
            	totalCount += getTotalTestCaseCount(testsuite);
            }
            
            // Save Total, Passed, Failed as properties
            
            Properties prop = new Properties();
            prop.setProperty("Total", Integer.toString(totalCount));
			prop.setProperty("Failed", Integer.toString(failCount));
			// For example, total 20, not-run 3 and failures 1 give Failed 4 and Passed 16.
			prop.setProperty("Passed", Integer.toString(totalCount - failCount));
			 
			 try {
			  // Overwrites any existing file; a write error is printed and otherwise ignored.
			  FileOutputStream fos = new FileOutputStream(propFilePath);				  
			  prop.store(fos, "Updated by CIS " + new Date());
			  fos.close();			
			 } catch(Exception e) { e.printStackTrace(); }
                    
		} catch(Throwable e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Tests that were not run are counted as failed, so Passed covers only tests that ran and
	 * passed; a value that is not an integer throws and abandons the summary.
	 */
	private int getFailedTestCaseCount(Node testsuite)
	{
		String notrun = XMLUtils.getAttributeValue(testsuite, ATTRIBUTE_NOT_RUN);
		String failures = XMLUtils.getAttributeValue(testsuite, ATTRIBUTE_FAILURES);
		return (Integer.parseInt(notrun) + Integer.parseInt(failures));		
	}
	
	private int getTotalTestCaseCount(Node testsuite)
	{
		String total = XMLUtils.getAttributeValue(testsuite, ATTRIBUTE_TOTAL);
		return Integer.parseInt(total);
	}
	
	/**
	 * Runs without an Ant project, which execute does not use.
	 */
	public static void main(String[] args)
	{
		GenerateNunitSummary g = new GenerateNunitSummary();
	
		g.setXmlFilePath("D:\\Msg.UnitTests.dll-results.xml");
		g.setPropFilePath("d:\\TCSummary.properties");
		g.execute();		
	}

}

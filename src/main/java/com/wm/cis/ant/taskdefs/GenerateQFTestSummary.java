/*
 * Reads the summary of a test report XML and writes its Total, Passed and Failed counts to a
 * properties file. execute parses xmlFilePath and takes the summary child of the first
 * report-summary element. From it, it reads the tests and passedtests attributes and derives
 * Failed as their difference. Errors are printed without failing the build.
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

public class GenerateQFTestSummary extends Task {

		public static final String TASK_NAME = "generateQFTestSummary";
	
		private static final String TAG_REPORT_SUMMARY = "report-summary";
		private static final String TAG_SUMMARY = "summary";
		private static final String ATTRIBUTE_PASS = "passedtests";
		private static final String ATTRIBUTE_TOTAL = "tests";
		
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
	            
	            NodeList reportsummaryList = doc.getElementsByTagName(TAG_REPORT_SUMMARY);
	            
	            // Only the first report-summary element is used; any later ones are ignored.
	            Node reportSummary = reportsummaryList.item(0);

            	Node summary = XMLUtils.getChildNodeByName(reportSummary, TAG_SUMMARY);
            	
            	// Total and Passed are stored exactly as the attribute text reads; only Failed
            	// needs parsing, so a count that is not an integer throws and nothing is written.
            	String totalCount = XMLUtils.getAttributeValue(summary, ATTRIBUTE_TOTAL);
            	String passCount =  XMLUtils.getAttributeValue(summary, ATTRIBUTE_PASS);
            	// For example, tests 12 and passedtests 9 give Failed 3.
            	String failCount = Integer.toString(Integer.parseInt(totalCount) - Integer.parseInt(passCount));
	            
	            
	            // Save total, pass, fail counts as properties
	            Properties prop = new Properties();
	            prop.setProperty("Total",totalCount);
				prop.setProperty("Passed", passCount);
				prop.setProperty("Failed", failCount);
				 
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
		 * Runs without an Ant project, which execute does not use.
		 */
		public static void main(String[] args)
		{
			GenerateQFTestSummary g = new GenerateQFTestSummary();
		
			g.setXmlFilePath("C:\\qftest\\reports\\rep_carconfig_en_1007191246\\report.xml");
			g.setPropFilePath("d:\\TCSummary.properties");
			g.execute();		
		}

	
	
	
}

/*
 * Reads a coverage XML report, takes the class, method, block and line percentages from the
 * coverage children of its report/data/all element, and turns them into an HTML table that is
 * stored in an Ant property. execute calls getCoverageStatistics, which parses reportxml and
 * builds a table with a single "all classes" row. That row links coverage.html if the file sits
 * beside the XML. The method also writes the four numbers, cut before their percent sign, to
 * CoverageSummary.properties in the same folder. A failure puts an error heading plus the
 * exception message in the property instead of stopping the build.
 */
package com.wm.cis.ant.taskdefs;

import com.sun.org.apache.xerces.internal.parsers.DOMParser;
import com.wm.utils.HTMLUtils;
import com.wm.utils.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateCoverageStatistics extends  Task{
	
	public static final String TASK_NAME = "generateCoverageStatistics";
	/**
	 * The exception message is appended after this heading when anything in the task fails.
	 */
	private static final  String ERROR_MSG = "<h3><font color=\"red\"> Unable to get Coverage statistics.</font></h3>";
	private static final String COVERAGE_STATISTICS_HEADER = "<h3>Overall Coverage Statistics</h3>";	
		
	private static final  String TAG_REPORT = "report";
	private static final  String TAG_DATA = "data";
	private static final  String TAG_ALL = "all";
	private static final String TAG_COVERAGE = "coverage";
	private static final String ATTRIBUTE_TYPE = "type";
	private static final String ATTRIBUTE_VALUE = "value";
	
	/**
	 * Absloute path of the coverage xml
	 */
	private File reportxml = null;
	
	/**
	 * URL where the coverage report is published
	 */
	private String reporturl = null;
	
	/**
	 * Property whose value will get updated using this task
	 */
	private String property = null;
	
	/**
	 * Header cells; their order must match the values array built in getCoverageStatistics, with
	 * the name first and the report link last.
	 */
	private String[] colNames = { "name","class, %", "method, %", "block, %", "line, %", "Report"};
	
	public void setProperty(String property) {
		this.property = property;
	}
	
	public void setReporturl(String reporturl)
	{
		this.reporturl = reporturl;
	}
	
	public void setReportxml(File reportxml)
	{
		this.reportxml = reportxml;
	}

	/**
	 * Catches every Throwable, so a missing file or a malformed report sets the property to
	 * ERROR_MSG plus the message rather than failing the build.
	 */
	public void execute() throws BuildException 
	{
		try {
			String result = getCoverageStatistics();
			getProject().setProperty(property,  result );			
		} catch(Throwable e) 
		{
			e.printStackTrace();
			getProject().setProperty(property, ERROR_MSG + e.getMessage());
		}
	}
	
	/**
	 * This method will read the coverage xml and create and html table with coverage statistics 
	 * @return String
	 * @throws SAXException
	 * @throws IOException
	 */
	private String getCoverageStatistics() throws SAXException, IOException
	{		
        DOMParser parser = new DOMParser();
        // do not resolve external entities or DTDs
        parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
        parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        
        parser.parse(reportxml.getAbsolutePath());
        Document doc = parser.getDocument();
        
        NodeList reportElements = doc.getElementsByTagName(TAG_REPORT);
        // Only the first report element, and below it the first data and first all children, are
        // read; an empty child list makes get(0) throw, and execute turns that into ERROR_MSG.
        Node reportElement = reportElements.item(0);
        ArrayList dataElements = XMLUtils.getChildElementsByTagName(reportElement, TAG_DATA);
        Node dataElement = (Node) dataElements.get(0);
        ArrayList allElements = XMLUtils.getChildElementsByTagName(dataElement, TAG_ALL);
        Node allElement = (Node)allElements.get(0);
        
        ArrayList coverageElements = XMLUtils.getChildElementsByTagName(allElement, TAG_COVERAGE);
        
        // These defaults remain for any type with no coverage element, so the table still shows
        // "0%" and the properties file "0".
        String classCoverage = "0%";
        String methodCoverage = "0%";
        String blockCoverage = "0%";
        String lineCoverage = "0%";        
        
        
        for (int i = 0 ; i < coverageElements.size() ; i++)
        {
        	Node item = (Node)coverageElements.get(i);
        	String cType = XMLUtils.getAttributeValue(item,  ATTRIBUTE_TYPE);
        	String cValue = XMLUtils.getAttributeValue(item,  ATTRIBUTE_VALUE);
        	// Types are matched by substring in this fixed order, so a type containing both
        	// "class" and "method" counts only as class coverage; types matching none of the four
        	// are ignored.
        	if (cType.indexOf("class") != -1)
        		classCoverage = cValue;
        	else if (cType.indexOf("method") != -1)
        		methodCoverage = cValue;
        	else if (cType.indexOf("block") != -1)
        		blockCoverage = cValue;
        	else if (cType.indexOf("line") != -1)
        		lineCoverage = cValue;
        }
        
        String result = COVERAGE_STATISTICS_HEADER;
        result += HTMLUtils.getHtmlTableWithHeader(colNames);
        String reportLink = "";
        // coverage.html is looked for in the XML's own folder, but the link is built as reporturl
        // followed by "/coverage.html".
        File reportHtml = new File(reportxml.getParentFile().getAbsolutePath() + File.separator + "coverage.html");
        if (reportHtml.exists())
        	reportLink = "<a href=\""+ reporturl  + "/coverage.html\" >" + "View Report </a>";
        else 
        	reportLink = "Not Available";
        
        // Same order as colNames.
        String[] values = { "all classes", classCoverage, methodCoverage, blockCoverage, lineCoverage, reportLink};
        
        result += HTMLUtils.convertArrayToHtmlRow(values,  null);        
        result += HTMLUtils.getHtmlTableClosureString();
        
        // Runs after the table is built; a value without "%" makes substring throw here, and
        // execute then reports that as an error instead of the table.
        createCoveragePropertiesFile(reportxml.getParentFile(), lineCoverage, methodCoverage, classCoverage, blockCoverage);
        
        System.out.println(result);
		return result;
	}
	
	/**
	 * Cuts each value before its first "%", e.g. "85% (17/20)" becomes "85", and writes the values
	 * to the folder's CoverageSummary.properties, replacing any earlier file; substring errors
	 * propagate to the caller, while write errors are only printed.
	 */
	private static void createCoveragePropertiesFile(File reportFolder, String lineCoverage, String methodCoverage, 
            String classCoverage, String blockCoverage)
	{
		File propFile = new File(reportFolder.getAbsolutePath() + File.separator + "CoverageSummary.properties");		
		Properties prop = new Properties();
		prop.setProperty("LineCoverage", lineCoverage.substring(0, lineCoverage.indexOf("%")));
		prop.setProperty("BlockCoverage", blockCoverage.substring(0, blockCoverage.indexOf("%")));
		prop.setProperty("MethodCoverage", methodCoverage.substring(0, methodCoverage.indexOf("%")));
		prop.setProperty("ClassCoverage", classCoverage.substring(0, classCoverage.indexOf("%")));
		 
		try {
			FileOutputStream fos = new FileOutputStream(propFile);			
			prop.store(fos, "Updated by CIS " + new Date());
			fos.close();			
		} catch(Exception e) { e.printStackTrace(); }
	}

	/**
	 * Runs the task outside Ant against a fresh Project, leaving the table in the project property
	 * "result".
	 */
	public static void main(String[] args)
	{
		GenerateCoverageStatistics lb = new GenerateCoverageStatistics();
		
		lb.setProperty("result");
		lb.setReportxml(new File("d:\\coverage.xml"));
		lb.setProject(new Project());
		lb.execute();
	}
}

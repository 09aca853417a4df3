/*
 * Merges the body content of several HTML files into one file. execute deletes tofile and writes
 * an HTML header. It then takes the filesets in the order they were added and, for each included
 * file, parses it as XML, cuts out the inner markup of its first body element, and appends that
 * markup followed by three line breaks. A footer closes the file. Inputs must therefore be
 * well-formed XML, such as XHTML.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.utils.HTMLUtils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.DirectoryScanner;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.types.FileSet;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class HTMLMerge extends Task{
	public static final String TASK_NAME = "htmlMerge";
	private File tofile = null;
	//FileSet
	protected Vector filesets = new Vector();
	
	public void addFileset(FileSet set) {
		filesets.addElement(set);
	  }
	/**
	 * @param tofile the tofile to set
	 */
	public void setTofile(File tofile) {
		this.tofile = tofile;
	}

	
	public void execute() {
		try {
			if(tofile.exists()){
				tofile.delete();
			}
			//dump header into to file
			HTMLUtils.dumpHtmlHeader(tofile);
			//process fileset
			for (int i = 0; i < filesets.size(); i++) {
				FileSet fs = (FileSet) filesets.get(i);
				//get included files
				File dir = fs.getDir();				
				DirectoryScanner ds = fs.getDirectoryScanner(getProject());
				String[] includedFiles = ds.getIncludedFiles();
				if(null != includedFiles){
					for (int j = 0; j < includedFiles.length; j++) {
						// Included paths are relative to the fileset's base directory, so they are
						// joined to its absolute path.
						String fileToProcess = dir.getAbsolutePath()+File.separator+includedFiles[j];					
						System.out.println("file to process "+fileToProcess);
						//append the body content
						HTMLUtils.addToHTMLFile(tofile,getHTMLBodyContent(fileToProcess));
						//append br4break
						HTMLUtils.addToHTMLFile(tofile, "<br/><br/><br/>");
					}				
				}
			}
			//dump footer in to file
			HTMLUtils.dumpHtmlFooter(tofile);
		} catch (Exception e) {
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	private String getHTMLBodyContent(String fileToProcess) throws SAXException, IOException, TransformerException, ParserConfigurationException {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document doc = db.parse(fileToProcess);
			NodeList bodyElements = doc.getElementsByTagName("body");
			// Only the first body element is used; any later ones are ignored.
			Node body = bodyElements.item(0);
			//get the string 
		return getNodeContentAsXML(body, "<body>", "</body>");
	}
	
	private String getNodeContentAsXML(Node node, String startNode, String endNode) throws TransformerException{
		Transformer transformer = TransformerFactory.newInstance()
		.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT,
				"yes");
		StreamResult result = new StreamResult(new StringWriter());
		DOMSource source = new DOMSource(node);
		transformer.transform(source, result);
		//get body content: after the start tag, which may have attributes; an empty tag has none
		String xmlString = result.getWriter().toString();
		// This transformer does not omit the XML declaration, so the search begins at "<body"
		// rather than at the first '>'. For "<?xml ...?><body class=\"a\"><p>x</p></body>", the
		// start falls just after the body tag's '>' and the result is "<p>x</p>".
		int startBodyIndex = xmlString.indexOf(">", xmlString.indexOf(startNode.replace(">", "")))+1;
		int endBodyIndex = xmlString.lastIndexOf(endNode);
		// For "<body/>", lastIndexOf returns -1, which is below the start index, so the empty
		// string is returned instead of calling substring.
		xmlString = endBodyIndex < startBodyIndex ? "" : xmlString.substring(startBodyIndex, endBodyIndex);		
		return xmlString;
	}
	
}

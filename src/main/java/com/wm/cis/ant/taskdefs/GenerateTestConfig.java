/*
 * Expands a template test configuration into one project entry per target node and writes them all
 * into one <Projects> document. execute first empties the output file. getPropertiesArray then
 * reads the user properties XML into one Properties object per <node> element, holding the global
 * properties plus that node's name and child settings, and publishes the joined node names as a
 * STAF variable. Every <project> element of the tokenized template is loaded, and for each node
 * and project pair getNewProjectForNode renames a copy of the project and swaps the node's values
 * in for its tokens, using temporary files and Ant's Replace task.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.constants.CISUtilities;
import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafUtility;
import com.wm.utils.XMLUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.apache.tools.ant.taskdefs.Replace;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GenerateTestConfig extends Task {
	public static final String TASK_NAME = "generateTestConfig";
	public static final String TAG_USERPROPERTIES = "userproperties";
	public static final String TAG_NODE = "node";
	public static final String TAG_PROPERTY = "property";
	public static final String TAG_GLOBALPROPERTIES = "globalproperties";
	public static final String ATTRIBUTE_NAME = "name";
	public static final String ATTRIBUTE_NODE_NAME = "nodeName";
	public static final String ATTRIBUTE_KEY = "key";			
	public static final String ATTRIBUTE_VALUE = "value";
	
	/**
	 * Path of the template XML whose project elements carry the tokens; getProjectNodeList parses
	 * it.
	 */
	private String testConfigWithTokens = null;
	/**
	 * Output path; cleanup recreates it empty, and execute writes the finished document to it at
	 * the end.
	 */
	private String testConfig = null;
	public String userPropertiesXml = null;
	
	public void setTestConfigWithTokens(String testConfigWithTokens) {
		this.testConfigWithTokens = testConfigWithTokens;
	}

	public void setTestConfig(String testConfig) {
		this.testConfig = testConfig;
	}
	
	public void setUserPropertiesXml(String userPropertiesXml) {
		this.userPropertiesXml = userPropertiesXml;
	}

	public void execute() {
		try {
			String testConfigContent = "<Projects>"
					+ CISConstants.lineSeparator;
			cleanup();
			ArrayList propArray = getPropertiesArray();
			//get the project nodes
			NodeList projectList = getProjectNodeList();
			//Generate project nodes for each properties element
			for (int j = 0; j < propArray.size(); j++) {
				Properties p = (Properties) propArray.get(j);
				for (int i = 0; i < projectList.getLength(); i++) {
					// The deep copy is needed because getNewProjectForNode rewrites the name
					// attribute in place; reusing the parsed node would turn A into A.n1 and then
					// into A.n1.n2 on the next node.
					Node item = projectList.item(i).cloneNode(true);
					String newProjectContent = getNewProjectForNode(item, p);
					testConfigContent = testConfigContent + newProjectContent
							+ CISConstants.lineSeparator
							+ CISConstants.lineSeparator;
				}
			}
			testConfigContent += "</Projects>";
			FileUtils.writeStringToFile(new File(testConfig), testConfigContent);
		} catch (Throwable e) {			
			e.printStackTrace();
			throw new BuildException(e);
		}
	}

	private String getNewProjectForNode(Node item, Properties p) throws IOException, ParserConfigurationException, SAXException {
		String orgProjectName = XMLUtils.getAttributeValue(item, "name");
		String nodeName = p.getProperty("name");
		// Example: project "Smoke" with node "host1" becomes "Smoke.host1", and nodeName="host1"
		// is added so the bare node name stays available.
		XMLUtils.setAttributeValue(item, "name", orgProjectName+"."+nodeName);//set the new name
		XMLUtils.addAttributeToNode(item, ATTRIBUTE_NODE_NAME, nodeName);
		// The project is serialized before token replacement, so tokens anywhere in the element,
		// attribute values included, are replaced as plain text.
		String newXmlContent = nodeToString(item);
		//save this as tmp xml
		File xmlFile = File.createTempFile(orgProjectName, ".xml");
		xmlFile.deleteOnExit();
		FileUtils.writeStringToFile(xmlFile, newXmlContent);
		//save properties to a tmp file used as replace filter
		File propFile = File.createTempFile(orgProjectName, ".properties");
		propFile.deleteOnExit();
		// Cloning keeps the shared per-node Properties intact for the next project. Dropping
		// "name" stops the node name from being used as a replacement token.
		Properties tokens = (Properties) p.clone();
		tokens.remove("name");
		FileOutputStream out = new FileOutputStream(propFile);
		tokens.store(out, "Created by GenerateTestConfig task");
		out.close();
		// With a filter file, Ant's Replace replaces each key with its value throughout the file,
		// editing it in place. That is why the content is read back from disk afterwards.
		replaceTokensInFile(xmlFile, propFile);
		return FileUtils.readFileToString(xmlFile);		
	}
	
	private void replaceTokensInFile(File src, File filter) {
		Replace rep = new Replace();
		rep.setFile(src);
		rep.setReplaceFilterFile(filter);
		rep.execute();
	}
	
	private NodeList getProjectNodeList() throws ParserConfigurationException,
			SAXException, IOException {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// External general entities are switched off, so entity references to outside resources
		// are not pulled in while the template is parsed.
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(testConfigWithTokens);		
		// Matches project elements at any depth, in document order.
		return doc.getElementsByTagName("project");
	}

	private void cleanup() throws IOException {
		File outFile = new File(testConfig);
		if(outFile.exists()){
			outFile.delete();
		}
		outFile.createNewFile();
	}

	/**
	 * Serializes a node without an XML declaration so the fragments can be concatenated inside
	 * <Projects>. On a TransformerException it only prints a message and returns whatever had been
	 * written, possibly an empty string.
	 */
	public static String nodeToString(Node node) {
		StringWriter sw = new StringWriter();
		try {
			Transformer t = TransformerFactory.newInstance().newTransformer();
			t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			t.transform(new DOMSource(node), new StreamResult(sw));
		} catch (TransformerException te) {
			System.out.println("nodeToString Transformer Exception");
		}
		return sw.toString();
	}
	
	private ArrayList getPropertiesArray()
			throws ParserConfigurationException, SAXException, IOException, CISException, TransformerException {
		String nodeNames  = null;
		File userPropertiesXmlFile = new File(userPropertiesXml);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		Document doc = db.parse(userPropertiesXml);
		//get global properties
		Properties globalProperties = CISUtilities.getGlobalPropertiesFromUserPropertiesXmlFile(userPropertiesXmlFile);		
		ArrayList props = new ArrayList();
		NodeList propList = doc.getElementsByTagName(TAG_NODE);
		for (int i = 0; i < propList.getLength(); i++) {
			Node prop = propList.item(i);
			Properties properties = (Properties)globalProperties.clone();
			String nodeName = XMLUtils.getAttributeValue(prop, ATTRIBUTE_NAME);
			if(null == nodeNames){
				nodeNames = nodeName;
			}else{
				nodeNames = nodeNames + ", " + nodeName;
			}
			// Stored under "name", which getNewProjectForNode reads for the project suffix and
			// then removes from the tokens.
			properties.put(ATTRIBUTE_NAME, nodeName);			
			CISUtilities.addChildrenToProperties(prop, properties, userPropertiesXmlFile);			
			props.add(properties);
		}
		// Names are joined with ", " in document order, e.g. "n1, n2"; with no <node> elements the
		// value passed is null.
		CISStafUtility.setStafVariable(CISConstants.MAIN_CIS_CONTROLLER, "node.names", nodeNames);
		return props;
	}

	public static void main(String[] args) throws ParserConfigurationException, SAXException, IOException {
		GenerateTestConfig gtc = new GenerateTestConfig();
		gtc.setTestConfigWithTokens("D:\\TestCIS\\resources\\PretestsCIM_CCM90_UNIX\\"+"TestConfig_With_Tokens.xml");
		gtc.setUserPropertiesXml("D:\\TestCIS\\"+"user_PretestsCIM_CCM90_UNIX.xml");
		gtc.setTestConfig("D:\\TestCIS\\resources\\PretestsCIM_CCM90_UNIX\\"+"TestConfig.xml");
		gtc.setProject(new Project());
		gtc.execute();
	}

}

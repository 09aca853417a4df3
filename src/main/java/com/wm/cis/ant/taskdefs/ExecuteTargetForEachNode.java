/*
 * Ant task that runs the same targets of an Ant build file once for each node element in a user
 * properties XML file. getPropertiesArray builds one Properties set per node from the file's
 * global properties plus that node's own entries. execute then adds the current project's
 * properties and hands each set to an AntExecutorThread. Runs go either one after another,
 * stopping at the first failure, or all start together and are joined afterwards; any failure ends
 * the build as a BuildException.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISUtilities;
import com.wm.cis.exception.CISException;
import com.wm.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ExecuteTargetForEachNode extends Task {

	public static final String TASK_NAME = "executeTargetForEachNode";

	public static final String TAG_USERPROPERTIES = "userproperties";

	public static final String TAG_NODE = "node";

	public static final String TAG_PROPERTY = "property";

	public static final String TAG_GLOBALPROPERTIES = "globalproperties";

	public static final String ATTRIBUTE_NAME = "name";

	public static final String ATTRIBUTE_NODE_NAME = "nodeName";

	public static final String ATTRIBUTE_KEY = "key";

	public static final String ATTRIBUTE_VALUE = "value";

	public String userPropertiesXml = null;

	public String antFilePath = null;

	public String targetToExecute = null;

	public boolean parallelExecution = false;

	public void setParallelExecution(boolean parallelExecution) {
		this.parallelExecution = parallelExecution;
	}

	public void setAntFilePath(String antFilePath) {
		this.antFilePath = antFilePath;
	}

	public void setTargetToExecute(String targetToExecute) {
		this.targetToExecute = targetToExecute;
	}

	public void setUserPropertiesXml(String userPropertiesXml) {
		this.userPropertiesXml = userPropertiesXml;
	}

	public void execute() {
		try {
			ArrayList propArray = getPropertiesArray();
			AntExecutorThread[] aets = new AntExecutorThread[propArray.size()];
			for (int i = 0; i < propArray.size(); i++) {
				Properties p = (Properties) propArray.get(i);
				Hashtable properties = getProject().getProperties();
				// putAll copies every project property into the node set, so a project property
				// with the same key replaces the node's value.
				p.putAll(properties);
				System.out.println("Executing the target(s) "
						+ targetToExecute + " for node : "
						+ p.getProperty("name"));
				AntExecutorThread aet = new AntExecutorThread(antFilePath, p,
						targetToExecute);
				aets[i] = aet;
				aet.start();
				// In sequential mode each thread is joined before the next starts, so a failing
				// node stops later nodes from running.
				if (!parallelExecution) {
					aet.join();
					if (null != aet.e) {
						throw aet.e;
					}
				}
			}
			if (parallelExecution) {
				// Threads are joined in node order, and the first failure found is thrown without
				// joining the threads after it.
				for (int i = 0; i < aets.length; i++) {
					aets[i].join();
					if (null != aets[i].e) {
						throw aets[i].e;
					}
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
			throw new BuildException(e);
		}

	}

	private ArrayList getPropertiesArray()
			throws ParserConfigurationException, SAXException, IOException,
			CISException, TransformerException {

		NodeList propList = null;
		Node prop = null;

		File userPropertiesXmlFile = new File(userPropertiesXml);
		DocumentBuilderFactory dbf = null;
		DocumentBuilder db = null;
		Document doc = null;

		dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities while parsing
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setExpandEntityReferences(false);
		db = dbf.newDocumentBuilder();
		doc = db.parse(userPropertiesXml);

		Properties globalProperties = CISUtilities
				.getGlobalPropertiesFromUserPropertiesXmlFile(userPropertiesXmlFile);

		ArrayList props = new ArrayList();

		// getElementsByTagName returns node elements at any depth in document order, which sets
		// the execution order.
		propList = doc.getElementsByTagName(TAG_NODE);

		for (int i = 0; i < propList.getLength(); i++) {

			prop = propList.item(i);
			// Each node gets its own clone of the global properties so that one node's entries do
			// not leak into the next.
			Properties properties = (Properties) globalProperties.clone();
			String nodeName = XMLUtils.getAttributeValue(prop, ATTRIBUTE_NAME);
			// The node's name attribute is stored under the key name, which execute prints for
			// each run.
			properties.put(ATTRIBUTE_NAME, nodeName);

			CISUtilities.addChildrenToProperties(prop, properties,
					userPropertiesXmlFile);
			props.add(properties);
		}

		return props;
	}

	public static void main(String[] args) throws ParserConfigurationException,
			SAXException, IOException {
		ExecuteTargetForEachNode etfen = new ExecuteTargetForEachNode();
		etfen
				.setUserPropertiesXml("D:\\TestCIS\\user_PretestsCIM_CCM90_UNIX.xml");
		etfen.setAntFilePath("D:\\TestCIS\\resources\\test\\BeforeTestConfig.xml") ;
		etfen.setTargetToExecute("RevertVirtualMachine") ;
		etfen.setProject(new Project());
		etfen.execute();
	}
}

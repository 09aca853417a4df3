package com.wm.cis.constants;

import com.wm.cis.ant.taskdefs.ParseFileTask;
import com.wm.cis.exception.CISException;
import com.wm.cis.servlets.ScheduleTestServlet;
import com.wm.utils.XMLUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.lang.StringUtils;
import org.jfree.util.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CISUtilities {

 public static String getFileName(String fileName) {
  int dotIndex = fileName.lastIndexOf(".");
  String result = " name ";
  if (-1 == dotIndex) {
   // No '.' found in the file name, so the whole file name is used
   result = result.concat(fileName);
  } else {
   // file name has an extension
   result = result.concat(fileName.substring(0, dotIndex));
  }
  return result;
 }

 public static String getExtension(String fileName) {
  // Only the last dot splits, so "a.tar.gz" yields "gz"; a name with no dot gives an empty string,
  // not the prefix.
  int dotIndex = fileName.lastIndexOf(".");
  String result = " ext ";
  if (-1 == dotIndex) {
   result = "";
  } else {
   result = result.concat(fileName.substring(dotIndex + 1));
  }
  return result;
 }

 /**
  * Returns the earlier of the scheduler's and the servlet's next fire time; on a tie the servlet
  * time is shown. Any failure, including a null scheduler, reports the not-scheduled message
  * instead of throwing.
  */
 public static String getNextCISFireTime() {
  try {
   Date nextFireTimeQuartz = CISConstants.scheduler.getNextFireTime(
     "CISRunner", "CISRunner");
   Date nextFireTimeServlet = ScheduleTestServlet.nextExecutionTime;
   if (null != nextFireTimeQuartz && null != nextFireTimeServlet) {
    if (nextFireTimeQuartz.compareTo(nextFireTimeServlet) < 0) {
     return CISConstants.getFormattedDate(nextFireTimeQuartz);
    } else {
     return CISConstants.getFormattedDate(nextFireTimeServlet);
    }
   } else if (null == nextFireTimeQuartz && null != nextFireTimeServlet) {
    return CISConstants.getFormattedDate(nextFireTimeServlet);
   } else if (null != nextFireTimeQuartz && null == nextFireTimeServlet) {
    return CISConstants.getFormattedDate(nextFireTimeQuartz);
   } else {
    return CISConstants.NOT_SCHEDULED_MESSAGE;
   }
  } catch (Throwable t) {
   return CISConstants.NOT_SCHEDULED_MESSAGE;
  }
 }

 public static boolean isNewBuildAvailable(String server, String sandbox,
   String components, String basefile) {

  // {0} is the server host and {1} the sandbox passed as the admin page's server parameter.
  String urlToCheck = MessageFormat.format(
    CISConstants.SANDBOX_URL_FORMAT,
    new Object[] { server, sandbox});

  // A null or blank list, or one of only commas, gives no components, so the method returns false
  // without fetching the URL. Empty entries between commas are dropped.
  String[] componentsArray = StringUtils.split(components, ",");
  if (null != componentsArray && componentsArray.length > 0) {
   // Any failure while fetching, parsing or comparing is logged and treated as "no new build". A
   // null version also lands here, since Properties rejects null values.
   try {
    // 1. get the build numbers
    String componentDetails = ParseFileTask.getURLContents(urlToCheck);

    // collect the latest version of each requested component
    Properties newComponentVersions = new Properties();
    for (int i = 0; i < componentsArray.length; i++) {
     String prodName = componentsArray[i].trim();
     String prodVersion = new ParseFileTask().getLatestBuildNumbers(
       componentDetails, "[.]*", prodName);
     newComponentVersions.put(prodName, prodVersion);
    }

    // 2. Compare the verions
    return isBuildNew(newComponentVersions, basefile);
   } catch (Exception e) {
    Log.error(e);
    return false;
   }
  } else {
   return false;
  }
 }

 /**
  * Properties.equals compares the whole key/value map, so a changed version, an added component or
  * a removed component all count as a new build. The file is rewritten only when the result is
  * true.
  */
 private static boolean isBuildNew(Properties newComponentVersions,
   String basefile) throws IOException {
  // read the old product versions from the file system
  File oldComponentVersions = new File(basefile);

  if (!oldComponentVersions.exists()) {
   // save the old component versions as the CIS is running first time
   // and hence return true - New build should always be there the first
   // time
   savePropertiesToFile(oldComponentVersions, newComponentVersions);
   return true;
  }

  Properties oldProductVersions = new Properties();
  FileInputStream fis = new FileInputStream(oldComponentVersions);
  oldProductVersions.load(fis);
  fis.close();

  // compare the old versions with the newly read versions; if they differ
  // store the newly read versions and report a new build
  if (!oldProductVersions.equals(newComponentVersions)) {
   savePropertiesToFile(oldComponentVersions, newComponentVersions);
   return true;
  } else {
   return false;
  }
 }

 private static void savePropertiesToFile(File f, Properties prop)
   throws IOException {
  // false truncates the file, so it always holds just the latest versions.
  FileOutputStream fos = new FileOutputStream(f, false);
  prop.save(fos, "Auto Saved at " + new Date());
  fos.close();
 }

 /**
  * Returns the names of all the user product property files.
  */
 public static String[] getAllProductNames() throws CISException {
  File taskHomeFolder = new File(CISConstants.LOCAL_TASK_HOME);

  File[] listFiles = taskHomeFolder
    .listFiles(new UserPropertiesFileFilter());

  String[] productNames = new String[listFiles.length];
  for (int i = 0; i < listFiles.length; i++) {
   File f = listFiles[i];
   String fileName = f.getName();

   // fileName is "user_ProductName.properties"
   // remove the "user_" and ".properties" to obtain the product name
   int beginIndex = "user_".length();
   // Files ending in ".xml" also pass the filter, so "user_Foo.xml" and "user_Foo.properties" both
   // give "Foo".
   int endIndex = fileName.lastIndexOf(".");

   fileName = fileName.substring(beginIndex, endIndex);

   // add the product name to the array
   productNames[i] = fileName;
  }
  return productNames;
 }

 public static Properties getGlobalPropertiesFromUserPropertiesXmlFile(
   File userPropertiesXmlFile) throws ParserConfigurationException,
   SAXException, IOException, CISException, TransformerException {
  // get the document builder
  DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
  // do not resolve external entities or DTDs
  dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
  dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
  dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
  dbf.setExpandEntityReferences(false);
  DocumentBuilder db = dbf.newDocumentBuilder();
  Document doc = db.parse(userPropertiesXmlFile);

  // create a Properties with the parsed information
  Properties globalProperties = new Properties();
  NodeList globalPropList = doc
    .getElementsByTagName("globalproperties");
  // Elements are matched at any depth in document order; a key seen again in a later block
  // overwrites the earlier value.
  for (int k = 0; k < globalPropList.getLength(); k++) {
   Node globalProp = globalPropList.item(k);
   addChildrenToProperties(globalProp, globalProperties,
     userPropertiesXmlFile);
  }

  return globalProperties;
 }

 public static void addChildrenToProperties(Node parentNode,
   Properties properties, File userPropertiesXmlFile)
   throws CISException, TransformerException {
  // get the child element nodes
  ArrayList children = XMLUtils.getChildElementsByTagName(parentNode,
    "property");

  for (int j = 0; j < children.size(); j++) {
   Node child = (Node) children.get(j);
   // get the key from the key attribute
   String key = XMLUtils.getAttributeValue(child,
     "key");

   // "key" wins when both attributes exist; "name" is only the fallback.
   if (null == key) {
    key = XMLUtils.getAttributeValue(child, "name");
   }
   // get the value from the value attribute
   String val = XMLUtils.getAttributeValue(child,
     "value");

   // A single incomplete property aborts the whole load; entries already put stay in the passed
   // Properties.
   if (null != key && null != val) {
    properties.put(key, val);
   } else {
    throw new CISException("Property "
      + XMLUtils.getNodeAsString(child) + " do not have the "
      + "mandatory attributes \"key/name\" and \"value\" in user properties file "
      + userPropertiesXmlFile.getAbsolutePath());
   }
  }
 }
}

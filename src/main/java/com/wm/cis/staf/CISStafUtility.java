/*
 * Moves files and directories between STAF machines as described by the resource elements of an
 * XML transfer node, and keeps project and task status in STAF shared variables and events on the
 * main controller. A transfer substitutes placeholder tokens into the from and to paths and
 * converts separators to each machine's OS. It then either copies named files, optionally only
 * when their sizes differ, or sends a whole directory by zip, copy and unzip with retries, falling
 * back to a direct recursive copy. The status setters write variables and post start or stop
 * events, and the wait methods block on those events. Every STAF request goes through the shared
 * CISConstants.handle, which must be registered before any method here runs.
 */
package com.wm.cis.staf;

import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFResult;
import com.wm.cis.constants.CISConstants;
import com.wm.cis.constants.CISUtilities;
import com.wm.cis.exception.CISException;
import com.wm.utils.XMLUtils;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.FixCRLF;
import org.w3c.dom.Node;

/**
 * Results from STAF arrive as raw List and HashMap objects and are cast throughout; the annotation
 * silences the unchecked warnings those casts produce.
 */
@SuppressWarnings("unchecked")
public class CISStafUtility {

	private static Log log = LogFactory.getLog(CISStafUtility.class);
	/**
	 * Consulted by isWindowsMachine before it asks STAF; a machine already present as a key skips
	 * the remote query and its retry wait.
	 */
	private static Hashtable machineOSNames = new Hashtable();
    /**
     * Sequence number for zip file names, read and incremented only inside the static synchronized
     * getFromZipFilePath, so calls in one JVM get distinct names: the first yields suffix _1, the
     * next _2.
     */
    private static int counter = 1;

	/**
	 * Transfers each resource child of the node in document order; a null node does nothing. The
	 * first resource that fails stops the loop, so later resources are not attempted, and the
	 * exception is rewrapped as a CISException carrying only its message.
	 */
	public static void processTransferNode(Node transferNode,
			String srcMachine, String destinationMachine, String taskHome,
			String taskName, String projectName) throws CISException {

		if (null == transferNode) {
			return;
		}
		log.info("Starting transfer of files/directories for Task " + taskName);
		// this node has resource tags - the contents of these tags
		// must be transferred from src machine to destination machine
		ArrayList resourceTags = XMLUtils.getChildElementsByTagName(
				transferNode, "resource");

		for (int i = 0; i < resourceTags.size(); i++) {
			Node resourceTag = (Node) resourceTags.get(i);
			log.debug("processign resource tag = " + resourceTag.toString());
			String fromDirectory = XMLUtils.getAttributeValue(resourceTag,
					"from");
			String toDirectory = XMLUtils.getAttributeValue(resourceTag, "to");
			String files = null;
			// Text inside the resource tag is the comma-separated file list; a tag with no
			// children leaves files null, which later selects a whole-directory transfer.
			if (resourceTag.hasChildNodes()) {
				files = resourceTag.getTextContent().trim();
			}
			// Any checksize value other than true, ignoring case, including a missing attribute,
			// parses to false, so files are copied without comparing sizes.
			String checkSize = XMLUtils.getAttributeValue(resourceTag,
					"checksize");

			try {
				transferResource(fromDirectory, toDirectory, files, srcMachine,
						destinationMachine, taskHome, taskName, projectName,
						Boolean.parseBoolean(checkSize));
			} catch (Exception e) {
				e.printStackTrace();
				throw new CISException(e.getMessage());
			}
		}
	}

	/**
	 * Replaces every literal occurrence of each key with its value, one key at a time in the
	 * Properties enumeration order. Each replacement works on the output of the previous one.
	 * strToParse must not be null, since String.replace is called on it.
	 */
	private static String replaceTokens(String strToParse, Properties prop) {
		Enumeration keys = prop.keys();
		while (keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			String val = (String) prop.get(key);
			strToParse = strToParse.replace(key, val);
		}
		return strToParse;
	}

	private static void transferResource(String fromDirectory,
			String toDirectory, String files, String srcMachine,
			String destinationMachine, String remoteTaskHome, String taskName,
			String projectName, boolean checkSize) throws Exception {

		// Placeholders that from and to attributes may contain; with taskHome /opt/t,
		// to="${task.home}/lib" becomes /opt/t/lib before separators are adjusted for the machine.
		Properties prop = new Properties();
		prop.put("${local.cis.home}", CISConstants.LOCAL_TASK_HOME);
		prop.put("${main.cis.home}", CISConstants.MAIN_CIS_HOME);
		prop.put("${task.home}", remoteTaskHome);
		prop.put("${task.name}", taskName);
		prop.put("${project.name}", projectName);
		prop.put("${product.name}", CISConstants.PRODUCT_NAME);
		prop.put("${log.report.folder.name}", CISConstants.LOG_FOLDER_NAME);

		toDirectory = replaceTokens(toDirectory, prop);
		fromDirectory = replaceTokens(fromDirectory, prop);
		// Each path is adjusted for the OS of the machine it lives on, the destination path for
		// the destination and the source path for the source; each call may query STAF for that
		// OS.
		toDirectory = replaceFileSeparatorFromPath(toDirectory,
				destinationMachine);
		fromDirectory = replaceFileSeparatorFromPath(fromDirectory, srcMachine);
		log.debug("Starting transfer from: (" + srcMachine + ")-> "
				+ fromDirectory + " to: (" + destinationMachine + ") "
				+ toDirectory + " of files: " + files);
		// Non-blank file text selects a per-file copy between the two directories; blank or absent
		// text sends the whole directory.
		if (null != files && files.trim().length() != 0) {
			transferFiles(srcMachine, files, fromDirectory, toDirectory,
					destinationMachine, checkSize);
		} else {
			transferDirectory(srcMachine, fromDirectory, toDirectory,
					destinationMachine, checkSize, remoteTaskHome);
		}
	}

    /**
     * Zip route for a whole folder: takes a fresh zip name on the source, zips the folder there,
     * creates toDirectory on the destination, copies the zip beside it as toDirectory plus .zip,
     * and unzips it into toDirectory. Up to five attempts are made. Both zips are then deleted
     * whether or not it worked, and if no attempt succeeded the folder is copied directly without
     * zipping. A missing source folder returns at once, with no cleanup and no fallback.
     */
    private static void transferFolderThroughStaf(String srcMachine, String fromDirectory,
                                                  String toDirectory, String destinationMachine, String remoteTaskHome) throws Exception {
        // The remote zip sits next to the target folder, so /opt/x/lib is received as
        // /opt/x/lib.zip and unpacked into /opt/x/lib.
        String toFilePath = toDirectory + ".zip";
        String fromZipFilePath = null;
        boolean transferSuccessful = false;
        try {
            // After every failed attempt, the fifth included, the loop sleeps twice
            // CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR, so five failures mean five
            // sleeps before the fallback starts.
            for (int i = 0; i < 5; i++) {
                try {
                    // A new name is taken on every attempt; the cleanup after the loop deletes the
                    // source zip named by the last attempt.
                    fromZipFilePath = getFromZipFilePath(srcMachine, remoteTaskHome);

                    // Checked inside the attempt, so a missing source ends the whole method
                    // instead of counting as a failed attempt to retry.
                    if (!isFileOrDirectoryPresent(srcMachine, fromDirectory)) {
                        log
                                .error("WARNING::  Skipping the transfer of folder "
                                        + fromDirectory + " as it does not exist");
                        return;
                    }
                    zipFolder(fromZipFilePath, fromDirectory, srcMachine,
                            destinationMachine);
                    transferZipFileToRemoteMachine(fromZipFilePath, toFilePath,
                            srcMachine, destinationMachine, toDirectory);
                    unzipFileOnRemoteMachine(toFilePath, destinationMachine,
                            toDirectory);
                    transferSuccessful = true;
                    break;
                } catch (Exception e) {
                    log
                            .error(
                                    "Folder transfer failed. Another attempt will be made after 2 minutes.",
                                    e);
                    Thread.sleep(2 * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR);
                }
            }
        } catch (Exception e) {
            log
                    .info("Failed to transfer the folder in zipped format. Now trying to transfer the folder without zipping. From Dir->"
                            + fromDirectory + " To Dir->" + toDirectory);
        }
        // Cleanup runs on success and failure alike; deleteZipFilesOnRemoteMachine only logs a
        // failed delete, so cleanup does not stop the fallback from running.
        deleteZipFilesOnRemoteMachine(toFilePath, destinationMachine);
        deleteZipFilesOnRemoteMachine(fromZipFilePath, srcMachine);

        if (!transferSuccessful) {
            transferFolderThroughStafWithoutZipping(srcMachine, fromDirectory,
                    toDirectory, destinationMachine);
        }
    }

	/**
	 * Recursive STAF FS COPY of the whole directory straight from the source to the destination
	 * machine, keeping empty subdirectories; CISConstants.TEXT_FILE_EXTENSIONS is appended to the
	 * command verbatim before FORMAT NATIVE.
	 */
	private static void transferFolderThroughStafWithoutZipping(
			String srcMachine, String fromDirectory, String toDirectory,
			String destinationMachine) throws Exception {

		STAFResult stafResult = CISConstants.handle.submit2(srcMachine, "FS", "COPY directory "
				+ fromDirectory + " todirectory " + toDirectory + " TOMACHINE "
				+ destinationMachine + " RECURSE KEEPEMPTYDIRECTORIES "
				+ CISConstants.TEXT_FILE_EXTENSIONS + " FORMAT NATIVE");

		// Return code 48 is read as a missing source folder: it is logged and the method returns
		// without error, while any other non-zero code raises CISException.
		if (stafResult.rc == 48) {
			log.error("WARNING::  Unable to transfer the folder "
					+ fromDirectory + " as it does not exist");
			return;
		}

		if (stafResult.rc != 0)
			throw new CISException("Unable to transfer the folder "
					+ fromDirectory + " from src Machine : " + srcMachine
					+ " to destination machine " + destinationMachine
					+ " . Tried to transfer by zipping as well a unzipped folder. STAF RC: "
					+ stafResult.rc);
		log.debug("exiting transferFolderThroughStafWithoutZipping method");
	}

	/**
	 * Asks the machine's FS service for the entry type: code 0 means present, 48 means absent, and
	 * any other code raises CISException rather than returning a guess.
	 */
	private static boolean isFileOrDirectoryPresent(String srcMachine,
			String path) throws CISException {

		STAFResult stafResult = null;
		String command = "GET ENTRY " + path + " TYPE ";
		stafResult = CISConstants.handle.submit2(srcMachine, "FS", command);
		if (stafResult.rc == 48)
			return false;
		if (stafResult.rc == 0)
			return true;
		throw new CISException(
				"Unable to get file existence status. Staf Result =  "
						+ stafResult.rc);
	}

    /**
     * Builds PRODUCT_NAME_n.zip under remoteTaskHome, or under LOCAL_TASK_HOME when the source is
     * "local" or resolves to the local IP. If that name already exists on the source, the file is
     * deleted and the method recurses with the next counter value, so an existing _3.zip is
     * removed and _4.zip is tried. Being static synchronized, it holds the class lock across all
     * these STAF calls, the recursion included.
     */
    private static synchronized String getFromZipFilePath(String srcMachine, String remoteTaskHome) throws UnknownHostException, CISException {
        String zipFileName = CISConstants.PRODUCT_NAME + "_" + counter++ + ".zip";
        String fromZipFilePath = remoteTaskHome + File.separator + zipFileName;
        // The literal "local" short-circuits and skips both address lookups; otherwise a source
        // name that cannot be resolved throws UnknownHostException out of this method.
        if ("local".equalsIgnoreCase(srcMachine) || getLocalMachineIPAddress().equalsIgnoreCase(getRemoteMachineIPAddress(srcMachine))) {
            fromZipFilePath = CISConstants.LOCAL_TASK_HOME + File.separator + zipFileName;
        }

        if (isFileOrDirectoryPresent(srcMachine, fromZipFilePath)) {
            log.info("file is present : " + fromZipFilePath + ". Will try to delete this and get another name for the zip file");
            deleteFile(srcMachine, fromZipFilePath);
            return getFromZipFilePath(srcMachine, remoteTaskHome);
        }
        log.info("before returning zip file " + fromZipFilePath);
        return fromZipFilePath;
    }

	/**
	 * Runs STAF ZIP UNZIP on the destination with REPLACE, so files already in toDirectory are
	 * overwritten by archive entries; a non-zero code raises CISException, which the retry loop in
	 * transferFolderThroughStaf catches.
	 */
	private static void unzipFileOnRemoteMachine(String toFilePath,
			String destinationMachine, String toDirectory)
			throws CISException, InterruptedException {

		STAFResult stafResult = null;
		String command = "UNZIP ZIPFILE " + toFilePath + " TODIRECTORY "
				+ toDirectory + " REPLACE";
		stafResult = CISConstants.handle.submit2(destinationMachine, "ZIP", command);
		if (stafResult.rc != 0)
			throw new CISException("WARNING:: Unable to UNZIP the file : "
					+ toFilePath + " on machine " + destinationMachine
					+ ". Staf Result : " + stafResult.result + " STAF RC : "
					+ stafResult.rc);
	}

	/**
	 * When the source is the local machine, first uses Ant's FixCRLF with UTF-8 to rewrite, in
	 * place, the line endings of files under fromDirectory that match CISConstants.CRLF_INCLUDES:
	 * dos endings for a Windows destination, unix otherwise. The folder is then added recursively
	 * to the zip on the source machine.
	 */
	private static void zipFolder(String fromZipFilePath, String fromDirectory,
			String srcMachine, String destinationMachine)
			throws InterruptedException, CISException {
		STAFResult stafResult = null;
		log.info("from zip file path = " + fromZipFilePath);
		log.info("from directory = " + fromDirectory);
		log.info("src machine = " + srcMachine);
		log.info("dest machine = " + destinationMachine);

		try {
			// FixCRLF works on this JVM's own file system, so it is only attempted when the source
			// name equals CISConstants.MACHINE_NAME_LOCAL, ignoring case.
			if (srcMachine.equalsIgnoreCase(CISConstants.MACHINE_NAME_LOCAL)) {
				FixCRLF crlf = new FixCRLF();
				crlf.setSrcdir(new File(fromDirectory));
				crlf.setIncludes(CISConstants.CRLF_INCLUDES);
				crlf.setEncoding("UTF-8");

				if (isWindowsMachine(destinationMachine)) {

					// CrLf is an Ant EnumeratedAttribute; getInstance builds one from its string
					// value.
					crlf.setEol((FixCRLF.CrLf) FixCRLF.CrLf
							.getInstance(
									FixCRLF.CrLf.class,
									"dos"));
				} else {
					crlf.setEol((FixCRLF.CrLf) FixCRLF.CrLf
							.getInstance(
									FixCRLF.CrLf.class,
									"unix"));
				}
				// FixCRLF is an Ant task and needs a Project set before execute is called.
				crlf.setProject(new Project());
				crlf.execute();
			}

		} catch (Throwable t) {
			log.info(t);
		}

		// RELATIVETO strips the folder prefix, so with fromDirectory /opt/a/lib a file
		// /opt/a/lib/x/y.txt is stored as x/y.txt and lands under toDirectory when unzipped.
		String command = "ADD ZIPFILE " + fromZipFilePath + " DIRECTORY "
				+ fromDirectory + " RECURSE RELATIVETO " + fromDirectory;
		stafResult = CISConstants.handle.submit2(srcMachine, "ZIP", command);
		if (stafResult.rc != 0)
			throw new CISException("Unable to zip the folder " + fromDirectory
					+ " to file " + fromZipFilePath + " STaf Result : "
					+ stafResult.result + " STAF RC: " + stafResult.rc);
	}

	/**
	 * Deletes a single entry with CONFIRM on whichever machine is passed, and is used here for the
	 * zip on both sides; a non-zero code is logged, never thrown.
	 */
	private static void deleteZipFilesOnRemoteMachine(String toFilePath,
			String destinationMachine) throws InterruptedException,
			CISException {
		String command = "DELETE ENTRY " + toFilePath + " CONFIRM  ";
		STAFResult stafResult = CISConstants.handle
				.submit2(destinationMachine, "FS", command);
		if (stafResult.rc != 0)
			log.error("WARNING:: Unable to delete the zip file : " + toFilePath
					+ ". Staf Result : " + stafResult.result + " Staf RC : "
					+ stafResult.rc);
	}

	/**
	 * Creates toDir with FULLPATH so missing parent folders are made too, then has the source
	 * machine's FS service push the zip to toFilePath on the destination. Either failure raises
	 * CISException for the caller's retry loop.
	 */
	private static void transferZipFileToRemoteMachine(String fromFilePath,
			String toFilePath, String srcMachine, String destMachine,
			String toDir) throws CISException, InterruptedException {

		STAFResult stafResult = null;
		String command = "CREATE DIRECTORY " + toDir + " FULLPATH ";
		stafResult = CISConstants.handle.submit2(destMachine, "FS", command);
		if (stafResult.rc != 0)
			throw new CISException("WARNING:: Unable to create directory : "
					+ toDir + " on machine " + destMachine + ". Staf Result : "
					+ stafResult.result + " Staf RC : " + stafResult.rc);

		command = "COPY FILE " + fromFilePath + " TOFILE " + toFilePath
				+ " TOMACHINE " + destMachine;
		log.debug("command to transfer zip file is ->" + command);
		stafResult = CISConstants.handle.submit2(srcMachine, "FS", command);
		if (stafResult.rc != 0)
			throw new CISException("WARNING:: Unable to transfer the zip file : "
					+ fromFilePath
					+ " to machine "
					+ destMachine
					+ ". Staf Result : "
					+ stafResult.result
					+ " STAF RC: "
					+ stafResult.rc);
	}

	/**
	 * Without checkSize the whole folder goes through the zip route. With checkSize, only source
	 * files whose listing entry has no equal at the destination are copied, each into the matching
	 * subfolder; if the destination listing cannot be read, the whole folder is sent instead.
	 */
	private static void transferDirectory(String srcMachine,
			String fromDirectory, String toDirectory,
			String destinationMachine, boolean checkSize, String remoteTaskHome)
			throws Exception {

		if (!checkSize) {
			transferFolderThroughStaf(srcMachine, fromDirectory, toDirectory,
					destinationMachine, remoteTaskHome);
			return;
		}
		// get the files to transfer. we'll get this list by doing a list of
		// files at source folder and comparing it with
		// list of files in dest folder. we'll only transfer those files which
		// we get after doing the compare
		ArrayList filesToTransfer = getFilesToTransfer(srcMachine,
				fromDirectory, toDirectory, destinationMachine);

		if (null == filesToTransfer) {
			transferFolderThroughStaf(srcMachine, fromDirectory, toDirectory,
					destinationMachine, remoteTaskHome);
		} else {
			for (int i = 0; i < filesToTransfer.size(); i++) {
				// then we will transfer these files
				String entry = (String) filesToTransfer.get(i);

				// we'll split this value so that we get the file name and the
				// folder suffix for the source folder
				int slashIndex = entry.lastIndexOf("/");
				String fileName = entry;
				String folderSuffix = "";
				if (slashIndex != -1) {
					fileName = entry.substring(slashIndex + 1);
					folderSuffix = entry.substring(0, slashIndex);
				}
				String fDir = fromDirectory + "/" + folderSuffix;
				String tDir = toDirectory + "/" + folderSuffix;
				// A name that ends in a slash leaves an empty file name, and that entry is
				// skipped.
				if (null != fileName && fileName.trim().length() > 0) {
					transferFileThroughStaf(srcMachine, fDir, tDir,
							destinationMachine, fileName);
				}
			}
		}
	}

	/**
	 * Lists both trees recursively with FS LIST DIRECTORY LONG DETAILS and drops the type,
	 * class-name and timestamp fields, so entries compare by name and the remaining details.
	 * Backslashes in names are turned into slashes so that Windows and Unix listings can match.
	 * Source entries equal to a destination entry are removed; the names left are new or differ in
	 * their details. A null return tells the caller to send the whole folder.
	 */
	private static ArrayList getFilesToTransfer(String srcMachine,
			String fromDirectory, String toDirectory, String destinationMachine) {

		ArrayList filesToTransfer = new ArrayList();
		// first get the list of files present at toDirectory
		STAFResult stafResult = null;
		String command = "LIST DIRECTORY " + toDirectory
				+ " TYPE F LONG DETAILS RECURSE SORTBYSIZE";
		stafResult = CISConstants.handle.submit2(destinationMachine, "FS", command);
		List toMap = new ArrayList();
		// Any Throwable while reading the destination listing, such as a result object that is not
		// a list, leaves the destination state unknown and triggers the whole-folder transfer.
		try {
			List resultObj = (List) stafResult.resultObj;
			for (int i = 0; i < resultObj.size(); i++) {
				HashMap res = (HashMap) resultObj.get(i);
				res.remove("type");
				res.remove("staf-map-class-name");
				res.remove("lastModifiedTimestamp");
				String name = (String) res.get("name");
				name = name.replace("\\", "/");
				res.put("name", name);
				toMap.add(res);
			}
		} catch (Throwable t) {
			return null; // we'll return null here to indicate that we should
							// transfer the whole folder instead of single files
		}

		command = "LIST DIRECTORY " + fromDirectory
				+ " TYPE F LONG DETAILS RECURSE SORTBYSIZE";
		stafResult = CISConstants.handle.submit2(srcMachine, "FS", command);
		List fromMap = new ArrayList();
		// Unlike the destination listing, a source listing that cannot be read throws out of this
		// method rather than returning null.
		List resultObj = (List) stafResult.resultObj;
		for (int i = 0; i < resultObj.size(); i++) {
			HashMap res = (HashMap) resultObj.get(i);
			res.remove("type");
			res.remove("staf-map-class-name");
			res.remove("lastModifiedTimestamp");
			String name = (String) res.get("name");
			name = name.replace("\\", "/");
			res.put("name", name);
			fromMap.add(res);

		}

		// List.removeAll uses HashMap equality, so a source entry survives only if no destination
		// entry has the same name and details; an a.jar whose size differs on the two sides stays
		// in the list.
		fromMap.removeAll(toMap);

		for (int i = 0; i < fromMap.size(); i++) {
			HashMap map = (HashMap) fromMap.get(i);
			String fileName = (String) map.get("name");
			filesToTransfer.add(fileName);
		}

		return filesToTransfer;

	}

	/**
	 * Registers a STAF handle, stores it in CISConstants.handle where every other method here
	 * reads it, and prints the message field of each entry that the local QUEUE service lists for
	 * handle 6.
	 */
	public static void main(String[] args) throws Exception {

		CISConstants.handle = new STAFHandle("testaa");
		STAFResult result = CISConstants.handle.submit2("localhost", "QUEUE",
				"LIST HANDLE 6 ");
		List list = (List) result.resultObj;
		for (int i = 0; i < list.size(); i++) {
			HashMap map = (HashMap) list.get(i);
			System.out.println(map.get("message"));
		}

	}

	/**
	 * Splits the file text on commas and trims each name, so "a.jar, b.jar" gives a.jar and b.jar;
	 * StringTokenizer returns no empty token between adjacent commas. The first file whose copy
	 * still fails after its retries stops the remaining files.
	 */
	private static void transferFiles(String srcMachine, String files,
			String fromDirectory, String toDirectory,
			String destinationMachine, boolean checkSize) throws CISException {

		StringTokenizer st = new StringTokenizer(files, ",");

		while (st.hasMoreElements()) {

			String fileName = st.nextElement().toString().trim();
			if (checkSize) {
				// check if the file is same at source and destination.
				// if not, then transfer it.
				if (isFileDifferent(srcMachine, fromDirectory, toDirectory,
						destinationMachine, fileName)) {
					transferFileThroughStaf(srcMachine, fromDirectory,
							toDirectory, destinationMachine, fileName);
				} else {
					log.debug("File "
							+ fileName
							+ " was not transferred to remote machine ("
							+ destinationMachine
							+ ") as the file size is same on both the machines");
				}
			} else {
				transferFileThroughStaf(srcMachine, fromDirectory, toDirectory,
						destinationMachine, fileName);
			}
		}
	}

	/**
	 * Copies one file by issuing a directory COPY narrowed by the CISUtilities.getFileName and
	 * getExtension fragments plus CISConstants.TEXT_FILE_EXTENSIONS, appended directly after the
	 * machine name with no separator added. Up to five tries are made, with a sleep of 10 times
	 * SECOND_TO_MILLISECOND_CONVERSION_FACTOR after each failure. An interrupt during that sleep
	 * is swallowed and the next try starts at once; after five failures CISException is raised.
	 */
	private static void transferFileThroughStaf(String srcMachine,
			String fromDirectory, String toDirectory,
			String destinationMachine, String fileName) throws CISException {
		boolean transferSuccessful = false;
		STAFResult stafResult = null;
		for (int i = 0; i < 5; i++) {
			log.debug("Starting transfer from: (" + srcMachine + ")-> "
					+ fromDirectory + " to: (" + destinationMachine + ") "
					+ toDirectory + " of file: " + fileName);

			String command = "COPY directory " + fromDirectory
					+ " todirectory " + toDirectory + " TOMACHINE "
					+ destinationMachine
					+ CISUtilities.getFileName(fileName)
					+ CISUtilities.getExtension(fileName)
					+ CISConstants.TEXT_FILE_EXTENSIONS + " FORMAT NATIVE";
			stafResult = CISConstants.handle.submit2(srcMachine, "FS", command);
			if (stafResult.rc == 0) {
				transferSuccessful = true;
				break;
			} else {
				log.info("Unable to transfer the file : " + fileName
						+ " from folder " + fromDirectory + ". Staf Result : "
						+ stafResult.result + ". Trying again");
				try {
					Thread.sleep(10 * CISConstants.SECOND_TO_MILLISECOND_CONVERSION_FACTOR);
				} catch (InterruptedException e) {
				}
			}
		}
		if (!transferSuccessful)
			throw new CISException("Unable to transfer the file " + fileName
					+ " from folder " + fromDirectory + " on machine "
					+ srcMachine + " to folder " + toDirectory
					+ " on machine " + destinationMachine);
	}

	/**
	 * Compares the upperSize and lowerSize strings from FS GET ENTRY SIZE on both machines and
	 * reports no difference only when both pairs match exactly. If either result cannot be read as
	 * a map, the file is reported as different so that it gets copied. Only size is compared, so a
	 * changed file of the same length counts as the same.
	 */
	private static boolean isFileDifferent(String srcMachine,
			String fromDirectory, String toDirectory,
			String destinationMachine, String fileName) {

		// first get the size of the file at remote end
		String command = "GET ENTRY " + toDirectory + "/" + fileName + " SIZE";
		STAFResult stafResult = CISConstants.handle.submit2(destinationMachine, "FS",
				command);
		String remoteUpperSize;
		String remoteLowerSize;
		String localUpperSize;
		String localLowerSize;
		try {
			HashMap resultMap = (HashMap) stafResult.resultObj;
			remoteUpperSize = (String) resultMap.get("upperSize");
			remoteLowerSize = (String) resultMap.get("lowerSize");
		} catch (Throwable t) {
			return true; // transfer the file as it does not exist at dest end
		}

		// get the size of the file at src end
		command = "GET ENTRY " + fromDirectory + "/" + fileName + " SIZE";
		stafResult = CISConstants.handle.submit2(srcMachine, "FS", command);
		try {
			HashMap resultMap = (HashMap) stafResult.resultObj;
			localUpperSize = (String) resultMap.get("upperSize");
			localLowerSize = (String) resultMap.get("lowerSize");
		} catch (Throwable t) {
			return true; // transfer the file as it does not exist at src end
		}
		if (remoteUpperSize.equals(localUpperSize)
				&& remoteLowerSize.equals(localLowerSize))
			return false;
		return true;

	}

	/**
	 * For a Windows machine, forward slashes become backslashes and doubled backslashes are
	 * collapsed; otherwise backslashes become forward slashes, so "c:/tools/lib" becomes
	 * "c:\tools\lib" on Windows and "\opt\a" becomes "/opt/a" elsewhere.
	 */
	private static String replaceFileSeparatorFromPath(String path,
			String machineName) throws CISException {

		Properties prop = new Properties();
		if (isWindowsMachine(machineName)) {
			prop.put("/", "\\");
			prop.put("\\\\", "\\");
		} else if (!isWindowsMachine(machineName)) {
			prop.put("\\", "/");
		}
		return replaceTokens(path, prop);
	}

	/**
	 * Blocks on the project.task.start event, which setTaskStatus posts for STARTED, Did Not Start
	 * and Failed During Startup, then reads the status variable. The two failure statuses raise
	 * CISException; any other status, Unknown included, returns normally.
	 */
	public static void waitForTaskToStart(String projectName, String taskName)
			throws CISException {

		// wait for the task to start
		CISStafEvents.waitForEvent(projectName + "." + taskName + ".start");

		// query the status of the task. If the task failed to start, report
		// it as an error.
		String taskStatus = getTaskStatus(projectName, taskName);
		if (taskStatus.equalsIgnoreCase("Did Not Start")
				|| taskStatus.equalsIgnoreCase("Failed During Startup")) {
			throw new CISException("Status of the task " + taskName
					+ " of project " + projectName + " = " + taskStatus);
		}
	}

	/**
	 * In this class the project.stop event is posted only by setProjectStatus, and only for the
	 * status FINISHED.
	 */
	public static void waitForProjectToStop(String projectName) {
		CISStafEvents.waitForEvent(projectName + "." + "stop");
	}

	/**
	 * setTaskStatus posts project.task.stop for FINISHED and Failed While Stopping and also for
	 * both startup failures, so a task that never started still releases this wait.
	 */
	public static void waitForTaskToStop(String projectName, String taskName) {
		CISStafEvents.waitForEvent(projectName + "." + taskName + "." + "stop");
	}

	/**
	 * Stores the status in the shared variable project.task.status on the main controller, then
	 * posts events according to the status, compared ignoring case. STARTED posts start; Did Not
	 * Start and Failed During Startup post start and then stop, so waiters on either event wake;
	 * FINISHED and Failed While Stopping post stop; other statuses post nothing. The variable is
	 * written before any event is posted.
	 */
	public static void setTaskStatus(String projectName, String taskName,
			String status) {
		setStafVariable(CISConstants.MAIN_CIS_CONTROLLER, projectName + "." + taskName
				+ ".status", status);
		System.out.println("Settign the status of Task " + taskName + " to : "
				+ status);

		if (status.equalsIgnoreCase("STARTED")
				|| status.equalsIgnoreCase("Failed During Startup")
				|| status.equalsIgnoreCase("Did Not Start")) {
			// task has started. So post a message to the event
			CISStafEvents.postStafEvent(projectName + "." + taskName + ".start");
			System.out
					.println("after posting a started event for Task: " + taskName);
			if (!status.equalsIgnoreCase("STARTED")) {
				CISStafEvents.postStafEvent(projectName + "." + taskName + ".stop");
			}
		}
		if (status.equalsIgnoreCase("FINISHED")
				|| status.equalsIgnoreCase("Failed While Stopping")) {
			CISStafEvents.postStafEvent(projectName + "." + taskName + ".stop");
		}
	}

	/**
	 * The project's status lives in a shared variable named only by the project name; only
	 * FINISHED posts project.stop, so other statuses wake no waiter.
	 */
	public static void setProjectStatus(String projectName, String status) {
		setStafVariable(CISConstants.MAIN_CIS_CONTROLLER, projectName, status);
		// post the message to the staf event
		if (status.equalsIgnoreCase("FINISHED")) {
			// project has stopped. So post a message to the event
			CISStafEvents.postStafEvent(projectName + "." + "stop");
		}
	}

	/**
	 * Removes both task variables, which deleteStafVariable prefixes with PRODUCT_NAME, and then
	 * the task's start and stop events.
	 */
	public static void clearTaskStatusAndEvents(String projectName,
			String taskName) {

		deleteStafVariable(projectName + "." + taskName);
		deleteStafVariable(projectName + "." + taskName + ".status");
		CISStafEvents.deleteStafEvent(projectName + "." + taskName + ".start");
		CISStafEvents.deleteStafEvent(projectName + "." + taskName + ".stop");
	}

	/**
	 * Shared variables are named PRODUCT_NAME_varName on the main controller, such as
	 * PRODUCT_NAME_proj.task.status; the return code is ignored, so deleting a missing variable
	 * does nothing visible.
	 */
	public static void deleteStafVariable(String varName) {
		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR", "DELETE SHARED VAR "
				+ CISConstants.PRODUCT_NAME + "_" + varName);
	}

	/**
	 * Same prefixed name as deleteStafVariable, but removes a system variable rather than a shared
	 * one.
	 */
	public static void deleteStafSystemVariable(String varName) {
		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR", "DELETE SYSTEM VAR "
				+ CISConstants.PRODUCT_NAME + "_" + varName);
	}

	/**
	 * Return code 13 is turned into an empty string, which getTaskStatus maps to Unknown; any
	 * other code returns stafResult.result unchanged.
	 */
	public static String getStafVariable(String varName) {
		System.out.println("get staf variable " + CISConstants.PRODUCT_NAME + "_" + varName);
		STAFResult stafResult = CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR",
				"GET SHARED VAR " + CISConstants.PRODUCT_NAME + "_" + varName);
		if (stafResult.rc == 13)
			return "";
		return stafResult.result;
	}

	/**
	 * Same prefixed lookup as the one-argument form, sent to the given machine instead of the main
	 * controller.
	 */
	public static String getStafVariable(String machineName, String varName) {

		STAFResult stafResult = CISConstants.handle.submit2(machineName, "VAR",
				"GET SHARED VAR " + CISConstants.PRODUCT_NAME + "_" + varName);
		if (stafResult.rc == 13)
			return "";
		return stafResult.result;
	}

	/**
	 * The value follows '=' unquoted; a failure is only printed, never thrown, so callers such as
	 * setTaskStatus carry on and still post their events.
	 */
	public static void setStafVariable(String machineName, String varName,
			String varValue) {
		System.out.println("set staf variable " + CISConstants.PRODUCT_NAME + "_" + varName
				+ "=" + varValue);
		STAFResult stafResult = CISConstants.handle.submit2(machineName, "VAR",
				"SET SHARED VAR " + CISConstants.PRODUCT_NAME + "_" + varName + "="
						+ varValue);
		if (stafResult.rc != 0) {
			System.out.println("failed to set staf variable. error code "
					+ stafResult.result);
		}
	}

	/**
	 * The return code is ignored, so a missing file or a failed delete goes unnoticed by the
	 * caller.
	 */
	public static void deleteFile(String machineName, String filePath) {
		CISConstants.handle.submit2(machineName, "FS", "delete entry " + filePath
				+ " CONFIRM ");
	}

	/**
	 * RECURSE removes the directory with everything under it; as with deleteFile, the result is
	 * ignored.
	 */
	public static void deleteDir(String machineName, String dirPath) {
		CISConstants.handle.submit2(machineName, "FS", "delete entry " + dirPath
				+ " RECURSE CONFIRM ");
	}

	/**
	 * FULLPATH creates any missing parent folders; the result code is not checked.
	 */
	public static void createDir(String machineName, String dirPath) {
		CISConstants.handle.submit2(machineName, "FS", "CREATE DIRECTORY " + dirPath
				+ " FULLPATH");
	}

	/**
	 * The OS name is fetched up to 5 times, 60 seconds apart; then a CISException tells that it is
	 * unknown. Any name containing "win", ignoring case, counts as Windows.
	 */
	public static boolean isWindowsMachine(String machineName)
			throws CISException {

		String osname = null;
		// A machine already held in machineOSNames skips STAF and the retry wait entirely.
		if (!machineOSNames.containsKey(machineName)) {
			for (int i = 0; i < 5; i++) {
				osname = getRemoteOSNameFromSTAF(machineName);
				if (null != osname) {
					break;
                }
				try {
					// An interrupt during the one-factor wait is ignored and the next attempt
					// starts at once.
					Thread.sleep(CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR);
				} catch (InterruptedException e) {

				}
			}
		} else {
			osname = (String) machineOSNames.get(machineName);
		}
		if (null == osname) {
			throw new CISException("Unable to get the name of the OS of machine " + machineName);
		}
		if (osname.toLowerCase().contains("win")) {
			return true;
		}
		return false;
	}

	/**
	 * Resolves STAF/Config/OS/Name through the machine's VAR service; the lowercased text is
	 * logged even when rc is non-zero, and in that case null tells the caller's retry loop to try
	 * again.
	 */
	private static String getRemoteOSNameFromSTAF(String machineName) {

		String osname;
		STAFResult stafResult = CISConstants.handle.submit2(machineName, "VAR",
				"RESOLVE STRING {STAF/Config/OS/Name}");
		osname = stafResult.result.toLowerCase();
		log.info("name of the os on " + machineName + " is " + osname);
		if (stafResult.rc != 0) {
			return null;
		}
		return osname;
	}

	/**
	 * Project-level counterpart of clearTaskStatusAndEvents: removes the project's status variable
	 * and its stop event.
	 */
	public static void clearProjectStatusAndEvents(String projectName) {
		deleteStafVariable(projectName);
		CISStafEvents.deleteStafEvent(projectName + ".stop");
	}

	/**
	 * Reads the architecture field from MISC LIST PROPERTIES; the result object is cast straight
	 * to a map, so a request whose result is not a map throws instead of returning null.
	 */
	public static String getStafArchitecture(String machineName) {
		STAFResult stafResult = CISConstants.handle.submit2(machineName, "MISC", "LIST PROPERTIES");
		HashMap resultObj = (HashMap) stafResult.resultObj;
		return (String)resultObj.get("architecture");
	}	
	
	/**
	 * PRODUCTS_RUNNING is a system variable holding a comma-terminated list such as "a,b,"; code
	 * 13, a null result or blank text all mean that nothing is running.
	 */
	public static boolean anyProductRunning() {
		STAFResult stafResult = CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR",
				"GET SYSTEM VAR " + CISConstants.PRODUCTS_RUNNING);
		String productList = stafResult.result;

		// if the productlist is null or empty, it means no products are running
		if (stafResult.rc == 13 || null == productList
				|| productList.trim().length() <= 0) {
			return false;
		}

		return true;
	}

	/**
	 * Splits the list on commas and compares the trimmed entries exactly, so "ab" does not match
	 * "a"; StringUtils.split drops empty tokens, so the trailing comma adds no blank entry.
	 * Synchronized with setProductCISRunStatus on the class lock, which orders calls only within
	 * this JVM.
	 */
	public static synchronized boolean isProductCISRunning(String productName) {
		STAFResult stafResult = CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR",
				"GET SYSTEM VAR " + CISConstants.PRODUCTS_RUNNING);
		String productList = stafResult.result;

		// if the productlist is null or empty, it means no products are running
		if (null == productList || productList.trim().length() <= 0) {
			return false;
		}

		// check if the product is present in the list that we got from staf
		String[] products = StringUtils.split(productList, ",");
		for (int i = 0; i < products.length; i++) {
			if (products[i].trim().equals(productName))
				return true;
		}
		return false;
	}

	/**
	 * Read-modify-write of PRODUCTS_RUNNING. Adding appends "name," to the current text, so "a,"
	 * becomes "a,b,", and the same name can be added twice. Removing rebuilds the list from the
	 * other entries in reverse order, each followed by a comma: "a,b,c," without b becomes "c,a,".
	 * Removing the last entry stores an empty value, which anyProductRunning reads as nothing
	 * running. Removing while the variable is unset does nothing.
	 */
	public static synchronized void setProductCISRunStatus(String productName,
			boolean status) {

		STAFResult stafResult = CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR",
				"GET SYSTEM VAR " + CISConstants.PRODUCTS_RUNNING);
		String productList = stafResult.result;
		// if the variable is not set or the productlist is null, it means no products are running
		if (stafResult.rc == 13 || null == productList
				|| productList.trim().length() < 0) {
			if (status) {
				CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR", "SET SYSTEM VAR "
						+ CISConstants.PRODUCTS_RUNNING + "=" + productName + ",");
			}
		} else {
			if (status) {
				CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR", "SET SYSTEM VAR "
						+ CISConstants.PRODUCTS_RUNNING + "=" + productList + productName
						+ ",");
			} else {
				// we have to remove the word from the string and then set the
				// modified string back to staf var
				String[] products = StringUtils.split(productList, ",");
				String newProductList = "";
				for (int i = 0; i < products.length; i++) {
					if (!products[i].trim().equals(productName)) {
						newProductList = products[i].trim() + "," + newProductList;
					}
				}
				CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR", "SET SYSTEM VAR "
						+ CISConstants.PRODUCTS_RUNNING + "=" + newProductList);
			}
		}
	}

	/**
	 * True only when both directions report level 5: the local machine's trust of machineName and
	 * machineName's trust of the local IP.
	 */
	public static boolean isTrustLevelSetTo5(String machineName)
			throws CISException {
		if (isMachineTrustedWith5(getLocalMachineIPAddress(), machineName)
				&& isMachineTrustedWith5(machineName,
						getLocalMachineIPAddress()))
			return true;
		return false;
	}

	/**
	 * Asks srcMachine's TRUST service about destMachine; if the result is not "5", it asks again
	 * using destMachine resolved to an IP, so a trust entry keyed by address also counts. A name
	 * that does not resolve gives false.
	 */
	private static boolean isMachineTrustedWith5(String srcMachine,
			String destMachine) {

		STAFResult stafResult = CISConstants.handle.submit2(srcMachine, "TRUST",
				"GET MACHINE " + destMachine);
		if (!stafResult.result.equalsIgnoreCase("5")) {
			try {
				String ipaddress = getRemoteMachineIPAddress(destMachine);
				System.out.println("ip address is " + ipaddress);
				stafResult = CISConstants.handle.submit2(srcMachine, "TRUST", "GET MACHINE "
						+ ipaddress);
				if (stafResult.result.equalsIgnoreCase("5")) {
					return true;
				} else {
					return false;
				}
			} catch (UnknownHostException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * Resolves STAF/Config/Machine from the local STAF and looks the name up through the JVM's
	 * resolver; a STAF failure or an unresolvable name raises CISException. The address string is
	 * what getFromZipFilePath and the trust checks compare against.
	 */
	public static String getLocalMachineIPAddress() throws CISException {

		// get the machine name on local
		STAFResult stafResult = CISConstants.handle.submit2("local", "VAR",
				"RESOLVE STRING {STAF/Config/Machine}");
		if (stafResult.rc != 0)
			throw new CISException("Error getting local machine name RC: "
					+ stafResult.rc + " Result: " + stafResult.result);

		InetAddress byName;
		try {
			byName = InetAddress.getByName(stafResult.result);
		} catch (UnknownHostException e) {
			throw new CISException("Unable to get the IP address of host "
					+ stafResult.result);
		}
		String hostAddress = byName.getHostAddress();
		log.info("ip of local machine is " + hostAddress);
		return hostAddress;
	}

	/**
	 * Uses the JVM's resolver; a literal IP address is returned unchanged, while an unknown name
	 * throws UnknownHostException to the caller.
	 */
	public static String getRemoteMachineIPAddress(String machineName)
			throws UnknownHostException {

		InetAddress byName = InetAddress.getByName(machineName);
		log.info("ip of remote machine is " + byName.getHostAddress());
		return byName.getHostAddress();
	}

	/**
	 * Stops the named workload's processes using WM_CLOSE on Windows and SIGKILLALL elsewhere; the
	 * result is not checked, and the OS lookup can wait and throw as described for
	 * isWindowsMachine.
	 */
	public static void stopAllProcessesStartedBySTAF(String workloadName,
			String machineName) throws CISException {

		if (isWindowsMachine(machineName)) {
			CISConstants.handle.submit2(machineName, "PROCESS", "STOP WORKLOAD "
					+ workloadName + " USING WM_CLOSE");
			System.out.println("Executed command = STOP WORKLOAD "
					+ workloadName + " USING WM_CLOSE");
		} else {
			CISConstants.handle.submit2(machineName, "PROCESS", "STOP WORKLOAD "
					+ workloadName + " USING SIGKILLALL ");
		}
	}

	/**
	 * Stops every process that the main controller's PROCESS service started, choosing the stop
	 * method by the controller's OS.
	 */
	public static void stopAllProcessesStartedBySTAF() throws CISException {
		if (isWindowsMachine(CISConstants.MAIN_CIS_CONTROLLER)) {
			CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "PROCESS",
					"STOP ALL CONFIRM USING WM_CLOSE");
		} else {
			CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "PROCESS",
					"STOP ALL CONFIRM USING SIGKILLALL ");
		}
	}

	/**
	 * Publishes this machine's IP and LOCAL_TASK_HOME as system variables on the local STAF; the
	 * return codes are ignored.
	 */
	public static void setStafSystemVariables() throws CISException {

		CISConstants.handle.submit2("local", "VAR", "SET SYSTEM VAR MAIN_CIS_CONTROLLER="
				+ CISStafUtility.getLocalMachineIPAddress());
		CISConstants.handle.submit2("local", "VAR", "SET SYSTEM VAR MAIN_CIS_HOME="
				+ CISConstants.LOCAL_TASK_HOME);
	}

	/**
	 * A missing or blank status, including the empty string that getStafVariable returns for code
	 * 13, becomes "Unknown".
	 */
	public static String getTaskStatus(String projectName, String taskName) {

		String status = getStafVariable(projectName + "." + taskName
				+ ".status");
		System.out.println("task status is " + status);
		if (null == status || status.trim().length() == 0) {
			status = "Unknown";
		}
		return status;
	}

	/**
	 * Deletes every shared variable on the main controller whose name starts with productName
	 * followed by an underscore, the same prefix that setStafVariable adds when productName equals
	 * PRODUCT_NAME. The listing map is only read while the deletes are sent.
	 */
	public static void deleteSharedVariables(String productName) {
		System.out.println("deleting the shared variables for product "
				+ productName);

		STAFResult stafResult = CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR",
				"LIST SHARED");

		Map result = (Map) stafResult.resultObj;
		Iterator keySet = result.keySet().iterator();
		while (keySet.hasNext()) {
			String key = (String) keySet.next();
			if (key.startsWith(productName + "_")) {
				stafResult = CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "VAR",
						"DELETE SHARED VAR " + key);
			}
		}
	}

	/**
	 * Unlike setStafVariable, the name is used as given, with no PRODUCT_NAME prefix.
	 */
	public static void setStafSystemVariable(String machineName,
			String varName, String varValue) {
		CISConstants.handle.submit2(machineName, "VAR", "SET SYSTEM VAR " + varName + "="
				+ varValue);
	}

	/**
	 * Appends taskName to the executed.task.names shared variable using ", " between names, so
	 * "t1" becomes "t1, t2"; an empty or missing value starts the list with taskName alone.
	 */
	public static void addTaskToListOfExecutedTasks(String taskName) {
		String varName = "executed.task.names";
		String executedTasks = getStafVariable(varName);
		String varValue = "";
		if (null != executedTasks && executedTasks.trim().length() > 0) {
			varValue = executedTasks + ", " + taskName;
		} else {
			varValue = taskName;
		}
		setStafVariable(CISConstants.MAIN_CIS_CONTROLLER, varName, varValue);
	}

	/**
	 * Queues the machine name as a message to the handle registered as CIS_Jetty on the main
	 * controller; getRemoteMachineList reads those messages back.
	 */
	public static void addRemoteMachineToList(String machineName) {

		String handle = getHandleId(CISConstants.MAIN_CIS_CONTROLLER, "CIS_Jetty");
		CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER, "QUEUE",
				"QUEUE MESSAGE " + machineName + " HANDLE " + handle);
	}

	/**
	 * Takes the first handle listed under handleName and returns its "handle" field, matched
	 * ignoring case; with several handles of that name only the first is used, and an empty list
	 * throws IndexOutOfBoundsException.
	 */
	private static String getHandleId(String machineName, String handleName) {
		STAFResult result = CISConstants.handle.submit2(machineName, "HANDLE",
				"LIST HANDLES NAME " + handleName);
		List results = (List) result.resultObj;
		HashMap map = (HashMap) results.get(0);
		Iterator iterator = map.keySet().iterator();
		String handleId = null;
		while (iterator.hasNext()) {
			String key = (String) iterator.next();
			if (key.equalsIgnoreCase("handle")) {
				handleId = (String) map.get(key);
			}
		}
		System.out.println("Handle Id = " + handleId);
		return handleId;
	}

	/**
	 * Lists the CIS_Jetty handle's queued messages without removing them, so a machine appears
	 * once for each time addRemoteMachineToList queued it.
	 */
	public static ArrayList getRemoteMachineList() {

		String handle = getHandleId(CISConstants.MAIN_CIS_CONTROLLER, "CIS_Jetty");
		STAFResult result = CISConstants.handle.submit2(CISConstants.MAIN_CIS_CONTROLLER,
				"QUEUE", "LIST HANDLE  " + handle);
		ArrayList remoteMachines = new ArrayList();
		List list = (List) result.resultObj;
		for (int i = 0; i < list.size(); i++) {
			HashMap map = (HashMap) list.get(i);
			remoteMachines.add(map.get("message"));
		}
		return remoteMachines;
	}

	/**
	 * The main controller's name doubles as the workload name.
	 */
	public static String getWorkLoadName() {
		return CISConstants.MAIN_CIS_CONTROLLER;
	}

	/**
	 * Private constructor: the class is used only through its static methods.
	 */
	private CISStafUtility() {
	}
}

/*
 * Ant task that polls a text file until a regex matches exactly the required number of its lines,
 * or a maximum wait runs out. Each round locates the file again, either by exact name or by a name
 * regex, optionally at a fixed number of directory levels below dir. It then reads the file from
 * the start and counts trimmed lines that match in full. Between unsuccessful rounds it sleeps for
 * the checkevery interval. If the count is still wrong when time is up, failonerror decides
 * between a BuildException and a printed message.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class LineMatcher extends Task {

	private File dir = null;

	private String filename = null;

	private String match = null;

	private boolean failonerror = false;

	private boolean isfilenameregex = false;
	
	private boolean verbose = false;

	private String checkeveryunit = null;

	/**
	 * Number of directory levels below dir at which the file is looked for; at zero only dir
	 * itself is searched.
	 */
	private int depth = 0;

	private int checkevery = 0;

	private String maxwaitunit = null;

	private int maxwait = 0;

	/**
	 * The match count must equal this exactly; finding more matching lines than this also keeps
	 * the task polling.
	 */
	private int count = 0;

	public static final String TASK_NAME = "linematcher";

	public void execute() {

		long startTime = System.currentTimeMillis();
		// The deadline is fixed before the first round. A wait of zero or an unknown unit still
		// runs one round, and one sleep if that round misses, since the sleep comes before the
		// loop test.
		long endTime = startTime + getMaxWaitTimeInMillis();
		int matchCount = 0;

		do {
			System.out.println("starting another round of match as "
					+ matchCount + " != " + count);
			matchCount = 0;
			LineIterator li = null;
			try {
				// A file that cannot be located raises FileNotFoundException, which is an
				// IOException, so the task fails at once instead of waiting for the file to
				// appear.
				File fileToSearch = getFileToSearch(dir, filename, depth);

				if (!fileToSearch.exists())
					System.out.println("could not find the file "
							+ fileToSearch.getAbsolutePath());

				System.out.println("no. of times to match = " + count
						+ " in file " + fileToSearch.getAbsolutePath());

				li = FileUtils.lineIterator(fileToSearch);
			} catch (IOException e) {
				throw new BuildException(e);
			}
			while (li.hasNext()) {
				String line = li.nextLine();
				line = line.trim();
				if(verbose) 
					System.out.println(line);
				// Pattern.matches needs the whole trimmed line to match, so a pattern meant to
				// find text inside a line must allow for the rest of the line, for example with
				// leading and trailing ".*".
				if (Pattern.matches(match, line)) {
					matchCount++;
				}
			}

			if (matchCount != count) {
				waitForNextRead();
			}

		} while (matchCount != count
				&& (System.currentTimeMillis() < endTime));

		if (matchCount != count) {
			if (failonerror)
				throw new BuildException(
						"Specified message was not found the required no. of times even after waiting for "
								+ maxwait + maxwaitunit);
			else
				System.out
						.println("Specified message was not found the required no. of times even after waiting for "
								+ maxwait + maxwaitunit);

		} else {
			System.out.println("match found by linematcher");
		}

	}

	/**
	 * At depth zero it returns dir/name if that exists, or, in regex mode, the first entry of dir
	 * whose name fully matches name, in whatever order listFiles yields. Above zero it tries each
	 * subdirectory in turn with depth reduced by one. It prints the stack trace of each
	 * subdirectory that fails and returns the first hit, so only entries exactly depth levels down
	 * are found.
	 */
	private File getFileToSearch(File dir, String name, int depth)
			throws FileNotFoundException {

		if (depth == 0) {
			if (!isfilenameregex) {
				File f = new File(dir.getAbsolutePath() + File.separator + name);

				if (f.exists()) {
					return f;
				} else {
					throw new FileNotFoundException(
							"Unable to locate the file " + name
									+ " in directory " + dir.getAbsolutePath()
									+ " at a depth of " + depth);
				}
			} else {
				File[] allFiles = dir.listFiles();
				for (File f : allFiles) {
					String fName = f.getName();
					if (Pattern.matches(name, fName)) {
						return f;
					}
				}

			}
		} else {
			File[] listFiles = dir.listFiles();
			for (int i = 0; i < listFiles.length; i++) {
				if (listFiles[i].isDirectory()) {
					try {
						return getFileToSearch(listFiles[i], name, depth - 1);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

		throw new FileNotFoundException("Unable to locate the file " + name
				+ " in directory " + dir.getAbsolutePath() + " at a depth of "
				+ depth);

	}

	private long getMaxWaitTimeInMillis() {
		long maxWaitInMillis = 0;
		// Only the words second, minute and hour are recognized, in any case; any other unit, such
		// as "seconds", leaves the result at 0. A null unit throws NullPointerException.
		if (maxwaitunit.equalsIgnoreCase("second"))
			maxWaitInMillis = maxwait * CISConstants.SECOND_TO_MILLISECOND_CONVERSION_FACTOR;
		else if (maxwaitunit.equalsIgnoreCase("minute"))
			maxWaitInMillis = maxwait * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;
		else if (maxwaitunit.equalsIgnoreCase("hour"))
			maxWaitInMillis = maxwait * CISConstants.HOUR_TO_MILLISECOND_CONVERSION_FACTOR;

		return maxWaitInMillis;
	}

	private void waitForNextRead() {
		long waitDurationInmillis = 0;
		if (checkeveryunit.equalsIgnoreCase("second"))
			waitDurationInmillis = checkevery * CISConstants.SECOND_TO_MILLISECOND_CONVERSION_FACTOR;
		else if (checkeveryunit.equalsIgnoreCase("minute"))
			waitDurationInmillis = checkevery * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;
		else if (checkeveryunit.equalsIgnoreCase("hour"))
			waitDurationInmillis = checkevery * CISConstants.HOUR_TO_MILLISECOND_CONVERSION_FACTOR;
		try {
			Thread.sleep(waitDurationInmillis);
		} catch (InterruptedException e) {
			// An interrupted sleep is ignored and the next round starts early.
			;
		}
	}

	/**
	 * @param filename
	 *            the filename to set
	 */
	public void setFilename(String filename) {
		this.filename = filename;
	}

	/**
	 * @param failonerror
	 *            the failonerror to set
	 */
	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}

	/**
	 * @param verbose
	 *            the verbose to set
	 */
	public void setVerbose(boolean verbose) {
		this.verbose = verbose;
	}

	
	/**
	 * @param filenameregex
	 *            the filenameregex to set
	 */
	public void setIsfilenameregex(boolean filenameregex) {
		this.isfilenameregex = filenameregex;
	}

	/**
	 * @param dir
	 *            the dir to set
	 */
	public void setDir(File dir) {
		this.dir = dir;
	}

	/**
	 * @param match
	 *            the match to set
	 */
	public void setMatch(String match) {
		this.match = match;
	}

	/**
	 * @param depth
	 *            the depth to set
	 */
	public void setDepth(int depth) {
		this.depth = depth;
	}

	/**
	 * @param checkeveryunit
	 *            the checkeveryunit to set
	 */
	public void setCheckeveryunit(String checkeveryunit) {
		this.checkeveryunit = checkeveryunit;
	}

	/**
	 * @param checkevery
	 *            the checkevery to set
	 */
	public void setCheckevery(int checkevery) {
		this.checkevery = checkevery;
	}

	/**
	 * @param count
	 *            the count to set
	 */
	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * @param maxwaitunit
	 *            the maxwaitunit to set
	 */
	public void setMaxwaitunit(String maxwaitunit) {
		this.maxwaitunit = maxwaitunit;
	}

	/**
	 * @param maxwait
	 *            the maxwait to set
	 */
	public void setMaxwait(int maxwait) {
		this.maxwait = maxwait;
	}

	public static void main(String args[]) {
		LineMatcher lmt = new LineMatcher();
		lmt.setCheckevery(40);
		lmt.setCheckeveryunit("seconds");
		lmt.setCount(1);
		lmt.setDepth(0);
		lmt.setDir(new File("c:/tmp"));
		lmt.setFilename("nohup.txt");
		lmt.setIsfilenameregex(false);
		lmt
				.setMatch(".*Terracotta Server instance has started up .* successfully, and is now ready for work.*");
		lmt.setMaxwait(100);
		lmt.setMaxwaitunit("seconds");
		lmt.setProject(new Project());
		lmt.execute();

	}
}

/*
 * Ant task that waits until a regular expression matches at least minCount lines of a log file
 * written at or after a given timestamp, or until a maximum wait runs out. execute locates the
 * file with getFileToMatch and rereads it from the start each round. It skips lines stamped before
 * searchStartTime, counts full-line matches in the rest, and sleeps through waitForNextRead
 * between rounds. Both durations come from a count plus a unit word. If the count is still short
 * at the deadline, the build fails only when failonerror is set; otherwise a message is printed.
 */
package com.wm.cis.ant.taskdefs;

import com.wm.cis.constants.CISConstants;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.LineIterator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class CustomLineMatcher extends Task {

	private File dir = null;

	private String filename = null;

	private String match = null;

	private boolean failonerror = false;

	private String checkeveryunit = null;

	private int depth = 0;

	private int checkevery = 0;

	private String maxwaitunit = null;

	private int maxwait = 0;

	private int minCount = 0;

	private String searchStartTime = null;

	public static final String TASK_NAME = "linematcher";

	public static final String TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public void execute() {
		long startTime = System.currentTimeMillis();
		// The deadline is fixed once; an unrecognised maxwaitunit yields 0, so the loop then runs
		// a single round.
		long endTime = startTime + getMaxWaitTimeInMillis();
		int matchCount = 0;
		do {
			System.out
					.println("starting another round of match as " + matchCount
							+ " != " + minCount);
			// Each round rescans the whole file, so the count restarts instead of adding to the
			// previous round's total.
			matchCount = 0;
			LineIterator li = null;
			try {
				File fileToSearch = getFileToMatch(dir, filename, depth);
				if (!fileToSearch.exists()) {
					System.out.println("could not find the file "
							+ fileToSearch.getAbsolutePath());
				}
				System.out.println("no. of times to match = " + minCount
						+ " in file " + fileToSearch.getAbsolutePath());
				li = FileUtils.lineIterator(fileToSearch);
			} catch (IOException e) {
				throw new BuildException(e);
			}
			SimpleDateFormat searchStartFormat = new SimpleDateFormat(TIMESTAMP_FORMAT);
			Date sStartTime = null;

			try {
				sStartTime = searchStartFormat.parse(searchStartTime);

			} catch (ParseException e) {

				throw new BuildException(e);
			}
			// Lines stamped before searchStartTime, and lines that do not begin with a 19-character
			// timestamp in TIMESTAMP_FORMAT, are skipped. The first line at or after it is
			// tested and ends this loop.
			while (li.hasNext()) {

				String line = li.nextLine();
				line = line.trim();
				// The 19 characters match the length of TIMESTAMP_FORMAT; a shorter line is passed
				// to the parser whole.
				String time = line.substring(0, Math.min(19, line.length()));
				SimpleDateFormat sdf = new SimpleDateFormat(TIMESTAMP_FORMAT);
				Date actualTime = null;
				try {
					actualTime = sdf.parse(time);

				} catch (ParseException e) {

					e.printStackTrace();
				}
				if (null == actualTime || actualTime.compareTo(sStartTime) < 0) {

					continue;
				} else {
					// Pattern.matches needs the whole trimmed line to match, so a pattern aimed at
					// part of a line must allow surrounding text, as the leading .* in main does.
					if (Pattern.matches(match, line)) {
						matchCount++;

					}
				}

				break;

			}
			// Every line after the first qualifying one is tested whatever its own timestamp, or
			// lack of one.
			while (li.hasNext()) {

				String line = li.nextLine();
				line = line.trim();

				if (Pattern.matches(match, line)) {
					matchCount++;
				}
			}
			LineIterator.closeQuietly(li);
			// Sleeping only when short avoids a delay after success; the deadline is checked only
			// after a round, so the last sleep can run past it.
			if (matchCount < minCount) {
				waitForNextRead();
			}
		} while (matchCount < minCount
				&& System.currentTimeMillis() < endTime);
		if (matchCount < minCount) {
			// we were not able to match the specified number of times in the
			// specified time
			if (failonerror) {
				throw new BuildException(
						"Specified message was not found the required no. of times even after waiting for "
								+ maxwait + maxwaitunit);
			}
			System.out
					.println("Specified message was not found the required no. of times even after waiting for "
							+ maxwait + maxwaitunit);
		} else {
			System.out.println("match found by linematcher");
		}
	}

	// use recursion to find the file to match
	private File getFileToMatch(File dir, String name, int depth)
			throws FileNotFoundException {

		// At depth 0 the file must sit directly in dir.
		if (depth == 0) {
			File f = new File(dir.getAbsolutePath() + File.separator + name);
			if (f.exists()) {
				return f;
			} else {
				throw new FileNotFoundException("Unable to locate the file "
						+ name + " in directory " + dir.getAbsolutePath()
						+ " at a depth of " + depth);
			}
		}

		// Above depth 0 only subdirectories are searched, each with depth reduced by one, so depth
		// 1 finds name in an immediate subdirectory but not in dir itself; the first subdirectory
		// that yields the file wins.
		File[] listFiles = dir.listFiles();
		File result = null;
		for (int i = 0; i < listFiles.length; i++) {
			if (listFiles[i].isDirectory()) {
				try {

					result = getFileToMatch(listFiles[i], name, depth - 1);
					return result;
				} catch (Exception e) {

					// A miss in one subdirectory is printed and the search moves on to the next
					// sibling.
					e.printStackTrace();
				}
			}
		}
		throw new FileNotFoundException("Unable to locate the file " + name
				+ " in directory " + dir.getAbsolutePath() + " at a depth of "
				+ depth);

	}

	private long getMaxWaitTimeInMillis() {
		long maxWaitInMillis = 0l;
		// Units are compared case-insensitively with the singular words; "seconds", as used in
		// main, matches none of them and gives 0.
		if (maxwaitunit.equalsIgnoreCase("second")) {
			maxWaitInMillis = maxwait * CISConstants.SECOND_TO_MILLISECOND_CONVERSION_FACTOR;
		} else if (maxwaitunit.equalsIgnoreCase("minute")) {
			maxWaitInMillis = maxwait * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;
		} else if (maxwaitunit.equalsIgnoreCase("hour")) {
			maxWaitInMillis = maxwait * CISConstants.HOUR_TO_MILLISECOND_CONVERSION_FACTOR;
		}
		return maxWaitInMillis;
	}

	private void waitForNextRead() {
		long waitDurationInmillis = 0l;
		if (checkeveryunit.equalsIgnoreCase("second")) {
			waitDurationInmillis = checkevery * CISConstants.SECOND_TO_MILLISECOND_CONVERSION_FACTOR;
		} else if (checkeveryunit.equalsIgnoreCase("minute")) {
			waitDurationInmillis = checkevery * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR;
		} else if (checkeveryunit.equalsIgnoreCase("hour")) {
			waitDurationInmillis = checkevery * CISConstants.HOUR_TO_MILLISECOND_CONVERSION_FACTOR;
		}
		try {
			// An interrupt only shortens this sleep; the polling loop carries on.
			Thread.sleep(waitDurationInmillis);
		} catch (InterruptedException e) {
			// ignore
		}
	}

	public void setSearchStartTime(String searchStartTime) {
		this.searchStartTime = searchStartTime;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public void setFailonerror(boolean failonerror) {
		this.failonerror = failonerror;
	}

	public void setDir(File dir) {
		this.dir = dir;
	}

	public void setMatch(String match) {
		this.match = match;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

	public void setCheckeveryunit(String checkeveryunit) {
		this.checkeveryunit = checkeveryunit;
	}

	public void setCheckevery(int checkevery) {
		this.checkevery = checkevery;
	}

	public void setMinCount(int minCount) {
		this.minCount = minCount;
	}

	public void setMaxwaitunit(String maxwaitunit) {
		this.maxwaitunit = maxwaitunit;
	}

	public void setMaxwait(int maxwait) {
		this.maxwait = maxwait;
	}

	/**
	 * Because both units here are "seconds", the wait and the interval come out as 0, so execute
	 * makes one pass over d:/test/server.txt and reports whether three matches were found.
	 */
	public static void main(String[] args) {

		CustomLineMatcher lmt = new CustomLineMatcher();
		lmt.setCheckevery(40);
		lmt.setCheckeveryunit("seconds");
		lmt.setMinCount(3);
		lmt.setDepth(0);
		lmt.setDir(new File("d:/test"));
		lmt.setFilename("server.txt");
		lmt.setMatch(".* com.wm.dd.jdbc.oraclebase.BaseSQLException");
		lmt.setMaxwait(50);
		lmt.setMaxwaitunit("seconds");
		lmt.setSearchStartTime("2010-08-24 18:17:20");
		lmt.setProject(new Project());
		lmt.execute();

	}
}

/*
 * Ant task that reads the free space of a volume and compares it with error and warning thresholds
 * given in GB, MB or KB, with MB as the default. execute requires at least one threshold and
 * converts both to kilobytes through convertThresholdToKb. It then fails the build when free space
 * is below the error threshold, or prints to standard error when it is below the warning
 * threshold.
 */
package com.wm.cis.ant.taskdefs;

import java.io.IOException;

import org.apache.commons.io.FileSystemUtils;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.Task;

public class CheckDiskSpace extends Task {

	public static final String TASK_NAME = "checkDiskSpace";

	private static final String UNIT_GB = "GB";

	private static final String UNIT_MB = "MB";

	private static final String UNIT_KB = "KB";

	private static final int CONVERT_MB_TO_KB = 1024;

	private static final int CONVERT_GB_TO_KB = 1048576; // (1024*1024)

	private String path = null;

	private String unit = UNIT_MB; // GB, MB, KB

	private String errorThreshold = null;

	private String warnThreshold = null;

	public CheckDiskSpace() {
		super();

	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public void setErrorThreshold(String errorThreshold) {
		this.errorThreshold = errorThreshold;
	}

	public void setWarnThreshold(String warnThreshold) {
		this.warnThreshold = warnThreshold;
	}

	public void execute() throws BuildException {

		long freeSpaceKb = 0; // excludes used space

		long errorThresholdInKb = 0;

		long warnThresholdInKb = 0;

		// The task fails here only when both thresholds are unset; one threshold alone is enough,
		// and the missing one becomes 0.
		if (null == errorThreshold && null == warnThreshold) {
            throw new BuildException("Invalid errorThreshold "
                    + errorThreshold + " or/and warnThreshold "
                    + warnThreshold + ". Expected an Integer > 0");
		}
		try {
			// A failure reading free space arrives as an IOException and is wrapped in a
			// BuildException; a non-numeric threshold instead raises NumberFormatException from
			// Integer.parseInt, which this catch does not handle.
			freeSpaceKb = FileSystemUtils.freeSpaceKb(path);
			errorThresholdInKb = convertThresholdToKb(errorThreshold);
			warnThresholdInKb = convertThresholdToKb(warnThreshold);
		} catch (IOException e) {
			throw new BuildException("Error while calculating free space "
					+ e.getMessage());
		}
		// The first true branch wins. A threshold left unset counts as 0, so it never fails or warns.
		// Free space equal to both thresholds matches no branch and prints nothing.
		if (freeSpaceKb < errorThresholdInKb) {
            throw new BuildException("Volume:" + path + " free space(kb):"
					+ freeSpaceKb + " is below ErrorThreshold(kb):"
					+ Long.toString(errorThresholdInKb));
		} else if (freeSpaceKb < warnThresholdInKb) {
			System.err.println("Volume:" + path + " free space(kb):"
					+ freeSpaceKb + " is below WarnThreshold(kb):"
					+ Long.toString(warnThresholdInKb));
		} else if (freeSpaceKb > errorThresholdInKb) {
			System.out.println("Volume: " + path + " free space(kb):"
					+ freeSpaceKb + " is more than ErrorThreshold(kb):"
					+ Long.toString(errorThresholdInKb));
		} else if (freeSpaceKb > warnThresholdInKb) {
			System.out.println("Volume: " + path + " free space(kb):"
					+ freeSpaceKb + " is more than WarnThreshold(kb):"
					+ Long.toString(warnThresholdInKb));
		}

	}

	private long convertThresholdToKb(String threshold) {
		// A null threshold returns 0 before the unit is checked, so an invalid unit only fails
		// once that threshold is set.
		if (null == threshold) {
			return 0;
		}
		if (unit.equalsIgnoreCase(UNIT_GB)) {
			// Casting to long before multiplying keeps large values from overflowing int: 5 GB
			// becomes 5 * 1048576 = 5242880 KB.
			return (long) Integer.parseInt(threshold) * CONVERT_GB_TO_KB;
		} else if (unit.equalsIgnoreCase(UNIT_MB)) {
			return (long) Integer.parseInt(threshold) * CONVERT_MB_TO_KB;
		} else if (unit.equalsIgnoreCase(UNIT_KB)) {
			return Integer.parseInt(threshold);
		}
        throw new BuildException("Invalid unit. Only MB, KB, GB are valid values for unit");
    }

	/**
	 * With unit MB the error threshold 225000 becomes 230400000 KB and the warning threshold
	 * 200000 becomes 204800000 KB; because the warning value is the lower one, any free space
	 * below it already takes the error branch first.
	 */
	public static void main(String[] args) {
        CheckDiskSpace cds = new CheckDiskSpace();
		cds.setUnit("MB");
		cds.setPath("C:\\");
		cds.setErrorThreshold("225000");
		cds.setWarnThreshold("200000");
		cds.setProject(new Project());
		cds.execute();

	}
}

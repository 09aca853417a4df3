/*
 * Stand-in for the ALF summary Ant task, which is not in this code base and no registry serves.
 * See README, "Stand-ins". No caller sets an attribute on it or reads a result: it only reports
 * that it ran.
 */
package com.wm.alf.ant.taskdefs;

import org.apache.tools.ant.Task;

public class GenerateALFSummary extends Task {

    public void execute() {
        log("generateALFSummary: no ALF results to summarise");
    }
}

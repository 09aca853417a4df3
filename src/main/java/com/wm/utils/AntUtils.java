package com.wm.utils;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.tools.ant.DefaultLogger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

/**
 * Runs Ant build files in this JVM.
 */
public class AntUtils {

    private AntUtils() {
    }

    public static void executeAntTarget(String buildFile) {
        executeAntTarget(buildFile, null, null);
    }

    /**
     * Runs the target (the default target when null) of the build file with the given user
     * properties, printing the build log. A failed build throws its BuildException.
     */
    public static void executeAntTarget(String buildFile, Hashtable userProperties, String target) {
        File file = new File(buildFile);
        Project project = new Project();
        DefaultLogger logger = new DefaultLogger();
        logger.setOutputPrintStream(System.out);
        logger.setErrorPrintStream(System.err);
        logger.setMessageOutputLevel(Project.MSG_INFO);
        project.addBuildListener(logger);
        project.setUserProperty("ant.file", file.getAbsolutePath());
        if (null != userProperties) {
            Enumeration keys = userProperties.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                project.setUserProperty(key, String.valueOf(userProperties.get(key)));
            }
        }
        Throwable failure = null;
        project.fireBuildStarted();
        try {
            project.init();
            ProjectHelper.configureProject(project, file);
            project.executeTarget(null == target ? project.getDefaultTarget() : target);
        } catch (RuntimeException e) {
            failure = e;
            throw e;
        } finally {
            project.fireBuildFinished(failure);
        }
    }
}

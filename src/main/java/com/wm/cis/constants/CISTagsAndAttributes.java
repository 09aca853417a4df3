/*
 * Holds the string names shared by CIS configuration handling: XML element and attribute names,
 * token keys, and Ant-style ${...} placeholders built from several of those keys. Where they are
 * matched as DOM tag names the values are case-sensitive, so the casing here must match the XML
 * files exactly.
 */
package com.wm.cis.constants;

public class CISTagsAndAttributes {

    public static final String TAG_PROJECT = "project";

    public static final String TAG_TASK = "task";

    public static final String TAG_TASK_HOME = "task.home";

    public static final String TAG_TOKENS = "tokens";

    public static final String TAG_TRANSFER = "transfer";

    public static final String TAG_RESOURCE = "resource";

    public static final String TAG_INSTALL_SCRIPT = "install-script";

    public static final String TAG_PRE_STARTUP_SCRIPT = "pre-startup-script";

    public static final String TAG_STARTUP_SCRIPT = "startup-script";

    public static final String TAG_STOP_SCRIPT = "stop-script";

    /**
     * CISConstants.setDefaultTransferNodes finds the first element with this name in
     * DefaultTransferConfig.xml and keeps its child named by TAG_TRANSFER as the default
     * main-to-remote transfer.
     */
    public static final String TAG_MAIN_CIS_TO_REMOTE_CIS = "Main-cis-to-Remote-cis";

    /**
     * Read the same way for the default remote-to-main transfer; if no such element exists,
     * item(0) yields null before the child lookup.
     */
    public static final String TAG_REMOTE_CIS_TO_MAIN_CIS = "Remote-cis-to-Main-cis";

    public static final String TOKEN_PROJECT_NAME = "project.name";

    public static final String TOKEN_TASK_NAME = "task.name";

    public static final String TOKEN_MAIN_CIS_CONTROLLER = "main.cis.controller";

    public static final String TOKEN_LOCAL_CIS_START_TIME = "local.cis.start.time";

    public static final String TOKEN_TIME_TO_EXECUTE = "time.to.execute";

    public static final String TOKEN_TEST_STATISTICS = "test.statistics";

    public static final String TOKEN_PROJECTS_SUMMARY = "projects.summary";

    public static final String TOKEN_TASKS_FAILURE_REASON = "tasks.failure.reason";

    public static final String TOKEN_TEST_RESULT = "test.result";

    public static final String TOKEN_REPORT_FOLDER_PATH = "report.folder.path";

    public static final String TOKEN_LOG_FOLDER_PATH = "log.folder.path";

    public static final String TOKEN_LOG_REPORT_FOLDER_NAME = "log.report.folder.name";

    public static final String TOKEN_PRODUCT_NAME = "product.name";

    public static final String ATTRIBUTE_RESOURCE_CHECKSIZE = "checksize";

    public static final String ATTRIBUTE_RESOURCE_FROM = "from";

    public static final String ATTRIBUTE_RESOURCE_TO = "to";

    public static final String ATTRIBUTE_NAME = "name";

    public static final String ATTRIBUTE_NODE_NAME = "nodeName";

    public static final String ATTRIBUTE_DEPENDS = "depends";

    public static final String ATTRIBUTE_MACHINE_NAME = "machinename";

    public static final String ATTRIBUTE_TRANSFER_DEFAULT = "transferDefault";

    public static final String ATTRIBUTE_TIMEOUT_IN_MINUTES = "timeoutInMin";

    /**
     * The same comma that CISProperties.getProductsToExecute splits on, though that method uses
     * its own literal.
     */
    public static final String MULTIPLE_ENTRIES_SEPARATOR = ",";

    /**
     * Each placeholder wraps a token key in ${ }, so this one is TOKEN_LOG_REPORT_FOLDER_NAME
     * inside those braces; keep each pair in step when renaming either.
     */
    public static final String ANT_PROPERTY_LOG_REPORT_FOLDER_NAME = "${log.report.folder.name}";

    /**
     * Wraps the same text as TAG_TASK_HOME, not a TOKEN_ constant.
     */
    public static final String ANT_PROPERTY_REMOTE_TASK_HOME = "${task.home}";

    public static final String ANT_PROPERTY_TASK_NAME = "${task.name}";

    public static final String ANT_PROPERTY_PROJECT_NAME = "${project.name}";
    
    public static final String TOKEN_LOCAL_CIS_HOME = "local.cis.home";
    
    public static final String TOKEN_CIS_URL = "cis.url";
    
    public static final String ANT_PROPERTY_LOCAL_CIS_HOME = "${local.cis.home}";

    public static final String ANT_PROPERTY_PRODUCT_NAME = "${product.name}";
    
    public static final String ANT_PROPERTY_MAIN_CIS_HOME = "${main.cis.home}";

    public static final String TASK_NAME_STAF = "staf";

}

/*
 * Serves CIS settings from two properties files: cis.properties, at the path CISConstants sets,
 * and an optional user.properties in the local task home whose values win in every lookup except
 * the version. Every getter and setProperty call initialize first, so both files are read from
 * disk again on each access. The user set is rebuilt from scratch each time, while the CIS set is
 * replaced only when its read succeeds. CISConstants.LOCAL_TASK_HOME and CIS_PROPERTIES_FILE_PATH
 * must be set before the first call, as CISConstants.initializeVariables does.
 */
package com.wm.cis.constants;

import com.wm.cis.exception.CISException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 * CISProperties are obtained from a properties file cis.properties which is
 * expected to be in the $CIS_HOME/conf directory.
 */
public class CISProperties {
    /**
     * Only static members are used, so no instance is created.
     */
    private CISProperties() {
    }

    /**
     * Rebuilt from disk by every initialize call, so the getters see file edits made while
     * running. A read that fails keeps the last one that worked.
     */
    private static Properties cisProperties = new Properties();

    /**
     * Null until the first initialize call, then a fresh set on each call, empty when
     * user.properties is absent; any key found here overrides the same key in cisProperties.
     */
    private static Properties userProperties = null;
    
    /** Maximum Backup Count - The maximum number of folders to backup in log and report directories **/
    public static final String MAX_BACKUP_COUNT = "max.backup.count";

    /**
     * Read by getJettyPort, whose value CISConstants.getCISURL appends to the controller address
     * as the port.
     */
    public static final String JETTY_PORT = "jetty.port";

    public static final String CIS_SCHEDULED_TIME = "cis.scheduled.time";

    public static final String PRODUCT_SCHEDULED_TIME = "product.scheduled.time";

    public static final String PRODUCT_EMAIL_USER = "product.email.user";

    public static final String PRODUCT_EMAIL_PASS = "product.email.pass";

    public static final String PRODUCT_EMAIL_HOST = "product.email.host";

    public static final String PRODUCT_EMAIL_FOLDER = "product.email.folder";

    public static final String PRODUCT_EMAIL_SUBJECT_TO_SEARCH = "product.email.subject.to.search";

    public static final String ALL_PRODUCTS = "all.products";

    public static final String PRODUCTS_TO_EXECUTE = "products.to.execute";

    public static final String EXECUTE_PRODUCTS_IN_SEQUENCE = "execute.products.in.sequence";

    public static final String CIS_VERSION = "cis.version";
    
    public static final String FTP_SERVER = "ftpServer";
    
    public static final String FTP_UPDATE_FOLDER = "ftpUpdateFolder";
    
    public static final String FTP_USER = "ftpUser";
    
    public static final String FTP_PASS = "ftpPass";
    /**
     * Initializes the CISProperties with the cis.properties and user.properties
     * 
     */
    public static void initialize() {
       readUserProperties();
       readCISProperties();
    }

    private static void readUserProperties() {
        // Replaced before the existence check, so a user.properties deleted while running stops
        // overriding on the next call.
        userProperties = new Properties();
        // Fetch any user properties - defaults to an empty properties
        File userFile = new File(CISConstants.LOCAL_TASK_HOME + File.separator + "user.properties");
        if (userFile.exists()) {
            FileInputStream fis;
            try {
                fis = new FileInputStream(CISConstants.LOCAL_TASK_HOME + File.separator
                        + "user.properties");
                // If loading fails part way, the keys read before the error stay in the new set
                // and the error is only printed.
                userProperties.load(fis);
                fis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }            
        } 
        
    }

    private static void readCISProperties() {
        Properties properties = new Properties();
        FileInputStream fis;
        try {
            // If cis.properties is missing or unreadable, the error is printed and the defaults
            // of the last good read stay, empty before any. Getters then return null or fail
            // while parsing, and setProperty does not write a file of only its own key.
            fis = new FileInputStream(CISConstants.CIS_PROPERTIES_FILE_PATH);
            properties.load(fis);
            fis.close();
            cisProperties = properties;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Returns maximum number of backups
     */
    public static int getMaxBackupCount() {
        initialize();
        String val = userProperties.getProperty(MAX_BACKUP_COUNT);
        if (null == val) {
            val = cisProperties.getProperty(MAX_BACKUP_COUNT);
        }
        // Integer.parseInt throws NumberFormatException when the key is missing from both files
        // (null) or is not a plain integer; a user value of 5 wins over a file value of 10 and
        // yields 5.
        return Integer.parseInt(val);
    }

    public static int getJettyPort() {
        initialize();
        String val = userProperties.getProperty(JETTY_PORT);
        if (null == val) {
            val = cisProperties.getProperty(JETTY_PORT);
        }
        // Same lookup as getMaxBackupCount: the user value if set, otherwise cis.properties,
        // parsed as an int.
        return Integer.parseInt(val);
    }
    
    public static String getFTPServer() {
    	initialize();
    	String val = userProperties.getProperty(FTP_SERVER);
    	if(null == val) {
    		val = cisProperties.getProperty(FTP_SERVER);
    	}
    	return val;
    }
    
    public static String getFTPUpdateFolder() {
    	initialize();
    	String val = userProperties.getProperty(FTP_UPDATE_FOLDER);
    	if(null == val) {
    		val = cisProperties.getProperty(FTP_UPDATE_FOLDER);
    	}
    	return val;
    }
    
    public static String getFTPUser() {
    	initialize();
    	String val = userProperties.getProperty(FTP_USER);
    	if(null == val) {
    		val = cisProperties.getProperty(FTP_USER);
    	}
    	
    	return val;
    }
    
    public static String getFTPPass() {
    	initialize();
    	String val = userProperties.getProperty(FTP_PASS);
    	if(null == val) {
    		val = cisProperties.getProperty(FTP_PASS);
    	}
    	return val;
    }
    
    public static String getCISScheduledTime() {
        initialize();
        String val = userProperties.getProperty(CIS_SCHEDULED_TIME);
        if (null == val) {
            val = cisProperties.getProperty(CIS_SCHEDULED_TIME);
        }
        return val;
    }

    /**
     * Returns the product names to run, from user.properties or else cis.properties; the key must
     * be set in one of them, since the value is used without a null check.
     */
    public static String[] getProductsToExecute() throws CISException {
        initialize();
        String val = userProperties.getProperty(PRODUCTS_TO_EXECUTE);
        if (null == val) {
            val = cisProperties.getProperty(PRODUCTS_TO_EXECUTE);
        }
        // The word All, in any letter case, hands the choice to CISUtilities.getAllProductNames
        // instead of a list.
        if (val.equalsIgnoreCase("All")) {
            return CISUtilities.getAllProductNames();
        }
        // StringUtils.split drops empty tokens and each name is then trimmed, so "a, b,,c " gives
        // a, b and c.
        String[] array = StringUtils.split(val, ",");
        String[] products = new String[array.length];
        for (int i = 0; i < array.length; i++) {
            products[i] = array[i].trim();
        }
        return products;
    }

    /*
     * Whenever any property has to be set, first call initialize() to read
     * from the user.properties, clear the cisProperties and set the property to
     * be stored.
     */
    public static void setProperty(String key, String value) {
        // Re-reading first means the write starts from the current file contents, so keys edited
        // on disk meanwhile are kept rather than replaced by an older copy.
        initialize();
        // Only the CIS set is changed and saved, so a key also present in user.properties keeps
        // reading the user value in every getter.
        cisProperties.setProperty(key, value);
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(CISConstants.CIS_PROPERTIES_FILE_PATH);
            // Properties.store rewrites the whole file from the loaded pairs, so comments and line
            // order of the file are lost; this header and a timestamp go at the top.
            cisProperties.store(fos, "Auto Saved by CIS on modifying the periodic execution time");
            fos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isExecuteProductsInSequence() {
        initialize();
        String val = userProperties.getProperty(EXECUTE_PRODUCTS_IN_SEQUENCE);
        if (null == val) {
            val = cisProperties.getProperty(EXECUTE_PRODUCTS_IN_SEQUENCE);
        }
        // Boolean.parseBoolean gives true only for the text true in any letter case; a missing key
        // or any other value means false.
        return Boolean.parseBoolean(val);
    }

    public static String getCISVersion() {
        initialize();
        // Unlike the other getters, user.properties cannot override the version.
        String val = cisProperties.getProperty(CIS_VERSION);
        return val;
    }
    private static String CIS_AUTO_TRIGGER_POLLING_INTERVAL = "cis.auto.trigger.polling.interval.minutes";
    private static final String CIS_AUTO_TRIGGER_SERVER = "cis.auto.trigger.poll.server";
    private static final String CIS_AUTO_TRIGGER_SANDBOX = "cis.auto.trigger.poll.sandbox";
    private static final String CIS_AUTO_TRIGGER_COMPONENTS = "cis.auto.trigger.poll.components";

    /**
     * Each auto-trigger getter returns the raw string, or null when neither file sets the key; the
     * interval is returned unparsed.
     */
    public static String getAutoTriggerPollingInterval() {
        initialize();
        String val = userProperties.getProperty(CIS_AUTO_TRIGGER_POLLING_INTERVAL);
        if (null == val) {
            val = cisProperties.getProperty(CIS_AUTO_TRIGGER_POLLING_INTERVAL);
        }
        return val;
    }

    public static String getAutoTriggerServer() {
        initialize();
        String val = userProperties.getProperty(CIS_AUTO_TRIGGER_SERVER);
        if (null == val) {
            val = cisProperties.getProperty(CIS_AUTO_TRIGGER_SERVER);
        }
        return val;
    }

    public static String getAutoTriggerSandbox() {
        initialize();
        String val = userProperties.getProperty(CIS_AUTO_TRIGGER_SANDBOX);
        if (null == val) {
            val = cisProperties.getProperty(CIS_AUTO_TRIGGER_SANDBOX);
        }
        return val;
    }

    public static String getAutoTriggerComponents() {
        initialize();
        String val = userProperties.getProperty(CIS_AUTO_TRIGGER_COMPONENTS);
        if (null == val) {
            val = cisProperties.getProperty(CIS_AUTO_TRIGGER_COMPONENTS);
        }
        return val;
    }

}

package com.wm.cis.constants;

import com.ibm.staf.STAFException;
import com.ibm.staf.STAFHandle;
import com.ibm.staf.STAFResult;
import com.wm.cis.exception.CISException;
import com.wm.cis.staf.CISStafUtility;
import com.wm.cis.timer.quartz.QuartzScheduler;
import com.wm.utils.XMLUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * This class holds all constants that are used in CIS APIs.
 */
public class CISConstants {

    /**
     * This is a private constructor - to prevent the class from being
     * instantiated.
     */
    private CISConstants() {

    }


    /** The os specific line separator. */
    public final static String lineSeparator = System.getProperty("line.separator");

    /**
     * The bytes use the platform default charset, so they match lineSeparator as this JVM writes
     * it.
     */
    public final static byte[] lineSeparatorByteArray = lineSeparator.getBytes();

    public final static int HOUR_TO_MINUTE_CONVERSION_FACTOR = 60;

    public final static int MINUTE_TO_SECOND_CONVERSION_FACTOR = 60;

    public final static int SECOND_TO_MILLISECOND_CONVERSION_FACTOR = 1000;

    /**
     * 60 * 60 * 1000 = 3,600,000 ms per hour. Multiplying this by a count of hours overflows int
     * beyond 596 hours.
     */
    public final static int HOUR_TO_MILLISECOND_CONVERSION_FACTOR = HOUR_TO_MINUTE_CONVERSION_FACTOR
            * MINUTE_TO_SECOND_CONVERSION_FACTOR * SECOND_TO_MILLISECOND_CONVERSION_FACTOR;

    /**
     * 60 * 1000 = 60,000 ms per minute.
     */
    public final static int MINUTE_TO_MILLISECOND_CONVERSION_FACTOR = MINUTE_TO_SECOND_CONVERSION_FACTOR
            * SECOND_TO_MILLISECOND_CONVERSION_FACTOR;

    /**
     * {0} and {1} are positional placeholders. {1} becomes the server query parameter of the
     * listing request.
     */
    public static final String SANDBOX_URL_FORMAT = "http://{0}/tools/admin.cgi?server={1}&filter=&action=listComponents&List=List";

    public static String NOT_SCHEDULED_MESSAGE = "Not Scheduled";

    /** Local Machine Name **/
    public static String MACHINE_NAME_LOCAL = "local";

    /**
     * Matches text produced by FOLDER_DATE_FORMAT: a four-digit year, then two-digit month, day,
     * hour and minute. The two must change together.
     */
    public static final String FOLDER_DATE_FORMAT_REGEX = "([\\d]{4}-[\\d]{2}-[\\d]{2}_[\\d]{2}-[\\d]{2})";

    public static final String FOLDER_DATE_FORMAT = "yyyy-MM-dd_HH-mm";

    public static final String DISPLAY_TIME_FORMAT = "dd-MMM-yyyy HH:mm";

    public static String LOCAL_CIS_START_TIME = null;

    public static String TEXT_FILE_EXTENSIONS = " TEXTEXT sh TEXTEXT xml TEXTEXT txt TEXTEXT log";

    public static String CRLF_INCLUDES = "**/*.sh, ,**/*.xml, **/*.txt, **/*.log";

    /** MAIN_CIS_CONTROLLER - Name of variable in STAF VAR Service */
    public static final String MAIN_CIS_CONTROLLER_VARIABLE_NAME = "MAIN_CIS_CONTROLLER";

    /** MAIN_CIS_HOME - Name of variable in STAF VAR Service */
    public static final String STAF_VARIABLE_MAIN_CIS_HOME = "MAIN_CIS_HOME";

    public static String STAF_ARCHITECTURE_64_BIT = "64-bit";

    /** IP Adress of the main CIS Machine */
    public static String MAIN_CIS_CONTROLLER = null;

    /**
     * Task and project statuses share the strings for waiting, started and finished, so a bare
     * status string does not tell which kind it came from. Comparisons need the exact text,
     * including the mixed-case phrases used for failures.
     */
    public static final String TASK_STATUS_WAITING_TO_START = "WAITING_TO_START";

    public static final String TASK_STATUS_DID_NOT_START = "Did Not Start";

    public static final String TASK_STATUS_STARTING = "STARTING";

    public static final String TASK_STATUS_FAILED_TO_START = "Failed During Startup";

    public static final String TASK_STATUS_STARTED = "STARTED";

    public static final String TASK_STATUS_WAITING_TO_STOP = "WAITING_TO_STOP";

    public static final String TASK_STATUS_FAILED_TO_STOP = "Failed While Stopping";

    public static final String TASK_STATUS_FINISHED = "FINISHED";

    public static final String PROJECT_STATUS_WAITING_TO_START = "WAITING_TO_START";

    public static final String PROJECT_STATUS_STARTED = "STARTED";

    public static final String PROJECT_STATUS_FINISHED = "FINISHED";

    public static final String TEST_RESULT_PASS = "PASS";

    public static final String TEST_RESULT_FAIL = "FAIL";

    public static final String TEST_RESULT_NONE = "";

    public static final String TEST_PASSED_STAF_VAR_SUFFIX = ".PASSED";

    public static final String TEST_FAILED_STAF_VAR_SUFFIX = ".FAILED";

    public static final String START_CIS_BATCH_FILE_NAME_WIN = "startCIS.bat";

    public static final String START_CIS_BATCH_FILE_NAME_UNIX = "startCIS.sh";

    public static final String START_CIS_REMOTE_ARGUMENT = "remote";

    public static final String START_CIS_LOCAL_ARGUMENT = "local";

    public static final String TEST_CONFIG_FILE_NAME = "TestConfig.xml";

    public static final String BEFORE_TEST_CONFIG_FILE_NAME = "BeforeTestConfig.xml";

    public static final String AFTER_TEST_CONFIG_FILE_NAME = "AfterTestConfig.xml";

    public static final String JETTY_STAF_HANDLE = "CIS_Jetty";

    /** Handle for STAF Local communication */
    public static final String LOCAL_STAF_HANDLE = "CIS_Local";

    /** Handle for STAF Remote communication */
    public static final String REMOTE_STAF_HANDLE = "CIS_Remote";

    public static final String DEFAULT_TRANSFER_CONFIG_FILE_NAME = "DefaultTransferConfig.xml";

    public static final String JAVA_CMD = "java";

    /**
     * Null until createStafHandle runs. readStafVariables submits its requests through it.
     */
    public static STAFHandle handle;

    /**
     * CIS Home Path - If CIS installation directory is C:/CIS, then
     * LOCAL_TASK_HOME would be C:/CIS.
     * This variable is initialized in initializeVariables from the
     * given local CIS home.
     **/
    public static String LOCAL_TASK_HOME = null;

    /**
     * Home path of the main CIS controller, read from the STAF system
     * variable MAIN_CIS_HOME.
     */
    public static String MAIN_CIS_HOME = null;

    public static String TEST_CONFIG_FILE_PATH = null;

    public static String BEFORE_TEST_CONFIG_FILE_PATH = null;

    public static String AFTER_TEST_CONFIG_FILE_PATH = null;

    public static Node DEFAULT_MAIN_CIS_TO_REMOTE_CIS_TRANSFER_NODE = null;

    public static Node DEFAULT_REMOTE_CIS_TO_MAIN_CIS_TRANSFER_NODE = null;

    public static String DEFAULT_TRANSFER_CONFIG_FILE_PATH = null;

    public static String CURRENT_REPORT_FOLDER_PATH = null;

    public static String CURRENT_LOG_FOLDER_PATH = null;

    public static String LOG_FOLDER_NAME = null;

    public static String PRODUCTS_RUNNING = "PRODUCTS_RUNNING";

    public static String CONF_FOLDER_PATH = null;

    public static String CIS_PROPERTIES_FILE_PATH = null;

    public static String PRODUCT_NAME = null;

    public static QuartzScheduler scheduler = null;

    public static String AUTO_UPDATE_FOLDER_NAME = "auto-update";
    
    public static String AUTO_UPDATE_TEMP_FOLDER_PATH = null;
    
    public static String LATEST_CIS_FILE = null;
    
    public static String READ_ME_FILE = null;
    
    public static String VERSION_PROPERTIES_FILE = null;
    

    /**
     * Order matters. DEFAULT_TRANSFER_CONFIG_FILE_PATH must be set before the transfer nodes are
     * parsed, and the STAF handle must exist before its variables are read.
     * CIS_PROPERTIES_FILE_PATH must be set before CISProperties.initialize reads it. A parse error
     * in the transfer configuration aborts before STAF registration.
     */
    public static void initializeVariables(String localCISHome, String handleName, String productName,
            String logFolderName) throws SAXException, IOException, InterruptedException, ParserConfigurationException {
    		PRODUCT_NAME = productName;
            /*
             * Set Local Task Home
             */
            LOCAL_TASK_HOME = localCISHome;
            // Ends with a separator, so file names are appended directly, as for cis.properties
            // below.
            CONF_FOLDER_PATH = localCISHome + File.separator + "conf" + File.separator;

            /*
             * Initialize DefaultTransferConfigFilePath based on CIS Location
             */
            DEFAULT_TRANSFER_CONFIG_FILE_PATH = localCISHome + File.separator + "conf" + File.separator
                    + "DefaultTransferConfig.xml";

            /*
             * Initialize
             * DEFAULT_MAIN_CIS_TO_REMOTE_CIS_TRANSFER_NODE -
             * DEFAULT_REMOTE_CIS_TO_MAIN_CIS_TRANSFER_NODE variables from
             * Transfer Configuration File
             */
            setDefaultTransferNodes();

            /*
             * Create STAF Handle on Startup of CIS module
             */
            createStafHandle(handleName, productName);
            // Without a log folder name, LOCAL_CIS_START_TIME and the log and report folder paths
            // stay null.
            if (null != logFolderName) {
                LOG_FOLDER_NAME = logFolderName;
                setLocalCISStartTime(logFolderName, productName);
                setLogAndReportFolderPath(logFolderName);
                System.out.println("log folder name is " + logFolderName);
            }
            CIS_PROPERTIES_FILE_PATH = CONF_FOLDER_PATH + "cis.properties";
            CISProperties.initialize();

            // A null product name leaves the three test configuration paths null.
            setTestConfigFilePath(productName);
            setAutoUpdateConstants();
    }
    
    /**
     * Needs LOCAL_TASK_HOME set first. If it is null, string concatenation starts every path with
     * "null".
     */
    public static void setAutoUpdateConstants(){
    	AUTO_UPDATE_TEMP_FOLDER_PATH = LOCAL_TASK_HOME + File.separator + AUTO_UPDATE_FOLDER_NAME + File.separator + "temp";
    	LATEST_CIS_FILE = AUTO_UPDATE_TEMP_FOLDER_PATH + File.separator + "CIS.zip";
    	READ_ME_FILE = AUTO_UPDATE_TEMP_FOLDER_PATH + File.separator + "ReadMe.txt";
    	VERSION_PROPERTIES_FILE = AUTO_UPDATE_TEMP_FOLDER_PATH + File.separator + "version.properties";
    }

    /**
     * Compute the local cis start time
     * @param logFolderName - log folder name
     * @param productName - product whose tests are going to be run
     */
    private static void setLocalCISStartTime(String logFolderName, String productName) {
        // Expects the start time, one separator character, then the product name. For example,
        // "start_Prod" with product "Prod" gives "start". The first occurrence is used. A name
        // lacking the product, or starting with it, makes substring throw
        // StringIndexOutOfBoundsException.
        int productNameIndex = logFolderName.indexOf(productName);
        LOCAL_CIS_START_TIME = logFolderName.substring(0, productNameIndex - 1);
        System.out.println("local cis start time is " + LOCAL_CIS_START_TIME);
    }

    /**
     * Set the test configuration file path based on the product name passed
     * @param productName - product to be tested
     */
    public static void setTestConfigFilePath(String productName) {
        if (null != productName) {
            TEST_CONFIG_FILE_PATH = LOCAL_TASK_HOME + File.separator + "resources" + File.separator + productName
                    + File.separator + TEST_CONFIG_FILE_NAME;
            BEFORE_TEST_CONFIG_FILE_PATH = LOCAL_TASK_HOME + File.separator + "resources" + File.separator
                    + productName + File.separator + BEFORE_TEST_CONFIG_FILE_NAME;
            AFTER_TEST_CONFIG_FILE_PATH = LOCAL_TASK_HOME + File.separator + "resources" + File.separator + productName
                    + File.separator + AFTER_TEST_CONFIG_FILE_NAME;
        }
    }

    /**
     * Compute log and report folder path to be used in configuring the
     * transfers
     * 
     * @param logFolderName
     */
    private static void setLogAndReportFolderPath(String logFolderName) {
        CURRENT_REPORT_FOLDER_PATH = LOCAL_TASK_HOME + File.separator + "reports" + File.separator + logFolderName;

        CURRENT_LOG_FOLDER_PATH = LOCAL_TASK_HOME + File.separator + "logs" + File.separator + logFolderName;
    }

    /**
     * Create STAF Handle for communication
     * with Local STAF or Remote STAF
     */
    private static void createStafHandle(String handleName, String productName) {
        try {
            /*
             * Register with STAF, using an STAFHandle.
             * Raise exception if cannot register.
             */
            handle = new STAFHandle(handleName);
            // Only the local and Jetty handles publish the STAF system variables. Other handles
            // only read them below.
            if (handleName.equalsIgnoreCase(LOCAL_STAF_HANDLE)
                    || handleName.equalsIgnoreCase(JETTY_STAF_HANDLE)) {
                /* Set Product and Handle Name in STAF variables */
                CISStafUtility.setStafSystemVariables();
            }
        } catch (STAFException e) {
            // A STAF registration failure ends the JVM, using STAF's return code as the exit
            // status. A CISException is only printed, and start-up continues.
            System.out.println("Error registering with STAF, RC: " + e.rc);

            // STAF registration failed, so exit with its return code
            System.exit(e.rc);
        } catch (CISException e) {			
			e.printStackTrace();
		}

        /*
         * Read STAF Variables and store locally for later use
         */
        readStafVariables();
        System.out.println("main cis controller is :" + MAIN_CIS_CONTROLLER);
        System.out.println("main cis home is :" + MAIN_CIS_HOME);
    }

    /**
     * Read all Required STAF variables and Store Values in
     * Local Variables
     */
    private static void readStafVariables() {
        STAFResult stafResult;

        // Get Main CIS Controller
        stafResult = handle.submit2("local", "VAR", "GET SYSTEM VAR "
                + MAIN_CIS_CONTROLLER_VARIABLE_NAME);
        // Values come from the system pool of the local STAF VAR service, so they depend on this
        // machine's STAF setup.
        MAIN_CIS_CONTROLLER = stafResult.result;

        // Get Main CIS_Home
        stafResult = handle.submit2("local", "VAR", "GET SYSTEM VAR "
                + STAF_VARIABLE_MAIN_CIS_HOME);
        MAIN_CIS_HOME = stafResult.result;

    }

    /**
     * Initialize the Default Transfer NOdes
     * 
     * @throws SAXException
     * @throws IOException
     * @throws ParserConfigurationException
     */
    private static void setDefaultTransferNodes() throws SAXException, IOException, ParserConfigurationException {
        /* Parse the default transfer configuration file */
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
        dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document doc = db.parse(DEFAULT_TRANSFER_CONFIG_FILE_PATH);

        // Only the first element with each tag is used. Later occurrences in the file are ignored.
        NodeList transferNodeList = doc.getElementsByTagName(CISTagsAndAttributes.TAG_MAIN_CIS_TO_REMOTE_CIS);
        DEFAULT_MAIN_CIS_TO_REMOTE_CIS_TRANSFER_NODE = XMLUtils.getChildNodeByName(
                transferNodeList.item(0), CISTagsAndAttributes.TAG_TRANSFER);

        transferNodeList = doc.getElementsByTagName(CISTagsAndAttributes.TAG_REMOTE_CIS_TO_MAIN_CIS);

        DEFAULT_REMOTE_CIS_TO_MAIN_CIS_TRANSFER_NODE = XMLUtils.getChildNodeByName(
                transferNodeList.item(0), CISTagsAndAttributes.TAG_TRANSFER);
    }

    /**
     * Get CIS url
     */
    public static String getCISURL() {
    	// root URL is sufficient
    	return "http://" + CISConstants.MAIN_CIS_CONTROLLER + ":" + CISProperties.getJettyPort() ;
	}

    /**
     * Get CIS Executable based according to the OS family
     * @param machineName
     * @param cisHome
     * @throws CISException
     */
	public static String getCISExecutable(String machineName, String cisHome) throws CISException {
		// "/" is used on both OS families. For example, "C:/CIS" gives "C:/CIS/startCIS.bat" on
		// Windows, and the same home with startCIS.sh elsewhere.
		if(CISStafUtility.isWindowsMachine(machineName)) {
			return new StringBuilder().append(cisHome).append("/").append(START_CIS_BATCH_FILE_NAME_WIN).toString();
		} else {
			return new StringBuilder().append(cisHome).append("/").append(START_CIS_BATCH_FILE_NAME_UNIX).toString();
		}
	}
	
	public static String getFormattedDate(Date d) {
		// A new formatter is created per call because SimpleDateFormat is not thread-safe. "MMM"
		// gives the default locale's month abbreviation.
		SimpleDateFormat dstamp = new SimpleDateFormat(DISPLAY_TIME_FORMAT);
		return dstamp.format(d);
	}

}

package com.wm.cis.starter;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.constants.CISProperties;
import com.wm.cis.constants.CISUtilities;
import com.wm.cis.exception.CISException;
import com.wm.cis.timer.AutoTriggerTimerTask;
import com.wm.cis.timer.UpdateDownloaderTimerTask;
import com.wm.cis.timer.quartz.CISRunnerJob;
import com.wm.cis.timer.quartz.ProductCISRunnerJob;
import com.wm.cis.timer.quartz.QuartzScheduler;
import com.wm.cis.utils.MailTrigger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Properties;
import java.util.Timer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mortbay.jetty.Connector;
import org.mortbay.jetty.Server;
import org.mortbay.jetty.nio.SelectChannelConnector;
import org.mortbay.jetty.webapp.WebAppContext;
import org.quartz.SchedulerException;

public class JettyCISController 
{
	private JettyCISController()
	{
		
	}
	
  private static String AUTO_TRIGGER_POLLING_INTERVAL = "auto.trigger.polling.interval.minutes";
  
  private static final String AUTO_TRIGGER_SERVER = "auto.trigger.poll.server";
  
  private static final String AUTO_TRIGGER_SANDBOX = "auto.trigger.poll.sandbox";
  
  private static final String AUTO_TRIGGER_COMPONENTS = "auto.trigger.poll.components";
  
	private static File MAIN_CIS_LOG_FOLDER = null;
	
	private static Log log = LogFactory.getLog(JettyCISController.class);
		
	public static void main(String[] args) throws Exception
	{
	  CISConstants.initializeVariables(args[0], "CIS_Jetty", null, null);
	  
	  createMainCISLogFolder();
	  
    final String jetty_home = System.getProperty("jetty.home",CISConstants.LOCAL_TASK_HOME +  File.separator + "jetty");
    
    Server server = new Server();
    
    Connector connector = new SelectChannelConnector();
    
    connector.setPort(CISProperties.getJettyPort());
    
    server.setConnectors(new Connector[]{connector});
  
    WebAppContext webapp = new WebAppContext(  );
    
    webapp.setContextPath( "/" );
    
    String[] welcomeFiles = { "/webapp/index.jsp"};
    
    webapp.setWelcomeFiles(welcomeFiles);
    
    webapp.setWar(CISConstants.LOCAL_TASK_HOME);
    
    webapp.setDefaultsDescriptor(jetty_home + "/etc/webdefault.xml");
    
    webapp.setClassLoader(Thread.currentThread().getContextClassLoader());
    
    webapp.setParentLoaderPriority( true );
    
    server.setHandler( webapp );
    
    server.start();
   
    /************************************Start timers, triggers********************************************/
    
    startTimersAndTriggers();
    
    server.join();
    
    CISConstants.scheduler.shutdown();
    
	}
	
	/**
	 * Starts timers and triggers: 
	 * @throws Exception 
	 */
	private static void startTimersAndTriggers() throws Exception
	{
		/* Start update downloader timer, which runs every 24 hrs */
		startUpdateDownloaderTimer();
	
		/* Creates a scheduled job for the Full CIS (runs all the products to execute) */
		scheduleCISTimer();
		
		/* Creates scheduled jobs (if any) for each product */
		scheduleProductTimers();
		
		/* Starts email triggers if any for each product */
		startProductMailTrigger();
		
		/* Starts Quartz scheduler */
	  CISConstants.scheduler.start();
	  
	  /* Starts auto trigger which will check if any new build available for entire Full CIS */
	  startCISAutoTriggerTimer();
	  
	  /* Starts auto triggers for each product which will check if any new build available for that product */
	  startProductAutoTriggerTimer();
	}
	
	/**
	 * Starts a auto trigger timer for Full CIS to check if any new build available
	 */
	private static void startCISAutoTriggerTimer() 
	{
    String pollIntervalMin = CISProperties.getAutoTriggerPollingInterval();
    String server = CISProperties.getAutoTriggerServer();
    String sandbox = CISProperties.getAutoTriggerSandbox();
    String components = CISProperties.getAutoTriggerComponents();
		
    if(null == pollIntervalMin || null == server || null == sandbox || null == components)
    {
    	log.info("Auto Trigger not configured for FULL CIS");
    	return;
    }

    int pollInterval = Integer.parseInt(pollIntervalMin);
    
		Timer t = new Timer();
		  
	  AutoTriggerTimerTask attt = new AutoTriggerTimerTask(null, sandbox, server, components);

	  t.schedule(attt,0, pollInterval * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR);
	}

	/**
	 * Starts a mail trigger for each product
	 */
	private static void startProductMailTrigger() throws CISException
	{
		String[] allProducts = CISUtilities.getAllProductNames();
		
		if(null != allProducts)
		{
			for(int i = 0; i < allProducts.length; i++)
			{
				String prodName = allProducts[i];
		    
		    String emailUser = getProductProperty(prodName, "product.email.user");
		    String emailPass = getProductProperty(prodName, "product.email.pass");
		    String emailHost = getProductProperty(prodName, "product.email.host");
		    String emailSubjectToSearch =  getProductProperty(prodName, "product.email.subject.to.search");
		    String emailFolder =  getProductProperty(prodName, "product.email.folder");
        
		    if(null == emailUser || null == emailPass || null == emailHost || null == emailSubjectToSearch )
		    {
		    	log.info("No email trigger configured for product: "+prodName);
		    	continue;
		    }
		    		    	
		    MailTrigger mt = new MailTrigger(emailUser, emailPass, emailHost, emailSubjectToSearch, emailFolder,prodName);
		    
		    mt.start();
			}
		}
		else
		{
			log.info("No product found in resources folder for creating product specific timers");
		}

	}
	
	/**
	 * Creates a folder logs/MAIN_CIS under MAIN_CIS_HOME
	 */
	public static void createMainCISLogFolder()
	{
		MAIN_CIS_LOG_FOLDER = new File(	CISConstants.MAIN_CIS_HOME + File.separator + "logs" + File.separator + "MAIN_CIS");
		MAIN_CIS_LOG_FOLDER.mkdirs();
	}
	
	/**
	 * Creates a file stdout.txt in the main CIS log folder
	 * @return File - The newly created file
	 */
	public static File getMainCISStdOutFile()
	{
		File stdOutFile = new File(MAIN_CIS_LOG_FOLDER.getAbsolutePath() + File.separator + "stdout.txt");
		
		try
		{
			stdOutFile.createNewFile();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return stdOutFile;
	}
	
	/**
	 * Creates a file stderr.txt in the main CIS log folder
	 * @return File - The newly created file
	 */
	public static File getMainCISStdErrFile()
	{
		File stdErrFile = new File(MAIN_CIS_LOG_FOLDER.getAbsolutePath() + File.separator + "stderr.txt");
		
		try
		{
			stdErrFile.createNewFile();
		} 
		catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return stdErrFile;
	}
	
	/**
	 * Starts a timer for update downloader
	 */
	private static void startUpdateDownloaderTimer()
	{
		long oneDayPeriod = 24 * CISConstants.HOUR_TO_MILLISECOND_CONVERSION_FACTOR; //24 hrs
		Timer t = new Timer();
		  
	  UpdateDownloaderTimerTask udtt = new UpdateDownloaderTimerTask();

	  t.schedule(udtt,oneDayPeriod, oneDayPeriod);
	}
	
	/**
	 * Starts auto trigger timers for each product
	 * @throws IOException
	 * @throws CISException
	 */
	private static void startProductAutoTriggerTimer() throws IOException, CISException
	{
		String[] productsToExecute = CISProperties.getProductsToExecute();
		
		if(null != productsToExecute)
		{
			for(int i = 0; i < productsToExecute.length; i++)
			{
				String prodName = productsToExecute[i];

				String pollIntervalMin = getProductProperty(prodName, AUTO_TRIGGER_POLLING_INTERVAL);
		    String server = getProductProperty(prodName, AUTO_TRIGGER_SERVER);
		    String sandbox = getProductProperty(prodName, AUTO_TRIGGER_SANDBOX);
		    String components = getProductProperty(prodName, AUTO_TRIGGER_COMPONENTS);
		    
		    if(null == pollIntervalMin || null == server || null == sandbox || null == components)
		    {
		    	log.info("Auto Trigger not configured for product : "+prodName);
		    	continue;
		    }
       
		    int pollInterval = Integer.parseInt(pollIntervalMin);
		    Timer t = new Timer();
				  
		    AutoTriggerTimerTask attt = new AutoTriggerTimerTask(prodName, sandbox, server, components);

		    t.schedule(attt,0, pollInterval * CISConstants.MINUTE_TO_MILLISECOND_CONVERSION_FACTOR);
			}
		}
		
	}
	
	/**
	 * Creates a scheduled job on quartz scheduler for executing the full CIS (all the products to execute)
	 * @throws Exception
	 */
	private static void scheduleCISTimer() throws Exception
	{
		if(null == CISConstants.scheduler)
		{
			CISConstants.scheduler = new QuartzScheduler();
		}
		
		CISConstants.scheduler.addCISRunnerJob(CISRunnerJob.class,CISProperties.getCISScheduledTime(), CISProperties.getProductsToExecute(),CISProperties.isExecuteProductsInSequence());

	}
	
	/**
	 * Creates a scheduled job on quartz scheduler for excecuting each product
	 * @throws SchedulerException
	 * @throws CISException
	 * @throws ParseException
	 */
	private static void scheduleProductTimers() throws SchedulerException, CISException, ParseException
	{
		if(null == CISConstants.scheduler)
		{
			CISConstants.scheduler = new QuartzScheduler();
		}
		
		String[] allProducts = CISUtilities.getAllProductNames();
		
		if(null != allProducts)
		{
			for(int i = 0; i < allProducts.length; i++)
			{
				String prodName = allProducts[i];
		    
		    String productScheduledTime = getProductProperty(prodName, "product.scheduled.time");
		    
		    if(null == productScheduledTime)
		    {
		    	log.info("No product specific scheduled time found for product: "+prodName);
		    	continue;
		    }
		    
		    CISConstants.scheduler.addProductRunnerJob(prodName, ProductCISRunnerJob.class, productScheduledTime);
			}
		}
		else
		{
			log.info("No product found in resources folder for creating product specific timers");
		}

	}
	
	/**
	 * Returns the value of the specified property for the specified product. It will look in the 
	 * user_prodname.properties file if that exists, otherwise in the user_prodname.xml file.
	 * @param prodName - Name of the product whose property value to fetch
	 * @param property - Name of property to fetch 
	 * @return - String - value of specified property specified for the specified product
	 */
	private static String getProductProperty(String prodName, String property) 
	{
		String prodPropFile = "user_"+prodName+".properties";
		
		File propFile = new File(CISConstants.LOCAL_TASK_HOME, prodPropFile);
		if(propFile.exists())
		{
			return getProductPropertyFromPropertiesFile(prodName, property);
		}
		else
		{
			return getProductPropertyFromXmlFile(prodName,property);
		}
	}

	/**
	 * Returns the value of the specified property for the specified product. It will look in 
	 * user_prodname.xml file.
	 * @param prodName - Name of the product whose property value to fetch
	 * @param property - Name of property to fetch 
	 * @return - String - value of specified property specified for the specified product
	 */
	private static String getProductPropertyFromXmlFile(String prodName, String property)
	{
		String userPropertiesXmlFilePath = "user_"+ prodName +".xml";
		
		try 
		{
			Properties p = CISUtilities.getGlobalPropertiesFromUserPropertiesXmlFile(new File(CISConstants.LOCAL_TASK_HOME, userPropertiesXmlFilePath));
			
			return p.getProperty(property);
			
		} 
		catch (Throwable e) 
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	private static String getProductPropertyFromPropertiesFile(String prodName, String property)
	{
		try
		{
			String prodPropFile = "user_"+prodName+".properties";
			FileInputStream fis = new FileInputStream(CISConstants.LOCAL_TASK_HOME + File.separator + prodPropFile);
			
			Properties p = new Properties();
			
			p.load(fis);
			fis.close();

			return p.getProperty(property);
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return null;
	}

}

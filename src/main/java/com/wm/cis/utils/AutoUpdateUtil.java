package com.wm.cis.utils;

import com.wm.cis.constants.CISConstants;
import com.wm.cis.constants.CISProperties;
import com.wm.utils.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.optional.ssh.Scp;

/**
 * 
 * <p>This class is used to download latest build from the update server</p>
 *
 */
public class AutoUpdateUtil {
	
	private static Log log = LogFactory.getLog("AutoUpdateUtil");
	
	public static boolean isNewCISBuildAvailable(String ftpUser,
			String ftpPass,String ftpServer,String ftpUpdateFolder) throws IOException{
		String localVersionPropFile =
			CISConstants.MAIN_CIS_HOME+File.separator+"version.properties";
		
		try{
			copyFTPFileToLocalMachine(ftpUser,ftpPass,ftpServer,ftpUpdateFolder,
					"version.properties",localVersionPropFile);
			Properties p = new Properties();		
			FileInputStream fis = new FileInputStream (localVersionPropFile);
			p.load(fis);
			String latestVersion  = p.getProperty("cis.version");					
			fis.close();		
			File f = new File(localVersionPropFile);
			f.delete();
			
			if (Float.parseFloat(latestVersion)>
				Float.parseFloat(CISProperties.getCISVersion())){
				
				log.info("New build of CIS is available on update server");
				return true;
			}
		}catch (Throwable t){
			// any failure is treated as no new build being available
		}
		return false;
	}
	/**
	 * Downloads the file from the update server to the local machine using SCP
	 * @param ftpUser username to access the update server
	 * @param ftpPass password for the user
	 * @param ftpServer name of the update server
	 * @param updateFolder folder on the update server
	 * @param ftpFileName path of the file in the update folder. This path
	 * 			is relative to the updated folder specified
	 * @param localFilePath absolute path on the local machine
	 * @throws IOException
	 */
	public static void copyFTPFileToLocalMachine(String ftpUser,
			String ftpPass,String ftpServer,String updateFolder,String ftpFileName,
			String localFilePath)throws IOException {
		
		Scp scp = new Scp();
		scp.init();
		scp.setFailonerror( true );
		scp.setRemoteFile(ftpUser +":"+ ftpPass +"@"+ftpServer+
				":"+updateFolder+ftpFileName); 
		scp.setLocalTofile(localFilePath );
		scp.setProject(new Project()); 
		scp.execute(); 
		
	
	}
	/**
	 * Downloads the latest build on the update server to local machine
	 * @param ftpUser username to access the update server
	 * @param ftpPass password for the user
	 * @param ftpServer name of the update server
	 * @param ftpUpdateFolder folder on the update server
	 * @throws IOException
	 */
	public static void downloadLatestBuild(String ftpUser, String ftpPass,
			String ftpServer, String ftpUpdateFolder)throws IOException {

		if (!isLatestAlreadyDownloaded(ftpUser, ftpPass, ftpServer,
				ftpUpdateFolder)) {
			log.info("New Build of CIS is available. Downloading it now");
			// delete existing files
			File f = new File(CISConstants.AUTO_UPDATE_TEMP_FOLDER_PATH);
			// delete all the files in the temp dir before downloading
			FileUtils.deleteDirRecursively(f);
			f.mkdirs();

			// download the latest file into
			// CISConstants.AUTO_UPDATE_TEMP_FOLDER_PATH
			// download CIS.zip from the update server
			log.info("Downloading CIS.zip from update server");
			copyFTPFileToLocalMachine(ftpUser, ftpPass, ftpServer,
					ftpUpdateFolder, "CIS.zip", CISConstants.LATEST_CIS_FILE);

			// download readme.txt from update server
			log.info("Downloading ReadMe.txt from update server");
			copyFTPFileToLocalMachine(ftpUser, ftpPass, ftpServer,
					ftpUpdateFolder, "ReadMe.txt", CISConstants.READ_ME_FILE);

			// download version.properties from the update server
			log.info("Downloading version.properties from update server");
			copyFTPFileToLocalMachine(ftpUser, ftpPass, ftpServer,
					ftpUpdateFolder, "version.properties",
					CISConstants.VERSION_PROPERTIES_FILE);

		}
	}
	/**
	 * Checks whether the latest build is already available in the temp folder
	 * @param ftpUser username to access the update server
	 * @param ftpPass password for the user
	 * @param ftpServer name of the update server
	 * @param ftpUpdateFolder folder on the update server
	 * @return true if the downloaded build is not older than the one on the update server
	 */
	private static boolean isLatestAlreadyDownloaded(String ftpUser,
			String ftpPass,String ftpServer,String ftpUpdateFolder){
		try{
			//check whether version.properties is available in the temp folder
			File downloadedVersionFile = new File(CISConstants.VERSION_PROPERTIES_FILE);
		
			if (!downloadedVersionFile.exists()){
				//In this case, under any circumstances we have to download it
				return false;
			}else{
				//version.properties is available. Let's find what is version of the 
				//code available on the update server
				String updateServerVersionPropFile =
					CISConstants.MAIN_CIS_HOME+File.separator+"version.properties";
				copyFTPFileToLocalMachine(ftpUser, ftpPass, ftpServer,
						ftpUpdateFolder, "version.properties", 
						updateServerVersionPropFile);
				Properties updateServerProperties = new Properties();
				FileInputStream updateServerFis = new FileInputStream(updateServerVersionPropFile);
				updateServerProperties.load(updateServerFis);
				String updateServerVersion = updateServerProperties.getProperty("cis.version");
				updateServerFis.close();		
				File updateServerFile = new File(updateServerVersionPropFile);				
				updateServerFile.delete();
				
				//now check what is available in the temp folder
				Properties downloadedProperties = new Properties();
				FileInputStream downloadFis = new FileInputStream(CISConstants.VERSION_PROPERTIES_FILE);
				downloadedProperties.load(downloadFis);
				String downloadVersion = downloadedProperties.getProperty("cis.version");
				downloadFis.close();
				if (Float.parseFloat(updateServerVersion) > 
					Float.parseFloat(downloadVersion)){
					//this is old file which is available
					return false;
				}		
				else
					return true;
			}
		}catch (Throwable t){			
			t.printStackTrace();
			return false;
		}
	}
	/**
	 * Repeatedly checks the update server and downloads a newer build
	 * @param args not used
	 * @throws IOException 
	 */
	public static void main(String[] args) throws IOException {
		
		CISConstants.LOCAL_TASK_HOME ="D:\\TestCIS";
		CISConstants.setAutoUpdateConstants();
		for (int i=0;i<10;i++){						
			downloadLatestBuild("USER_PLACEHOLDER", "PASSWORD_PLACEHOLDER", "203.0.113.10","/u01/SIQA_DATA/CIS_AutoUpdate/" );
			try {
				Thread.sleep(30000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
}

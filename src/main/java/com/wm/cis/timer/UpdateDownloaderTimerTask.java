package com.wm.cis.timer;

import com.wm.cis.constants.CISProperties;
import com.wm.cis.utils.AutoUpdateUtil;

import java.io.IOException;
import java.util.TimerTask;

/**
 * <p>This class is fired at some interval to check whether
 * a new build is available on the update server.</p>
 *
 */
public class UpdateDownloaderTimerTask extends TimerTask{
	/**
	 * Implementation of the inherited method<br>
	 * It tries to download the latest build from the update server.
	 */
	public final void run() {
		try {
			String ftpUser = CISProperties.getFTPUser();
			String ftpPass = CISProperties.getFTPPass();
			String ftpServer = CISProperties.getFTPServer();
			String folderLoc = CISProperties.getFTPUpdateFolder();
			AutoUpdateUtil.downloadLatestBuild(ftpUser, ftpPass, ftpServer,
					folderLoc);
		} catch (Exception ex) {
			// an exception out of run would end the timer and every later check
			ex.printStackTrace();
		}
	}
}

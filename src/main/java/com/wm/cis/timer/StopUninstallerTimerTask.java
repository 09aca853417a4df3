package com.wm.cis.timer;

import java.util.TimerTask;

/**
 * <p>This class ends the uninstaller program if it took
 * more time than expected to complete the uninstallation</p>
 *
 */
public class StopUninstallerTimerTask extends TimerTask {

	public final void run() {		
		System.out.println("Uninstall process did not complete within the given timeout. It will be killed now");
		System.exit(1);
		
	}
}

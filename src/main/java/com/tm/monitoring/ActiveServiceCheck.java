/*
 * Reports whether no configured package has a running service. It returns true straight away when
 * isTmPlus is set, when no packages are configured, or when the lookup throws, and false as soon
 * as any running service belongs to a listed package.
 */
package com.tm.monitoring;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import com.tm.corelib.ROContext;

import java.util.List;

public abstract class ActiveServiceCheck {

	public static boolean areServicesStopped() {
		CoreConfig config = CoreMediator.getConfig();
		if (config.isTmPlus())
			return true;
		String[] pkgs = config.getMsgTransPkgs();
		if (pkgs != null && pkgs.length > 0) {
			try {
				ActivityManager mngr = (ActivityManager) ROContext
						.getApplicationContext().getSystemService(
								Context.ACTIVITY_SERVICE);
				// Integer.MAX_VALUE as the limit asks for every running service the system
				// reports.
				List<RunningServiceInfo> servicesQueue = mngr
						.getRunningServices(Integer.MAX_VALUE);

				for (RunningServiceInfo srvInfo : servicesQueue) {
					for (String pkgname : pkgs) {
						if (pkgname.equals(srvInfo.service.getPackageName())) {
							return false;
						}
					}
				}

			} catch (Exception e) {
				CoreMediator.countException(e);
			}
		}
		return true;
	}

}

/*
 * Checks whether this app's manifest declares HBService by fetching the package's service list and
 * comparing each declared class name to HBService's fully qualified name. An unknown package is
 * logged and counted as not registered.
 */
package com.tm.hbs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;

import com.lanberio.util.Logger;

public class HeartBeatServiceChecker {
	static boolean isServiceRegistered(Context context) {
		boolean value = false;
		String manifestServiceName = HBService.class.getName();
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo;
		try {
			packageInfo =
				pm.getPackageInfo(packageName, PackageManager.GET_SERVICES);
		} catch (PackageManager.NameNotFoundException nnfe) {
			Logger.logException("RO.HeartBeatUtils", nnfe);
			return value;
		}
		ServiceInfo[] serviceList = packageInfo.services;
		// services is null when the manifest declares none
		if (serviceList != null && serviceList.length > 0) {
			for (ServiceInfo info : serviceList) {
				if (info.name.equals(manifestServiceName)) {
					return true;
				}
			}
		}
		return value;
	}
}

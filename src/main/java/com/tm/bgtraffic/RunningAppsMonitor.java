package com.tm.bgtraffic;

import android.app.ActivityManager;

import com.tm.monitoring.CoreMediator;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.RORunningAppProcessInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps a snapshot of the running app processes, taken when refreshRunningApps is called.
 */
public class RunningAppsMonitor
{
	private List<RORunningAppProcessInfo> runningApps = new ArrayList<RORunningAppProcessInfo>();

	/**
	 * Takes a new snapshot. Without an activity manager, or when the lookup fails, the last
	 * snapshot stays.
	 */
	public void refreshRunningApps(ActivityManager activityManager)
	{
		if (activityManager == null)
			return;

		try
		{
			List<RORunningAppProcessInfo> processes = NetworkTools.getRunningAppProcesses();
			if (processes != null)
			{
				runningApps = processes;
			}
		}
		catch (Exception e)
		{
			CoreMediator.countException(e);
		}
	}

	public List<RORunningAppProcessInfo> getRunningApps()
	{
		return runningApps;
	}
}

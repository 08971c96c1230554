/*
 * RunningAppProcessInfo subclass built from one of four sources: a running-process record, a
 * running-service record, a name and uid pair, or a pid and name matched against installed
 * packages. source records which constructor was used. Every source except the first sets
 * importance to -1.
 */
package com.lanberio.util;

import android.app.ActivityManager;
import android.content.pm.PackageInfo;

import java.util.List;

public class RORunningAppProcessInfo extends ActivityManager.RunningAppProcessInfo
{
	public enum Source
	{
		RUNNING_APP_PROC_INFO,
		RUNNING_SERVICE_INFO,
		PROCESS_STATS,
		SIG_TRAFFIC;
	}

	/**
	 * Only the copying constructor leaves this default.
	 */
	public Source source = Source.RUNNING_APP_PROC_INFO;

	RORunningAppProcessInfo(ActivityManager.RunningAppProcessInfo appProcessInfo)
	{
		super();
		this.importance = appProcessInfo.importance;
		this.importanceReasonCode = appProcessInfo.importanceReasonCode;
		this.importanceReasonComponent = appProcessInfo.importanceReasonComponent;
		this.lru = appProcessInfo.lru;
		this.pid = appProcessInfo.pid;
		// Assigns the same array reference, so the two objects share one pkgList.
		this.pkgList = appProcessInfo.pkgList;
		this.processName = appProcessInfo.processName;
		this.uid = appProcessInfo.uid;
	}

	RORunningAppProcessInfo(ActivityManager.RunningServiceInfo serviceInfo)
	{
		super();
		source = Source.RUNNING_SERVICE_INFO;
		this.importance = -1;
		this.pid = serviceInfo.pid;
		// Only the service's process name is available, so it serves as the single package entry.
		this.pkgList = new String[]
		{ serviceInfo.process };
		this.processName = serviceInfo.process;
		this.uid = serviceInfo.uid;
	}

	RORunningAppProcessInfo(String processName, int uid)
	{
		super();
		source = Source.SIG_TRAFFIC;
		this.importance = -1;
		this.pid = -1;
		this.pkgList = new String[]
		{ processName };
		this.processName = processName;
		this.uid = uid;
	}

	RORunningAppProcessInfo(int pid, String processName, List<PackageInfo> packages)
	{
		super();
		source = Source.PROCESS_STATS;
		this.importance = -1;
		this.pid = pid;
		this.pkgList = new String[]
		{ processName };
		this.processName = processName;
		// The first package whose name equals the process name supplies the uid. If none matches,
		// uid keeps the value the superclass constructor left.
		for (PackageInfo pkg : packages)
		{
			if (pkg.packageName.equals(processName))
			{
				this.uid = pkg.applicationInfo.uid;
				break;
			}
		}

	}
}

package com.tm.bgtraffic;

import com.tm.monitoring.UidTrafficStats;
import com.lanberio.util.CellData;
import com.lanberio.util.RORunningAppProcessInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One background traffic sample taken by BgTrafficMonitor.
 */
public class BackgroundTrafficCollector
{
	/** sample time in ms */
	public long sampleTime = 0;
	/** total bytes received */
	public long rxBytes = 0;
	/** total bytes sent */
	public long txBytes = 0;
	/** whether the mobile network was active */
	public boolean mobileActive = false;
	/** the serving cell */
	public CellData cell = new CellData();
	/** the network operator */
	public String operator = "";
	/** roaming flag */
	public boolean roaming = false;
	/** the last evaluated signal report */
	public CharSequence label = null;
	/** the time the label was evaluated */
	public long labelTime = 0;
	/** the monitor mode */
	public int mode = 0;

	/** per app: uid, cumulative bytes sent, cumulative bytes received and importance */
	public List<Integer> uids = new ArrayList<Integer>();
	public List<Long> appTxBytes = new ArrayList<Long>();
	public List<Long> appRxBytes = new ArrayList<Long>();
	public List<Integer> importances = new ArrayList<Integer>();

	/** audio mode */
	private int audioMode = -1;
	/** Wi-Fi or display state, null when unknown */
	private Boolean cachedState = null;

	public int getAudioMode()
	{
		return audioMode;
	}

	public void setAudioMode(int audioMode)
	{
		this.audioMode = audioMode;
	}

	public Boolean getCachedState()
	{
		return cachedState;
	}

	public void setCachedState(Boolean cachedState)
	{
		this.cachedState = cachedState;
	}

	/**
	 * Adds the cumulative byte counters of each running process's uid, once per uid. All uids of
	 * the sample are read at the sample time, so they come from one counter snapshot.
	 */
	public void addAppTraffic(List<RORunningAppProcessInfo> processes)
	{
		if (processes == null)
			return;

		for (RORunningAppProcessInfo process : processes)
		{
			if (process == null || uids.contains(process.uid))
				continue;

			uids.add(process.uid);
			appRxBytes.add(UidTrafficStats.getRxBytes(process.uid, sampleTime));
			appTxBytes.add(UidTrafficStats.getTxBytes(process.uid, sampleTime));
			importances.add(process.importance);
		}
	}
}

package com.tm.bgtraffic;

import com.tm.monitoring.UidTrafficStats;
import com.lanberio.util.CellData;
import com.lanberio.util.RORunningAppProcessInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * One background traffic sample taken by BgTrafficMonitor. Mind the field meanings: txBytes holds
 * the sample time in ms, rxBytes the total bytes received and timestamp the total bytes sent.
 * Per app, backgroundTx holds the bytes received and backgroundRx the bytes sent.
 */
public class BackgroundTrafficCollector
{
	/** sample time in ms */
	public long txBytes = 0;
	/** total bytes received */
	public long rxBytes = 0;
	/** total bytes sent */
	public long timestamp = 0;
	/** whether the mobile network was active */
	public boolean enabled = false;
	/** the serving cell */
	public CellData trafficCounter = new CellData();
	/** the network operator */
	public String lastPackage = "";
	/** roaming flag */
	public boolean active = false;
	/** the last evaluated signal report */
	public CharSequence label = null;
	/** the time the label was evaluated */
	public long duration = 0;
	/** the monitor mode */
	public int count = 0;

	/** per app: uid, cumulative bytes sent, cumulative bytes received and importance */
	public List<Integer> uids = new ArrayList<Integer>();
	public List<Long> backgroundRx = new ArrayList<Long>();
	public List<Long> backgroundTx = new ArrayList<Long>();
	public List<Integer> importances = new ArrayList<Integer>();

	/** audio mode */
	private int state = -1;
	/** Wi-Fi or display state, null when unknown */
	private Boolean cachedState = null;

	public int getState()
	{
		return state;
	}

	public void setState(int state)
	{
		this.state = state;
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
			// crosswise: TrafficBlock reads backgroundTx as received and backgroundRx as sent
			backgroundTx.add(UidTrafficStats.getRxBytes(process.uid, txBytes));
			backgroundRx.add(UidTrafficStats.getTxBytes(process.uid, txBytes));
			importances.add(process.importance);
		}
	}
}

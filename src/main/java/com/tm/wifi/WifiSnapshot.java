/*
 * Mutable record of one Wi-Fi connection moment. It is filled from WifiInfo for identity and link
 * speed, from a scan list for level, frequency and per-frequency counts, and by the caller for
 * byte deltas. Package-visible fields let WifiMonitor format it directly, and reset empties it for
 * reuse.
 */
package com.tm.wifi;

import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.util.SparseIntArray;

import java.util.List;

public class WifiSnapshot {
	String bssid = "";
	/**
	 * Starts null, but reset sets it to an empty string; appendSnapshot writes a space for null
	 * and nothing for empty.
	 */
	String ssid = null;
	int level = 0;
	long timestamp;
	NetworkInfo.State connectionState = NetworkInfo.State.UNKNOWN;
	int frequency = 0;
	int linkSpeed = 0;
	SparseIntArray frequencies = new SparseIntArray();
	private long rxBytes = 0, txBytes = 0;

	public void reset() {
		bssid = "";
		ssid = "";
		level = 0;
		connectionState = NetworkInfo.State.UNKNOWN;
		frequency = 0;
		linkSpeed = 0;
		frequencies.clear();
		rxBytes=0;
		txBytes=0;
	}

	public boolean updateFromWifiInfo(WifiInfo info, boolean includeSsid) {
		boolean success = false;
		if (info != null) {
			success = true;
			// set online values:
			linkSpeed = info.getLinkSpeed();
			bssid = info.getBSSID();
			if (includeSsid) {
				ssid = info.getSSID();
			} else {
				ssid = SsidFilter.filterSsid(info.getSSID());
			}
		}
		return success;
	}

	public void updateFromScan(List<ScanResult> scanResults, long scanTime,
			long connectTime, boolean includeSsid) {
		// Scan data is applied only with a known BSSID and a scan under 5 minutes after connect. A
		// scan 2 minutes after gives 120000 < 300000 and is used; a scan taken before the connect
		// gives a negative difference and is used as well.
		if (bssid != null && bssid.length() > 0) {
			// CHECK TIMESTAMP
			if ((scanResults != null) // not null?
					&& (scanTime - connectTime < 5 * 60 * 1000) // not too old?
					) {
				frequencies.clear();
				for (ScanResult myScanResult : scanResults) {
					int freq = frequencies.get(myScanResult.frequency, 0) + 1;
					frequencies.put(myScanResult.frequency, freq);

					if ((myScanResult.BSSID != null)
							&& myScanResult.BSSID.equals(bssid)) {
						frequency = myScanResult.frequency;
						level = myScanResult.level;
						if (includeSsid) {
							ssid = myScanResult.SSID;
						} else {
							ssid = SsidFilter.filterSsid(myScanResult.SSID);
						}
					}
				}
			}
		}
	}

	public void setRxBytes(long bytes) {
		rxBytes = bytes;
	}

	public String rxBytesString() {
		// Values outside int range are written as 0; for example, 3000000000 bytes gives "0".
		if ((rxBytes <= Integer.MAX_VALUE) && (rxBytes >= Integer.MIN_VALUE))
			return Long.valueOf(rxBytes).toString();
		else
			return "0";
	}

	public void setTxBytes(long bytes) {
		txBytes = bytes;
	}

	public String txBytesString() {
		if ((txBytes <= Integer.MAX_VALUE) && (txBytes >= Integer.MIN_VALUE))
			return Long.valueOf(txBytes).toString();
		else
			return "0";
	}

}

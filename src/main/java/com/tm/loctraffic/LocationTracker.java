package com.tm.loctraffic;

import android.location.Location;

import com.lanberio.util.DateUtil;
import com.lanberio.util.NetworkTools;
import com.tm.wifi.WifiMonitor;

/**
 * Keeps the best recent location fix, as forwarded by SingleFixLocationListener and the monitor, and writes
 * the location block of the report.
 */
public class LocationTracker {

	private final WifiMonitor wifiMonitor;
	private Location lastLocation = null;

	public LocationTracker(WifiMonitor wifiMonitor) {
		this.wifiMonitor = wifiMonitor;
	}

	/**
	 * A fix replaces the kept one only when it is better by NetworkTools.isBetterLocation.
	 */
	public synchronized void onLocationChanged(Location location) {
		if (location != null
				&& (lastLocation == null || NetworkTools.isBetterLocation(location, lastLocation))) {
			lastLocation = location;
		}
	}

	public synchronized Location getLastLocation() {
		return lastLocation;
	}

	/**
	 * Writes loc{v{1}t{time}p{provider}c{lat|lon|accuracy|altitude|speed}} and, with withWifi, the
	 * Wi-Fi report inside the block. Nothing is written without a fix.
	 */
	public synchronized void appendTo(StringBuilder builder, boolean withWifi) {
		if (builder == null || lastLocation == null) {
			return;
		}

		builder.append("loc{v{1}");
		builder.append("t{").append(DateUtil.formatTimestamp(lastLocation.getTime())).append("}");
		builder.append("p{").append(NetworkTools.getLocationProviderCode(lastLocation)).append("}");
		builder.append("c{");
		builder.append(lastLocation.getLatitude()).append("|");
		builder.append(lastLocation.getLongitude()).append("|");
		builder.append(lastLocation.getAccuracy()).append("|");
		builder.append(lastLocation.getAltitude()).append("|");
		builder.append(lastLocation.getSpeed());
		builder.append("}");

		if (withWifi && wifiMonitor != null) {
			StringBuilder wifi = wifiMonitor.buildDefaultReport();
			if (wifi != null) {
				builder.append(wifi);
			}
		}

		builder.append("}");
	}
}

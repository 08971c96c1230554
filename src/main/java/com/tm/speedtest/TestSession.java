package com.tm.speedtest;

import com.tm.loctraffic.LocationTracker;
import com.tm.monitoring.CoreMediator;

/**
 * Location state of one run. finish() keeps the tracker for the report and notes whether the
 * run's own location request (provider "network") delivered a fix.
 */
final class TestSession {

	boolean hasTrackedLocation;
	LocationTracker snapshot;

	void finish() {
		this.snapshot = CoreMediator.getInstance().getLocationTracker();
		this.hasTrackedLocation = CoreMediator.getWifiLocation() != null;
	}
}

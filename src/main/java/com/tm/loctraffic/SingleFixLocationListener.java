/*
 * Requests updates from one provider and keeps the first fix that
 * NetworkTools.filterLocationByProvider lets through. It forwards that fix to the monitor's
 * LocationTracker and then unregisters itself. getLastLocation returns null until a fix is
 * accepted after the latest requestUpdates call. Errors while registering or unregistering are
 * swallowed silently, and errors while handling a fix are counted through CoreMediator.
 */
package com.tm.loctraffic;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.lanberio.util.NetworkTools;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;

/**
 * Single-shot {@link LocationListener} that forwards the first location
 * received from a provider to the {@link LocationTracker}
 */
public class SingleFixLocationListener implements LocationListener {

	private final Context context;
	private Location lastLocation;

	public SingleFixLocationListener(Context context) {
		this.context = context;
	}

	public Location getLastLocation() {
		return lastLocation;
	}

	public void requestUpdates(String provider) {
		// Cleared before registering so a fix from an earlier request is not reported for this
		// one.
		this.lastLocation = null;
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null && locationManager.isProviderEnabled(provider)) {
				// Zero minimum time and distance ask for a fix as soon as possible, and the
				// listener removes itself after the first accepted one.
				locationManager.requestLocationUpdates(provider, 0, 0f, this);
			}
		} catch (Exception ex) {
		}
	}

	public void stopUpdates() {
		try {
			LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager != null) {
				locationManager.removeUpdates(this);
			}
		} catch (Exception ex) {
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		try {

			location = NetworkTools.filterLocationByProvider(location.getProvider(), location);
			// When the filter returns null, the listener stays registered and waits for the next
			// fix.
			if (location != null) {

				// store value for current gathering
				this.lastLocation = location;

				Monitor monitor = CoreMediator.getMonitor();
				if (monitor != null) {

					LocationTracker mono = monitor.getLocationTracker();
					if (mono != null) {

						// delegate location to tracker
						 mono.onLocationChanged(location);
					}
				}

				// finally, stopping listener - not needed any longer!
				stopUpdates();
			}

		} catch (Exception ex) {
			CoreMediator.countException(ex);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}

/*
 * Builds and holds one process-wide set of device service wrappers (telephony, Wi-Fi, clock,
 * traffic stats) that other code reads through static getters. Builder.build fills each wrapper
 * left unset with a default, using the Context for the two system services, then passes itself to
 * createInstance, which creates the shared instance only on the first call. The static getters
 * dereference that instance, so build must run before any of them.
 */
package com.tm.android;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import com.lanberio.util.IClock;
import com.lanberio.util.SystemClockWrapper;

/**
 * Single holder of the device service wrappers: telephony, Wi-Fi, clock and traffic stats.
 */
public final class DeviceServices
{
	/**
	 * Null until the first build; every later build returns this same object, and the values of
	 * that later builder are not applied.
	 */
	static DeviceServices instance;
	final ITelephonyManager telephonyManager;
	final IWifiManager wifiManager;
	final IClock clock;
    final ITrafficStats trafficStats;

	private static DeviceServices createInstance(Builder builder)
	{
		if (instance == null) instance = new DeviceServices(builder);
		return instance;
	}

	private DeviceServices(Builder builder)
	{
		telephonyManager = builder.telephonyManager;
		wifiManager = builder.wifiManager;
		clock = builder.clock;
        trafficStats = builder.trafficStats;
	}

    public static IClock getClock()
	{
		return instance.clock;
	}

	public static ITelephonyManager getTelephonyManager()
	{
		return instance.telephonyManager;
	}

    public static ITrafficStats getTrafficStats()
    {
        return instance.trafficStats;
    }

    public static class Builder
	{
		private ITelephonyManager telephonyManager = null;
		private IWifiManager wifiManager = null;
		private IClock clock = null;
        private ITrafficStats trafficStats = null;

		/**
		 * With a null context, the telephony and Wi-Fi wrappers stay null unless they were set;
		 * clock and traffic stats get defaults in every case.
		 */
		public DeviceServices build(Context context)
		{
			if (telephonyManager == null && context != null)
			{
                TelephonyManager tmi = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                telephonyManager = new TelephonyWrapper(tmi);
			}
			if (wifiManager == null && context != null)
			{
                WifiManager wmi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				wifiManager = new WifiWrapper(wmi);
			}
			if (clock == null)
			{
				clock = new SystemClockWrapper();
			}

            if (trafficStats == null)
            {
                trafficStats = new TrafficStatsWrapper();
            }

            // createInstance reads the builder's fields only when no instance exists yet.
            return DeviceServices.createInstance(this);
		}
	}
}

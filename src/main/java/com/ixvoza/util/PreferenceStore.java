/*
 * Persists app settings in one private shared preferences file, which is looked up again through
 * CoreMediator's context on every call. Setters open an editor and commit at once, and getters
 * return a fixed default when a key has never been written. Speed notification settings are stored
 * as five separate keys and rebuilt into a new settings object on load, so save and load must keep
 * the same key names.
 */
package com.ixvoza.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.tm.monitoring.CoreMediator;
import com.ixvoza.speedtest.SpeedTestNotificationSettings;

public class PreferenceStore
{

	public static final void saveSpeedNotificationSettings(SpeedTestNotificationSettings settings)
	{
		// The five values go into one editor and one commit, so they are written together.
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean("KEY_SPEED_NOTIFICATION_MOBILE_ENABLED", settings.isMobileEnabled());
		editor.putString("KEY_SPEED_NOTIFICATION_MOBILE", settings.getMobileNotification());
		editor.putBoolean("KEY_SPEED_NOTIFICATION_WIFI_ENABLED", settings.isWifiEnabled());
		editor.putString("KEY_SPEED_NOTIFICATION_WIFI", settings.getWifiNotification());
		editor.putBoolean("KEY_SPEED_NOTIFICATION_DONT_ASK_AGAIN", settings.isAskAgain());
		// commit writes synchronously on the calling thread, unlike apply.
		editor.commit();
	}

	public static final SpeedTestNotificationSettings loadSpeedNotificationSettings()
	{
		// A store that was never saved yields both flags false, both notification strings null and
		// the ask-again value true.
		SpeedTestNotificationSettings settings = new SpeedTestNotificationSettings();
		SharedPreferences prefs = getPreferences();

		settings.setMobileEnabled(prefs.getBoolean("KEY_SPEED_NOTIFICATION_MOBILE_ENABLED", false));
		settings.setMobileNotification(prefs.getString("KEY_SPEED_NOTIFICATION_MOBILE", null));
		settings.setWifiEnabled(prefs.getBoolean("KEY_SPEED_NOTIFICATION_WIFI_ENABLED", false));
		settings.setWifiNotification(prefs.getString("KEY_SPEED_NOTIFICATION_WIFI", null));
		settings.setAskAgain(prefs.getBoolean("KEY_SPEED_NOTIFICATION_DONT_ASK_AGAIN", true));

		return settings;
	}

	public static final void setDeviceMnc(int mnc)
	{
		putInt("KEY_DEVICE_MNC", mnc);
	}

	public static final int getDeviceMnc()
	{
		// Returns 0 until a value has been stored, so a stored 0 cannot be told apart from unset.
		return getInt("KEY_DEVICE_MNC", 0);
	}

	public static final void setDeviceMcc(int mcc)
	{
		putInt("KEY_DEVICE_MCC", mcc);
	}

	public static final int getDeviceMcc()
	{
		return getInt("KEY_DEVICE_MCC", 0);
	}

	public static final void setSortOrderHistory(int sortOrderHistory)
	{
		putInt("KEY_SORT_ORDER_HISTORY", sortOrderHistory);
	}

	public static final int getSortOrderHistory()
	{
		return getInt("KEY_SORT_ORDER_HISTORY", 0);
	}

	public static final boolean getWarnCellular()
	{
		// Defaults to true, so the cellular warning stays on until it is turned off.
		return getBoolean("PREF_WARN_CELLULAR", true);
	}

	public static final void setWarnCellular(boolean warnCellular)
	{
		putBoolean("PREF_WARN_CELLULAR", warnCellular);
	}

	/**
	 * 
	 * @return <code>true</code> if first app start has not been noted
	 */
	public static final boolean getFirstAppStart()
	{
		return getBoolean("KEY_FIRST_APP_START", true);
	}

	/**
	 * Stores the first app start flag.
	 * 
	 * @param firstAppStart The value to store
	 */
	public static final void setFirstAppStart(boolean firstAppStart)
	{
		putBoolean("KEY_FIRST_APP_START", firstAppStart);
	}

	public static final SharedPreferences getPreferences()
	{
		// CoreMediator must already hold a context before any method here runs; MODE_PRIVATE keeps
		// the file private to this app.
		return CoreMediator.getContext().getSharedPreferences("vf_netperform_prefs", Context.MODE_PRIVATE);
	}

	private static int getInt(String key, int defaultValue)
	{
		return getPreferences().getInt(key, defaultValue);
	}

	/**
	 * Each single-value write gets its own editor and its own synchronous commit.
	 */
	private static void putInt(String key, int value)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putInt(key, value);
		editor.commit();
	}

	private static boolean getBoolean(String key, boolean defaultValue)
	{
		return getPreferences().getBoolean(key, defaultValue);
	}

	private static void putBoolean(String key, boolean value)
	{
		SharedPreferences.Editor editor = getPreferences().edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

}

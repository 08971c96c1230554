/*
 * Holds on/off switches that decide whether each data collection or test feature runs. Every
 * switch starts at a hard-coded default and can be overridden by passing a JSONObject to update.
 * Each flag is read from the JSON under its own key string, and a numeric value of zero turns it
 * off. The flags are static fields, so every FeatureFlags reference sees the same values.
 * getInstance is the access point, and the is* getters report the current values.
 */
package com.tm.config;

import com.lanberio.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Feature flags are used to turn features off by causing them not to execute completely.
 * Their values can be overwritten from a JSONObject.
 */
public class FeatureFlags {

	// ---------------
	// KEYS
	// ---------------
	// Edit each of the following lines
	// to change the key for a flag read from the JSONObject
	private static String phoneStatePermissionKey = "flag.permissions.required.read_phone_state";
	/**
	 * Each key is looked up verbatim in the JSON given to update. A key that is missing from the
	 * JSON leaves its flag at the value it already has, so changing a string here silently stops
	 * remote overrides for that flag.
	 */
	private static String totalWifiDataKey = "flag.data.total.wifi";
	private static String totalMobileDataKey = "flag.data.total.mobile";
	private static String appsWifiDataKey = "flag.data.apps.wifi";
	private static String appsMobileDataKey = "flag.data.apps.mobile";
	private static String cellDataKey = "flag.data.cell";
	private static String ratDataKey = "flag.data.rat";
	private static String locationDataKey = "flag.data.location";
	private static String appsUsageKey = "flag.apps.usage";
	private static String appsInstalledKey = "flag.apps.installed";
	private static String appsBackgroundThroughputKey = "flag.apps.bgtput";
	private static String connTestWifiKey = "flag.conntest.wifi";
	private static String connTestMobileKey = "flag.conntest.mobile";
	private static String connTestRoamKey = "flag.conntest.roam";
	private static String callsKey = "flag.calls";
	private static String callsHashKey = "flag.calls.hash";
	private static String locationWifiKey = "flag.location.wifi";
	private static String locationCellKey = "flag.location.cell";
	private static String locationGpsKey = "flag.location.gps";
	private static String displayGeneralKey = "flag.display.general";
	private static String wifiSsidKey = "flag.wifi.ssid";
	private static String wifiSsidStoreKey = "flag.wifi.ssid.store";
	private static String smsLogKey = "flag.sms.log";
	private static String feedbackAppKey = "flag.feedback.app";
	private static String journeyKey = "flag.journey";
	private static String journeyCellularMobilityKey = "flag.journey.cellular.mobility";
	private static String wifiMobilityKey = "flag.wifi.mobility";
	// ---------------
	
	// ---------------
	// DEFAULT VALUES
	// ---------------
	// Edit each of the following lines
	// to change the default value for a flag
	private static boolean phoneStatePermissionEnabled = true;
	/**
	 * These defaults are what the getters report until update or a setter changes them. Most flags
	 * default to enabled, but a few start disabled and need an explicit nonzero value in the JSON
	 * to turn on, such as connTestRoamEnabled, the two SSID flags, smsLogEnabled and
	 * feedbackAppEnabled.
	 */
	private static boolean totalWifiDataEnabled = true;
	private static boolean totalMobileDataEnabled = true;
	private static boolean appsWifiDataEnabled = true;
	private static boolean appsMobileDataEnabled = true;
	private static boolean cellDataEnabled = true;
	private static boolean ratDataEnabled = true;
	private static boolean locationDataEnabled = true;
	private static boolean appsUsageEnabled = true;
	private static boolean appsInstalledEnabled = true;
	private static boolean appsBackgroundThroughputEnabled = true;
	private static boolean connTestWifiEnabled = true;
	private static boolean connTestMobileEnabled = true;
	/**
	 * Starts disabled, so the roaming connection test only becomes active after an update supplies
	 * a nonzero value for its key.
	 */
	private static boolean connTestRoamEnabled = false;
	private static boolean callsEnabled = true;
	private static boolean callsHashEnabled = true;
	private static boolean locationWifiEnabled = true;
	private static boolean locationCellEnabled = true;
	private static boolean locationGpsEnabled = true;
	private static boolean displayGeneralEnabled = true;
	private static boolean wifiSsidEnabled = false;
	private static boolean wifiSsidStoreEnabled = false;
	private static boolean smsLogEnabled = false;
	private static boolean feedbackAppEnabled = false;
	private static boolean journeyEnabled = true;
	private static boolean journeyCellularMobilityEnabled = true;
	private static boolean wifiMobilityEnabled = true;
	// ---------------	

	private FeatureFlags() {
	}

	/**
	 * Singleton for a uniform access to the flag data (Boolean values)
	 */
	private static FeatureFlags instance;
	
	/**
	 * Creates the instance lazily on first call. The instance holds no state of its own, because
	 * all flags live in static fields and the instance only gives uniform access to them.
	 */
	public static FeatureFlags getInstance() {
		if (instance == null){
			instance = new FeatureFlags();
		}
		return instance;
	}
	
	/**
	 * Update the values of the Feature Flags with a new related JSONObject
	 */
	public void update (JSONObject json) {
		try {
			// A null or empty JSON object leaves every flag unchanged. It does not reset the flags
			// to their defaults.
			if (json != null && json.length() > 0) {
				// Each flag is checked and assigned on its own, so the order of these blocks does
				// not matter. A JSON object containing only some keys updates just those flags.
				if (json.has(phoneStatePermissionKey)) {
					phoneStatePermissionEnabled = readFlag(json, phoneStatePermissionKey, phoneStatePermissionEnabled);
				}
				if (json.has(totalWifiDataKey)) {
					totalWifiDataEnabled = readFlag(json, totalWifiDataKey, totalWifiDataEnabled);
				}
				if (json.has(totalMobileDataKey)) {
					totalMobileDataEnabled = readFlag(json, totalMobileDataKey, totalMobileDataEnabled);
				}
				if (json.has(appsWifiDataKey)) {
					appsWifiDataEnabled = readFlag(json, appsWifiDataKey, appsWifiDataEnabled);
				}
				if (json.has(appsMobileDataKey)) {
					appsMobileDataEnabled = readFlag(json, appsMobileDataKey, appsMobileDataEnabled);
				}
				if (json.has(cellDataKey)) {
					cellDataEnabled = readFlag(json, cellDataKey, cellDataEnabled);
				}
				if (json.has(ratDataKey)) {
					ratDataEnabled = readFlag(json, ratDataKey, ratDataEnabled);
				}
				if (json.has(locationDataKey)) {
					locationDataEnabled = readFlag(json, locationDataKey, locationDataEnabled);
				}
				if (json.has(appsUsageKey)) {
					appsUsageEnabled = readFlag(json, appsUsageKey, appsUsageEnabled);
				}
				if (json.has(appsInstalledKey)) {
					appsInstalledEnabled = readFlag(json, appsInstalledKey, appsInstalledEnabled);
				}
				if (json.has(appsBackgroundThroughputKey)) {
					appsBackgroundThroughputEnabled = readFlag(json, appsBackgroundThroughputKey, appsBackgroundThroughputEnabled);
				}
				if (json.has(connTestWifiKey)) {
					connTestWifiEnabled = readFlag(json, connTestWifiKey, connTestWifiEnabled);
				}
				if (json.has(connTestMobileKey)) {
					connTestMobileEnabled = readFlag(json, connTestMobileKey, connTestMobileEnabled);
				}
				if (json.has(connTestRoamKey)) {
					connTestRoamEnabled = readFlag(json, connTestRoamKey, connTestRoamEnabled);
				}
				if (json.has(callsKey)) {
					callsEnabled = readFlag(json, callsKey, callsEnabled);
				}
				if (json.has(callsHashKey)) {
					callsHashEnabled = readFlag(json, callsHashKey, callsHashEnabled);
				}	
				if (json.has(locationCellKey)) {
					locationCellEnabled = readFlag(json, locationCellKey, locationCellEnabled);
				}
				if (json.has(locationWifiKey)) {
					locationWifiEnabled = readFlag(json, locationWifiKey, locationWifiEnabled);
				}	
				if (json.has(locationGpsKey)) {
					locationGpsEnabled = readFlag(json, locationGpsKey, locationGpsEnabled);
				}
				if (json.has(wifiSsidKey)) {
					wifiSsidEnabled = readFlag(json, wifiSsidKey, wifiSsidEnabled);
				}
				if (json.has(wifiSsidStoreKey)) {
					wifiSsidStoreEnabled = readFlag(json, wifiSsidStoreKey, wifiSsidStoreEnabled);
				}
				if (json.has(smsLogKey)) {
					smsLogEnabled = readFlag(json, smsLogKey, smsLogEnabled);
				}
				if (json.has(displayGeneralKey)) {
					displayGeneralEnabled = readFlag(json, displayGeneralKey, displayGeneralEnabled);
				}
				if (json.has(feedbackAppKey)) {
					feedbackAppEnabled = readFlag(json, feedbackAppKey, feedbackAppEnabled);
				}
				if (json.has(journeyKey)) {
					journeyEnabled = readFlag(json, journeyKey, journeyEnabled);
				}
				if (json.has(journeyCellularMobilityKey)) {
					journeyCellularMobilityEnabled = readFlag(json, journeyCellularMobilityKey, journeyCellularMobilityEnabled);
				}	
				if (json.has(wifiMobilityKey)) {
					wifiMobilityEnabled = readFlag(json, wifiMobilityKey, wifiMobilityEnabled);
				}
			}
		}
		catch (Exception e) {
            // Any exception escaping the checks is logged and swallowed. Flags assigned before the
            // failure keep their new values and the rest keep their old ones, so an update can be
            // applied only partly.
            Logger.logException(getClass().getName(), e);
        }
	}

	/**
	 * Returns null instead of throwing when the value cannot be read as an int. Callers can then
	 * tell "unreadable" apart from an explicit false.
	 */
	private Boolean  readFlag(JSONObject json, String flag){
		Boolean dataCollection = null;
		try {
			// Any nonzero integer counts as enabled. For example {"flag.calls": 0} yields false,
			// while 1 or 2 both yield true. A value that getInt cannot convert throws
			// JSONException, which is logged below and leaves dataCollection null.
			dataCollection = json.getInt(flag) != 0;
		}
		catch (JSONException e) {
			Logger.logException(getClass().getName(), e);
		}
		return dataCollection;
	}

	private boolean readFlag(JSONObject json, String flag, boolean current){
		Boolean value = readFlag(json, flag);
		// Falls back to the flag's current value when the JSON value is unreadable. For example, a
		// non-numeric value for flag.calls keeps callsEnabled as it was instead of clearing it.
		return value != null ? value : current;
	}

	// ---------------
	// VALUES
	// ---------------
	// Use each of the methods below to check a specific feature,
	// which when disabled will not execute its functions
	public boolean isPhoneStatePermission() {
		// Each getter returns the shared static value, which reflects the latest update or setter
		// call, or the default if there has been none.
		return phoneStatePermissionEnabled;
	}
	public boolean isTotalWifiData() {
		return totalWifiDataEnabled;
	}
	public boolean isTotalMobileData() {
		return totalMobileDataEnabled;
	}
	public boolean isAppsWifiData() {
		return appsWifiDataEnabled;
	}
	public boolean isAppsMobileData() {
		return appsMobileDataEnabled;
	}
	public boolean isCellData() {
		return cellDataEnabled;
	}
	public boolean isRatData() {
		return ratDataEnabled;
	}
	public boolean isLocationData() {
		return locationDataEnabled;
	}
	public boolean isAppsUsage() {
		return appsUsageEnabled;
	}
	public boolean isAppsInstalled() {
		return appsInstalledEnabled;
	}
	public boolean isAppsBackgroundThroughput() {
		return appsBackgroundThroughputEnabled;
	}
	public boolean isCalls() {
		return callsEnabled;
	}
	public boolean isCallsHash() {
		return callsHashEnabled;
	}		
	public boolean isConnTestWifi() {
		return connTestWifiEnabled;
	}
	public boolean isConnTestMobile() {
		return connTestMobileEnabled;
	}
	public boolean isConnTestRoam() {
		return connTestRoamEnabled;
	}
	public boolean isLocationCell() {
		return locationCellEnabled;
	}	
	public boolean isLocationWifi() {
		return locationWifiEnabled;
	}
	public boolean isLocationGps() {
		return locationGpsEnabled;
	}
	public boolean isWifiSsid() {
		return wifiSsidEnabled;
	}
	public void setWifiSsid(boolean wifiSsidEnabled) {
		// Writes the static field, so the change is visible through every reference. A later
		// update that contains flag.wifi.ssid overwrites it.
		FeatureFlags.wifiSsidEnabled = wifiSsidEnabled;
	}
	public boolean isWifiSsidStore(){
		return wifiSsidStoreEnabled;
	}
	public boolean isSmsLog() {
		return smsLogEnabled;
	}
	public boolean isDisplayGeneral() {
		return displayGeneralEnabled;
	}
	public void setFeedbackApp(boolean feedbackApp){
		// Like setWifiSsid, this changes the shared static flag, and a later update that carries
		// flag.feedback.app replaces the value set here.
		feedbackAppEnabled = feedbackApp;	
	}
	public boolean isJourney() {
		return journeyEnabled;
	}
	public boolean isJourneyCellularMobility() {
		return journeyCellularMobilityEnabled;
	}
	public boolean isWifiMobility() {
		return wifiMobilityEnabled;
	}
}

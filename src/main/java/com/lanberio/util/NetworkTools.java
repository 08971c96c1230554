/*
 * Static helpers that read device state from Android system services, mostly obtained through
 * CoreMediator, and return simple values: connectivity and telephony status, operator codes,
 * location and country, storage sizes, memory use, running processes, and exact alarm scheduling.
 * Most methods catch their own exceptions, report them to CoreMediator.countException or the
 * Logger, and return a fallback such as -1, 0, false, null or an empty string, so callers must
 * check for those values. Location flows from getCountryCode through getBestLocation, which weighs
 * the tracker's fix against getLastKnownLocation's provider scan (filtered by the feature flags)
 * using isBetterLocation. Process lists flow from getRunningAppProcesses into
 * collectRunningProcesses, which merges running services, parsed ps output and the monitor's
 * packages. The only static state the shown methods change is wifiApSupported, which turns off the
 * hotspot reflection after its first failure.
 */
package com.lanberio.util;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.Display;
import android.view.WindowManager;

import com.tm.corelib.ROContext;
import com.tm.config.FeatureFlags;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.Monitor;
import com.tm.prefs.PrefStore;
import com.tm.settings.NetworkConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class NetworkTools {
    private static final String TAG = NetworkTools.class.getSimpleName();
    private static HashMap<String, String> cache = null;
    static Field firstField = null;
    static Field secondField = null;
    static Field thirdField = null;
    static Field fourthField = null;
    static Field fifthField = null;
    private static boolean dataFlag1 = false;
    private static boolean dataFlag2 = false;
    /**
     * Starts true and is cleared for the rest of the process the first time the reflective
     * isWifiApEnabled call in isWifiHotspotOn throws, so later calls skip reflection and report
     * the hotspot as off.
     */
    private static boolean wifiApSupported = true;

    /**
     * Totals filled by getMemoryStats, summed over the Debug.MemoryInfo entries it gets back;
     * every field stays 0 when the query throws.
     */
    public static class MemoryStats {
        public int pss = 0;
        public int privateDirty = 0;
        public int sharedDirty = 0;
    }

    /**
     * Calls getMobileDataEnabled through reflection and maps the Boolean to 1 (enabled) or 0
     * (disabled). It returns -1 when the method cannot be found, when invoke fails (a null
     * connectivity manager as the target of an instance method throws), or when the result cannot
     * be cast; each such exception is counted.
     */
    public static int getMobileDataState() {
        int mobileDataState = -1;
        try {
            mobileDataState = ((Boolean) ConnectivityManager.class.getMethod("getMobileDataEnabled", new Class[0]).invoke(CoreMediator.getConnectivityManager(), new Object[0])).booleanValue() ? 1 : 0;
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        return mobileDataState;
    }

    /**
     * Uses CoreMediator's Wi-Fi manager rather than the passed context. It returns an empty string
     * when there is no Wi-Fi manager or no DHCP info, otherwise a dotted-quad string.
     */
    public static String getGatewayAddress(Context context) {
        WifiManager wifiManager = CoreMediator.getWifiManager();
        StringBuilder gatewayAddress = new StringBuilder();
        if (wifiManager != null) {
            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo != null) {
                // the gateway address is stored with its first octet in the lowest byte
                int gw = dhcpInfo.gateway;
                // Worked example: gateway 0x0101A8C0 yields bytes 0xC0, 0xA8, 0x01, 0x01 from low
                // to high, giving 192.168.1.1. The & 255 after each shift also removes the sign
                // bits that >> copies in when the int is negative.
                gatewayAddress.append(gw & 255).append(".").append((gw >> 8) & 255).append(".").append((gw >> 16) & 255).append(".").append((gw >> 24) & 255);
            }
        }
        return gatewayAddress.toString();
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static void resetState(int Id) {
    }

    /**
     * Encodes the fix's provider name as one byte: a null provider gives 1, network 2, gps 3,
     * passive 4, fused 5, and any other name 0. The Location itself must not be null.
     */
    public static byte getLocationProviderCode(Location l) {
        byte uProviderCode = (byte) 0;
        if (l.getProvider() == null) {
            return (byte) 1;
        }
        if (l.getProvider().equals("network")) {
            return (byte) 2;
        }
        if (l.getProvider().equals("gps")) {
            return (byte) 3;
        }
        if (l.getProvider().equals("passive")) {
            return (byte) 4;
        }
        if (l.getProvider().equals("fused")) {
            return (byte) 5;
        }
        return uProviderCode;
    }

    /**
     * True only for a connected active network that is Wi-Fi, or that is not Wi-Fi while a
     * telephony manager exists and CoreMediator reports mobile data as unrestricted. It returns
     * false for no active network, a disconnected network, a non-Wi-Fi network without a telephony
     * manager, or any counted exception.
     */
    public static boolean isNetworkUsable() {
        boolean usable = true;
        try {
            ConnectivityManager connectivityManager = CoreMediator.getConnectivityManager();
            NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (info == null) {
                return false;
            }
            if (info.isConnected()) {
                if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                    return true;
                }
                if (CoreMediator.getTelephonyManager() != null) {
                    if (CoreMediator.isMobileDataRestricted()) {
                        usable = false;
                    }
                    return usable;
                }
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        return false;
    }

    /**
     * Same null handling as isNetworkConnected, but exceptions here are swallowed without being
     * counted.
     */
    public static boolean isWifiConnected() {
        try {
            ConnectivityManager connectivityManager = CoreMediator.getConnectivityManager();
            NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (info == null) {
                return false;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                if (info.isConnected()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A null connectivity manager or no active network throws NullPointerException inside the
     * chain, and that is caught as false. Type 1, the ConnectivityManager.TYPE_WIFI tested
     * elsewhere in this class, is not listed and falls to false, as does every type above 5.
     */
    public static boolean isMobileNetworkActive() {
        try {
            switch (CoreMediator.getConnectivityManager().getActiveNetworkInfo().getType()) {
                case 0:
                case 2:
                case 3:
                case 4:
                case 5:
                    return true;
                default:
                    return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Gives -1 when no network is connected or no telephony manager exists, otherwise
     * TelephonyManager.getDataState. This lets a caller tell "not checked" from a real data state.
     */
    public static int getDataConnectionState() {
        if (isNetworkConnected()) {
            TelephonyManager tm = CoreMediator.getTelephonyManager();
            if (tm != null) {
                return tm.getDataState();
            }
        }
        return -1;
    }

    /**
     * Returns null when there is no Wi-Fi manager or when getConnectionInfo throws; the exception
     * is both counted and logged.
     */
    public static WifiInfo getWifiInfo() {
        WifiInfo info = null;
        try {
            WifiManager wifiManager = CoreMediator.getWifiManager();
            if (wifiManager != null) {
                info = wifiManager.getConnectionInfo();
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
            Logger.debug("RO.Tools", e.toString());
        }
        return info;
    }

    /**
     * False for a null manager, no active network, a disconnected network, or a counted exception.
     */
    public static boolean isNetworkConnected() {
        boolean connected = false;
        try {
            ConnectivityManager connectivityManager = CoreMediator.getConnectivityManager();
            NetworkInfo info = connectivityManager != null ? connectivityManager.getActiveNetworkInfo() : null;
            if (info != null && info.isConnected()) {
                connected = info.isConnected();
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        return connected;
    }

    /**
     * Labels a TelephonyManager network type number, using the same numbering that
     * getNetworkTypeGroup groups. 0, negatives and every value above 15 give "UNKNOWN".
     */
    public static String getNetworkTypeName(int networkType) {
        switch (networkType) {
            case 1:
                return "GPRS";
            case 2:
                return "EDGE";
            case 3:
                return "UMTS";
            case 4:
                return "CDMA";
            case 5:
                return "CDMA - EvDo rev. 0";
            case 6:
                return "CDMA - EvDo rev. A";
            case 7:
                return "CDMA - 1xRTT";
            case 8:
                return "HSDPA";
            case 9:
                return "HSUPA";
            case 10:
                return "HSPA";
            case 11:
                return "IDEN";
            case 12:
                return "CDMA - EvDo rev. B";
            case 13:
                return "LTE";
            case 14:
                return "EHRPD";
            case 15:
                return "HSPA+";
            default:
                return "UNKNOWN";
        }
    }

    /**
     * Returns 0 when there is no telephony manager or the call throws, which getNetworkTypeName
     * reports as UNKNOWN.
     */
    public static int getNetworkType() {
        int networkType = 0;
        try {
            TelephonyManager tm = CoreMediator.getTelephonyManager();
            if (tm == null) {
                return 0;
            }
            networkType = tm.getNetworkType();
            return networkType;
        } catch (Exception e) {
            CoreMediator.countException(e);
            return networkType;
        }
    }

    /**
     * Same result as getNetworkType, but it looks up the telephony service on the given context
     * instead of CoreMediator. A null context throws inside the try and yields a counted 0.
     */
    public static int getNetworkTypeSafe(Context context) {
        int networkType = 0;
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService("phone");
            if (tm != null) {
                networkType = tm.getNetworkType();
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        return networkType;
    }

    /**
     * 13 in the numbering of getNetworkTypeName, which labels 13 as LTE and which
     * getNetworkTypeGroup puts alone in group 3.
     */
    public static boolean isLte(int technology) {
        return technology == TelephonyManager.NETWORK_TYPE_LTE;
    }

    /**
     * First tries to reverse-geocode the best location with Geocoder and takes the country code of
     * the first address only; geocoder exceptions are dropped without counting. If that yields
     * nothing, it falls back to the telephony network country. The result can be null, and it can
     * be an empty string when telephony has no country.
     */
    public static String getCountryCode() {
        String countryCode = null;
        Location location = getBestLocation();
        if (location != null) {
            double lat = location.getLatitude();
            double lon = location.getLongitude();
            try {
                List<Address> addresses = new Geocoder(CoreMediator.getContext()).getFromLocation(lat, lon, 1);
                if (addresses != null) {
                    if (addresses.size() > 0) {
                        Address address = addresses.get(0);
                        if (address != null) {
                            countryCode = address.getCountryCode();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
        // Reached when the flags disable location, no fix exists, geocoding threw or found no
        // address, or the address had no country code.
        if (countryCode == null) {
            try {
                TelephonyManager tm = CoreMediator.getTelephonyManager();
                if (tm != null) {
                    countryCode = tm.getNetworkCountryIso();
                }
            } catch (Exception e2) {
                CoreMediator.countException(e2);
            }
        }
        return countryCode;
    }

    /**
     * Valid means non-null and exactly two characters, so an empty telephony country counts as
     * invalid. Each call runs the full lookup again, geocoding included.
     */
    public static boolean hasValidCountryCode() {
        String cc = getCountryCode();
        if (cc == null || cc.length() != 2) {
            return false;
        }
        return true;
    }

    /**
     * Returns null only when both the GPS and the Wi-Fi location flags are off. Otherwise it
     * compares the location tracker's last fix with the newest flag-filtered last-known fix and
     * returns whichever wins; either one may be null.
     */
    public static Location getBestLocation() {
        FeatureFlags flags = CoreMediator.getFeatureFlags();
        if (!flags.isLocationGps()) {
            if (!flags.isLocationWifi()) {
                return null;
            }
        }
        Location gps = CoreMediator.getInstance().getLocationTracker().getLastLocation();
        Location lastKnown = getLastKnownLocation();
        if (gps == null) {
            return lastKnown;
        }
        // The tracker fix is kept when no last-known fix exists or isBetterLocation prefers it.
        // For example, a tracker fix three minutes older than the last-known one loses.
        if (lastKnown != null && !isBetterLocation(gps, lastKnown)) {
            return lastKnown;
        }
        return gps;
    }

    public static StringBuilder getLogBuffer() {
        return CoreMediator.getInstance().getStatusBuilder();
    }

    /**
     * Asks every provider from getAllProviders, which includes disabled ones, and drops fixes that
     * the feature flags disallow. It keeps the fix with the latest timestamp. A provider that
     * throws, for example with a SecurityException when location permission is missing, is counted
     * and skipped. The result is null when no fix remains.
     */
    public static Location getLastKnownLocation() {
        Location location = null;
        LocationManager lm = (LocationManager) CoreMediator.getContext().getSystemService("location");
        for (String provider : lm.getAllProviders()) {
            try {
                Location locationTmp = lm.getLastKnownLocation(provider);
                locationTmp = filterLocationByProvider(provider, locationTmp);
                if (locationTmp != null) {
                    Logger.verbose("RO.Tools", "getLastKnownLocation[prv=" + provider + "]: " + new Date(locationTmp.getTime()));
                    // Only a strictly newer time replaces the kept fix, so on a tie the provider
                    // listed earlier wins.
                    if (location == null || locationTmp.getTime() > location.getTime()) {
                        location = locationTmp;
                    }
                } else {
                    Logger.verbose("RO.Tools", "getLastKnownLocation[prv=" + provider + "]: " + null);
                }
            } catch (Exception e) {
                CoreMediator.countException(e);
                Logger.verbose("RO.Tools", "getLastKnownLocation[prv=" + provider + "]: " + e.toString());
            }
        }
        return location;
    }

    // Returns the location, or null when the flag for the provider that produced it is off.
    public static Location filterLocationByProvider(String providerId, Location location) {
        FeatureFlags ff = CoreMediator.getFeatureFlags();
        Boolean validLocationGps = ff.isLocationGps();
        Boolean validLocationWifi = ff.isLocationWifi();
        // Fixes from providers other than gps, network and passive, such as fused, pass through
        // unchanged whatever the flags say.
        if ("gps".equals(providerId)) {
            if (!validLocationGps.booleanValue()) {
                location = null;
            }
        }
        if ("network".equals(providerId)) {
            if (!validLocationWifi.booleanValue()) {
                location = null;
            }
        }
        // Passive fixes are judged by the provider recorded inside the Location, not by the
        // provider name asked for. A passive fix that came from gps is dropped when GPS is off,
        // and one from network is dropped when Wi-Fi location is off.
        if ("passive".equals(providerId)) {
            if (location != null && "gps".equals(location.getProvider()) && !validLocationGps.booleanValue()) {
                location = null;
            }
            if (location != null && "network".equals(location.getProvider()) && !validLocationWifi.booleanValue()) {
                location = null;
            }
        }
        return location;
    }

    // A fix more than two minutes newer always wins, one more than two minutes older always loses.
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = true;
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        // Both window edges are inclusive: a delta of exactly +120000 ms or -120000 ms still goes
        // through the accuracy checks below.
        if (timeDelta <= 120000) {
            if (timeDelta < -120000) {
                return false;
            }
            float newAccuracy = location.getAccuracy();
            float currentAccuracy = currentBestLocation.getAccuracy();
            // A fix counts as having accuracy only when hasAccuracy is set and the radius is
            // positive; 1 marks having it and 0 marks not having it.
            int newHasAccuracy = (!location.hasAccuracy() || newAccuracy <= 0.0f) ? 0 : 1;
            int currentHasAccuracy = (!currentBestLocation.hasAccuracy() || currentAccuracy <= 0.0f) ? 0 : 1;
            // When neither fix has accuracy, the strictly newer one wins; equal times give false.
            if (newHasAccuracy == 0 && currentHasAccuracy == 0) {
                return timeDelta > 0;
            } else {
                if (newHasAccuracy != 0 && currentHasAccuracy == 0) {
                    return true;
                }
                // Both fixes have accuracy here. The remaining case, where only the current best
                // has accuracy, skips to the final false.
                if (newHasAccuracy != 0 || currentHasAccuracy == 0) {
                    // Compares the new radius with a quarter of the current one, truncated toward
                    // zero. With a current radius of 40 m: new 9 m gives -1 and wins; new 9.5 m
                    // gives (int) -0.5 = 0; new 10.5 m gives 0; both of those win only if they are
                    // newer. New 11 m gives 1 and loses.
                    int accuracyDelta = (int) (newAccuracy - (currentAccuracy / 4.0f));
                    if (accuracyDelta < 0) {
                        return true;
                    }
                    if (accuracyDelta != 0 || timeDelta <= 0) {
                        isBetter = false;
                    }
                    return isBetter;
                }
                return false;
            }
        }
        // Reached only when the new fix is more than 120000 ms newer, whatever the accuracies are.
        return true;
    }

    /**
     * Formats the default display's size as width#height in pixels, for example 1080#1920.
     */
    public static String getScreenResolution() {
        Display display = ((WindowManager) CoreMediator.getContext().getSystemService("window")).getDefaultDisplay();
        return display.getWidth() + "#" + display.getHeight();
    }

    /**
     * Returns null from API 17 (JELLY_BEAN_MR1) on, so callers must handle null. Below that it
     * builds one type 2 entry per row of the current carriers table, taking only the apn and name
     * columns. It then re-adds the preferred APN rows as type 1 entries.
     */
    public static HashSet<ApnEntry> getApnList(Context cx) {
        ApnEntry entry;
        int i;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return null;
        }
        HashSet<ApnEntry> apnlist = new HashSet();
        Cursor cur = cx.getContentResolver().query(Uri.parse("content://telephony/carriers/current"), null, null, null, null);
        // A null cursor leaves the set empty and the method moves on to the preferred-APN query.
        while (cur != null && cur.moveToNext()) {
            entry = new ApnEntry();
            entry.setType(2);
            for (i = 0; i < cur.getColumnCount(); i++) {
                String colname = cur.getColumnName(i);
                if (colname != null && colname.equals("apn")) {
                    entry.setAddress(cur.getString(i));
                } else if (colname != null && colname.equals("name")) {
                    entry.setName(cur.getString(i));
                }
            }
            apnlist.add(entry);
        }
        if (cur != null) {
            cur.close();
        }
        // the preferred APN replaces its plain entry with type 1
        cur = cx.getContentResolver().query(Uri.parse("content://telephony/carriers/preferapn"), null, null, null, null);
        // Walks every preferred-APN row and closes the cursor and returns once moveToNext is
        // false. A null cursor skips the loop and returns the set as built.
        while (cur != null) {
            if (cur.moveToNext()) {
                entry = new ApnEntry();
                for (i = 0; i < cur.getColumnCount(); i++) {
                    String colname2 = cur.getColumnName(i);
                    if (colname2 != null && colname2.equals("apn")) {
                        entry.setAddress(cur.getString(i));
                    } else if (colname2 != null && colname2.equals("name")) {
                        entry.setName(cur.getString(i));
                    }
                }
                apnlist.remove(entry);
                entry.setType(1);
                apnlist.add(entry);
            } else {
                cur.close();
                return apnlist;
            }
        }
        return apnlist;
    }

    /**
     * Returns -1 when the setting is absent, and also when reading it throws; the exception is
     * logged in that case.
     */
    public static int getPreferredNetworkMode() {
        int pCode = -1;
        try {
            pCode = Settings.Secure.getInt(CoreMediator.getContext().getContentResolver(), "preferred_network_mode", -1);
        } catch (Exception e) {
            Logger.logException("RO.Tools", e);
        }
        return pCode;
    }

    /**
     * Three-valued result: TRUE when the setting is 1, FALSE for any other stored value, and null
     * when the setting is missing (getInt without a default throws SettingNotFoundException) or
     * any other error occurs.
     */
    public static Boolean isDataRoamingEnabled() {
        try {
            return Boolean.valueOf(Settings.Secure.getInt(CoreMediator.getContext().getContentResolver(), "data_roaming") == 1);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Reads Settings.System only below API 17. From API 17 on it returns -1 as a marker that the
     * value must be read from Settings.Global, which isRadioOn does.
     */
    public static int getAirplaneMode() {
        Context context = CoreMediator.getContext();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Settings.System.getInt(context.getContentResolver(), "airplane_mode_on", 0);
        }
        return -1;
    }

    /**
     * False in airplane mode.
     */
    public static boolean isRadioOn() {
        int airplaneMode = getAirplaneMode();
        if (airplaneMode == -1) {
            airplaneMode = Settings.Global.getInt(CoreMediator.getContext().getContentResolver(),
                    Settings.Global.AIRPLANE_MODE_ON, 0);
        }
        // Any value other than 1, including a missing setting that defaults to 0, counts as radio
        // on.
        return airplaneMode != 1;
    }

    /**
     * The gateway pinged after the ICMP ping is the Wi-Fi DHCP gateway, so only on Wi-Fi.
     */
    public static boolean isGatewayPingEnabled() {
        return isWifiConnected();
    }

    /**
     * Reads WifiManager's isWifiApEnabled through reflection. The first exception, including a
     * missing method or a null result, clears wifiApSupported, so from then on the method returns
     * false without trying again.
     */
    public static boolean isWifiHotspotOn() {
        WifiManager wm = CoreMediator.getWifiManager();
        if (wm != null && wifiApSupported) {
            try {
                Method method = wm.getClass().getDeclaredMethod("isWifiApEnabled", new Class[0]);
                method.setAccessible(true);
                Boolean apFlag = (Boolean) method.invoke(wm, new Object[0]);
                Logger.verbose("RO.Tools", "Method - isWifiApEnabled: " + apFlag.toString());
                return apFlag.booleanValue();
            } catch (Exception e) {
                wifiApSupported = false;
                Logger.verbose("RO.Tools", ">> Method - isWifiApEnabled is not existing <<");
            }
        }
        Logger.verbose("RO.Tools", "Wifi AP is not enabled.");
        return false;
    }

    /**
     * Translates the hundred-step technology codes into small codes: 100→3, 130→4, 200→6, 300→5,
     * 400→1, 500→2; any other input gives -1.
     */
    public static int toRatCode(int techCode) {
        switch (techCode) {
            case 100:
                return 3;
            case 130:
                return 4;
            case 200:
                return 6;
            case 300:
                return 5;
            case 400:
                return 1;
            case 500:
                return 2;
            default:
                return -1;
        }
    }

    /**
     * Reads MCC and MNC from the SIM operator string, falling back to the registered network's
     * numeric operator, and passes each through NetworkConfig's resolvers. It saves positive
     * values that differ from the stored ones, then returns the stored pair as [mcc, mnc]. A
     * failed read therefore still returns the last saved codes, or whatever PrefStore holds when
     * none were saved.
     */
    public static int[] updateOperatorCodes() {
        int[] codes = new int[]{0, 0};
        int curMcc = PrefStore.getDeviceMcc();
        int curMnc = PrefStore.getDeviceMnc();
        int mcc = 0;
        int mnc = 0;
        try {
            TelephonyManager tm = CoreMediator.getTelephonyManager();
            if (tm != null) {
                String operator = tm.getSimOperator();
                if (operator != null) {
                    if (operator.length() >= 3) {
                        // The first three digits are the MCC and the rest the MNC; for example
                        // "26201" gives mcc 262 and mnc 1, because parseInt drops the leading
                        // zero. A string of exactly three characters makes substring(3) empty, so
                        // parseInt throws: the error is reported, mcc keeps its parsed value, mnc
                        // stays 0 and the fallback below is skipped.
                        mcc = Integer.parseInt(operator.substring(0, 3));
                        mnc = Integer.parseInt(operator.substring(3));
                    }
                }
            }
        } catch (Exception e) {
            ROContext.onException(e);
        }
        // fall back to the registered network when the SIM gives no operator
        if (mcc == 0 && mnc == 0) {
            ServiceState ss = CoreMediator.getInstance().getServiceState();
            if (ss != null) {
                String operatorCode = ss.getOperatorNumeric();
                if (operatorCode != null) {
                    if (operatorCode.length() >= 3) {
                        // Unlike the SIM branch, a parse failure here is not caught and propagates
                        // to the caller.
                        mcc = Integer.parseInt(operatorCode.substring(0, 3));
                        mnc = Integer.parseInt(operatorCode.substring(3));
                    }
                }
            }
        }
        // Only positive resolved values are written; a resolver result of 0 or less leaves the
        // saved code as it was.
        int mcc2 = NetworkConfig.getInstance().resolveMcc(mcc);
        int mnc2 = NetworkConfig.getInstance().resolveMnc(mnc);
        if (mcc2 > 0) {
            if (mcc2 != curMcc) {
                PrefStore.setDeviceMcc(mcc2);
            }
        }
        if (mnc2 > 0) {
            if (mnc2 != curMnc) {
                PrefStore.setDeviceMnc(mnc2);
            }
        }
        // Reads back from PrefStore, so the result is the persisted value even when nothing new
        // was written in this call.
        codes[0] = PrefStore.getDeviceMcc();
        codes[1] = PrefStore.getDeviceMnc();
        return codes;
    }

    /**
     * The two uids that isSystemUid, getPackageNameForUid and getSystemUidName treat specially;
     * each call returns a new array.
     */
    public static int[] getSystemUids() {
        return new int[]{1013, 1019};
    }

    /**
     * True only for 1013 and 1019; any uid above 10000 returns false early.
     */
    public static boolean isSystemUid(int uid) {
        boolean result = false;
        if (uid > 10000) {
            return false;
        }
        if (uid == 1013) {
            result = true;
        }
        if (uid == 1019) {
            return true;
        }
        return result;
    }

    /**
     * The two special uids get fixed names; every other uid, including all above 10000, is looked
     * up with PackageManager.getNameForUid.
     */
    public static String getPackageNameForUid(PackageManager pm, int uid) {
        if (uid > 10000) {
            return pm.getNameForUid(uid);
        }
        if (uid == 1013) {
            return "system.android.media";
        }
        if (uid == 1019) {
            return "system.android.drm";
        }
        return pm.getNameForUid(uid);
    }

    /**
     * Display names for the two special uids; null for every other uid.
     */
    public static String getSystemUidName(int uid) {
        if (uid > 10000) {
            return null;
        }
        if (uid == 1013) {
            return "Android Media Server";
        }
        if (uid == 1019) {
            return "DRM server";
        }
        return null;
    }

    /**
     * Read-only mounts count as mounted too, so the external size and path getters still work on
     * media mounted read-only.
     */
    public static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return "mounted".equals(state) || "mounted_ro".equals(state);
    }

    /**
     * Available blocks are those the app may use, which can be fewer than the free blocks counted
     * by getInternalFreeBytes. The result is the byte count as a decimal string, for example 1000
     * blocks × 4096 bytes = "4096000". Both factors are widened to long before multiplying so
     * large volumes do not overflow int. It returns an empty string when the data directory is
     * missing.
     */
    public static String getInternalAvailableBytes() {
        String avail = "";
        File path = Environment.getDataDirectory();
        if (!(path == null || !path.exists())) {
            Logger.verbose("MS_STORAGE", "Internal storage path: " + path.toString());
            StatFs stats = new StatFs(path.getPath());
            avail = Long.toString(((long) stats.getAvailableBlocks()) * ((long) stats.getBlockSize()));
        }
        return avail;
    }

    /**
     * Same computation as getInternalAvailableBytes but with StatFs free blocks; an empty string
     * when the data directory is missing.
     */
    public static String getInternalFreeBytes() {
        String free = "";
        File path = Environment.getDataDirectory();
        if (!(path == null || !path.exists())) {
            StatFs stats = new StatFs(path.getPath());
            free = Long.toString(((long) stats.getFreeBlocks()) * ((long) stats.getBlockSize()));
        }
        return free;
    }

    /**
     * Total size as blocks × block size; an empty string when the data directory is missing.
     */
    public static String getInternalTotalBytes() {
        String total = "";
        File path = Environment.getDataDirectory();
        if (!(path == null || !path.exists())) {
            StatFs stats = new StatFs(path.getPath());
            total = Long.toString(((long) stats.getBlockCount()) * ((long) stats.getBlockSize()));
        }
        return total;
    }

    /**
     * Returns null, not an empty string like the internal getters, when external storage is not
     * mounted or its directory does not exist.
     */
    public static String getExternalAvailableBytes() {
        String str = null;
        if (!isExternalStorageMounted()) {
            return null;
        }
        File path = Environment.getExternalStorageDirectory();
        if (path == null || !path.exists()) {
            return str;
        }
        Logger.verbose("MS_STORAGE", "External storage path: " + path.toString());
        StatFs stats = new StatFs(path.getPath());
        return Long.toString(((long) stats.getAvailableBlocks()) * ((long) stats.getBlockSize()));
    }

    /**
     * Free-block counterpart of getExternalAvailableBytes, with the same null cases.
     */
    public static String getExternalFreeBytes() {
        String str = null;
        if (!isExternalStorageMounted()) {
            return null;
        }
        File path = Environment.getExternalStorageDirectory();
        if (path == null || !path.exists()) {
            return str;
        }
        StatFs stats = new StatFs(path.getPath());
        return Long.toString(((long) stats.getFreeBlocks()) * ((long) stats.getBlockSize()));
    }

    /**
     * Total external size as blocks × block size, with the same null cases as the other external
     * getters.
     */
    public static String getExternalTotalBytes() {
        String str = null;
        if (!isExternalStorageMounted()) {
            return null;
        }
        File path = Environment.getExternalStorageDirectory();
        if (path == null || !path.exists()) {
            return str;
        }
        StatFs stats = new StatFs(path.getPath());
        return Long.toString(((long) stats.getBlockCount()) * ((long) stats.getBlockSize()));
    }

    /**
     * Returns an empty string rather than null when the data directory is missing.
     */
    public static String getInternalPath() {
        File path = Environment.getDataDirectory();
        String str = "";
        return (path == null || !path.exists()) ? str : path.getPath();
    }

    /**
     * Returns an empty string when storage is unmounted or missing, unlike the external size
     * getters, which return null.
     */
    public static String getExternalPath() {
        String str = "";
        if (!isExternalStorageMounted()) {
            return str;
        }
        File path = Environment.getExternalStorageDirectory();
        return (path == null || !path.exists()) ? str : path.getPath();
    }

    /**
     * Returns -2 when CoreMediator has no audio manager, otherwise the current AudioManager mode.
     */
    public static int getAudioMode() {
        AudioManager am = CoreMediator.getAudioManager();
        if (am == null) {
            return -2;
        }
        return am.getMode();
    }

    /**
     * Schedules the alarm on the alarm manager from CoreMediator's context; the delay is in
     * milliseconds from now.
     */
    public static void scheduleDelayed(PendingIntent pendingIntent, long delayTime) {
        scheduleAlarm(getAlarmManager(), pendingIntent, delayTime);
    }

    // Uses the exact alarm methods via reflection where available and falls back to set() otherwise.
    public static void scheduleAlarm(AlarmManager alarmMgr, PendingIntent pendingIntent, long delayTime) {
        boolean rtc = true;
        // Cancelling first removes any alarm already set for the same PendingIntent, so a repeated
        // call reschedules it instead of leaving the old trigger. A null intent skips the cancel.
        if (pendingIntent != null) {
            Logger.verbose("RO.Tools", "cancel alarm for event delay");
            alarmMgr.cancel(pendingIntent);
        }
        try {
            int sdk = getSdkVersion();
            // API 19 to 22 use setExact, and API 23 and up use setExactAndAllowWhileIdle so the
            // alarm can also fire while the device is idle. Below 19, rtc is cleared and plain
            // set() is used.
            if (sdk >= 19 && sdk < 23) {
                // Looks the method up on the runtime class of the manager. getDeclaredMethod sees
                // only methods declared on that exact class, so a lookup that misses throws and
                // sends the call to set().
                Method setExactM = Class.forName(alarmMgr.getClass().getName()).getDeclaredMethod("setExact", new Class[]{Integer.TYPE, Long.TYPE, PendingIntent.class});
                setExactM.setAccessible(true);
                // The trigger time is wall-clock milliseconds.
                setExactM.invoke(alarmMgr, new Object[]{Integer.valueOf(AlarmManager.RTC_WAKEUP), Long.valueOf(System.currentTimeMillis() + delayTime), pendingIntent});
            } else if (sdk >= 23) {
                Method setExactm = Class.forName(alarmMgr.getClass().getName()).getDeclaredMethod("setExactAndAllowWhileIdle", new Class[]{Integer.TYPE, Long.TYPE, PendingIntent.class});
                setExactm.setAccessible(true);
                setExactm.invoke(alarmMgr, new Object[]{Integer.valueOf(AlarmManager.RTC_WAKEUP), Long.valueOf(System.currentTimeMillis() + delayTime), pendingIntent});
            } else {
                rtc = false;
            }
        } catch (Exception ex) {
            Logger.verbose("RO.Tools", "could not invoke alarmmanager.setExact");
            rtc = false;
        }
        if (!rtc) {
            alarmMgr.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayTime, pendingIntent);
        }
        Logger.verbose("RO.Tools", "alarm  for delayed event set");
    }

    public static AlarmManager getAlarmManager() {
        return (AlarmManager) CoreMediator.getContext().getSystemService("alarm");
    }

    public static AlarmManager getAlarmManagerFromContext(Context context) {
        return (AlarmManager) context.getSystemService("alarm");
    }

    /**
     * Returns an empty string when there is no telephony manager, otherwise whatever telephony
     * reports as the network operator name.
     */
    public static String getNetworkOperatorName() {
        String ret = "";
        TelephonyManager tm = CoreMediator.getTelephonyManager();
        if (tm != null) {
            ret = tm.getNetworkOperatorName();
        }
        return ret;
    }

    /**
     * Asks only about this process's own pid, so the loop normally sees one entry. A failure
     * leaves the zeros already set and is counted.
     */
    public static MemoryStats getMemoryStats() {
        MemoryStats stats = new MemoryStats();
        try {
            for (Debug.MemoryInfo info : ((ActivityManager) CoreMediator.getContext().getSystemService("activity")).getProcessMemoryInfo(new int[]{android.os.Process.myPid()})) {
                stats.privateDirty += info.getTotalPrivateDirty();
                stats.sharedDirty += info.getTotalSharedDirty();
                stats.pss += info.getTotalPss();
            }
        } catch (Exception e) {
            CoreMediator.countException(e);
        }
        return stats;
    }

    /**
     * Checks the permission against this app's own package name through PackageManager.
     */
    public static boolean hasPermission(String permission) {
        Context context = CoreMediator.getContext();
        if (context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        return false;
    }

    /**
     * Mirrors the checks in getRunningAppProcesses and names the source it will draw on: the
     * ActivityManager list if available, else process stats if enabled, else SIG_TRAFFIC.
     */
    public static RORunningAppProcessInfo.Source getRunningProcessInfoMode() {
        if (CoreMediator.getInstance().isRunningAppProcessInfoAvailable()) {
            return RORunningAppProcessInfo.Source.RUNNING_APP_PROC_INFO;
        }
        if (CoreMediator.getConfig().isProcessStatsEnabled()) {
            return RORunningAppProcessInfo.Source.PROCESS_STATS;
        }
        return RORunningAppProcessInfo.Source.SIG_TRAFFIC;
    }

    /**
     * Never returns null, though the list may be empty. When the ActivityManager process list is
     * available, it wraps each entry; otherwise it merges the other sources through
     * collectRunningProcesses, passing whether process stats are enabled.
     */
    public static List<RORunningAppProcessInfo> getRunningAppProcesses() {
        List<RORunningAppProcessInfo> appProcesses;
        if (CoreMediator.getInstance().isRunningAppProcessInfoAvailable()) {
            appProcesses = new ArrayList();
            ActivityManager activityManager = (ActivityManager) CoreMediator.getContext().getSystemService("activity");
            if (activityManager != null) {
                List<ActivityManager.RunningAppProcessInfo> procInfoList = activityManager.getRunningAppProcesses();
                if (procInfoList != null) {
                    for (ActivityManager.RunningAppProcessInfo proc : procInfoList) {
                        appProcesses.add(new RORunningAppProcessInfo(proc));
                    }
                }
            }
        } else {
            appProcesses = collectRunningProcesses(CoreMediator.getConfig().isProcessStatsEnabled());
        }
        return appProcesses;
    }

    // Merges running services, "ps" output and the monitor's packages, keeping the first entry per uid.
    private static List<RORunningAppProcessInfo> collectRunningProcesses(boolean useProcessStats) {
        List<RORunningAppProcessInfo> resultList = new ArrayList();
        // Keyed by uid. Running services are put first, and a later service with the same uid
        // replaces an earlier one. The ps and monitor sources only fill uids not yet present, so a
        // service entry wins over any other source.
        HashMap<Integer, RORunningAppProcessInfo> appProcesses = new HashMap();
        ActivityManager activityManager = (ActivityManager) CoreMediator.getContext().getSystemService("activity");
        if (activityManager != null) {
            try {
                // At most 200 services are requested. A failure, including a null list, is counted
                // and the remaining sources still run.
                for (ActivityManager.RunningServiceInfo servInfo : activityManager.getRunningServices(200)) {
                    appProcesses.put(Integer.valueOf(servInfo.uid), new RORunningAppProcessInfo(servInfo));
                }
            } catch (Exception e) {
                CoreMediator.countException(e);
            }
        }
        if (useProcessStats) {
            // Installed packages are fetched with their metadata so that each ps line can be
            // matched to a package by the RORunningAppProcessInfo constructor.
            for (RORunningAppProcessInfo procInfo : parsePsOutput(CoreMediator.getContext().getPackageManager().getInstalledPackages(PackageManager.GET_META_DATA))) {
                if (!appProcesses.containsKey(Integer.valueOf(procInfo.uid))) {
                    appProcesses.put(Integer.valueOf(procInfo.uid), procInfo);
                }
            }
        }
        Monitor monitor = CoreMediator.getMonitor();
        if (monitor != null) {
            for (RORunningAppProcessInfo procInfo : toProcessInfos(monitor.getPackageInfos())) {
                if (!appProcesses.containsKey(Integer.valueOf(procInfo.uid))) {
                    appProcesses.put(Integer.valueOf(procInfo.uid), procInfo);
                }
            }
        }
        if (!appProcesses.isEmpty()) {
            // The result order follows HashMap iteration, so it is unspecified.
            for (Map.Entry<Integer, RORunningAppProcessInfo> appEntry : appProcesses.entrySet()) {
                resultList.add(appEntry.getValue());
            }
        }
        return resultList;
    }

    // Reads the output of "ps"; lines with nine columns give the pid (column 1) and process name (column 8).
    private static List<RORunningAppProcessInfo> parsePsOutput(List<PackageInfo> packageList) {
        List<RORunningAppProcessInfo> processes = new ArrayList();
        InputStreamReader isp = null;
        try {
            // Reads all of stdout before waitFor so that the child process cannot block on a full
            // output pipe.
            Process ps = Runtime.getRuntime().exec("ps");
            StringBuffer lines = new StringBuffer();
            isp = new InputStreamReader(ps.getInputStream());
            char[] cbuf = new char[1024];
            while (true) {
                int read = isp.read(cbuf);
                if (read == -1) {
                    break;
                }
                lines.append(cbuf, 0, read);
            }
            ps.waitFor();
            ps.destroy();
            for (String line : lines.toString().split("\n")) {
                // Splits each line on runs of whitespace. Lines with a field count other than nine
                // are ignored, and a nine-field header line fails parseInt on column 1 and is
                // dropped by the catch below.
                String[] sa = line.split("[\\s]+");
                if (sa.length == 9) {
                    try {
                        processes.add(new RORunningAppProcessInfo(Integer.parseInt(sa[1]), sa[8], packageList));
                    } catch (NumberFormatException e) {
                    }
                }
            }
        } catch (Exception e2) {
            // A failure while running or reading ps is logged, and the method returns the entries
            // collected so far, usually none.
            Logger.logException("RO.Tools", e2);
            if (isp != null) {
                try {
                    isp.close();
                } catch (IOException e3) {
                }
            }
        } finally {
            if (isp != null) {
                try {
                    isp.close();
                } catch (IOException e4) {
                }
            }
        }
        return processes;
    }

    /**
     * Builds one entry per package from its package name and application uid; the map keys are not
     * read. A null or empty map gives an empty list.
     */
    private static List<RORunningAppProcessInfo> toProcessInfos(HashMap<Integer, PackageInfo> genProcessInfo) {
        List<RORunningAppProcessInfo> procList = new ArrayList();
        if (!(genProcessInfo == null || genProcessInfo.isEmpty())) {
            for (Map.Entry<Integer, PackageInfo> entry : genProcessInfo.entrySet()) {
                PackageInfo pkgInfo = entry.getValue();
                procList.add(new RORunningAppProcessInfo(pkgInfo.packageName, pkgInfo.applicationInfo.uid));
            }
        }
        return procList;
    }

    /**
     * Groups the numbering of getNetworkTypeName: GPRS, EDGE, CDMA, 1xRTT and IDEN give 1; UMTS,
     * the three EvDo revisions, HSDPA, HSUPA, HSPA, EHRPD and HSPA+ give 2; LTE gives 3;
     * everything else, including 0, gives 0.
     */
    public static int getNetworkTypeGroup(int technology) {
        switch (technology) {
            case 1:
            case 2:
            case 4:
            case 7:
            case 11:
                return 1;
            case 3:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
            case 12:
            case 14:
            case 15:
                return 2;
            case 13:
                return 3;
            default:
                return 0;
        }
    }
}

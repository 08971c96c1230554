package com.tm.monitoring;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.tm.config.FeatureFlags;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The core configuration: the defaults of the app, overlaid by the embedded and the remote config
 * JSON (see ConfigLoader). Every key of an applied JSON is kept, and the getters read their key
 * with a default. The server addresses come from the system property "netperform.server" when it
 * is set, and from the config otherwise.
 */
public class CoreConfig {

    private static final String SERVER_PROPERTY = "netperform.server";

    private final JSONObject values = new JSONObject();

    private String appLabel = "";
    private String packageName = "";
    private String versionName = "";
    private int packageVersionCode = 0;

    private final SpeedTestSettings speedTest = new SpeedTestSettings();
    private final WebTestConfig webTestConfig = new WebTestConfig();

    /**
     * Takes the app name and version from the installed package.
     */
    public void applyDefaults(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            ApplicationInfo appInfo = packageInfo.applicationInfo;

            packageName = packageInfo.packageName;
            versionName = (packageInfo.versionName != null) ? packageInfo.versionName : "";
            packageVersionCode = packageInfo.versionCode;
            if (appInfo != null) {
                CharSequence label = packageManager.getApplicationLabel(appInfo);
                appLabel = (label != null) ? label.toString() : "";
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    /**
     * Keeps every key of the given JSON (arrays as String[]) and updates the feature flags.
     *
     * @return false when there was nothing to apply or a key could not be read
     */
    public boolean applyConfig(JSONObject json) {
        if ((json == null) || (json.length() == 0)) {
            return false;
        }

        boolean success = true;
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();

            try {
                Object value = json.get(key);

                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    String[] items = new String[array.length()];

                    for (int i = 0; i < items.length; i++) {
                        items[i] = array.getString(i);
                    }
                    value = items;
                }
                synchronized (values) {
                    values.put(key, value);
                }
            } catch (Exception ex) {
                CoreMediator.countException(ex);
                success = false;
            }
        }

        FeatureFlags.getInstance().update(json);

        return success;
    }

    private Object get(String key) {
        synchronized (values) {
            return values.opt(key);
        }
    }

    private String getString(String key, String defaultValue) {
        Object value = get(key);

        if (value instanceof String[]) {
            return new JSONArray(java.util.Arrays.asList((String[]) value)).toString();
        }
        return (value != null) ? value.toString() : defaultValue;
    }

    private long getLong(String key, long defaultValue) {
        Object value = get(key);

        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException ex) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    private int getInt(String key, int defaultValue) {
        return (int) getLong(key, defaultValue);
    }

    /**
     * Numbers count as true unless 0, as the feature flags do.
     */
    private boolean getBoolean(String key, boolean defaultValue) {
        Object value = get(key);

        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if ((value instanceof Number) || (value instanceof String)) {
            return getLong(key, defaultValue ? 1 : 0) != 0;
        }
        return defaultValue;
    }

    private String[] getStringArray(String key) {
        Object value = get(key);

        if (value instanceof String[]) {
            return (String[]) value;
        }
        if ((value instanceof String) && (((String) value).length() > 0)) {
            return ((String) value).split(",");
        }
        return new String[0];
    }

    /**
     * The base address set by the system property, without a trailing slash, or null.
     */
    private static String getServerOverride() {
        String server = System.getProperty(SERVER_PROPERTY);

        if ((server == null) || (server.trim().length() == 0)) {
            return null;
        }
        server = server.trim();
        while (server.endsWith("/")) {
            server = server.substring(0, server.length() - 1);
        }
        return server;
    }

    private String getServerUrl(String key) {
        String server = getServerOverride();

        return (server != null) ? server : getString(key, "");
    }

    // ---------------------------------------------------------------------------------------
    // identity

    public long getConfigId() {
        return getLong("header.id", 0L);
    }

    public String getAppName() {
        return getString("core.app.name", appLabel);
    }

    public String getApplicationId() {
        return getString("core.app.id", packageName);
    }

    public String getOrganizationId() {
        return getString("core.org.id", "");
    }

    public String getLibraryVersion() {
        return getString("core.lib.version", versionName);
    }

    public boolean isLib() {
        return getBoolean("core.lib", false);
    }

    /**
     * The version code compared between starts.
     */
    public int getVersionCode() {
        return getInt("core.version.code", packageVersionCode);
    }

    /**
     * The version code reported when the core runs as a library.
     */
    public int getDefaultVersionCode() {
        return getInt("core.version.default", packageVersionCode);
    }

    public int getMessageVersion() {
        return getInt("core.msg.version", 1);
    }

    public int getMaxMessageSize() {
        return getInt("core.msg.maxsize", 4096);
    }

    public boolean isTmPlus() {
        return getBoolean("core.tmplus", false);
    }

    public boolean isKeyY1() {
        return getBoolean("core.key.y1", false);
    }

    public FeatureFlags getFeatureFlags() {
        return FeatureFlags.getInstance();
    }

    /**
     * A value of the app's own keys (e.g. "app.vf_np_pm.about.page.path").
     *
     * @return the value, or null when the config has none
     */
    public String getAppExtra(String key) {
        return getString(key, null);
    }

    // ---------------------------------------------------------------------------------------
    // storage

    public String getDbName() {
        return getString("core.db.name", "ro_core.db");
    }

    public String getPreferencesName() {
        return getString("core.prefs.name", "ro_core_prefs");
    }

    // ---------------------------------------------------------------------------------------
    // behaviour

    public boolean isOptinAuto() {
        return getBoolean("core.optin.auto", false);
    }

    public boolean isLocationReportDisabled() {
        return getBoolean("core.location.report.disabled", false);
    }

    public boolean isDeviceIdAllowed() {
        return getBoolean("core.deviceid", false);
    }

    public boolean isTracingEnabled() {
        return getBoolean("core.calls.tracing", true);
    }

    public boolean isRilLogEnabled() {
        return getBoolean("core.calls.rillog", false);
    }

    public boolean isProcessStatsEnabled() {
        return getBoolean("core.apps.procstats", false);
    }

    public boolean isBackgroundTrafficEnabled() {
        return getBoolean("core.bgt.enabled", true);
    }

    public int getMaxBackgroundEntries() {
        return getInt("core.bgt.max", 100);
    }

    public boolean isWifiAccessibilityRecording() {
        return getBoolean("core.wifi.accessibility", false);
    }

    public String[] getEnabledSsids() {
        return getStringArray("core.wifi.ssids");
    }

    public String getSsidMask() {
        return getString("core.wifi.ssid.mask", null);
    }

    public boolean isMsgTransUser() {
        return getBoolean("core.msgtrans.user", false);
    }

    public String[] getMsgTransPkgs() {
        return getStringArray("core.msgtrans.pkgs");
    }

    // ---------------------------------------------------------------------------------------
    // data kept or cleared on a reset

    public boolean isResetAppTraces() {
        return getBoolean("core.reset.apptraces", false);
    }

    public boolean isResetCallData() {
        return getBoolean("core.reset.calls", false);
    }

    public boolean isResetSmsData() {
        return getBoolean("core.reset.sms", false);
    }

    public boolean isResetQosTrace() {
        return getBoolean("core.reset.qos", false);
    }

    public boolean isResetConnectionSetup() {
        return getBoolean("core.reset.conntest", false);
    }

    public boolean isResetSpeedTestHistory() {
        return getBoolean("core.reset.speedtests", false);
    }

    public boolean isResetScheduledTasks() {
        return getBoolean("core.reset.tasks", false);
    }

    public boolean isResetFeedbackTickets() {
        return getBoolean("core.reset.feedback", false);
    }

    public boolean isResetFaceTime() {
        return getBoolean("core.reset.facetime", false);
    }

    public boolean isResetSignalStrength() {
        return getBoolean("core.reset.signal", false);
    }

    // ---------------------------------------------------------------------------------------
    // speed test

    public SpeedTestSettings getSpeedTest() {
        return speedTest;
    }

    public WebTestConfig getWebTestConfig() {
        return webTestConfig;
    }

    public String getSpeedTestCfgPath() {
        return getString("core.st.cfg.path", "android/speedtest.cfg");
    }

    public boolean isPingDetailsEnabled() {
        return getBoolean("core.st.ping.details", false);
    }

    /**
     * The host of the server set by the system property, else the configured ping target.
     */
    public String getPingTarget() {
        String server = getServerOverride();

        if (server != null) {
            return android.net.Uri.parse(server).getHost();
        }
        return getString("core.st.ping.target", "");
    }

    public class SpeedTestSettings {

        /**
         * The server list as a JSON array of "id;url;count;label" entries. With the system
         * property set it is that one server, taken for any network (id 0).
         */
        public String getServerUrls() {
            String server = getServerOverride();

            if (server != null) {
                return new JSONArray().put("0;" + server + ";1;" + SERVER_PROPERTY).toString();
            }
            return getString("core.st.urls", "");
        }

        public int getMaxHistoryEntries() {
            return getInt("core.st.history.max", 100);
        }
    }

    public class WebTestConfig {

        /**
         * @return the configured test page paths, or an empty array for the default page
         */
        public String[] getTestPagePaths() {
            return getStringArray("core.st.web.paths");
        }

        public boolean isJavaScriptEnabled() {
            return getBoolean("core.st.web.js", true);
        }
    }

    // ---------------------------------------------------------------------------------------
    // servers (no trailing slash; the service paths start and end with a slash)

    public String getCfgUrl() {
        return getServerUrl("core.srv.cfg");
    }

    public String getServerUrl01() {
        return getServerUrl("core.srv.url1");
    }

    public String getServerUrl02() {
        return getServerUrl("core.srv.url2");
    }

    public String getRealtimeServerUrl() {
        return getServerUrl("core.srv.rt");
    }

    public String getRealtimeIcUrl() {
        return getServerUrl("core.srv.ic");
    }

    public String getUrlFormat() {
        return getServerUrl("core.srv.tag");
    }

    public String getStoreServiceUrl() {
        return getString("core.srv.store.path", "/mobile_clients/store/");
    }

    public String getQosFbkUrl() {
        return getServerUrl("core.srv.fbk.qos");
    }

    public String getAppFbkUrl() {
        return getServerUrl("core.srv.fbk.app");
    }

    public String getSpeedOthersUrl() {
        return getServerUrl("core.srv.fbk.speed");
    }

    public String getFeedbackServiceUrl() {
        return getString("core.srv.fbk.path", "/mobile_clients/feedback/");
    }

    public String getIncidentUrl() {
        return getServerUrl("core.srv.incident");
    }

    public String getIncidentServiceUrl() {
        return getString("core.srv.incident.path", "/mobile_clients/incident/");
    }
}

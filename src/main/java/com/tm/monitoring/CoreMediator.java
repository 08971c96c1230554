package com.tm.monitoring;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.IPackageStatsObserver;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.SparseArray;

import com.tm.android.ITelephonyManager;
import com.tm.android.IWifiManager;
import com.tm.android.WifiWrapper;
import com.tm.bgtraffic.BackgroundSpeedListener;
import com.tm.android.DeviceServices;
import com.tm.config.FeatureFlags;
import com.tm.config.ModeManager;
import com.tm.corelib.ROContext;
import com.tm.hbs.HeartBeatMonitor;
import com.tm.limits.CallLimit;
import com.tm.limits.LimitMonitor;
import com.tm.limits.SmsLimit;
import com.tm.limits.TrafficLimit;
import com.tm.loctraffic.LocationTracker;
import com.tm.loctraffic.SingleFixLocationListener;
import com.tm.loctraffic.LocationTrafficMediator;
import com.tm.observer.Observer;
import com.tm.qos.QosTracker;
import com.tm.schedule.EventScheduler;
import com.tm.signal.SignalInfo;
import com.tm.speedtest.ServerEndpoint;
import com.tm.speedtest.SpeedTestStore;
import com.tm.stats.SubscriptionMonitor;
import com.tm.prefs.PrefStore;
import com.tm.prefs.PrefsEditor;
import com.tm.tracing.AppUsageTrace;
import com.tm.tracing.TotalTraffic;
import com.lanberio.util.ByteCipher;
import com.lanberio.util.DataHelper;
import com.lanberio.util.Logger;
import com.lanberio.util.MetaStore;
import com.lanberio.util.NetworkRequests;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.ServerHelperResponseListener;
import com.lanberio.util.ServerRequestConfig;
import com.tm.wifi.WifiMonitor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Mediator class for operations between services, activities and receivers.
 */
public final class CoreMediator {

    /**
     * Singleton instance, created by {@link #getInstance(Context, CoreConfig)}.
     */
    protected static CoreMediator instance = null;

    /**
     * Application context.
     */
    protected final Context context;

    /**
     * Feature flags taken from the configuration.
     */
    private final FeatureFlags featureFlags;

    /**
     * Version code of the current package.
     */
    private int versionCode = 0;
    /**
     * Version name of the current package.
     */
    private String versionName = "";

    /**
     * Application name derived from the application label.
     */
    private String appLabel = "";
    /**
     * Package name of the current application.
     */
    private String packageName = "";

    /**
     * Version code stored at a previous start.
     */
    private int lastVersionCode = 0;

    /**
     * Core configuration provider (interface to external code).
     */
    private final CoreConfig config;

    /**
     * Set in start() from the version name and code, e.g. name "1.0" and code 5 give "1.0-5.dump".
     */
    private String dumpFileName;

    /**
     * Tag names registered through addMessage, parallel to tagValues: tagValues[i] holds the
     * version for tagNames[i]. start() sets both to empty arrays, and each new tag replaces them
     * with copies one element longer.
     */
    private String[] tagNames;
    /**
     * Versions matching tagNames index by index; getTagValue uses them when a persisted chunk has
     * no header of its own.
     */
    private String[] tagValues;
    /**
     * Per-tag callbacks whose suffix is written after that tag's content in
     * appendPersistedMessages; a tag name only gets an entry when it is first registered with a
     * non-null callback.
     */
    private HashMap<String, TMMessage.CallBack> callBacks;

    /**
     * Single-fix location source driven by startLocationUpdates/stopLocationUpdates;
     * getWifiLocation reads its last fix.
     */
    private final SingleFixLocationListener locationTracker;
    private final Object lock = new Object();
    /**
     * Messages waiting for their header pairs to be queued by persistMessages; addMessage keeps
     * them free of duplicates as judged by equals.
     */
    private List<TMMessage> pendingMessages = new ArrayList<TMMessage>();
    /**
     * Told on the main thread when a monitor is attached or detached; null means nobody is told.
     */
    TMServiceListener serviceListener;

    /**
     * Created in start(); until then countException and appendExceptions do nothing.
     */
    private ExceptionCounter exceptionCounter;
    private DataHelper dataHelper;
    /**
     * Starts empty so chooseServer returns null until start() or a remote update fills it.
     */
    private ServerEndpoint[] speedtestServers = new ServerEndpoint[0];

    /**
     * Created and loaded in start(); handleRemoteCommand only passes mode commands to it when it
     * is non-null.
     */
    private ModeManager modeManager = null;
    /**
     * Stays true until start() replaces it with the result of checkSecondaryProcess.
     */
    private boolean secondaryProcess = true;

    /**
     * Created in start(); appendMetaStore writes its messages into each report built by
     * appendReport.
     */
    private MetaStore metaStore = null;
    /**
     * Created in start(); getMonitorListeners returns null before that, and checkVersionChange
     * depends on it.
     */
    private MonitorListeners monitorListeners = null;
    /**
     * Preference key under which storeOptIn keeps the opt-in state in the "service_prefs" file.
     */
    private static String stateKey = "KEY_STATE_20140318";

    /**
     * Created lazily by getResponseListener and shared by every caller afterwards.
     */
    private static ServerHelperResponseListener responseListener = null;
    /**
     * Last signal snapshot handed in through setSignalInfo; null until the first call.
     */
    private static SignalInfo signalInfo = null;

    /**
     * Created but not started in the constructor; start() starts it, and a Thread can only be
     * started once, so start() must not run twice.
     */
    protected HandlerThread handlerThread = null;
    /**
     * Created and filled in start(), then added as an observer listener so it hears later changes.
     */
    private SubscriptionMonitor subscriptionMonitor = null;

    /**
     * Non-null only between attachMonitor and detachMonitor; nearly every forwarding method checks
     * it and quietly does nothing when it is null.
     */
    protected Monitor monitor;

    /**
     * Loaded from PrefStore in start(); service start, service stop and tick scheduling write
     * their times and counters into it.
     */
    protected PhoneActivityLog activityLog;

    /**
     * Created on first use by getObserver.
     */
    private Observer observer = null;

    /**
     * Created on first use by getLimitNotifier.
     */
    private LimitNotifier limitNotifier = null;

    /**
     * Peak receive and transmit speeds since the last appendBackgroundSpeeds call; both are
     * guarded by the mediator's own monitor.
     */
    private long peakRxSpeed = 0;
    private long peakTxSpeed = 0;

    /**
     * Keeps only the maximum of each direction, e.g. reports of 500 and then 300 leave the peak at
     * 500 until the next status resets it.
     */
    private final BackgroundSpeedListener backgroundSpeeds = new BackgroundSpeedListener() {
        @Override
        public void onRxSpeed(long speed) {
            // Locks on the mediator, the same lock as the synchronized appendBackgroundSpeeds, so
            // an update is never lost between the read and the reset there.
            synchronized (CoreMediator.this) {
                peakRxSpeed = Math.max(peakRxSpeed, speed);
            }
        }

        @Override
        public void onTxSpeed(long speed) {
            synchronized (CoreMediator.this) {
                peakTxSpeed = Math.max(peakTxSpeed, speed);
            }
        }
    };

    /**
     * Package sizes reported by the package manager.
     */
    private long dataSize;
    /**
     * Together with dataSize, filled from the package manager callback started by
     * requestPackageSize; each stays 0 until that callback runs.
     */
    private long cacheSize;
    private long codeSize;

    /**
     * Creates the mediator for the given application context.
     *
     * @param context the application context
     */
    private CoreMediator(Context context, CoreConfig appConfig) {
        this.context = context;
        config = appConfig;
        featureFlags = appConfig.getFeatureFlags();
        new DeviceServices.Builder().build(context);

        locationTracker = new SingleFixLocationListener(context);

        eventScheduler = new EventScheduler();

        // Only created here; start() starts the thread.
        handlerThread = new HandlerThread("TMHandlerThread");
    }

    /**
     * Returns or creates an instance of this class.
     *
     * @param context    the context used to get system services when instance
     *                   is created
     * @param appConfig  the core configuration
     */
    public static CoreMediator getInstance(Context context,
                                           CoreConfig appConfig) {
        // Not synchronized; the first call decides the context and configuration, and the
        // arguments of later calls are ignored.
        if (instance == null) {
            instance = new CoreMediator(context, appConfig);
        }

        return instance;
    }

    /**
     * Returns the instance of this class.
     *
     * @return instance, if already created
     */
    public static CoreMediator getInstance() {
        // Null until the two-argument getInstance has run once.
        return instance;
    }

    /**
     * Returns the current application context.
     *
     * @return context object
     */
    public static Context getContext() {
        // Like most static getters here it dereferences instance without a check, so calling it
        // before getInstance(Context, CoreConfig) throws a NullPointerException.
        return instance.context;
    }

    /**
     * Returns a helper class used for data access (database and message list
     * handling).
     *
     * @return data helper
     */
    public static DataHelper getDataHelper() {
        return instance.dataHelper;
    }

    /**
     * Activity log is loaded when the mediator is started.
     *
     * @return activity log
     */
    public static PhoneActivityLog getActivityLog() {
        return instance.activityLog;
    }

    /**
     * Returns the uptime in seconds
     */
    public static long getUptimeSeconds() {
        // Counts from the moment the monitor was created, on the elapsed-realtime clock, so
        // wall-clock changes do not affect it; without a monitor the result is 0.
        long uptimeSeconds = 0;
        long now = SystemClock.elapsedRealtime();

        if (instance.monitor != null) {
            // Integer division truncates, e.g. created at 10,000 ms and now 75,500 ms gives 65,500
            // ms, which is 65 seconds.
            long runningMillis = now - instance.monitor.getCreatedElapsed();
            uptimeSeconds = runningMillis / 1000L;
        }

        return uptimeSeconds;
    }

    /**
     * Returns the core configuration provider.
     *
     * @return instance of used configuration parameters
     */
    public static CoreConfig getConfig() {
        return instance.config;
    }

    /**
     * This function returns the configured feature flag settings.
     *
     * @return instance of feature flags
     */
    public static FeatureFlags getFeatureFlags() {
        return instance.featureFlags;
    }

    /**
     * Returns the version name of the current package.
     *
     * @return installed package version
     */
    public static String getVersionName() {
        return instance.versionName;
    }

    /**
     * Returns the version code of the current package.
     *
     * @return installed package version
     */
    public static int getVersionCode() {
        return instance.versionCode;
    }

    /**
     * Returns the InApp package version from when service was started
     * previously.
     *
     * @return installed package version
     */
    public static int getLastVersionCode() {
        return instance.lastVersionCode;
    }

    /**
     * Store the new installed version, so we can compare version between
     * startups.
     *
     * @param versionCode latest package version
     */
    public static void setLastVersionCode(int versionCode) {
        // Changes only the value in memory; checkVersionChange writes the persistent copy through
        // PrefStore separately.
        instance.lastVersionCode = versionCode;
    }

    /**
     * Returns application name from the current package.
     *
     * @return application name
     */
    public static String getAppLabel() {
        return instance.appLabel;
    }

    /**
     * Returns package name from the current package.
     *
     * @return package name
     */
    public static String getPackageName() {
        return instance.packageName;
    }

    /**
     * Re-queries the call limits and passes them to the helper.
     */
    public void refreshCallLimits() {
        // The limits are queried again before they are read so the helper gets the new list; with
        // no monitor, limiter or helper nothing is pushed.
        if (monitor != null) {
            LimitMonitor limiter = monitor.getLimiter();

            if (limiter != null) {
                limiter.queryCallLimits();

                if (monitor.getHelper() != null) {
                    List<CallLimit> callLimits = limiter.getCallLimits();

                    monitor.getHelper().updateCallLimits(callLimits);
                }
            }
        }
    }

    /**
     * Re-queries the sms limits and passes them to the helper.
     */
    public void refreshSmsLimits() {
        if (monitor != null) {
            LimitMonitor limiter = monitor.getLimiter();

            if (limiter != null) {
                limiter.querySmsLimits();

                if (monitor.getHelper() != null) {
                    List<SmsLimit> smsLimits = limiter.getSmsLimits();

                    monitor.getHelper().updateSmsLimits(smsLimits);
                }
            }
        }
    }

    /**
     * Re-checks the traffic limits and passes them to the helper.
     */
    public void refreshTrafficLimits() {
        if (monitor != null) {
            LimitMonitor limiter = monitor.getLimiter();

            if (limiter != null) {
                // Unlike the call and SMS variants, the traffic limits are only checked if the
                // limiter considers them due, but the helper receives the current list either way.
                limiter.checkTrafficLimitsIfDue();

                if (monitor.getHelper() != null) {
                    List<TrafficLimit> trafficLimits = limiter.getTrafficLimits();

                    monitor.getHelper().updateTrafficLimits(trafficLimits);
                }
            }
        }
    }


    /**
     * Returns null whenever no monitor is attached.
     */
    public static Monitor getMonitor() {
        return instance.monitor;
    }

    /**
     * Unlike getContext, this returns null instead of throwing when the instance or its context is
     * missing.
     */
    public static TelephonyManager getTelephonyManager() {
        TelephonyManager manager = null;

        if ((instance != null) && (instance.context != null)) {
            manager = (TelephonyManager) instance.context
                    .getSystemService(Context.TELEPHONY_SERVICE);
        }

        return manager;
    }

    public static ConnectivityManager getConnectivityManager() {
        ConnectivityManager manager = null;

        if ((instance != null) && (instance.context != null)) {
            manager = (ConnectivityManager) instance.context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        return manager;
    }

    /**
     * Wraps whatever getWifiManager returns, so the wrapper may hold a null manager if the system
     * offers no Wi-Fi service.
     */
    public static IWifiManager getWifiService() {
        IWifiManager wifiService = null;

        if ((instance != null) && (instance.context != null)) {
            WifiManager manager = getWifiManager();

            wifiService = new WifiWrapper(manager);
        }

        return wifiService;
    }

    public static WifiManager getWifiManager() {
        WifiManager manager = null;

        if ((instance != null) && (instance.context != null)) {
            manager = (WifiManager) instance.context.getSystemService(Context.WIFI_SERVICE);
        }

        return manager;
    }

    public static AudioManager getAudioManager() {
        AudioManager manager = null;

        if ((instance != null) && (instance.context != null)) {
            manager = (AudioManager) instance.context.getSystemService(Context.AUDIO_SERVICE);
        }

        return manager;
    }

    /**
     * Both location methods pass straight through to the single-fix listener made in the
     * constructor.
     */
    public void stopLocationUpdates() {
        locationTracker.stopUpdates();
    }

    public void startLocationUpdates(String provider) {
        locationTracker.requestUpdates(provider);
    }

    /**
     * Starts the complete monitor.
     */
    public void start() {
        // Sets up everything that later calls depend on; the order below matters because several
        // steps read fields filled by earlier ones.
        if (handlerThread != null) {
            handlerThread.start();
        }

        // Created first so exceptions counted during the rest of start() are recorded.
        exceptionCounter = new ExceptionCounter();

        dataHelper = new DataHelper(context, getConfig());
        activityLog = PrefStore.loadRadioStats();
        // Stamps the stored radio statistics with the wall-clock time of this start.
        activityLog.plmTime = System.currentTimeMillis();

        // The tag tables must exist before the first addMessage, because addTag locks on tagNames
        // and copies both arrays.
        tagNames = new String[0];
        tagValues = new String[0];
        callBacks = new HashMap<String, TMMessage.CallBack>();

        // If the package lookup throws, all four values fall back to "unknown" or 0.
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);

            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;

            ApplicationInfo appInfo = packageInfo.applicationInfo;

            if (appInfo != null) {
                appLabel = (String) packageManager.getApplicationLabel(appInfo);
            }

            packageName = packageInfo.packageName;
        } catch (Exception ex) {
            versionName = "unknown";
            versionCode = 0;
            appLabel = "unknown";
            packageName = "unknown";
        }

        // The lookup can succeed and still leave a field null, so each string is replaced with
        // "unknown" in that case too.
        if (versionName == null) {
            versionName = "unknown";
        }

        if (appLabel == null) {
            appLabel = "unknown";
        }

        if (packageName == null) {
            packageName = "unknown";
        }

        // The previous version code is read before legacy keys are migrated; checkVersionChange
        // later compares it with the configured version.
        lastVersionCode = PrefStore.getLastVersionCode();
        PrefStore.migrateLegacyKeys();

        dumpFileName = versionName + "-" + versionCode + ".dump";
        initPending();

        loadSpeedtestServers();

        // Must follow the package lookup, because requestPackageSize asks for the package named by
        // getPackageName(), which reads packageName.
        requestPackageSize();

        eventEngine = new TMEventEngine();

        modeManager = new ModeManager();
        modeManager.load();

        // Must run after the context is available; the result is fixed for the life of this
        // instance.
        secondaryProcess = checkSecondaryProcess();

        metaStore = new MetaStore();
        monitorListeners = new MonitorListeners();
        subscriptionMonitor = new SubscriptionMonitor();
        subscriptionMonitor.updateSubscriptions();
        // getObserver creates the observer on first use, so this also brings the observer into
        // being.
        getObserver().addListener(subscriptionMonitor);
    }

    /**
     * Parses the server list held in the speed test configuration, replacing whatever list was
     * loaded before.
     */
    private void loadSpeedtestServers() {
        speedtestServers = ByteCipher.parseServers(config.getSpeedTest().getServerUrls());
    }

    public void updateSpeedtestServers(JSONObject updateJSON) {
        // The URLs from the current configuration are passed as the fallback when the update has
        // no "speedtest_server_url" entry.
        String serversString = ByteCipher.optString(updateJSON,
                "speedtest_server_url",
                config.getSpeedTest().getServerUrls());

        speedtestServers = ByteCipher.parseServers(serversString);
    }

    /**
     * Chooses the speed test server matching the MCC of the current network
     * (or SIM) operator. If none matches, the first unset server is returned.
     *
     * @return chosen server, or null if the list is empty
     */
    public ServerEndpoint chooseServer() {
        // Any exception, including one from the server list itself, is counted and leaves the
        // result as it was at that point, possibly null.
        ServerEndpoint server = null;

        try {
            if ((speedtestServers != null) && (speedtestServers.length > 0)) {
                // MCC 0 is used when no operator code can be read; the loop then matches only
                // servers whose range includes 0.
                int mcc = 0x0;

                try {
                    TelephonyManager manager = getTelephonyManager();

                    if (manager != null) {
                        String mccAndMnc = manager.getNetworkOperator();

                        // The network operator is preferred; the SIM operator is used only when
                        // the network code is missing or shorter than three characters.
                        if ((mccAndMnc == null) || (mccAndMnc.length() < 3)) {
                            mccAndMnc = manager.getSimOperator();
                        }

                        if ((mccAndMnc != null) && (mccAndMnc.length() >= 3)) {
                            // The first three digits of the operator code are the mobile country
                            // code, e.g. "26201" gives 262; non-digits make parseInt throw, which
                            // is counted and leaves mcc at 0.
                            mcc = Integer.parseInt(mccAndMnc.substring(0, 3));
                        }
                    }
                } catch (Exception ex) {
                    countException(ex);
                }

                // The first server marked unset is remembered as the fallback while the loop looks
                // for a range match.
                ServerEndpoint unset = null;

                // The first server whose range contains the MCC wins and ends the loop, so list
                // order decides between overlapping ranges.
                for (int i = 0; i < speedtestServers.length; i++) {
                    ServerEndpoint theServer = speedtestServers[i];

                    if (theServer.isUnset() && (unset == null)) {
                        unset = theServer;
                    }

                    if (theServer.isInRange(mcc)) {
                        server = theServer;
                        break;
                    }
                }

                // Without a range match the first unset server is used, and the result stays null
                // when there is none.
                if (server == null) {
                    server = unset;
                }
            }
        } catch (Exception ex) {
            countException(ex);
        }

        return server;
    }

    /**
     * Triggers a heart beat if enabled, otherwise starts the service.
     */
    public void triggerHeartBeat() {
        // When the heart beat state is set in preferences, the heart beat monitor decides how to
        // proceed; otherwise the service is started directly.
        if (PrefStore.isHeartBeatState()) {
            Logger.verbose("RO.Monitor", "Trigger HeartBeat from core mediator");
            HeartBeatMonitor.getInstance(context).startHeartBeat();
        } else {
            startServiceInternal();
        }
    }

    /**
     * Starts the service with the "RO.StartService" marker, tells the widget, and records the time
     * and count of the start in the activity log, which start() must have loaded.
     */
    private void startServiceInternal() {
        Intent intent = new Intent(context, TMService.class);

        intent.putExtra("com.tm.widget.idIntent", "RO.StartService");
        context.startService(intent);

        // notify the widget about the service update
        context.sendBroadcast(new Intent("com.tm.widget.SrvUpdate"));

        activityLog.setupTime = System.currentTimeMillis();
        activityLog.setupCount++;
    }

    /**
     * Returns true only when no opt-in is recorded anywhere and the configuration allows automatic
     * opt-in; when the user has opted in it starts things itself through triggerHeartBeat and
     * returns false.
     */
    public boolean shouldRunService() {

        boolean startService = false;

        boolean optedIn = readStoredOptIn();
        boolean migrated = false;

        // Traced: no stored opt-in and PrefStore returns null with automatic opt-in configured
        // gives migrated true and a result of true; PrefStore returning false gives false for
        // both.
        if (!optedIn) {
            // fall back to the stored opt-in preference
            Boolean optInState = PrefStore.getOptInOut();

            optedIn = optInState != null && optInState.equals(true);
            migrated = !optedIn && optInState == null && getConfig().isOptinAuto();
        }

        if (optedIn) {
            triggerHeartBeat();
        } else if (migrated) {
            startService = true;
        }
        return startService;
    }

    /**
     * Cancels the periodic tick alarm, stops the service and records the stop time and count in
     * the activity log.
     */
    public void stopServiceInternal() {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, TMService.class);

        alarmIntent.putExtra("com.tm.widget.idIntent", "RO.AMTick");

        // Built the same way as the intent in scheduleTick, same component and request code 0, so
        // the alarm set there is the one cancelled here.
        PendingIntent alarmPending = PendingIntent.getService(context,
                0,
                alarmIntent,
                0);

        if (alarmPending != null) {
            manager.cancel(alarmPending);
        }

        context.stopService(new Intent(context, TMService.class));

        activityLog.idleTime = System.currentTimeMillis();
        activityLog.idleCount++;
    }

    /**
     * Stops and restarts through triggerHeartBeat only when the service is found running; a
     * stopped service stays stopped.
     */
    private void restartServiceIfRunning() {
        if (isServiceRunning()) {
            stopServiceInternal();
            triggerHeartBeat();
        }
    }

    /**
     * Searches the running services for this package's TMService class; any exception is counted
     * and the result is false.
     */
    private boolean isServiceRunning() {
        boolean running = false;

        try {
            Context context = CoreMediator.getContext();
            String bgServiceClassName = TMService.class.getName();
            String packageName = context.getPackageName();

            ActivityManager manager = (ActivityManager) context
                    .getSystemService(Context.ACTIVITY_SERVICE);
            // Integer.MAX_VALUE asks for the whole list so the service cannot be missed because of
            // a cap.
            List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

            for (ActivityManager.RunningServiceInfo service : services) {
                if (packageName.equals(service.service.getPackageName())) {
                    if (bgServiceClassName.equals(service.service.getClassName())) {
                        running = true;
                        break;
                    }
                }
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }

        return running;
    }

    /**
     * Reports false when the power service is not available.
     */
    boolean isScreenOn() {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        boolean screenOn = false;

        if (pm != null) {
            screenOn = pm.isScreenOn();
        }

        return screenOn;
    }

    /**
     * Makes the given monitor the active one and registers it with telephony, the observer and
     * location updates; the field is set before the try block, so isActive turns true even if a
     * registration fails.
     */
    void attachMonitor(Monitor monitor) {
        this.monitor = monitor;

        try {
            TelephonyManager telephonyManager = getTelephonyManager();

            // One listener covers service state, cell location, call state, data connection state
            // and data activity.
            telephonyManager.listen(this.monitor,
                    PhoneStateListener.LISTEN_SERVICE_STATE
                            | PhoneStateListener.LISTEN_CELL_LOCATION
                            | PhoneStateListener.LISTEN_CALL_STATE
                            | PhoneStateListener.LISTEN_DATA_CONNECTION_STATE
                            | PhoneStateListener.LISTEN_DATA_ACTIVITY);
            getObserver().register(this.monitor);

            LocationManager locationManager = (LocationManager) context.getSystemService(
                    Context.LOCATION_SERVICE);

            // Passive updates with a minimum interval of 60,000 ms and no minimum distance, so the
            // monitor only sees fixes that other apps request.
            locationManager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER,
                    60000L,
                    0.0f,
                    this.monitor);
            locationManager.addGpsStatusListener(this.monitor);
            // Arms the next three-hour tick alarm each time a monitor is attached.
            scheduleTick();

            // The first sample is posted to the monitor's handler 3000 ms after registration.
            this.monitor.handler.sendEmptyMessageDelayed(Monitor.MSG_SAMPLE, 3000);
        } catch (Exception ex) {
            Logger.logException("RO.Monitor", ex);
            countException(ex);
        }

        // Any failure above only stops the remaining registrations; the listener is still told the
        // service started.
        if (serviceListener != null) {
            notifyServiceState(serviceListener, TMServiceListener.State.STARTED);
        }
    }

    /**
     * Undoes the registrations of attachMonitor in the same areas, then clears the field so
     * forwarding methods stop reaching the old monitor.
     */
    void detachMonitor(Monitor monitor) {
        TelephonyManager telephonyManager = getTelephonyManager();

        if (telephonyManager != null) {
            telephonyManager.listen(monitor, PhoneStateListener.LISTEN_NONE);
        }

        getObserver().unregister(monitor);

        LocationManager locationManager = (LocationManager) context
                .getSystemService(Context.LOCATION_SERVICE);

        if (locationManager != null) {
            locationManager.removeUpdates(monitor);
            locationManager.removeGpsStatusListener(monitor);
        }

        // Cleared before the listener is told and before the event engine stops, so callbacks
        // already see isActive as false.
        this.monitor = null;

        if (serviceListener != null) {
            notifyServiceState(serviceListener, TMServiceListener.State.TERMINATED);
        }

        if (eventEngine != null) {
            eventEngine.stop();
        }
    }

    /**
     * Posts the callback to the main looper, so the listener always runs on the main thread,
     * whatever thread attached or detached the monitor.
     */
    private void notifyServiceState(
            final TMServiceListener listener,
            final TMServiceListener.State state) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        if (state == TMServiceListener.State.STARTED) {
                            listener.onServiceStarted();
                        } else if (state == TMServiceListener.State.TERMINATED) {
                            listener.onServiceTerminated();
                        }
                    }
                }
            });
        }
    }

    /**
     * Schedules the next tick alarm at the next local three hour boundary.
     */
    void scheduleTick() {
        // Fails quietly: an exception is logged but neither rethrown nor counted.
        try {
            Intent alarmIntent = new Intent(context, TMService.class);

            alarmIntent.putExtra("com.tm.widget.idIntent", "RO.AMTick");

            PendingIntent alarmPending = PendingIntent.getService(context,
                    0,
                    alarmIntent,
                    0);
            long now = System.currentTimeMillis();
            // Three hours are 10,800,000 ms.
            long threeHoursMillis = 1000 * 60 * 60 * 3;
            long nextHours = threeHoursMillis + now;

            // Subtracts the local time elapsed since the last three-hour boundary. At UTC+1 and
            // 10:30 local time the local remainder is 1 h 30 min, so the alarm lands at now + 3 h
            // − 1.5 h, which is 12:00 local; exactly on a boundary, it is three hours away.
            nextHours -= (TimeZone.getDefault().getOffset(now) + now) % threeHoursMillis;

            long delta = nextHours - now;

            // The delay is handed on with its absolute value; the check time and count are then
            // recorded in the activity log.
            NetworkTools.scheduleDelayed(alarmPending, Math.abs(delta));

            activityLog.checkTime = now;
            activityLog.checkCount++;
        } catch (Exception ex) {
            Logger.logException("RO.Monitor", ex);
        }
    }

    /**
     * Reschedules the tick only when both the given base uptime and the last location time are
     * more than 12 hours (43,200,000 ms) from the current elapsed-realtime value; one stale value
     * alone is not enough.
     */
    void checkClockSkew(long baseUptime, long lastLocationTime) {
        long now = SystemClock.elapsedRealtime();
        long twelveHours = 12 * 60 * 60 * 1000;

        if ((Math.abs(now - lastLocationTime) > twelveHours)
                && (Math.abs(now - baseUptime) > twelveHours)) {
            scheduleTick();
        }
    }

    /**
     * Only flags the attached monitor; nothing happens without a monitor.
     */
    public void markShutdown() {
        if (monitor != null) {
            monitor.isShutdown = true;
        }
    }

    /**
     * Asks the monitor's trace to build its summaries; nothing happens without a monitor.
     */
    public void flushTrace() {
        if (monitor != null) {
            monitor.trace.buildSummaries();
        }
    }

    /**
     * Called by the trace after each update: the monitor takes the new daily totals.
     */
    public void flush() {
        if (monitor != null) {
            monitor.onTraceUpdated();
        }
    }

    /**
     * Has the monitor take a traffic sample now, so totals read next are up to date.
     */
    public void refreshTraffic() {
        if (monitor != null) {
            monitor.updateTraffic();
        }
    }

    /**
     * Returns the monitor's own totals object, or null without a monitor.
     */
    public TotalTraffic getTotalTraffic() {
        TotalTraffic total = null;

        if (monitor != null) {
            total = monitor.totalTraffic;
        }

        return total;
    }

    /**
     * Monitoring stops first when a monitor is attached; the trace, trace-app and total traffic
     * rows are deleted in any case once start() has created the data helper.
     */
    public void clearData() {
        if (monitor != null) {
            monitor.stopMonitoring();
        }

        if (dataHelper != null) {
            dataHelper.deleteTraceData();
            dataHelper.deleteTraceApps();
            dataHelper.deleteTotalTraffic();
        }
    }

    /**
     * The call tracker and post-call tickets are reset before the stored call records are deleted;
     * the limits are queried again afterwards so the helper sees limits that reflect the emptied
     * records. dataHelper is used without a check, so start() must have run.
     */
    public void clearCallRecords() {
        if (monitor != null) {
            monitor.callLogTracker.reset();
            monitor.phoneCallMonitor.clearPostCallTickets();
        }

        dataHelper.deleteTotalCallCdrs();

        if (monitor != null) {
            refreshCallLimits();
        }
    }

    /**
     * Deletes the stored SMS records, then refreshes the SMS limits when a monitor is attached;
     * like clearCallRecords it needs start() to have run.
     */
    public void clearSmsRecords() {
        dataHelper.deleteTotalSmsCdrs();

        if (monitor != null) {
            refreshSmsLimits();
        }
    }

    /**
     * Both record getters return null without a monitor or the matching tracker.
     */
    public CdrRecord[] getSmsRecords() {
        CdrRecord[] cdrs = null;

        if ((monitor != null) && (monitor.smsMonitor != null)) {
            cdrs = monitor.smsMonitor.getRecords();
        }

        return cdrs;
    }

    public CdrRecord[] getCallRecords() {
        CdrRecord[] cdrs = null;

        if ((monitor != null) && (monitor.callLogTracker != null)) {
            cdrs = monitor.callLogTracker.getRecords();
        }

        return cdrs;
    }

    /**
     * Without a monitor a freshly built ServiceState is returned instead of null.
     */
    public ServiceState getServiceState() {
        ServiceState state;

        if (monitor != null) {
            state = monitor.getServiceState();
        } else {
            state = new ServiceState();
        }

        return state;
    }

    /**
     * The live tracker refreshes its state before it is returned; without a monitor a new,
     * unattached tracker is returned.
     */
    public QosTracker getQosTracker() {
        QosTracker state;

        if (monitor != null) {
            monitor.qosTracker.refreshState();
            state = monitor.qosTracker;
        } else {
            state = new QosTracker();
        }

        return state;
    }

    /**
     * Without a monitor a new tracker based on the Wi-Fi monitor singleton is returned, so callers
     * never get null.
     */
    public LocationTracker getLocationTracker() {
        LocationTracker tracker;

        if (monitor != null) {
            tracker = monitor.locationTracker;
        } else {
            tracker = new LocationTracker(WifiMonitor.getInstance());
        }

        return tracker;
    }

    /**
     * Null without a monitor; otherwise a new builder holding the monitor's status text.
     */
    public StringBuilder getStatusBuilder() {
        StringBuilder builder = null;

        if (monitor != null) {
            builder = new StringBuilder();
            monitor.appendStatus(builder);
        }

        return builder;
    }

    public LocationTrafficMediator getLocationMediator() {
        LocationTrafficMediator mediator = null;

        if (monitor != null) {
            mediator = monitor.locationMediator;
        }

        return mediator;
    }

    /**
     * Private preferences file named "service_prefs", holding the opt-in state.
     */
    private SharedPreferences getServicePrefs() {
        return context.getSharedPreferences("service_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Writes the marker and the state in one commit so readStoredOptIn never sees the marker
     * without a state.
     */
    public void storeOptIn(boolean state) {
        PrefsEditor edit = new PrefsEditor(getServicePrefs());

        edit.putBoolean("KEY_IS_STORED", true);
        edit.putBoolean(stateKey, state);
        edit.commit();
    }

    /**
     * With the marker set, the stored state is returned; without it the state is taken once from
     * the widget preferences and stored here, so later reads skip the migration. With neither it
     * returns false.
     */
    public boolean readStoredOptIn() {
        SharedPreferences service_prefs = getServicePrefs();
        boolean state = false;

        if (service_prefs.getBoolean("KEY_IS_STORED", false)) {
            return service_prefs.getBoolean(stateKey, false);
        }

        else {
            //attempt to migrate state from widget
            SharedPreferences widgetPrefs = context.getSharedPreferences("com.radioopt.widget",
                    Context.MODE_PRIVATE);
            // Copied only when the widget file has that key; otherwise nothing is stored and the
            // result stays false.
            if (widgetPrefs.contains("20101220")) {
                state = widgetPrefs.getBoolean("20101220", false);
                storeOptIn(state);
            }
        }

        return state;
    }

    /**
     * Swallows every exception of its own so counting can never disturb the caller; before start()
     * it does nothing.
     */
    public static void countException(Exception ex) {
        try {
            if ((instance != null) && (instance.exceptionCounter != null)) {
                instance.exceptionCounter.countException(ex);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Appends nothing before start() has created the counter.
     */
    public static void appendExceptions(StringBuilder builder) {
        if ((instance != null) && (instance.exceptionCounter != null)) {
            instance.exceptionCounter.appendExceptions(builder);
        }
    }

    /**
     * True while a monitor is attached, i.e. the monitoring service runs.
     */
    public static boolean isActive() {
        // Safe to call before the instance exists; it returns false then.
        return (instance != null) && (instance.monitor != null);
    }

    /**
     * Tells the user about reached limits; created on first use.
     */
    public static synchronized LimitNotifier getLimitNotifier() {
        // Synchronized on the class, so concurrent first calls create only one notifier; the
        // instance must already exist.
        if (instance.limitNotifier == null) {
            instance.limitNotifier = new LimitNotifier();
        }
        return instance.limitNotifier;
    }

    /**
     * Keeps the highest background speeds reported since the last status.
     */
    public static BackgroundSpeedListener getBackgroundSpeedListener() {
        return instance.backgroundSpeeds;
    }

    /**
     * Writes "bgspd{rx#tx}" with the peak background speeds (bits per ms) and starts anew. Nothing
     * is written while none was reported.
     */
    synchronized void appendBackgroundSpeeds(StringBuilder builder) {
        // For peaks of 1200 receive and 0 transmit it writes "bgspd{1200#0}" and resets both, so
        // the next status only shows newer peaks.
        if ((peakRxSpeed > 0) || (peakTxSpeed > 0)) {
            builder.append("bgspd{").append(peakRxSpeed).append("#").append(peakTxSpeed).append("}");
            peakRxSpeed = 0;
            peakTxSpeed = 0;
        }
    }

    /**
     * True when the system restricts background data (Data Saver, API 24 and up).
     */
    public static boolean isMobileDataRestricted() {
        // Always false below API 24 and when no connectivity manager is available.
        boolean restricted = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            ConnectivityManager manager = getConnectivityManager();

            restricted = (manager != null) && (manager.getRestrictBackgroundStatus()
                    == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
        }

        return restricted;
    }

    /**
     * From API 22 on, ActivityManager lists only the app's own processes.
     */
    public boolean isRunningAppProcessInfoAvailable() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1;
    }

    /**
     * The tag is registered even when the message is already pending; addTag ignores a repeated
     * tag name, so the first version seen for a name is kept.
     */
    public void addMessage(TMMessage message) {
        addTag(message.getTag(), message.getVersion(), message.getCallBack());

        if (pendingMessages == null) {
            pendingMessages = new ArrayList<TMMessage>();
        }

        // Duplicate messages, by equals, are not queued twice.
        if (!pendingMessages.contains(message)) {
            pendingMessages.add(message);
        }
    }

    /**
     * Queues the header pairs only while the metadata file is missing, empty or unreadable; a file
     * that already has data is left alone.
     */
    public void persistMessages() {
        if (pendingMessages != null) {
            boolean isEmpty = isPersistentFileEmpty("ro_metadata.dat");

            if (isEmpty == true) {
                Logger.verbose("RO.MonitorPers", "persistentFile is empty");

                for (TMMessage nextMessage : pendingMessages) {
                    String tagHeaders = nextMessage.getTag();
                    String tagValue = nextMessage.getVersion();
                    // E.g. tag "qos" and version "3" give "qos=3#", sent under the "tag_headers"
                    // tag; sendData drops it when no monitor is attached.
                    String sTagVersionPair = tagHeaders + "=" + tagValue + "#";
                    sendData("tag_headers", sTagVersionPair);
                }
            } else {
                Logger.verbose("RO.MonitorPers", "persistentFile is not empty");
            }
        }
    }

    /**
     * Treats a missing file, a file with no readable bytes and any read error all as empty; the
     * stream is closed in every case.
     */
    private boolean isPersistentFileEmpty(String fileName) {
        FileInputStream input = null;
        boolean isEmpty = true;

        try {
            // Reading up to eight bytes is enough to tell whether the file holds anything.
            byte[] buffer = new byte[8];
            File file = context.getFileStreamPath(fileName);

            if (file.exists()) {
                input = context.openFileInput(fileName);

                if (input != null) {
                    if (input.read(buffer) > 0) {
                        isEmpty = false;
                    }
                }
            }
        } catch (Exception ex) {
            isEmpty = true;
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (IOException e) {
            }
        }

        return isEmpty;
    }

    /**
     * Null names or values are ignored, and so is a name already present; in that case a new
     * callback does not replace the old one.
     */
    private void addTag(String name, String value, TMMessage.CallBack callBack) {
        if ((name == null) || (value == null)) {
            return;
        }

        // The arrays are grown by copying under this lock so the names and values stay at matching
        // indexes.
        synchronized (tagNames) {
            for (String tagName : tagNames) {
                if ((tagName != null) && tagName.equals(name)) {
                    return;
                }
            }

            int length = tagNames.length;
            String[] oldNames = tagNames;

            // Each new tag costs one copy of both arrays; new entries always go at the end.
            tagNames = new String[length + 1];
            System.arraycopy(oldNames, 0, tagNames, 0, length);
            tagNames[length] = name;

            String[] oldValues = tagValues;

            tagValues = new String[length + 1];
            System.arraycopy(oldValues, 0, tagValues, 0, length);
            tagValues[length] = value;

            // Callbacks are only stored for tags being added for the first time.
            if (callBack != null) {
                callBacks.put(name, callBack);
            }
        }
    }

    /**
     * Linear search without locking; an unknown name gives "" rather than null.
     */
    String getTagValue(String name) {
        String value = "";

        for (int i = 0; i < tagNames.length; i++) {
            if ((tagNames[i] != null) && tagNames[i].equals(name)) {
                value = tagValues[i];
                break;
            }
        }

        return value;
    }

    /**
     * Returns null for tags registered without a callback.
     */
    TMMessage.CallBack getCallBack(String tagName) {
        return callBacks.get(tagName);
    }

    private void initPending() {
    }

    /**
     * Passes 32 * 1024 = 32,768 through to ByteCipher.writeFile along with the data and file name.
     */
    private void writeFile(byte[] chunks, String fileName) {
        ByteCipher.writeFile(chunks, fileName, 32 * 1024);
    }

    public JSONObject decodeJson(byte[] configResponse)
            throws Exception {
        return ConfigLoader.decodeJson(configResponse);
    }

    /**
     * Only task definitions newer than the stored id are fetched, e.g. stored 5: id 7 is posted to
     * the monitor, id 5 is ignored. Without a monitor the request is dropped.
     */
    public void requestTaskDef(long taskDefId) {
        if (PrefStore.getTaskDefId() < taskDefId) {
            if (monitor != null) {
                monitor.handler.obtainMessage(Monitor.MSG_FETCH_TASKDEF, Long.valueOf(taskDefId))
                        .sendToTarget();
            }
        }
    }

    /**
     * Each call starts a new thread so the download never blocks the caller or the monitor's
     * handler.
     */
    public void fetchTaskDef(final long taskDefId) {
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                processTaskDef(taskDefId);
            }
        });
        updateThread.start();
    }

    /**
     * The command is checked as a heart beat code first, then as a mode command; anything else is
     * treated as a configuration id.
     */
    public void handleRemoteCommand(long command) {
        boolean isHeartBeat = HeartBeatMonitor.isValidCode(command);
        boolean isInternalMode = ModeManager.isModeCommand(command);

        if (isHeartBeat) {
            HeartBeatMonitor.processCode(instance.context, command);
        } else if (isInternalMode && (modeManager != null)) {
            // A mode command arriving while modeManager is null falls through to the configuration
            // branch below.
            modeManager.handleCommand(command);
        } else if ((getConfig().getConfigId() != command) && (monitor != null)) {
            // A new configuration is only fetched when the id differs from the current one and a
            // monitor is attached to handle the message.
            monitor.handler.obtainMessage(Monitor.MSG_FETCH_CONFIG, Long.valueOf(command))
                    .sendToTarget();
        }
    }

    /**
     * Like fetchTaskDef, runs the download and apply step on a new thread.
     */
    public void fetchConfig(final long configId) {
        Thread updateThread = new Thread(new Runnable() {
            @Override
            public void run() {
                loadRemoteConfig(configId);
            }
        });
        updateThread.start();
    }

    /**
     * Runs on the worker thread from fetchTaskDef; an empty or missing download and any decode
     * error are counted, and a reply without "tasks" is ignored.
     */
    private void processTaskDef(long taskDefId) {
        byte[] response = ConfigLoader.downloadTask(taskDefId);

        if ((response != null) && (response.length != 0)) {
            try {
                JSONObject jsonResponse = ConfigLoader.decodeJson(response);

                if (jsonResponse.has("tasks")) {
                    if (monitor != null) {
                        // The id is stored before the tasks are queued, so an empty task array
                        // still marks this definition as handled.
                        PrefStore.setTaskDefId(taskDefId);

                        JSONArray tasks = jsonResponse.getJSONArray("tasks");
                        JSONObject deleteTask = null;
                        int length = tasks.length();

                        // Scans every task; if several have type "delete_tasks", the last one
                        // wins.
                        for (int i = 0; i < length; i++) {
                            JSONObject task = tasks.getJSONObject(i);

                            if (task.has("type")
                                    && "delete_tasks".equals(task.getString("type"))) {
                                deleteTask = task;
                            }
                        }

                        // A delete task takes priority: only it is posted and the rest of the
                        // array is not stored; otherwise the whole array is posted for storing.
                        if (length > 0) {
                            if (deleteTask != null) {
                                monitor.handler.obtainMessage(Monitor.MSG_DELETE_TASKS, deleteTask)
                                        .sendToTarget();
                            } else {
                                monitor.handler.obtainMessage(Monitor.MSG_STORE_TASKS, tasks)
                                        .sendToTarget();
                            }
                        }
                    } else {
                        countException(new Exception("Can't update tasks."));
                    }
                }
            } catch (Exception ex) {
                countException(ex);
            }
        } else {
            countException(new Exception("Invalid taskdef length."));
        }
    }

    /**
     * Applies the remote configuration; a non-empty update reloads the speed test servers when it
     * touches "core.st.urls", then restarts the service if it is running so the new settings take
     * effect.
     */
    private void loadRemoteConfig(long configId) {
        try {
            JSONObject updateJSON = ConfigLoader.applyRemoteConfig(context, configId, config);

            if ((updateJSON != null) && (updateJSON.length() > 0)) {
                // loadSpeedtestServers re-parses the server URLs from the configuration that
                // applyRemoteConfig was given.
                if (updateJSON.has("core.st.urls")) {
                    loadSpeedtestServers();
                }

                restartServiceIfRunning();
            }
        } catch (Exception ex) {
            countException(ex);
        }
    }

    /**
     * Dropped without a monitor.
     */
    public void sendData(String tagForMessage, String messageContent) {
        if (monitor != null) {
            monitor.sendData(tagForMessage, messageContent);
        }
    }

    void writePersistedData(byte[] data) {
        writeFile(data, "ro_metadata.dat");
    }

    /**
     * Returns the file content read before the delete; the delete comes first so persistMessages
     * then sees an empty file and queues header pairs again for every pending message.
     */
    byte[] takePersistedData() {
        byte[] chunks = ByteCipher.readFile("ro_metadata.dat");

        // Deleting the file makes each report consume the persisted chunks only once.
        context.deleteFile("ro_metadata.dat");
        persistMessages();

        return chunks;
    }

    /**
     * Both overloads return null when cell location is disabled in the feature flags; the instance
     * must exist.
     */
    public static CellLocation getCellLocation(TelephonyManager telephonyManager) {
        CellLocation location = null;

        if (instance.featureFlags.isLocationCell()) {
            location = telephonyManager.getCellLocation();
        }

        return location;
    }

    public static CellLocation getCellLocation(ITelephonyManager telephonyService) {
        CellLocation location = null;

        if (instance.featureFlags.isLocationCell()) {
            location = telephonyService.getCellLocation();
        }

        return location;
    }

    public static Location getBestLocation() {
        return NetworkTools.getBestLocation();
    }

    /**
     * Gated by the Wi-Fi location flag, but the fix comes from the single-fix listener made in the
     * constructor.
     */
    public static Location getWifiLocation() {
        Location location = null;

        if (instance.featureFlags.isLocationWifi()) {
            location = instance.locationTracker.getLastLocation();
        }

        return location;
    }

    /**
     * Null until setSignalInfo has stored a snapshot.
     */
    public static SignalInfo getSignalInfo() {
        SignalInfo info = null;

        if (signalInfo != null) {
            info = signalInfo;
        }

        return info;
    }

    public static void setSignalInfo(SignalInfo signal) {
        CoreMediator.signalInfo = signal;
    }

    /**
     * Gated by the GPS flag and reads the tracker passed in, not the mediator's own listener.
     */
    public static Location getTrackerLocation(SingleFixLocationListener locationTracker) {
        Location location = null;

        if (instance.featureFlags.isLocationGps()) {
            location = locationTracker.getLastLocation();
        }

        return location;
    }

    /**
     * Only later attach and detach events reach the new listener; it is not told the current
     * state.
     */
    public void setServiceListener(TMServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * This function triggers a mode 7 server request without a response listener.
     *
     * @param message mode 7 message content
     */
    public void sendMode7Request(String message) {
        sendMode7Request(message, null);
    }

    /**
     * This function triggers a server request to obtain any data. The server response will be
     * provided back to listener parameter
     *
     * @param message  mode 7 message content
     * @param listener the listener instance
     */
    public void sendMode7Request(String message,

            final ServerHelperResponseListener listener) {
        // Mode 7 and mode 8 differ only in the request config they start from; the listener may be
        // null, and without a monitor the request is dropped.
        ServerRequestConfig requestConfig = ServerRequestConfig.createMode7NoListener();

        requestConfig.data = message;
        requestConfig.listener = listener;

        dispatchRequest(requestConfig);
    }

    /**
     * This function triggers a mode 8 server request without a response listener.
     *
     * @param message mode 8 message content
     */
    public void sendMode8Request(String message) {
        sendMode8Request(message, null);
    }

    /**
     * This function triggers a server request to obtain any data. The server response will be
     * provided back to listener parameter
     *
     * @param message  mode 8 message content
     * @param listener the listener instance
     */
    public void sendMode8Request(String message,

            final ServerHelperResponseListener listener) {
        ServerRequestConfig requestConfig = ServerRequestConfig.createMode8NoListener();

        requestConfig.data = message;
        requestConfig.listener = listener;

        dispatchRequest(requestConfig);
    }

    /**
     * Shared by both request modes; the monitor builds and sends the request.
     */
    private void dispatchRequest(ServerRequestConfig requestConfig) {
        if (monitor != null) {
            monitor.buildAndSend(requestConfig);
        }
    }

    /**
     * Clears all collected data.
     */
    public void clearAllData() {
        // Clears in a fixed order; the first exception stops the remaining steps and is logged and
        // counted.
        try {
            clearData();
            clearSmsRecords();
            clearCallRecords();
            clearStatistics();
            clearHistory();
            SpeedTestStore.clearResults();
            getDataHelper().deleteAllUserData();
        } catch (Exception ex) {
            Logger.logException("RO.Monitor", ex);
            countException(ex);
        }
    }

    /**
     * Clears the data selected by the configuration, or all data if there is
     * no configuration.
     */
    public void clearConfiguredData() {
        // Each reset flag is honoured on its own; without a configuration everything is cleared
        // through clearAllData.
        CoreConfig coreConfig = getConfig();

        if (coreConfig != null) {
            try {
                // The same app-trace flag drives both clearData here and clearHistory further
                // down.
                if (coreConfig.isResetAppTraces()) {
                    clearData();
                }

                if (coreConfig.isResetSmsData()) {
                    clearSmsRecords();
                }

                if (coreConfig.isResetCallData()) {
                    clearCallRecords();
                }

                if (coreConfig.isResetQosTrace()) {
                    clearStatistics();
                }

                if (coreConfig.isResetAppTraces()) {
                    clearHistory();
                }

                if (coreConfig.isResetSpeedTestHistory()) {
                    SpeedTestStore.clearResults();
                }

                if (coreConfig.isResetScheduledTasks()) {
                    clearTasks();
                }

                if (coreConfig.isResetFaceTime()) {
                    clearUsageData();
                }

                if (coreConfig.isResetSignalStrength()) {
                    clearSignalData();
                }

                if (coreConfig.isResetConnectionSetup()) {
                    clearTestResults();
                }
            } catch (Exception ex) {
                Logger.logException("RO.Monitor", ex);
                countException(ex);
            }
        } else {
            clearAllData();
        }
    }

    /**
     * Clears the monitor's statistics when one is attached, then the stored QoS rows; dataHelper
     * is used without a check, so start() must have run.
     */
    public void clearStatistics() {
        if (monitor != null) {
            monitor.clearStatistics();
        }

        dataHelper.deleteQos();
    }

    /**
     * Clears the monitor's history if present, then the stored total traffic once the data helper
     * exists.
     */
    public void clearHistory() {
        if (monitor != null) {
            monitor.clearHistory();
        }

        if (getDataHelper() != null) {
            dataHelper.deleteTotalTraffic();
        }
    }

    /**
     * Resets the scheduled tasks and the stored task definition id.
     */
    public void clearTasks() {
        if (eventScheduler != null) {
            eventScheduler.clearEvents();
            // With the stored id back at 0, any positive task definition id passes the check in
            // requestTaskDef again, e.g. id 1 is fetched.
            PrefStore.setTaskDefId(0L);
        }
    }

    /**
     * Saving an empty sparse array replaces the stored usage data with nothing.
     */
    public void clearUsageData() {
        if (dataHelper != null) {
            dataHelper.saveFaceTime(new SparseArray<AppUsageTrace>());
        }
    }

    public void clearTestResults() {
        if ((monitor != null) && (monitor.testManager != null)) {
            monitor.testManager.clearResults();
        }
    }

    public void clearSignalData() {
        if ((monitor != null) && (monitor.signalMonitor != null)
                && (monitor.signalMonitor.getTrace() != null)) {
            monitor.signalMonitor.getTrace().clear();
        }
    }

    /**
     * Writes "b{...}" holding the persisted messages, the location report when the config allows
     * it and a tracker was given, and the meta store messages; the persisted file is consumed in
     * the process.
     */
    public static void appendReport(StringBuilder reportBuilder, LocationTracker locationTracker) {
        reportBuilder.append("b{");
        appendPersistedMessages(reportBuilder);

        if ((instance.config != null) && (!instance.config.isLocationReportDisabled() && (locationTracker != null))) {
            locationTracker.appendTo(reportBuilder, false);
        }

        appendMetaStore(reportBuilder);
        reportBuilder.append("}");
    }

    /**
     * Reads and deletes the metadata file, then writes each tag's chunk as "tag{header content
     * suffix}". With header "qos=3#" and a qos chunk "abc" and no callback, the output is
     * "qos{3abc}".
     */
    public static void appendPersistedMessages(StringBuilder reportBuilder) {
        byte[] data = instance.takePersistedData();

        if ((data != null) && (data.length != 0)) {
            final HashMap<String, ByteArrayOutputStream> tagsInPersistedFile =
                    ByteCipher.parseChunks(data);

            if (tagsInPersistedFile != null) {
                HashMap<String, String> tvMap = null;

                final Set<Map.Entry<String, ByteArrayOutputStream>> entries = tagsInPersistedFile
                        .entrySet();
                String key = null;
                ByteArrayOutputStream content = null;
                String sTagVersionAll = null;
                // Valid header pairs have exactly two parts, tag and version.
                int LEN1 = 2;
                String[] valuePairs1;

                // read the tag/version pairs from the header entry
                for (Map.Entry<String, ByteArrayOutputStream> entry : entries) {
                    key = entry.getKey();
                    Logger.verbose("RO.MonitorPers",
                            ".appendPersistentMessageTo()" + " - tag: "
                                    + key);

                    // Only the "tag_headers" chunk is parsed for tag and version pairs; the loop
                    // stops once it has been handled.
                    if (key.equals("tag_headers")) {
                        sTagVersionAll = entry.getValue().toString();
                        if ((sTagVersionAll != null)
                                && (sTagVersionAll.length() > 0)) {
                            Logger.verbose(
                                    "RO.MonitorPers",
                                    ".appendPersistentMessageTo()"
                                            + " - sTagVersionAll: "
                                            + sTagVersionAll);
                            String delimiter1 = "#";
                            // Pairs are separated by "#"; empty pieces, such as the one after the
                            // trailing "#", are skipped below.
                            valuePairs1 = sTagVersionAll.split(delimiter1);
                            if (valuePairs1 != null) {
                                int len1 = valuePairs1.length;
                                if (len1 > 0) {
                                    tvMap = new HashMap<String, String>();
                                    for (String pair1 : valuePairs1) {
                                        if ((pair1 != null)
                                                && (pair1.length() != 0)) {
                                            Logger.verbose(
                                                    "RO.MonitorPers",
                                                    ".appendPersistentMessageTo()"
                                                            + " - tvPair: "
                                                            + pair1);

                                            // Pairs that do not split into exactly two parts are
                                            // skipped, e.g. "a=b=c" has three; "qos=" keeps one,
                                            // because split drops trailing empty strings.
                                            String[] tvPair = pair1.split("=");
                                            if ((tvPair != null)
                                                    && (tvPair.length == LEN1)) {
                                                String tmp1_key = tvPair[0];
                                                String tmp1_version = tvPair[1];
                                                Logger.verbose(
                                                        "RO.MonitorPers",
                                                        ".appendPersistentMessageTo()"
                                                                + " - tag: "
                                                                + tmp1_key);
                                                Logger.verbose(
                                                        "RO.MonitorPers",
                                                        ".appendPersistentMessageTo()"
                                                                + " - version: "
                                                                + tmp1_version);
                                                // If a tag appears more than once, its first version
                                                // is kept.
                                                if (!tvMap
                                                        .containsKey(tmp1_key)) {
                                                    tvMap.put(tmp1_key,
                                                            tmp1_version);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        break;
                    }
                }

                Logger.verbose("RO.MonitorPers",
                        ".appendPersistentMessageTo()" + " - write content now");
                // Writes every chunk except the header chunk; the order follows HashMap iteration,
                // so the tag order in the report is not defined.
                for (Map.Entry<String, ByteArrayOutputStream> entry : entries) {
                    key = entry.getKey();
                    if (key.equals("tag_headers")) {
                        continue;
                    }

                    content = entry.getValue();

                    reportBuilder.append(key);
                    reportBuilder.append("{");
                    String header = "";

                    // The version from the file's own header is preferred; otherwise the version
                    // registered in memory is used, or "" when the tag is unknown.
                    if ((tvMap != null) && (tvMap.containsKey(key))) {
                        header = tvMap.get(key);
                        Logger.verbose(
                                "RO.MonitorPers",
                                ".appendPersistentMessageTo()"
                                        + " - getHeader per new version (tag: "
                                        + key + ", version: " + header + ")");
                    } else {
                        header = instance.getTagValue(key);
                        Logger.verbose(
                                "RO.MonitorPers",
                                ".appendPersistentMessageTo()"
                                        + " - getHeader per old version (tag: "
                                        + key + ", version: " + header + ")");
                    }

                    reportBuilder.append(header);
                    reportBuilder.append(content.toString());

                    // The callback suffix, if any, goes right before the closing brace of that
                    // tag's block.
                    TMMessage.CallBack callBack = instance.getCallBack(key);
                    if (callBack != null) {
                        reportBuilder.append(callBack.getSuffix());
                    }
                    reportBuilder.append("}");
                }

                try {
                    if (content != null) {
                        content.close();
                        content = null;
                    }
                } catch (IOException ex) {
                }
            }
        }
    }

    /**
     * Returns -1 only when an exception occurs; for a missing database file File.length gives 0.
     */
    public long getDatabaseSize() {
        long size = -1L;

        try {
            String databaseName = CoreMediator.getConfig().getDbName();
            File databaseFile = CoreMediator.getContext().getDatabasePath(databaseName);
            // Measures the file at the database path of the configured name.
            size = (new File(databaseFile.getPath())).length();
        } catch (Exception ex) {
            countException(ex);
        }

        return size;
    }

    /**
     * Requests the package sizes via reflection; the sizes are stored once the
     * package manager reports them.
     */
    public boolean requestPackageSize() {
        // True means the request was issued, not that sizes arrived; the sizes come later through
        // the callback, and missing permission or any failure gives false.
        boolean requested = false;

        try {
            // The permission is checked first; without it no request is made.
            if (NetworkTools.hasPermission("android.permission.GET_PACKAGE_SIZE")) {
                PackageManager pManager = CoreMediator.getContext().getPackageManager();
                PackageInfo pInfo = pManager.getPackageInfo(CoreMediator.getPackageName(),
                        PackageManager.GET_PERMISSIONS);
                // Looked up by reflection because getPackageSizeInfo is not part of the public
                // PackageManager API.
                final Method method = pManager.getClass().getMethod("getPackageSizeInfo",
                        String.class, IPackageStatsObserver.class);

                // The observer stores the three sizes; an exception there, such as one from null
                // stats, is counted instead of propagating.
                method.invoke(pManager, pInfo.packageName, new IPackageStatsObserver.Stub() {
                    @Override
                    public void onGetStatsCompleted(PackageStats stats, boolean succeeded)
                            throws RemoteException {
                        try {
                            setCacheSize(stats.cacheSize);
                            setCodeSize(stats.codeSize);
                            setDataSize(stats.dataSize);
                        } catch (Exception ex) {
                            CoreMediator.countException(ex);
                        }
                    }
                });
                // Reached only if invoke did not throw.
                requested = true;
            }
        } catch (Exception ex) {
            countException(ex);
        }

        return requested;
    }

    /**
     * These getters return 0 until the package size callback has stored values.
     */
    public long getCacheSize() {
        return cacheSize;
    }

    public void setCacheSize(long size) {
        cacheSize = size;
    }

    public long getCodeSize() {
        return codeSize;
    }

    public void setCodeSize(long size) {
        codeSize = size;
    }

    public long getDataSize() {
        return dataSize;
    }

    public void setDataSize(long size) {
        dataSize = size;
    }

    public boolean isCallActive() {
        boolean active = false;

        if (monitor != null) {
            active = monitor.isCallActive();
        }

        return active;
    }

    /**
     * Created in the constructor, so it exists even before start().
     */
    protected EventScheduler eventScheduler;

    public EventScheduler getEventScheduler() {
        return eventScheduler;
    }

    /**
     * Compares the stored version code with the one from the configuration, not the package's own.
     * A stored 0 is a first install: it is stored and reported, and the result is false.
     */
    public boolean checkVersionChange() {
        boolean changed = false;
        int currentVersionCode = getLastVersionCode();
        int newVersionCode = getConfig().getVersionCode();

        Logger.verbose("RO.Monitor.Version", "currentVersionCode: " + currentVersionCode
                + " newVersionCode: " + newVersionCode);

        // Example: stored 0 and configured 42 take this branch; stored 41 and configured 42 take
        // the next one.
        if (currentVersionCode == 0) {
            PrefStore.setLastVersionCode(newVersionCode);
            setLastVersionCode(newVersionCode);
            onVersionInstalled(newVersionCode);
        } else if ((currentVersionCode != newVersionCode) && (currentVersionCode != newVersionCode)
                && (newVersionCode > 0)) {
            // Reports an upgrade only for a different, positive configured version; the stored
            // code is not updated here.
            changed = true;

            onVersionUpgraded(currentVersionCode, newVersionCode);
        }

        return changed;
    }

    /**
     * Marks an update rather than a new install and tells the listeners the old and new versions.
     */
    private void onVersionUpgraded(int currentVersionCode, int newVersionCode) {
        PrefStore.setTmUpdate(true);
        PrefStore.setTmNew(false);
        getMonitorListeners().notifyUpdateRange(currentVersionCode, newVersionCode);
    }

    /**
     * Marks a new install; getMonitorListeners must be non-null, so start() must have run.
     */
    private void onVersionInstalled(int newVersionCode) {
        PrefStore.setTmUpdate(false);
        PrefStore.setTmNew(true);
        getMonitorListeners().notifyUpdate(newVersionCode);
    }

    /**
     * Created in start() and stopped in detachMonitor.
     */
    TMEventEngine eventEngine;

    /**
     * Events are dropped before start() has created the engine.
     */
    public void dispatchEvent(MonitorMessage event) {
        if (eventEngine != null) {
            eventEngine.dispatch(event);
        }
    }

    /**
     * Puts the monitor's status first, then the caller's content, and sends the whole text as a
     * mode 4 request; the builder starts with room for 50,000 characters.
     */
    public void sendReport(StringBuilder reportBuilder) {
        StringBuilder report = new StringBuilder(50000);
        Monitor monitor = getMonitor();

        if (monitor != null) {
            monitor.appendStatus(report);
        }

        report.append(reportBuilder);

        ServerRequestConfig requestConfig = ServerRequestConfig.createMode4Code102();

        requestConfig.message = report.toString();
        NetworkRequests.startTask(requestConfig);
    }

    /**
     * Created once and shared; replies go to the logger, except timestamps and delays, which are
     * forwarded.
     */
    public static ServerHelperResponseListener getResponseListener() {
        if (responseListener == null) {
            responseListener = new ServerHelperResponseListener() {
                @Override
                public void onFailure() {
                    Logger.verbose("RO.Monitor", "TMCoreMediator: onTransmissionStart");
                }

                @Override
                public void onMessage(String message) {
                    Logger.verbose("RO.Monitor", "TMCoreMediator: onTransmissionFailed - "
                            + (message != null ? message.toString() : ""));
                }

                @Override
                public void onResponse(JSONObject response) {
                    Logger.verbose("RO.Monitor", "TMCoreMediator: onTransmissionResponse - "
                            + (response != null ? response.toString() : ""));
                }

                @Override
                public void onTimestamp(long timestamp) {
                    Logger.verbose("RO.Monitor", "TMCoreMediator: onConfigResponse - " + timestamp);
                    // The timestamp is handled as a remote command, so it may trigger a heart
                    // beat, a mode change or a config fetch.
                    CoreMediator.getInstance().handleRemoteCommand(timestamp);
                }

                @Override
                public void onDelay(long delay) {
                    Logger.verbose("RO.Monitor", "TMCoreMediator: onTaskDefResponse - " + delay);
                    // The delay value is passed on as a task definition id, so it only leads to a
                    // fetch when it is above the stored id.
                    CoreMediator.getInstance().requestTaskDef(delay);
                }
            };
        }

        return responseListener;
    }

    public ModeManager getModeManager() {
        return modeManager;
    }

    /**
     * The monitor's view wins when a monitor is attached; otherwise telephony is asked, and false
     * is returned without a telephony manager.
     */
    public static boolean isRoaming() {
        boolean isRoaming = false;

        if (instance.monitor != null) {
            isRoaming = instance.monitor.isRoaming();
        } else {
            TelephonyManager manager = getTelephonyManager();

            if (manager != null) {
                isRoaming = manager.isNetworkRoaming();
            }
        }

        return isRoaming;
    }

    public boolean isSecondaryProcess() {
        return secondaryProcess;
    }

    /**
     * From API 23 on the result is always false, and below API 21 always true.
     */
    private boolean checkSecondaryProcess() {
        boolean secondaryState = false;

        // Only API levels 21 and 22 inspect the process list.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    ActivityManager am =
                            (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);

                    if (am != null) {
                        List<ActivityManager.RunningAppProcessInfo> processList =
                                am.getRunningAppProcesses();

                        if ((processList != null) && !processList.isEmpty()) {
                            // More than one listed process means secondary; with exactly one, it
                            // depends on whether that process is this one.
                            if (processList.size() > 1) {
                                secondaryState = true;
                            } else if (processList.size() == 1) {
                                int currentPID = android.os.Process.myPid();

                                // E.g. one listed process with pid 1200 while this process is 1300
                                // gives true.
                                secondaryState = processList.get(0).pid != currentPID;
                            }
                        }
                    }
                } catch (Exception ex) {
                    ROContext.onException(ex);
                    // If the process list cannot be read, the process is treated as secondary.
                    secondaryState = true;
                }
            } else {
                secondaryState = true;
            }
        }

        return secondaryState;
    }

    /**
     * Appends nothing when the instance or its meta store does not exist yet.
     */
    public static void appendMetaStore(StringBuilder reportBuilder) {
        if ((instance != null) && (instance.metaStore != null)) {
            instance.metaStore.appendMessages(reportBuilder);
        }
    }

    /**
     * Returns null before start() has created the listeners.
     */
    public static MonitorListeners getMonitorListeners() {
        return instance.monitorListeners;
    }

    /**
     * Created on first use with the application context; start() and attachMonitor both go through
     * here.
     */
    public Observer getObserver() {
        if (observer == null) {
            observer = new Observer(context);
        }
        return observer;
    }

    /**
     * Null before start().
     */
    public SubscriptionMonitor getSubscriptionMonitor() {
        return subscriptionMonitor;
    }
}

package com.tm.monitoring;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.lanberio.util.ByteCipher;
import com.lanberio.util.CellSnapshot;
import com.lanberio.util.DataHelper;
import com.lanberio.util.DatabaseSerializer;
import com.lanberio.util.Logger;
import com.lanberio.util.NetworkRequests;
import com.lanberio.util.NetworkTools;
import com.lanberio.util.RORunningAppProcessInfo;
import com.lanberio.util.ServerRequestConfig;
import com.tm.autotest.AutoTestManager;
import com.tm.autotest.AutoTestTask;
import com.tm.autotest.TaskQueue;
import com.tm.bgtraffic.BgTrafficMonitor;
import com.tm.bgtraffic.BgTrafficTracker;
import com.tm.config.FeatureFlags;
import com.tm.config.PermissionChecker;
import com.tm.limits.LimitMonitor;
import com.tm.loctraffic.LocationTracker;
import com.tm.loctraffic.LocationTrafficMediator;
import com.tm.monitoring.calls.CallLogTracker;
import com.tm.monitoring.calls.CallManager;
import com.tm.monitoring.sms.SmsMonitor;
import com.tm.monitoring.feedback.FeedbackConfig;
import com.tm.observer.ROSignalStrengthEvaluatedChangedListener;
import com.tm.qos.QosTracker;
import com.tm.qos.ServiceStateLogger;
import com.tm.schedule.DeletedEvent;
import com.tm.schedule.EventScheduler;
import com.tm.signal.SignalHistogram;
import com.tm.signal.SignalInfo;
import com.tm.signal.SignalStrengthWatchdog;
import com.tm.tracing.AppUidTracker;
import com.tm.tracing.DataConnectionTrace;
import com.tm.tracing.TotalTraffic;
import com.tm.tracing.TrafficTraceManager;
import com.tm.wifi.WifiMonitor;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The monitor run by TMService. It creates and owns the collectors, hands them the telephony,
 * location and signal events, samples the traffic every minute, restores the collected data from
 * the database and saves it there, builds the reports and turns the server's task definitions
 * into scheduled tasks.
 *
 * Handler messages: 12 sample (every minute, first posted by CoreMediator.attachMonitor), 25 fetch
 * a configuration, 28 store tasks, 29 fetch a task definition, 32 store a task deletion.
 */
public class Monitor extends PhoneStateListener implements LocationListener, GpsStatus.Listener,
        Handler.Callback, ROSignalStrengthEvaluatedChangedListener {

    private static final String TAG = "RO.Monitor";

    static final int MSG_SAMPLE = 12;
    static final int MSG_FETCH_CONFIG = 25;
    static final int MSG_STORE_TASKS = 28;
    static final int MSG_FETCH_TASKDEF = 29;
    static final int MSG_DELETE_TASKS = 32;
    private static final int MSG_RESTORE = 100;
    private static final int MSG_SAVE = 101;
    private static final int MSG_BGT_SAMPLE = 102;
    private static final int MSG_RESEND = 103;
    private static final int MSG_PERSIST = 104;

    private static final long SAMPLE_INTERVAL = 60 * 1000L;
    private static final long SAVE_INTERVAL = 15 * 60 * 1000L;
    private static final long RESEND_DELAY = 30 * 60 * 1000L;

    private final Context context;
    private final CoreMediator mediator;
    private final long createdElapsed;

    final Handler handler;

    boolean isShutdown = false;

    final TrafficTraceManager trace;
    final TotalTraffic totalTraffic;
    final QosTracker qosTracker;
    final LocationTracker locationTracker;
    final LocationTrafficMediator locationMediator;
    final SignalHistogram signalMonitor;
    final CallManager phoneCallMonitor;
    final CallLogTracker callLogTracker;
    final SmsMonitor smsMonitor = new SmsMonitor();
    final AutoTestManager testManager;

    private final WifiMonitor wifiMonitor;
    private final SignalStrengthWatchdog signalWatchdog;
    private final ServiceStateLogger serviceStateLogger;
    private final BgTrafficMonitor bgTrafficMonitor;
    private final BgTrafficTracker bgTrafficTracker;
    private final DataConnectionTrace connectionTrace;
    private final LimitMonitor limiter;
    private final AppUidTracker appUidTracker;
    private final FeedbackConfig feedbackConfig;

    private ServiceState serviceState = null;
    private int callState = TelephonyManager.CALL_STATE_IDLE;
    private boolean bgtSampling = false;
    private long lastSaveElapsed = 0;
    private long lastTickElapsed;
    private long lastLocationElapsed;

    /**
     * Creates the collectors. Must run on a thread with a Looper (the service's main thread),
     * because several collectors create their handlers here.
     */
    public Monitor(Context context) {
        this.context = context;
        mediator = CoreMediator.getInstance();
        createdElapsed = SystemClock.elapsedRealtime();
        lastTickElapsed = createdElapsed;
        lastLocationElapsed = createdElapsed;

        Looper looper = ((mediator.handlerThread != null) && (mediator.handlerThread.getLooper() != null))
                ? mediator.handlerThread.getLooper()
                : Looper.getMainLooper();
        handler = new Handler(looper, this);

        trace = new TrafficTraceManager();
        totalTraffic = new TotalTraffic(trace);
        qosTracker = new QosTracker();
        wifiMonitor = WifiMonitor.getInstance(trace);
        locationTracker = new LocationTracker(wifiMonitor);
        locationMediator = new LocationTrafficMediator();
        signalMonitor = new SignalHistogram();
        signalWatchdog = new SignalStrengthWatchdog(true, "signal");
        serviceStateLogger = new ServiceStateLogger(wifiMonitor);
        bgTrafficMonitor = new BgTrafficMonitor();
        bgTrafficTracker = new BgTrafficTracker();
        connectionTrace = DataConnectionTrace.getInstance();
        limiter = new LimitMonitor();
        appUidTracker = new AppUidTracker(context);
        testManager = new AutoTestManager();
        phoneCallMonitor = new CallManager(context, CoreMediator.getTelephonyManager(), this, wifiMonitor);
        callLogTracker = phoneCallMonitor.getCallStats();
        feedbackConfig = new FeedbackConfig(CoreMediator.getDataHelper());
    }

    /**
     * Registers the collectors, restores the stored data and attaches the monitor to the
     * mediator, which starts the telephony, location and tick registrations.
     */
    void start() {
        mediator.addMessage(bgTrafficMonitor);
        mediator.addMessage(serviceStateLogger);
        mediator.addMessage(phoneCallMonitor);
        mediator.persistMessages();

        mediator.getObserver().addListener(signalMonitor);
        mediator.getObserver().addListener((ROSignalStrengthEvaluatedChangedListener) this);
        callLogTracker.setActive(true);
        appUidTracker.refreshUidTraffic();
        testManager.start();

        mediator.attachMonitor(this);
        handler.sendEmptyMessage(MSG_RESTORE);
        mediator.checkVersionChange();
    }

    /**
     * Stops the collectors, saves their data and detaches the monitor.
     */
    void stop() {
        handler.removeMessages(MSG_SAMPLE);
        handler.removeMessages(MSG_FETCH_CONFIG);
        handler.removeMessages(MSG_STORE_TASKS);
        handler.removeMessages(MSG_FETCH_TASKDEF);
        handler.removeMessages(MSG_DELETE_TASKS);
        handler.removeMessages(MSG_RESTORE);
        handler.removeMessages(MSG_SAVE);
        handler.removeMessages(MSG_BGT_SAMPLE);
        handler.removeMessages(MSG_RESEND);

        try {
            bgTrafficMonitor.stop();
            testManager.stop();
            callLogTracker.setActive(false);
            mediator.getObserver().removeListener(signalMonitor);
            mediator.getObserver().removeListener((ROSignalStrengthEvaluatedChangedListener) this);
            connectionTrace.saveTrace();
            saveToDatabase();
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }

        mediator.detachMonitor(this);
    }

    // ---------------------------------------------------------------------------------------
    // handler

    @Override
    public boolean handleMessage(Message msg) {
        try {
            switch (msg.what) {
                case MSG_SAMPLE:
                    sample();
                    if (!isShutdown) {
                        handler.sendEmptyMessageDelayed(MSG_SAMPLE, SAMPLE_INTERVAL);
                    }
                    break;
                case MSG_FETCH_CONFIG:
                    mediator.fetchConfig((Long) msg.obj);
                    break;
                case MSG_STORE_TASKS:
                    storeTasks((JSONArray) msg.obj);
                    break;
                case MSG_FETCH_TASKDEF:
                    mediator.fetchTaskDef((Long) msg.obj);
                    break;
                case MSG_DELETE_TASKS:
                    EventScheduler.storeDeletion(new DeletedEvent((JSONObject) msg.obj));
                    mediator.getEventScheduler().refresh();
                    break;
                case MSG_RESTORE:
                    restoreFromDatabase();
                    break;
                case MSG_SAVE:
                    saveToDatabase();
                    break;
                case MSG_BGT_SAMPLE:
                    // sampleIfNeeded stops and flushes the sampler itself once it is done.
                    if (bgTrafficMonitor.sampleIfNeeded()) {
                        handler.sendEmptyMessageDelayed(MSG_BGT_SAMPLE, 1000);
                    } else {
                        bgtSampling = false;
                    }
                    break;
                case MSG_RESEND:
                    // A request without a message only sends the queued messages, each to its own
                    // server.
                    ServerRequestConfig resend = new ServerRequestConfig();
                    resend.message = null;
                    NetworkRequests.startTask(resend);
                    break;
                case MSG_PERSIST:
                    String[] chunk = (String[]) msg.obj;
                    mediator.writePersistedData(ByteCipher.buildChunk(chunk[0].getBytes(), chunk[1].getBytes()));
                    break;
                default:
                    return false;
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
        return true;
    }

    /**
     * The minute sample: traffic, cell traffic, coverage, limits and the scheduled tasks; the
     * data is saved to the database every 15 minutes.
     */
    private void sample() {
        updateTraffic();
        bgTrafficTracker.track(0);
        qosTracker.refreshState();
        limiter.checkAllLimits();
        mediator.getEventScheduler().refresh();

        long now = SystemClock.elapsedRealtime();
        mediator.checkClockSkew(lastTickElapsed, lastLocationElapsed);
        if (now - lastSaveElapsed > SAVE_INTERVAL) {
            saveToDatabase();
        }
    }

    /**
     * Has the trace take a sample of the running apps and the device totals. The trace then calls
     * CoreMediator.flush, which updates the daily totals.
     */
    void updateTraffic() {
        ArrayList<Integer> uids = new ArrayList<Integer>();

        try {
            for (RORunningAppProcessInfo process : NetworkTools.getRunningAppProcesses()) {
                if (!uids.contains(process.uid)) {
                    uids.add(process.uid);
                }
            }
            for (Integer uid : appUidTracker.getTrackedPackages().keySet()) {
                if (!uids.contains(uid)) {
                    uids.add(uid);
                }
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }

        trace.setScreenOn(mediator.isScreenOn());
        trace.update(uids, System.currentTimeMillis(), NetworkTools.isMobileNetworkActive());
    }

    /**
     * Called by the trace after each update.
     */
    void onTraceUpdated() {
        totalTraffic.updateDailyTraffic();
    }

    private void restoreFromDatabase() {
        DataHelper dataHelper = CoreMediator.getDataHelper();

        if (dataHelper == null) {
            return;
        }

        totalTraffic.restoreFromDatabase(dataHelper);
        qosTracker.restoreFromDatabase(dataHelper);
        locationMediator.restoreFromDatabase(dataHelper);
        callLogTracker.setRecords(dataHelper.loadCallCdrs());
        limiter.loadLimits();
        // Last: its update runs the first limit check, which needs the limits and data above.
        trace.loadFromStorage(dataHelper);
        mediator.getEventScheduler().refresh();
        lastSaveElapsed = SystemClock.elapsedRealtime();
    }

    /**
     * Hands every collector with data to keep to a DatabaseSerializer, which writes them on its own
     * thread. The call CDRs are written here.
     */
    private void saveToDatabase() {
        DataHelper dataHelper = CoreMediator.getDataHelper();

        if (dataHelper == null) {
            return;
        }

        lastSaveElapsed = SystemClock.elapsedRealtime();
        dataHelper.saveCdrRecords(callLogTracker.getRecords());

        DatabaseSerializer serializer = new DatabaseSerializer(dataHelper, trace);
        serializer.add(trace);
        serializer.add(totalTraffic);
        serializer.add(qosTracker);
        serializer.add(locationMediator);
        serializer.add(signalMonitor.getTrace());
        serializer.start();
    }

    /**
     * Stores the server's tasks for the EventScheduler. A task that carries an auto-test queue
     * (the stored TaskQueue form, "KEY_TASKS") replaces the auto-test schedule.
     */
    private void storeTasks(JSONArray tasks) {
        EventScheduler.storeEvents(tasks);
        mediator.getEventScheduler().refresh();

        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);

            if ((task != null) && task.has("KEY_TASKS")) {
                TaskQueue queue = new TaskQueue();
                queue.queued = task.optInt("KEY_TASKS_QUEUED", 0) == 1;
                queue.wakelockOn = task.optInt("KEY_TASKS_WAKELOCK_ON", 0) == 1;
                queue.logEnabled = task.optInt("KEY_LOG_ENABLED", 0) == 1;

                JSONArray entries = task.optJSONArray("KEY_TASKS");
                for (int j = 0; (entries != null) && (j < entries.length()); j++) {
                    JSONObject entry = entries.optJSONObject(j);
                    if (entry != null) {
                        queue.addTask(new AutoTestTask(entry));
                    }
                }

                queue.saveToPrefs();
                testManager.stop();
                testManager.startTask(queue);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // the three-hour tick and the report

    /**
     * The three-hour alarm: schedules the next one and sends the periodic report.
     */
    void onTick() {
        lastTickElapsed = SystemClock.elapsedRealtime();
        mediator.scheduleTick();
        updateTraffic();
        runConnectTest();

        StringBuilder report = new StringBuilder(50000);
        appendReport(report);
        mediator.sendReport(report);
    }

    /**
     * The connection test: with a data connection up and the feature flag of its kind of network
     * set (Wi-Fi, mobile, mobile in roaming), one request for the speed-test config on the config
     * server, timed and stored with its response code or error; the usage screen's data coverage is
     * their share of success.
     */
    private void runConnectTest() {
        FeatureFlags flags = CoreMediator.getFeatureFlags();
        boolean enabled = NetworkTools.isWifiConnected() ? flags.isConnTestWifi()
                : (isRoaming() ? flags.isConnTestRoam() : flags.isConnTestMobile());
        if (!enabled || !NetworkTools.isNetworkUsable()) {
            return;
        }

        TelephonyManager manager = CoreMediator.getTelephonyManager();
        final String operator = (manager != null) ? manager.getNetworkOperator() : "";
        final int networkType = (manager != null) ? manager.getNetworkType() : 0;
        final int signal = (getSignal() != null) ? getSignal().getSignalStrength() : 99;
        final CellSnapshot cell = new CellSnapshot();
        cell.set((manager != null) ? CoreMediator.getCellLocation(manager) : null, signal, networkType, true);
        Location location = locationTracker.getLastLocation();
        final int locationProvider = (location != null) ? NetworkTools.getLocationProviderCode(location) : 0;
        CoreConfig config = CoreMediator.getConfig();
        final String url = config.getCfgUrl() + "/mobile_clients/configs/" + config.getSpeedTestCfgPath();
        final DataHelper dataHelper = CoreMediator.getDataHelper();
        if (dataHelper == null) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                long start = System.currentTimeMillis();
                int responseCode = -1;
                int errorCode = 0;
                HttpURLConnection connection = null;
                try {
                    connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    responseCode = connection.getResponseCode();
                } catch (Exception ex) {
                    errorCode = 1;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                dataHelper.insertConnectTest(new ConnectTestRecord(start, operator, networkType,
                        cell, locationProvider, signal, System.currentTimeMillis() - start, responseCode, errorCode));
            }
        }).start();
    }

    /**
     * The monitor's state: activity counters, permissions, modes, SIMs, running tasks, data
     * connection states, coverage, background speeds and the counted exceptions.
     */
    public void appendStatus(StringBuilder sb) {
        try {
            CoreMediator.getActivityLog().appendReport(sb, System.currentTimeMillis(),
                    SystemClock.elapsedRealtime());
            PermissionChecker.appendPermissions(sb);
            if (mediator.getModeManager() != null) {
                mediator.getModeManager().appendState(sb);
            }
            if (mediator.getSubscriptionMonitor() != null) {
                mediator.getSubscriptionMonitor().appendReport(sb);
            }
            mediator.getEventScheduler().appendState(sb);
            connectionTrace.appendTrace(sb);
            qosTracker.appendDailySummary(sb);
            sb.append(qosTracker.flushConnectCounters());
            mediator.appendBackgroundSpeeds(sb);
            CoreMediator.appendExceptions(sb);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    /**
     * The collected data: app traffic, signal histograms, cell traffic, and the persisted
     * messages with the location (see CoreMediator.appendReport).
     */
    public void appendReport(StringBuilder sb) {
        try {
            trace.appendReport(sb);
            signalMonitor.appendHistogram(sb);
            bgTrafficTracker.appendReport(sb);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
        CoreMediator.appendReport(sb, locationTracker);
    }

    /**
     * Sends the request with the monitor status in front of its data.
     */
    void buildAndSend(ServerRequestConfig requestConfig) {
        StringBuilder sb = new StringBuilder(50000);

        appendStatus(sb);
        if (requestConfig.data != null) {
            sb.append(requestConfig.data);
        }
        requestConfig.message = sb.toString();
        NetworkRequests.startTask(requestConfig);
    }

    /**
     * Keeps a message chunk for the next report (see CoreMediator.appendPersistedMessages).
     */
    void sendData(String tag, String content) {
        if ((tag != null) && (content != null)) {
            handler.obtainMessage(MSG_PERSIST, new String[]{tag, content}).sendToTarget();
        }
    }

    /**
     * A report went out (FetchTask).
     */
    public void recordEvent() {
        PhoneActivityLog log = CoreMediator.getActivityLog();

        log.uploadTime = System.currentTimeMillis();
        log.uploadCount++;
        handler.removeMessages(MSG_RESEND);
    }

    /**
     * A report could not be sent and was queued (FetchTask): try the queue again later.
     */
    public void requestRefresh() {
        PhoneActivityLog log = CoreMediator.getActivityLog();

        log.syncTime = System.currentTimeMillis();
        log.syncCount++;
        if (!handler.hasMessages(MSG_RESEND)) {
            handler.sendEmptyMessageDelayed(MSG_RESEND, RESEND_DELAY);
        }
    }

    // ---------------------------------------------------------------------------------------
    // clearing

    /**
     * Starts the traffic counting anew, before the stored traffic is deleted.
     */
    void stopMonitoring() {
        trace.reset();
        totalTraffic.clearHistory();
    }

    void clearStatistics() {
        qosTracker.clearAll();
    }

    void clearHistory() {
        totalTraffic.clearHistory();
    }

    // ---------------------------------------------------------------------------------------
    // getters

    long getCreatedElapsed() {
        return createdElapsed;
    }

    public TrafficTraceManager getTrace() {
        return trace;
    }

    public LimitMonitor getLimiter() {
        return limiter;
    }

    public LimitNotifier getHelper() {
        return CoreMediator.getLimitNotifier();
    }

    public LocationTracker getLocationTracker() {
        return locationTracker;
    }

    public FeedbackConfig getFeedbackConfig() {
        return feedbackConfig;
    }

    public AutoTestManager getAutoTestManager() {
        return testManager;
    }

    public HashMap<Integer, PackageInfo> getPackageInfos() {
        return appUidTracker.getTrackedPackages();
    }

    /**
     * @return the last signal sample, or null before the first one
     */
    public SignalInfo getSignal() {
        return CoreMediator.getSignalInfo();
    }

    public ServiceState getServiceState() {
        return (serviceState != null) ? serviceState : new ServiceState();
    }

    boolean isCallActive() {
        return callState != TelephonyManager.CALL_STATE_IDLE;
    }

    boolean isRoaming() {
        if (serviceState != null) {
            return serviceState.getRoaming();
        }

        TelephonyManager manager = CoreMediator.getTelephonyManager();
        return (manager != null) && manager.isNetworkRoaming();
    }

    // ---------------------------------------------------------------------------------------
    // telephony

    @Override
    public void onServiceStateChanged(ServiceState state) {
        try {
            serviceState = state;
            qosTracker.onServiceStateChanged(state);
            serviceStateLogger.onServiceStateChanged(state);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    @Override
    public void onCellLocationChanged(CellLocation location) {
        try {
            TelephonyManager manager = CoreMediator.getTelephonyManager();
            String operator = (manager != null) ? manager.getNetworkOperator() : null;
            boolean active = isCallActive();

            // Traffic up to now still belongs to the previous cell.
            bgTrafficTracker.track(0);
            bgTrafficTracker.onCellChanged(location);
            bgTrafficMonitor.setCellContext(location, operator, isRoaming());
            serviceStateLogger.onCellChanged(location, operator, active);
            phoneCallMonitor.onCellLocationChanged(location, operator, active);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    @Override
    public void onCallStateChanged(int state, String incomingNumber) {
        try {
            callState = state;
            phoneCallMonitor.onCallStateChanged(state, incomingNumber);

            AudioManager audio = CoreMediator.getAudioManager();
            if (audio != null) {
                bgTrafficMonitor.setMode(audio.getMode());
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    @Override
    public void onDataConnectionStateChanged(int state) {
        try {
            connectionTrace.addEntry(state);
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    /**
     * Data moving while the screen is off starts the background traffic sampler, one sample a
     * second until it has enough.
     */
    @Override
    public void onDataActivity(int direction) {
        try {
            if ((direction != TelephonyManager.DATA_ACTIVITY_NONE) && !bgtSampling
                    && !mediator.isScreenOn() && BgTrafficMonitor.isMonitoringEnabled()) {
                bgtSampling = true;
                bgTrafficMonitor.setWifiEnabled(wifiMonitor.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
                bgTrafficMonitor.resetCounters();
                bgTrafficMonitor.start();
                handler.sendEmptyMessage(MSG_BGT_SAMPLE);
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    /**
     * Each signal sample is credited to the signal watchdog, which decides whether the signal
     * source of the network system can be used.
     */
    @Override
    public void onSignalStrengthEvaluatedChanged(SignalInfo signalInfo) {
        try {
            if ((signalInfo != null) && (signalInfo.getSignalStrength() != 99)) {
                signalWatchdog.updateSignalLevelDistribution(signalInfo.getSignalStrength());
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    // ---------------------------------------------------------------------------------------
    // location

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {
            lastLocationElapsed = SystemClock.elapsedRealtime();
            locationTracker.onLocationChanged(location);
        }
    }

    @Override
    public void onGpsStatusChanged(int event) {
        try {
            if (event == GpsStatus.GPS_EVENT_FIRST_FIX) {
                LocationManager manager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                if (manager != null) {
                    onLocationChanged(manager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                }
            }
        } catch (Exception ex) {
            CoreMediator.countException(ex);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, android.os.Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}

package com.tm.tracing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.ixvoza.AppTest;
import com.tm.corelib.ROContext;
import com.tm.corelib.RODataMediator;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;
import com.tm.signal.SignalLevelExposure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.SignalStrengthBuilder;

/**
 * The monitoring service as the app starts it, on a device whose counters, radio, Wi-Fi and call
 * log the test sets: what the collectors gather reaches the usage screen and the store.
 */
@Config(shadows = {CollectorsTest.UidCounters.class})
public class CollectorsTest extends AppTest {


    /** The per-app byte counters, which Robolectric does not keep: rx per uid, tx half of it. */
    @Implements(TrafficStats.class)
    public static class UidCounters extends ShadowTrafficStats {
        static final Map<Integer, Long> RX = new HashMap<>();

        @Implementation
        protected static long getUidRxBytes(int uid) {
            return RX.containsKey(uid) ? RX.get(uid) : -1;
        }

        @Implementation
        protected static long getUidTxBytes(int uid) {
            return RX.containsKey(uid) ? RX.get(uid) / 2 : -1;
        }
    }

    /** The phone's call log: the calls added, answering "date > ?" as the system's does. */
    public static class CallLogProvider extends ContentProvider {
        static final List<Object[]> CALLS = new ArrayList<>();

        /** A call that began at the given time, of a CallLog.Calls type. */
        public static void addCall(long date, int seconds, int type, String number) {
            CALLS.add(new Object[]{(long) CALLS.size() + 1, date, seconds, type, number});
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Object[] call : CALLS) {
                if ((Long) call[1] > Long.parseLong(args[0])) {
                    cursor.addRow(call);
                }
            }
            return cursor;
        }

        @Override public boolean onCreate() { CALLS.clear(); return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void whatTheServiceCollectsReachesTheUsageScreenTheReportAndTheStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = device(app);
        PackageInfo video = new PackageInfo();
        video.packageName = "com.example.video";
        video.applicationInfo = new ApplicationInfo();
        video.applicationInfo.packageName = video.packageName;
        video.applicationInfo.uid = 10123;
        video.applicationInfo.nonLocalizedLabel = "Video";
        shadowOf(app.getPackageManager()).installPackage(video);
        UidCounters.RX.put(10123, 1000L);

        ServiceController<TMService> service = startService(app);
        long started = SystemClock.elapsedRealtime();
        RODataMediator usage = RODataMediator.getInstance();
        assertTrue(await(() -> !CoreMediator.getMonitor().getPackageInfos().isEmpty(), 10000));
        usage.getDataUsageMobileToday();
        // 150 s without service
        ServiceState outOfService = new ServiceState();
        outOfService.setState(ServiceState.STATE_OUT_OF_SERVICE);
        shadowOf(telephony).setServiceState(outOfService);
        idle(150);
        shadowOf(telephony).setServiceState(inService());
        // 120 kB of mobile data, 88.5 kB of them by the video app
        setDeviceCounters(80800, 40400);
        UidCounters.RX.put(10123, 60000L);
        // -95 dBm, then a second later -105 dBm
        shadowOf(telephony).setSignalStrength(lte(-95));
        Thread.sleep(1100);
        shadowOf(telephony).setSignalStrength(lte(-105));
        // a Wi-Fi network is joined
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setBSSID("aa:bb:cc:dd:ee:ff");
        shadowOf(wifi).setRssi(-60);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true)));
        // a location fix
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.5);
        fix.setLongitude(13.25);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // the data connection comes up (the telephony registry calls the listener the service registered)
        CoreMediator.getMonitor().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        // an outgoing call of 42 s
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK, "0301234567");
        CallLogProvider.addCall(System.currentTimeMillis(), 42, CallLog.Calls.OUTGOING_TYPE, "0301234567");
        idle(42);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE, "0301234567");
        idle(2);
        assertTrue(await(() -> usage.getCallDurationOutgoingToday() == 42, 10000));
        shadowOf(telephony).setServiceState(inService());
        long running = SystemClock.elapsedRealtime() - started;

        assertEquals(120000L, (long) usage.getDataUsageMobileToday());
        assertEquals(100.0 * (running - 150000) / running, usage.getNetworkCoverage(), 0.001);
        final List<LinkedHashMap<String, Double>> topApps = new ArrayList<>();
        usage.getTopTenAppsMobile(new RODataMediator.TopTenAppsRequestListener() {
            @Override public void onRequestFinished(LinkedHashMap<String, Double> apps) { topApps.add(apps); }
            @Override public void onRequestFailed() { }
        });
        assertTrue(await(() -> !topApps.isEmpty(), 10000));
        assertEquals(Collections.singletonMap("Video", 100.0), topApps.get(0));
        StringBuilder report = new StringBuilder();
        CoreMediator.getMonitor().appendStatus(report);
        CoreMediator.getMonitor().appendReport(report);
        assertTrue(report.toString(), report.toString().matches(".*DCST\\{v\\{2\\}e\\{[^}]*\\|2\\|.*"));
        assertTrue(report.toString(), report.toString().matches(".*CellsMobile\\{Size\\{1\\}\\{\\{\\{26201;[^}]*\\}\\{-95\\|\\d+\\}.*"));
        assertTrue(report.toString(), report.toString().contains("Wifi{v{4}e{aabbccddeeff|"));
        assertTrue(report.toString(), report.toString().matches(".*Ser\\{v\\{1\\}FSL\\{dt\\{[^}]*\\}c\\{[^}]*\\}\\}FS\\{.*"));
        assertTrue(report.toString(), report.toString().contains("c{52.5|13.25|"));

        // stopped, the service saves what it collected, and the usage screen reads it from the store
        service.destroy();
        HashMap<String, SignalLevelExposure> signal = new HashMap<>();
        assertTrue(await(() -> {
            CoreMediator.getDataHelper().loadSignalStats(signal, 0);
            return signal.containsKey("mobile LTE");
        }, 10000));
        StringBuilder levels = new StringBuilder();
        signal.get("mobile LTE").appendTo(levels);
        assertTrue(levels.toString(), levels.toString().startsWith("{-105|"));
        assertEquals(120000L, (long) usage.getDataUsageMobileToday());
        assertEquals(42, (int) usage.getCallDurationOutgoingToday());
    }

    @Test
    public void countersThatStartAgainFromZeroCountOnFromTheirNewValue() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        device(app);
        startService(app);
        RODataMediator usage = RODataMediator.getInstance();
        usage.getDataUsageMobileToday();

        setDeviceCounters(50800, 10400);
        assertEquals(60000L, (long) usage.getDataUsageMobileToday());
        setDeviceCounters(300, 200);
        assertEquals(60000L, (long) usage.getDataUsageMobileToday());
        setDeviceCounters(10300, 5200);
        assertEquals(75000L, (long) usage.getDataUsageMobileToday());
    }

    /**
     * A phone on LTE mobile data (operator 26201, 1.2 kB moved so far) with the app's permissions
     * and the call log's granted, as the app's permission gate checks them.
     */
    public static TelephonyManager device(Application app) {
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        shadowOf(app).grantPermissions(Manifest.permission.READ_CALL_LOG);
        ROContext.checkRequiredPermissions();
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setServiceState(inService());
        shadowOf(telephony).setNetworkOperator("26201");
        NetworkInfo lte = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, true);
        lte.setSubtype(TelephonyManager.NETWORK_TYPE_LTE, "LTE");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(lte);
        setDeviceCounters(800, 400);
        Robolectric.setupContentProvider(CallLogProvider.class, CallLog.AUTHORITY);
        return telephony;
    }

    /** The service, started as the app starts it, once it has restored what it stored. */
    public static ServiceController<TMService> startService(Application app) {
        ROContext.startService();
        ServiceController<TMService> service = Robolectric.buildService(TMService.class, shadowOf(app).getNextStartedService()).create();
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("TMHandlerThread".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
        return service;
    }

    /** The mobile byte counters; the totals run 200 and 100 bytes above them. */
    public static void setDeviceCounters(int mobileRx, int mobileTx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(mobileTx);
        ShadowTrafficStats.setTotalRxBytes(mobileRx + 200);
        ShadowTrafficStats.setTotalTxBytes(mobileTx + 100);
    }

    private static ServiceState inService() {
        ServiceState state = new ServiceState();
        state.setState(ServiceState.STATE_IN_SERVICE);
        return state;
    }

    private static SignalStrength lte(int rsrp) {
        return SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
                Collections.singletonList(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).build())).build();
    }
}

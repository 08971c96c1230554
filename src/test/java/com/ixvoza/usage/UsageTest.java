package com.ixvoza.usage;

import static com.ixvoza.main.StartTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.AppTest;
import com.ixvoza.netperform.full.R;
import com.lanberio.util.DateUtil;
import com.tm.config.FeatureFlags;
import com.tm.corelib.ROContext;
import com.tm.monitoring.CdrRecord;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.ReportingTest;
import com.tm.monitoring.TMService;

import org.achartengine.GraphicalView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

public class UsageTest extends AppTest {



    @Test
    public void usageShowsTodaysCallsDataAndCoverageWithChartsAndResetClearsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        Shadows.shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        CdrRecord call = new CdrRecord();
        call.setTimestamp(DateUtil.startOfDay(System.currentTimeMillis()));
        call.setType(1);
        call.setDirection(2);
        call.setValue(125);
        CoreMediator.getDataHelper().saveCdrRecords(new CdrRecord[] { call });
        // a phone on mobile data that has moved a little so far
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        traffic(1000, 1000);
        ROContext.startService();
        Robolectric.buildService(TMService.class, Shadows.shadowOf(app).getNextStartedService()).create();
        sample();
        // 3 MB over mobile, then 2 MB over Wi-Fi
        traffic(1000 + 3 * 1024 * 1024, 1000 + 3 * 1024 * 1024);
        sample();
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI));
        sample();
        traffic(1000 + 3 * 1024 * 1024, 1000 + 5 * 1024 * 1024);

        UsageActivity usage = Robolectric.buildActivity(UsageActivity.class).setup().get();
        View mobile = page(usage, 0);
        await(() -> text(mobile, R.id.txt_6).equals("Mobile data today: 3.0 MB"), 20000);
        assertEquals("Mobile data today: 3.0 MB", text(mobile, R.id.txt_6));
        assertEquals("100.0%", text(mobile, R.id.bar_txt_0));
        assertEquals(1000, ((ProgressBar) mobile.findViewById(R.id.bar_0)).getProgress());
        assertEquals("Outgoing calls today: 2:05 min", text(mobile, R.id.txt_4));
        assertTrue(chart(mobile, R.id.voiceChart));
        assertTrue(chart(mobile, R.id.mobileChart));
        assertEquals(View.VISIBLE, mobile.findViewById(R.id.toptenapps_warning).getVisibility());
        View wifi = page(usage, 1);
        await(() -> text(wifi, R.id.txt_wifi_0).equals("Wi-Fi data today: 2.0 MB"), 20000);
        assertEquals("Wi-Fi data today: 2.0 MB", text(wifi, R.id.txt_wifi_0));
        assertTrue(chart(wifi, R.id.wifiChart));

        tap(usage, "Reset");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(1);
        View reloaded = page(usage, 0);
        assertTrue(await(() -> text(reloaded, R.id.txt_6).equals("Mobile data today: 0.0 B"), 20000));
        assertEquals("Outgoing calls today: 0:00 min", text(reloaded, R.id.txt_4));
    }

    @Test
    public void dataCoverageIsTheShareOfTheTicksConnectionTestsThatReachedTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE));
        ROContext.startService();
        ServiceController<TMService> service = Robolectric.buildService(TMService.class,
                Shadows.shadowOf(app).getNextStartedService()).create();
        try {
            // no test while the flag for mobile networks is off
            FeatureFlags.getInstance().update(new JSONObject().put("flag.conntest.mobile", 0));
            service.withIntent(ReportingTest.tickAlarm(app)).startCommand(0, 2);
            assertEquals("--- 0", dataCoverage());
            FeatureFlags.getInstance().update(new JSONObject().put("flag.conntest.mobile", 1));
            service.withIntent(ReportingTest.tickAlarm(app)).startCommand(0, 2);
            assertTrue(await(() -> CoreMediator.getDataHelper().countConnectTests(0) == 1, 10000));
            assertEquals("100.0% 1000", dataCoverage());
            // the next tick's test can't reach the backend
            pointAtUnreachableServer();
            service.withIntent(ReportingTest.tickAlarm(app)).startCommand(0, 2);
            assertTrue(await(() -> CoreMediator.getDataHelper().countConnectTests(0) == 2, 10000));
            assertEquals("50.0% 500", dataCoverage());
        } finally {
            System.setProperty("netperform.server", server.getUrl());
            FeatureFlags.getInstance().update(new JSONObject().put("flag.conntest.mobile", 1));
        }
    }

    /** The mobile page's data coverage, text and bar, as a newly opened usage screen shows it. */
    private static String dataCoverage() {
        View mobile = page(Robolectric.buildActivity(UsageActivity.class).setup().get(), 0);
        return text(mobile, R.id.bar_txt_1) + " " + ((ProgressBar) mobile.findViewById(R.id.bar_1)).getProgress();
    }

    /** The device's byte counters received, mobile and all (1000 bytes were sent over mobile). */
    private static void traffic(int mobileRx, int totalRx) {
        ShadowTrafficStats.setMobileRxBytes(mobileRx);
        ShadowTrafficStats.setMobileTxBytes(1000);
        ShadowTrafficStats.setTotalRxBytes(totalRx);
        ShadowTrafficStats.setTotalTxBytes(1000);
    }

    private static NetworkInfo network(int type) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, true);
    }

    /** A minute passes: the service takes its sample. */
    private static void sample() {
        idle(61);
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            Shadows.shadowOf(looper).idle();
        }
    }

    private static View page(UsageActivity usage, int position) {
        idle(1);
        for (Fragment fragment : usage.getSupportFragmentManager().getFragments()) {
            if ((position == 0) == (fragment instanceof MobileUsageFragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no page " + position);
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static boolean chart(View page, int id) {
        ViewGroup holder = page.findViewById(id).findViewById(R.id.chartviewR);
        return holder.getChildCount() == 1 && holder.getChildAt(0) instanceof GraphicalView;
    }
}

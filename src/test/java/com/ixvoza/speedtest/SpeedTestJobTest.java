package com.ixvoza.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixvoza.AppTest;
import com.ixvoza.netperform.full.R;
import com.tm.corelib.ROContext;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.speedtest.SpeedTestRunner;
import com.tm.speedtest.SpeedTestStore;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * A speed test as a user runs it: Start, accept the dialog, download, upload and both pings
 * against the local server, feedback, the result screen, and the entry in the history.
 */
public class SpeedTestJobTest extends AppTest {

    @Test
    public void aTestStartedOnTheScreenShowsItsResultsAndIsListedInTheHistory() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        server.setFeedback("{\"res\":1,\"fbk\":[{\"t\":\"d\",\"w\":900000,\"m\":900000},"
                + "{\"t\":\"u\",\"w\":1,\"m\":1},{\"t\":\"p\",\"w\":40,\"m\":40}]}");
        int httpPings = server.getHttpPings();
        SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        assertTrue(run(() -> activity.findViewById(R.id.button_start).isEnabled(), 5000));

        activity.findViewById(R.id.button_start).performClick();
        assertTrue(run(() -> ShadowDialog.getLatestDialog() != null, 10000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        int[] seen = new int[3];
        assertTrue(run(() -> {
            seen[0] = Math.max(seen[0], ((ProgressBar) activity.findViewById(R.id.bar_0)).getProgress());
            seen[1] = Math.max(seen[1], ((ProgressBar) activity.findViewById(R.id.bar_1)).getProgress());
            seen[2] = Math.max(seen[2], (int) Float.parseFloat(text(activity, R.id.numbercontainerText).replace(',', '.')));
            return shadowOf(activity).peekNextStartedActivity() != null;
        }, 60000));

        assertTrue(seen[0] > 0 && seen[1] > 0 && seen[2] > 0);
        Intent result = shadowOf(activity).getNextStartedActivity();
        assertEquals(SpeedTestResultActivity.class.getName(), result.getComponent().getClassName());
        assertTrue(result.getIntExtra("st.dl.raw", 0) > 0 && result.getIntExtra("st.ul.raw", 0) > 0);
        assertEquals(result.getStringExtra("st.ping.value") + " ms", text(activity, R.id.vf_speedtest_pingresult));
        assertEquals(5, server.getHttpPings() - httpPings);
        SpeedTestRunner runner = (SpeedTestRunner) field(activity, "testManager");
        assertEquals("no ICMP ping error", 0, runner.getIcmpErrorCode());
        assertEquals(900000, result.getIntExtra("st.fb.dl", 0));

        SpeedTestResultActivity shown = Robolectric.buildActivity(SpeedTestResultActivity.class, result).setup().get();
        assertEquals(result.getStringExtra("st.dl.value"), text(shown, R.id.vf_speedtest_downloadresult_for_feedback));
        assertEquals(shown.getString(R.string.vodafone_result_last_speedtest_competition_worse), text(shown, R.id.txt_fb_download));

        SpeedTestHistoryActivity history = Robolectric.buildActivity(SpeedTestHistoryActivity.class).setup().get();
        idle(1);
        ListView list = history.findViewById(R.id.list);
        assertEquals(1, list.getAdapter().getCount());
        SpeedTestHistoryEntry entry = ((SpeedTestHistoryItem) list.getAdapter().getItem(0)).getSpeedTestResult();
        assertEquals(result.getIntExtra("st.dl.raw", 0), entry.getSpeedDownlink());
        assertEquals(result.getIntExtra("st.ul.raw", 0), entry.getSpeedUplink());
    }

    @Test
    public void withTheServerUnreachableTheDownloadReportsItsErrorAndNothingIsSaved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        try {
            pointAtUnreachableServer();
            // the app starts with its servers there
            dropSingletons();
            app.onCreate();
            SpeedTestActivity activity = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
            assertTrue(run(() -> activity.findViewById(R.id.button_start).isEnabled(), 5000));
            activity.findViewById(R.id.button_start).performClick();
            assertTrue(run(() -> ShadowDialog.getLatestDialog() != null, 10000));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertTrue(run(() -> text(activity, R.id.vf_speedtest_downloadresult).length() > 0, 30000));

            assertEquals("error", text(activity, R.id.vf_speedtest_downloadresult));
            assertEquals("skipped", text(activity, R.id.vf_speedtest_uploadresult));
            assertEquals("skipped", text(activity, R.id.vf_speedtest_pingresult));
            assertTrue(run(() -> activity.findViewById(R.id.button_start).isEnabled(), 5000));
            assertEquals(0, SpeedTestStore.getEntries(0).length);
            assertNull(shadowOf(activity).getNextStartedActivity());
        } finally {
            System.setProperty("netperform.server", server.getUrl());
        }
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Runs the main looper with its clock in step with the wall clock (the engine times transfers
     * by SystemClock) until the condition holds.
     */
    public static boolean run(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long start = System.currentTimeMillis();
        long passed = 0;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis() - start;
            if (now > timeoutMs) {
                return false;
            }
            ShadowLooper.idleMainLooper(now - passed, TimeUnit.MILLISECONDS);
            passed = now;
            Thread.sleep(10);
        }
        return true;
    }
}

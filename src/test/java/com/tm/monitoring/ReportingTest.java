package com.tm.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.ixvoza.AppTest;
import com.lanberio.util.ServerHelper;
import com.tm.tracing.CollectorsTest;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LocalServer;

/**
 * The service's report, sent when the three-hour tick alarm reaches the service, reaches the
 * backend; a report the backend can't take is queued and goes out with the monitor's resend.
 */
public class ReportingTest extends AppTest {

    @Test
    public void theTickAlarmHasTheServiceSendItsReportToTheBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollectorsTest.device(app);
        ServiceController<TMService> service = CollectorsTest.startService(app);
        PhoneActivityLog log = CoreMediator.getActivityLog();
        int uploads = log.uploadCount;
        long since = System.currentTimeMillis();

        service.withIntent(tickAlarm(app)).startCommand(0, 2);

        assertTrue(await(() -> !reports(since).isEmpty(), 10000));
        LocalServer.Received report = reports(since).get(0);
        assertEquals("/mobile_clients/store/PostPlain", report.path);
        // compressed, and encrypted for the backend's key; the plain header names the app
        assertEquals("1", report.fields.get("compressed"));
        assertEquals("2", report.fields.get("encryption"));
        assertEquals(hex(app.getPackageName()), report.fields.get("body.1F"));
        // the backend's answer was taken as a success
        assertTrue(await(() -> log.uploadCount == uploads + 1, 10000));
    }

    @Test
    public void aReportTheBackendCannotTakeIsQueuedAndTheResendDeliversIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CollectorsTest.device(app);
        ServiceController<TMService> service = CollectorsTest.startService(app);
        CoreMediator.getMonitor().onDataConnectionStateChanged(TelephonyManager.DATA_CONNECTED);
        long since = System.currentTimeMillis();
        try {
            pointAtUnreachableServer();
            service.withIntent(tickAlarm(app)).startCommand(0, 2);
            assertTrue(await(() -> queued().length() > 0, 10000));
        } finally {
            System.setProperty("netperform.server", server.getUrl());
        }
        // the queued message is the report: the monitor's status with the data connection states
        String queued = queued();
        assertTrue(queued, queued.matches("dt\\{.*permissions\\{.*DCST\\{v\\{2\\}e\\{[^}]*\\|2\\|.*qos\\{.*"));
        assertTrue(reports(since).isEmpty());

        // half an hour later the monitor sends the queue again
        idle(30 * 60);
        idleCore();
        assertTrue(await(() -> reports(since).size() == 1 && queued().isEmpty(), 10000));
    }

    /** The tick alarm's intent, as the alarm manager would deliver it, or null when none is set. */
    public static Intent tickAlarm(Application app) {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if ("RO.AMTick".equals(intent.getStringExtra("com.tm.widget.idIntent"))) {
                return intent;
            }
        }
        return null;
    }

    /** The reports (messages of category 4) that reached the server since the given time. */
    private static List<LocalServer.Received> reports(long since) {
        List<LocalServer.Received> received = server.getReceived();
        received.removeIf(message -> message.time < since || !"04".equals(message.fields.get("body.10")));
        return received;
    }

    private static String hex(String text) {
        StringBuilder hex = new StringBuilder();
        for (byte b : text.getBytes()) {
            hex.append(String.format("%02X", b));
        }
        return hex.toString();
    }

    /** The queued messages, as the app decrypts them to send them. */
    private static String queued() {
        StringBuilder messages = new StringBuilder();
        try (Cursor cursor = CoreMediator.getDataHelper().queryTable("TxMessages", new String[]{"sMessageGzipped"},
                null, null, null, null, null, null)) {
            Method decrypt = ServerHelper.class.getDeclaredMethod("decryptString", String.class);
            decrypt.setAccessible(true);
            while (cursor.moveToNext()) {
                messages.append(decrypt.invoke(null, cursor.getString(0)));
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return messages.toString();
    }

    /** Runs what the service posted on the core's handler thread. */
    static void idleCore() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("TMHandlerThread".equals(looper.getThread().getName()) && looper.getThread().isAlive()) {
                shadowOf(looper).idle();
            }
        }
    }
}

package com.tm.autotest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixvoza.AppTest;
import com.ixvoza.speedtest.SpeedTestJobTest;
import com.lanberio.util.ByteCipher;
import com.tm.corelib.ROContext;
import com.tm.monitoring.ReportingTest;
import com.tm.monitoring.TMService;
import com.tm.prefs.PrefStore;
import com.tm.speedtest.SpeedTestHistoryEntry;
import com.tm.speedtest.SpeedTestStore;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import stubs.server.LocalServer;

/**
 * A task definition served by the backend reaches the running service, which schedules its
 * automatic tests; their alarms run a speed test, a call and two data transmissions in turn.
 */
public class AutoTestJobTest extends AppTest {


    /** Queued: each task's alarm is set when the one before it ends; the last needs more battery. */
    static final String TASKS = "{\"tasks\":[{\"type\":\"autotest\",\"name\":\"auto\",\"id\":\"5\","
            + "\"KEY_TASKS_QUEUED\":1,\"KEY_LOG_ENABLED\":1,\"KEY_TASKS\":["
            + "{\"KEY_TASK_TYPE\":1,\"KEY_TASK_ID\":11,\"KEY_TASK_EXECUTION_PERIOD\":500,\"KEY_TASK_ST_CONFIG\":{}},"
            + "{\"KEY_TASK_TYPE\":2,\"KEY_TASK_ID\":12,\"KEY_TASK_EXECUTION_PERIOD\":500,"
            + "\"KEY_TASK_CALL_CONFIG\":{\"tm.core.call.gen\":0,\"tm.core.call.mo.dur\":1,\"tm.core.call.mo.num\":\"5550100\"}},"
            + "{\"KEY_TASK_TYPE\":3,\"KEY_TASK_ID\":13,\"KEY_TASK_EXECUTION_PERIOD\":500,\"KEY_TASK_DATA_TRANS_CONFIG\":{}},"
            + "{\"KEY_TASK_TYPE\":3,\"KEY_TASK_ID\":14,\"KEY_TASK_RANDOM_IDX\":1,\"KEY_TASK_EXECUTION_PERIOD\":500,"
            + "\"KEY_TASK_DATA_TRANS_CONFIG\":{\"tm.core.data.battlimit\":20}}]}]}";

    @Test
    public void aTaskDefinitionFromTheServerRunsItsAutomaticTestsAndLogsEachResult() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 15)
                .putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, 0));
        // a server of its own, so that no other test's service is handed these tasks
        LocalServer backend = startOwnServer();
        backend.registerTask(5, TASKS);
        try {
            runsAndLogs(app, backend);
        } finally {
            stopOwnServer(backend);
        }
    }

    /** A data transmission and a call; then a speed test and a data transmission with the first's alarm action. */
    static final String FIRST = "{\"tasks\":[{\"type\":\"autotest\",\"name\":\"auto\",\"id\":\"61\",\"KEY_TASKS_QUEUED\":1,\"KEY_TASKS\":["
            + "{\"KEY_TASK_TYPE\":3,\"KEY_TASK_ID\":611,\"KEY_TASK_EXECUTION_PERIOD\":500,\"KEY_TASK_DATA_TRANS_CONFIG\":{}},"
            + "{\"KEY_TASK_TYPE\":2,\"KEY_TASK_ID\":612,\"KEY_TASK_EXECUTION_PERIOD\":500,"
            + "\"KEY_TASK_CALL_CONFIG\":{\"tm.core.call.gen\":0,\"tm.core.call.mo.dur\":1,\"tm.core.call.mo.num\":\"5550100\"}}]}]}";
    static final String SECOND = "{\"tasks\":[{\"type\":\"autotest\",\"name\":\"auto\",\"id\":\"62\",\"KEY_TASKS_QUEUED\":1,\"KEY_TASKS\":["
            + "{\"KEY_TASK_TYPE\":1,\"KEY_TASK_ID\":621,\"KEY_TASK_EXECUTION_PERIOD\":500,\"KEY_TASK_ST_CONFIG\":{}},"
            + "{\"KEY_TASK_TYPE\":3,\"KEY_TASK_ID\":622,\"KEY_TASK_EXECUTION_PERIOD\":500,\"KEY_TASK_DATA_TRANS_CONFIG\":{}}]}]}";

    @Test
    public void aNewDefinitionsTaskIsWokenWithItsOwnIdAndTheQueueGoesOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        LocalServer backend = startOwnServer();
        backend.registerTask(61, FIRST);
        try {
            ROContext.startService();
            ServiceController<TMService> service = Robolectric.buildService(TMService.class,
                    shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
            assertTrue(run(() -> PrefStore.getInt("CNT_SUCCESS_612", 0) > 0, 60000));
            // the three-hour tick's report gets the answer that names the next definition
            backend.registerTask(62, SECOND);
            service.withIntent(ReportingTest.tickAlarm(app)).startCommand(0, 2);
            assertTrue(await(() -> PrefStore.getTaskDefId() == 62, 20000));

            assertTrue(run(() -> PrefStore.getInt("CNT_SUCCESS_621", 0) > 0, 60000));
            assertEquals(622L, taskAlarm().getLongExtra("TASK_EXTRA", 0));
            assertTrue(run(() -> PrefStore.getInt("CNT_SUCCESS_622", 0) > 0, 60000));
            assertEquals(621L, taskAlarm().getLongExtra("TASK_EXTRA", 0));
        } finally {
            stopOwnServer(backend);
        }
    }

    /** The intent of the automatic tests' alarm that is set. */
    private static Intent taskAlarm() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().hasExtra("TASK_EXTRA")) {
                return shadowOf(alarm.operation).getSavedIntent();
            }
        }
        return null;
    }

    private void runsAndLogs(Application app, LocalServer backend) throws Exception {
        ROContext.startService();
        Robolectric.buildService(TMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        assertTrue(run(() -> PrefStore.getInt("CNT_FAIL_14", 0) > 0, 60000));

        assertEquals(5L, PrefStore.getTaskDefId());
        for (String id : new String[] {"11", "12", "13"}) {
            assertEquals(id, 1, PrefStore.getInt("CNT_ATTEMPT_" + id, 0));
            assertEquals(id, 1, PrefStore.getInt("CNT_SUCCESS_" + id, 0));
        }
        assertEquals(0, PrefStore.getInt("CNT_ATTEMPT_14", 0));
        // the speed test measured against the server and was kept like a manual one
        assertEquals(5, backend.getHttpPings());
        SpeedTestHistoryEntry[] entries = SpeedTestStore.getEntries(0);
        assertEquals(1, entries.length);
        assertTrue(entries[0].getSpeedDownlink() > 0 && entries[0].getSpeedUplink() > 0);
        // the call could not be placed (no hidden telephony service here) but ran its course
        assertEquals(2, ShadowLog.getLogsForTag("RO_APCLog").size());

        idle(1);
        Map<String, String[]> logged = new HashMap<>();
        String log = ByteCipher.parseChunks(ByteCipher.readFile("ro_metadata.dat")).get("LOGAT").toString();
        Matcher entry = Pattern.compile("e\\d+\\{([^}]*)\\}").matcher(log);
        while (entry.find()) {
            String[] fields = new String(Base64.decode(entry.group(1), Base64.DEFAULT)).split("\\|");
            logged.put(fields[1], fields);
        }
        assertEquals(4, logged.size());
        int success = AutoTestTask.TaskState.SUCCESS.ordinal();
        int failed = AutoTestTask.TaskState.RUN_CONDITION_FAILED.ordinal();
        assertEquals(success + "," + success + "," + success + "," + failed, logged.get("11")[5] + ","
                + logged.get("12")[5] + "," + logged.get("13")[5] + "," + logged.get("14")[5]);
    }

    /**
     * Runs the main looper with its clock in step with the wall clock and, as the device would,
     * fires the alarms that fall due.
     */
    static boolean run(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        return SpeedTestJobTest.run(() -> {
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                long due = alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() : SystemClock.elapsedRealtime();
                if (alarm.triggerAtTime <= due && alarm.operation != null) {
                    alarms.fireAlarm(alarm);
                }
            }
            return condition.getAsBoolean();
        }, timeoutMs);
    }
}

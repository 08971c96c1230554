package com.tm.autotest;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;

import com.ixvoza.AppTest;
import com.tm.corelib.ROContext;
import com.tm.monitoring.TMService;
import com.tm.prefs.PrefStore;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

public class AutoTestJobTest extends AppTest {

    static final String TASKS = "{\"tasks\":[{\"type\":\"autotest\",\"name\":\"at\",\"id\":\"5\",\"KEY_TASKS_QUEUED\":1,\"KEY_LOG_ENABLED\":1,"
            + "\"KEY_TASKS\":["
            + "{\"KEY_TASK_TYPE\":1,\"KEY_TASK_ID\":11,\"KEY_TASK_EXECUTION_PERIOD\":1000,\"KEY_TASK_ST_CONFIG\":{\"tm.core.st.ping\":1}},"
            + "{\"KEY_TASK_TYPE\":2,\"KEY_TASK_ID\":12,\"KEY_TASK_EXECUTION_PERIOD\":1000,\"KEY_TASK_CALL_CONFIG\":{\"tm.core.call.gen\":0,\"tm.core.call.mo.dur\":2,\"tm.core.call.mo.num\":\"5551234\"}},"
            + "{\"KEY_TASK_TYPE\":3,\"KEY_TASK_ID\":13,\"KEY_TASK_EXECUTION_PERIOD\":1000,\"KEY_TASK_DATA_TRANS_CONFIG\":{}}]}]}";

    @Test
    public void explore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        server.registerTask(5, TASKS);
        ROContext.startService();
        Intent service = shadowOf(app).getNextStartedService();
        System.out.println("SERVICE " + service);
        Robolectric.buildService(TMService.class, service).create().startCommand(0, 1);
        run(() -> PrefStore.getInt2("CNT_SUCCESS_13", 0) + PrefStore.getInt2("CNT_FAIL_13", 0) > 0, 90000);
        System.out.println("REQ " + server.getRequests());
        for (String k : new String[] {"11", "12", "13"}) {
            System.out.println(k + " attempt " + PrefStore.getInt2("CNT_ATTEMPT_" + k, 0) + " ok " + PrefStore.getInt2("CNT_SUCCESS_" + k, 0) + " fail " + PrefStore.getInt2("CNT_FAIL_" + k, 0));
        }
        System.out.println("taskdef " + PrefStore.getTaskDefId());
    }

    /** Runs the main looper in step with the wall clock and fires the alarms that fall due. */
    static boolean run(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
        long start = System.currentTimeMillis();
        long passed = 0;
        while (!condition.getAsBoolean()) {
            long now = System.currentTimeMillis() - start;
            if (now > timeoutMs) {
                return false;
            }
            ShadowLooper.idleMainLooper(now - passed, TimeUnit.MILLISECONDS);
            passed = now;
            for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
                long due = alarm.type <= AlarmManager.RTC ? System.currentTimeMillis() : android.os.SystemClock.elapsedRealtime();
                if (alarm.triggerAtTime <= due && alarm.operation != null) {
                    System.out.println("FIRE " + alarm.operation + " " + shadowOf(alarm.operation).getSavedIntent());
                    alarms.fireAlarm(alarm);
                }
            }
            Thread.sleep(10);
        }
        return true;
    }
}

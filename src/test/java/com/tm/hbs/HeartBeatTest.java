package com.tm.hbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.ixvoza.AppTest;
import com.tm.corelib.ROContext;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;
import com.tm.prefs.PrefStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.LocalServer;

/**
 * The backend switches the heartbeat on: the monitoring service gives way to HBService, whose
 * heartbeats (initial 9, periodic 10, deactivation 11) reach the backend; when the backend no
 * longer asks for them the heartbeat ends and the monitoring service runs again.
 */
public class HeartBeatTest extends AppTest {

    private LocalServer backend;
    private Application app;
    private ShadowAlarmManager alarms;

    @Before
    public void ownBackend() throws Exception {
        // a backend of its own, whose commands no other test should be given
        backend = startOwnServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    @After
    public void sharedBackend() {
        stopOwnServer(backend);
    }

    @Test
    public void theBackendSwitchesTheHeartbeatOnAndWhenItNoLongerAsksTheServiceRunsAgain() throws Exception {
        backend.sendCommand(1963081301L);
        ROContext.startService();
        ServiceController<TMService> monitoring = Robolectric.buildService(TMService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        // the answer to the service's first message
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null, 20000));
        assertTrue(PrefStore.isHeartBeatState());
        assertEquals(TMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HBService.class.getName(), start.getComponent().getClassName());
        monitoring.destroy();

        ServiceController<HBService> heartbeat = Robolectric.buildService(HBService.class, start).create().startCommand(0, 1);
        assertTrue(await(() -> modes().contains(9), 10000));
        assertEquals(1, heartbeatAlarms());
        // answered without a config: the heartbeat ends, the monitoring service starts again
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null, 10000));
        assertFalse(PrefStore.isHeartBeatState());
        assertEquals(HBService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        heartbeat.destroy();
        assertTrue(await(() -> modes().contains(11), 10000));
        assertEquals(0, heartbeatAlarms());
        // its answer is kept with the deactivated state, sent once and without an exception
        assertTrue(await(() -> app.getSharedPreferences("tm_heartbeat_prefs", Context.MODE_PRIVATE)
                .getLong("KEY_DEACTIVATION_TS", 0) > 0, 10000));
        assertEquals(1, Collections.frequency(modes(), 11));
        StringBuilder exceptions = new StringBuilder();
        CoreMediator.appendExceptions(exceptions);
        assertFalse(exceptions.toString(), exceptions.toString().contains("com.tm.hbs"));
    }

    @Test
    public void withTheBackendUnreachableTheNextAlarmSendsTheHeartbeat() throws Exception {
        pointAtUnreachableServer();
        // switched on before: the user's start starts the heartbeat, not the monitoring service
        PrefStore.setHeartBeatState(true);
        ROContext.startService();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(HBService.class.getName(), start.getComponent().getClassName());
        Robolectric.buildService(HBService.class, start).create().startCommand(0, 1);
        assertEquals(1, heartbeatAlarms());
        // the initial heartbeat is kept to be sent later
        assertTrue(await(() -> CoreMediator.getDataHelper().countTxMessages() == 1, 10000));

        System.setProperty("netperform.server", backend.getUrl());
        alarms.fireAlarm(heartbeatAlarm());
        idle(0);
        assertTrue(await(() -> modes().size() == 2, 10000));
        assertEquals(Arrays.asList(10, 9), modes());
        assertTrue(await(() -> CoreMediator.getDataHelper().countTxMessages() == 0, 10000));
        assertEquals(1, heartbeatAlarms());
    }

    /** The modes of the messages that reached the backend, from their decoded headers. */
    private List<Integer> modes() {
        List<Integer> modes = new ArrayList<>();
        for (LocalServer.Received received : backend.getReceived()) {
            modes.add(Integer.parseInt(received.fields.get("body.10"), 16));
        }
        return modes;
    }

    private int heartbeatAlarms() {
        return heartbeatAlarm() != null ? 1 : 0;
    }

    private ShadowAlarmManager.ScheduledAlarm heartbeatAlarm() {
        ShadowAlarmManager.ScheduledAlarm found = null;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && shadowOf(alarm.operation).isBroadcast()
                    && HeartBeatMonitor.HEART_BEAT_ACTION.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                assertEquals(null, found);
                found = alarm;
            }
        }
        return found;
    }
}

package com.tm.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixvoza.AppTest;
import com.ixvoza.netperform.full.R;
import com.ixvoza.settings.AboutActivity;
import com.ixvoza.settings.AboutUrlLoader;
import com.ixvoza.speedtest.SpeedTestActivity;
import com.ixvoza.speedtest.SpeedTestJobTest;
import com.lanberio.util.NetworkTools;
import com.tm.corelib.ROContext;
import com.tm.monitoring.ConfigLoader;
import com.tm.monitoring.CoreMediator;
import com.tm.monitoring.TMService;

import java.lang.reflect.Field;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.server.LocalServer;

/**
 * The backend's answer to the service's first message names a config; the app fetches it from
 * the server, applies it (feature flags, the speed-test config and about-list paths), keeps it for
 * the next start and restarts the running service.
 */
public class ConfigTest extends AppTest {

    static final String CONFIG = "{\"flag.location.cell\":0,\"core.st.cfg.path\":\"android/st7.cfg\","
            + "\"app.vf_np_pm.about.page.path\":\"misc/about7.txt\"}";

    private LocalServer backend;
    private Application app;
    private Object aboutPagePath;

    @Before
    public void ownBackend() throws Exception {
        // a backend of its own, whose answers name configs no other test should be given
        backend = startOwnServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ROContext.getRequiredPermissionsNotGranted());
        backend.setConfig(7, CONFIG);
        aboutPagePath = aboutPagePath().get(null);
    }

    @After
    public void sharedBackend() throws Exception {
        stopOwnServer(backend);
        // the flags are kept for the process: back to the default
        FeatureFlags.getInstance().update(new JSONObject().put("flag.location.cell", 1).put("flag.location.gps", 1)
                .put("flag.permissions.required.read_phone_state", 1));
        // and so is the about page's path, as a new process would have it
        aboutPagePath().set(null, aboutPagePath);
    }

    private static Field aboutPagePath() throws Exception {
        Field path = AboutUrlLoader.class.getDeclaredField("aboutPagePath");
        path.setAccessible(true);
        return path;
    }

    @Test
    public void theConfigTheBackendNamesIsFetchedAppliedKeptAndRestartsTheService() throws Exception {
        backend.setSpeedTestConfig("{\"speedtest_server_url\":[\"0;" + backend.getUrl() + ";1;ZZ\",\"262262;"
                + backend.getUrl() + ";1;DE\"]}");
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("26202");
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TMService.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        startService();
        assertTrue(await(() -> shadowOf(app).peekNextStartedService() != null, 20000));

        assertEquals(7, CoreMediator.getConfig().getConfigId());
        assertFalse(FeatureFlags.getInstance().isLocationCell());
        assertEquals(TMService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(TMService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // kept: the next start of the app loads it
        assertEquals(7, ConfigLoader.loadConfig(app, "core.default").getConfigId());
        // the speed test takes its server list from the path the config names and picks the network's
        SpeedTestActivity speedTest = Robolectric.buildActivity(SpeedTestActivity.class).setup().get();
        assertTrue(SpeedTestJobTest.run(() -> speedTest.findViewById(R.id.button_start).isEnabled(), 5000));
        speedTest.findViewById(R.id.button_start).performClick();
        assertTrue(await(() -> "DE".equals(CoreMediator.getInstance().chooseServer().getLabel()), 10000));
        assertTrue(backend.getRequests().contains("GET /mobile_clients/configs/android/st7.cfg"));
        Robolectric.buildActivity(AboutActivity.class).setup();
        assertTrue(await(() -> backend.getRequests().contains("GET /misc/about7.txt"), 10000));
    }

    @Test
    public void aConfigTheAppCannotDecodeIsNotAppliedAndTheOneBeforeStays() throws Exception {
        ServiceController<TMService> service = startService();
        assertTrue(await(() -> CoreMediator.getConfig().getConfigId() == 7, 20000));
        // scrambled with another key than the app's (here none)
        byte[] unscrambled = "\0\0\0\0{\"header.id\":8,\"flag.location.cell\":1}".getBytes("UTF-8");
        backend.setRawConfig(8, Base64.encode(unscrambled, Base64.NO_WRAP));

        // the three-hour tick's report gets the answer that names it
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        Intent tick = shadowOf(app).getNextStartedService();
        assertEquals("RO.AMTick", tick.getStringExtra("com.tm.widget.idIntent"));
        service.withIntent(tick).startCommand(0, 2);
        assertTrue(await(() -> backend.getRequests().contains("GET /mobile_clients/configs/android/8.cfg"), 20000));

        assertFalse(await(() -> CoreMediator.getConfig().getConfigId() != 7, 2000));
        assertFalse(FeatureFlags.getInstance().isLocationCell());
        assertEquals(7, ConfigLoader.loadConfig(app, "core.default").getConfigId());
    }

    @Test
    public void aFlagGivenAsABooleanLeavesTheFlagsAfterItAndAnOffLocationFlagDropsItsProvidersFix() throws Exception {
        FeatureFlags.getInstance().update(new JSONObject().put("flag.calls", true)
                .put("flag.location.cell", 0).put("flag.location.gps", 0).put("flag.permissions.required.read_phone_state", 0));
        assertFalse(FeatureFlags.getInstance().isLocationCell());
        assertFalse(FeatureFlags.getInstance().isPhoneStatePermission());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        assertNull(NetworkTools.getLastKnownLocation());
    }

    @Test
    public void aModeSwitchedOnIsOn() {
        ModeManager modes = new ModeManager();
        modes.addMode(new UserOnlyMode(), null);
        modes.setEnabled(ModeConfig.Type.USER_ONLY, true, null);
        assertEquals(ModeConfig.State.ON, modes.findMode(ModeConfig.Type.USER_ONLY).state);
    }

    /** Starts the service as the info screen's switch does; its first message goes to the backend. */
    private ServiceController<TMService> startService() {
        ROContext.startService();
        return Robolectric.buildService(TMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    }
}

package com.ixvoza;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import com.ixvoza.main.SplashScreenActivity;

import stubs.server.LocalServer;

/**
 * The start command (see README): the host's part only. With AppTest's local server, which the app
 * is pointed at, it has Robolectric create the launcher as a device would, follows each screen the
 * app opens, answers the permission request as a user would, creates the services the app starts,
 * lets the alarms it sets go off, and prints each screen's name and visible texts and saves a
 * screenshot of it under target/screens/. A user who grants then runs a speed test, opens its
 * history and map, the usage and info tabs, how-to and about; three hours pass; what reached the
 * server is printed. A user who denies at first grants in the system settings.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTest {

    static final Map<String, Service> SERVICES = new HashMap<>();
    static final Map<Activity, ActivityController<? extends Activity>> SCREENS = new HashMap<>();

    /** The device: alarms go off when due, the phone is in service, and it has a GPS fix. */
    @Before
    public void device() {
        SERVICES.clear();
        SCREENS.clear();
        timePassed = 0;
        ShadowAlarmManager.setAutoSchedule(true);
        Context context = RuntimeEnvironment.getApplication();
        ServiceState inService = new ServiceState();
        inService.setState(ServiceState.STATE_IN_SERVICE);
        Shadows.shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).setServiceState(inService);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
    }

    /**
     * A user who denies the permissions at first lands on the no-permissions screen, grants them in
     * the system settings and comes back to the app.
     */
    @Test
    public void startDenyingFirst() throws Exception {
        Activity activity = follow(open(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)));
        tap(activity, "Grant");
        String[] asked = answerWhenAsked(activity, false);
        Activity none = follow(activity);
        tap(none, "Open settings");
        follow(none);
        Shadows.shadowOf(none.getApplication()).grantPermissions(asked);
        SCREENS.get(none).pause().resume();
        follow(none);
    }

    /** A user who grants the permissions, then goes through every screen. */
    @Test
    public void start() throws Exception {
        Activity activity = follow(open(new Intent(RuntimeEnvironment.getApplication(), SplashScreenActivity.class)));
        if (activity instanceof com.ixvoza.permission.TutorialActivity) {
            tap(activity, "Grant");
            answerWhenAsked(activity, true);
            activity = follow(activity);
        }
        // the user's tour: a speed test, its result, the history and an entry's map
        tap(activity, "Start");
        tap(activity, "OK");
        waitFor(activity, 120);
        Activity result = follow(activity);
        tap(result, "History");
        Activity history = follow(result);
        tapRow(history, 0);
        follow(history);
        // back on the result screen, the tabs: network (the usage screens), info
        tap(result, "Network");
        Activity usage = follow(result);
        tap(usage, "Wi-Fi");
        follow(usage);
        tap(usage, "Info");
        Activity info = follow(usage);
        tap(info, "How to");
        follow(info);
        tap(info, "About");
        follow(info);
        // three hours pass: the alarms the app set go off
        for (int hour = 0; hour < 3; hour++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.HOURS);
            timePassed += TimeUnit.HOURS.toMillis(1);
            follow(info);
        }
        tap(info, "Network");
        follow(info);
        for (LocalServer.Received received : server.getReceived()) {
            String text = received.text != null ? received.text : received.raw;
            System.out.println("SERVER got " + received.path + " " + received.fields + ": "
                    + text.substring(0, Math.min(300, text.length())).replace('\n', ' '));
        }
    }

    /**
     * Shows the activity, then each screen it opens in turn; returns the last one. The services the
     * app starts or stops are created, told or destroyed as the device would.
     */
    static Activity follow(Activity activity) throws Exception {
        show(activity);
        for (Intent next = nextStarted(activity); next != null; next = nextStarted(activity)) {
            if (next.getComponent() == null) {
                System.out.println("INTENT " + next);
                continue;
            }
            activity = open(next);
            show(activity);
        }
        return activity;
    }

    static void runServices(Application app) throws Exception {
        for (Intent stop = Shadows.shadowOf(app).getNextStoppedService(); stop != null;
                stop = Shadows.shadowOf(app).getNextStoppedService()) {
            Service service = SERVICES.remove(stop.getComponent().getClassName());
            if (service != null) {
                System.out.println("SERVICE stopped " + stop.getComponent().getShortClassName());
                service.onDestroy();
            }
        }
        for (Intent start = Shadows.shadowOf(app).getNextStartedService(); start != null;
                start = Shadows.shadowOf(app).getNextStartedService()) {
            String name = start.getComponent().getClassName();
            if (!SERVICES.containsKey(name)) {
                @SuppressWarnings("unchecked")
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                SERVICES.put(name, Robolectric.buildService(type, start).create().get());
                System.out.println("SERVICE created " + start.getComponent().getShortClassName());
            }
            SERVICES.get(name).onStartCommand(start, 0, 1);
        }
    }

    /** Lets the wall clock and the device's clock run together until the activity opens another screen. */
    static void waitFor(Activity activity, int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        long last = System.currentTimeMillis();
        while (Shadows.shadowOf(activity).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            long now = System.currentTimeMillis();
            ShadowLooper.idleMainLooper(now - last, TimeUnit.MILLISECONDS);
            last = now;
        }
    }

    /** The time let pass on the device beyond the wall clock's, which the app reads as it is. */
    static long timePassed;

    /**
     * Fires the wall-clock alarms that are due by the device's clock (Robolectric's own schedule
     * takes every trigger time as elapsed time, so it leaves them).
     */
    static void fireDueAlarms(Context context) {
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.getType() == AlarmManager.RTC || alarm.getType() == AlarmManager.RTC_WAKEUP;
            if (wallClock && alarm.getTriggerAtMs() <= System.currentTimeMillis() + timePassed) {
                Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
                System.out.println("ALARM " + fired + " " + fired.getExtras());
                alarms.fireAlarm(alarm);
            }
        }
    }

    static Intent nextStarted(Activity activity) throws Exception {
        idle();
        fireDueAlarms(activity);
        runServices(activity.getApplication());
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** A user taps the control that shows this text, once it is shown (within 20 seconds). */
    static void tap(Activity activity, String text) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        View view = null;
        while (view == null && System.currentTimeMillis() < end) {
            view = find(activity.getWindow().getDecorView(), text);
            android.app.Dialog dialog = ShadowDialog.getLatestDialog();
            if (view == null && dialog != null && dialog.isShowing()) {
                view = find(dialog.getWindow().getDecorView(), text);
            }
            if (view == null) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            }
        }
        if (view == null) {
            throw new AssertionError("no control \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        // the touch reaches the innermost control that takes it
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A user taps a row of the first list on the screen. */
    static void tapRow(Activity activity, int row) {
        ListView list = findList(activity.getWindow().getDecorView());
        list.performItemClick(list.getAdapter().getView(row, null, list), row, list.getAdapter().getItemId(row));
        idle();
    }

    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = findList(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A user who grants or denies what the app asks for; returns what was asked. */
    static String[] answerWhenAsked(Activity activity, boolean grant) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                Shadows.shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, android.content.pm.PackageManager.PERMISSION_DENIED);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }

    static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        SCREENS.put(controller.get(), controller);
        return controller.get();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static int shown;

    static void show(Activity activity) throws Exception {
        idle();
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collectTexts(root, texts);
        String name = activity.getClass().getSimpleName();
        System.out.println("SCREEN " + name + ":" + texts);
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++shown, name)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void collectTexts(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }
}

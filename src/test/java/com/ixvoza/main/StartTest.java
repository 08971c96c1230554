package com.ixvoza.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixvoza.AppTest;
import com.ixvoza.permission.NoPermissionsActivity;
import com.ixvoza.permission.TutorialActivity;
import com.ixvoza.speedtest.SpeedTestActivity;
import com.ixvoza.util.PreferenceStore;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

public class StartTest extends AppTest {

    @Test
    public void firstStartWithoutPermissionsOpensTheTutorial() {
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(TutorialActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void withPermissionsTheSplashOpensTheSpeedTest() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(com.tm.corelib.ROContext.getRequiredPermissionsNotGranted());
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        TextView loading = splash.findViewById(com.ixvoza.netperform.full.R.id.splashLoading);
        loading.setText(null);
        assertEquals("", loading.getText().toString());
        await(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null, 3000);
        assertEquals(SpeedTestActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void grantingInTheTutorialOpensTheSpeedTest() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        PermissionsRequest request = askForPermissions(tutorial);
        Shadows.shadowOf(app).grantPermissions(request.requestedPermissions);
        tutorial.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

        assertEquals(SpeedTestActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tutorial.isFinishing());
        assertFalse(PreferenceStore.getFirstAppStart());
    }

    @Test
    public void denyingInTheTutorialWarnsOnceThenOpensTheNoPermissionsScreen() {
        Application app = RuntimeEnvironment.getApplication();
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        PermissionsRequest request = askForPermissions(tutorial);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);

        // denied, but the system will ask again: the tutorial stays with a hint
        for (String permission : request.requestedPermissions) {
            Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        tutorial.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        idle(1);
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        assertNotNull(find(tutorial.getWindow().getDecorView(), "Some permissions are still missing."));

        // denied for good: the no-permissions screen
        for (String permission : request.requestedPermissions) {
            Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        tutorial.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        assertEquals(NoPermissionsActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void laterStartsWithoutPermissionsStayOnTheNoPermissionsScreenUntilGranted() {
        Application app = RuntimeEnvironment.getApplication();
        PreferenceStore.setFirstAppStart(false);
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = Shadows.shadowOf(app).getNextStartedActivity();
        assertEquals(NoPermissionsActivity.class.getName(), next.getComponent().getClassName());

        // once, however many permissions are missing
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());
        ActivityController<NoPermissionsActivity> screen = Robolectric.buildActivity(NoPermissionsActivity.class, next).setup();
        tap(screen.get(), "Open settings");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Shadows.shadowOf(app).getNextStartedActivity().getAction());
        assertNull(Shadows.shadowOf(app).getNextStartedActivity());

        // back from the settings with the permissions granted
        Shadows.shadowOf(app).grantPermissions(com.tm.corelib.ROContext.getRequiredPermissionsNotGranted());
        screen.pause().resume();
        assertEquals(SpeedTestActivity.class.getName(), Shadows.shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.get().isFinishing());
    }

    private static PermissionsRequest askForPermissions(TutorialActivity tutorial) {
        tap(tutorial, "Grant");
        PermissionsRequest request = Shadows.shadowOf(tutorial).getLastRequestedPermission();
        assertTrue(request.requestedPermissions.length > 0);
        while (Shadows.shadowOf(tutorial.getApplication()).getNextStartedActivity() != null) {
            // the system's permission dialog
        }
        return request;
    }

    /** A user taps the control showing this text. */
    public static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        assertNotNull("no \"" + text + "\" on " + activity.getClass().getSimpleName(), view);
        view.performClick();
        idle(1);
    }

    /** The shown view with this text. */
    public static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}

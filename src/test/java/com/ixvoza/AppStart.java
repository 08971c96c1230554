package com.ixvoza;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LocalServer;

/**
 * The start command (see README): the host's part only. It starts the local server, points the
 * app at it, has Robolectric create the launcher as a device would, follows each screen the app
 * opens, answers the permission request as a user who grants it, and prints each screen's name and
 * visible texts and saves a screenshot of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    static LocalServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = LocalServer.start();
        System.setProperty("netperform.server", server.getUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void start() throws Exception {
        Activity activity = follow(Robolectric.buildActivity(com.ixvoza.main.SplashScreenActivity.class).setup().get());
        if (activity instanceof com.ixvoza.permission.TutorialActivity) {
            tap(activity, "Grant");
            grantWhenAsked(activity);
            activity = follow(activity);
        }
    }

    /** Shows the activity, then each screen it opens in turn; returns the last one. */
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

    static Intent nextStarted(Activity activity) {
        idle();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        return next != null ? next : Shadows.shadowOf(activity.getApplication()).getNextStartedActivity();
    }

    /** A user taps the control that shows this text. */
    static void tap(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no control \"" + text + "\" on " + activity.getClass().getSimpleName());
        }
        view.performClick();
        idle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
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

    /** A user who grants what the app asks for. */
    static void grantWhenAsked(Activity activity) {
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            int[] results = new int[request.requestedPermissions.length];
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        }
    }

    static Activity open(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
    }

    static void idle() {
        for (int i = 0; i < 5; i++) {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
        }
    }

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
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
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

package com.ixvoza;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import stubs.server.LocalServer;

/**
 * Base of the app's tests: the app runs as its manifest starts it (NetPerformApplication), pointed
 * at one local server for the whole run. After each test the app's singletons are dropped, as a new
 * process would have them, so the next test's application starts the core afresh.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {

    protected static LocalServer server;

    private static final String[] SINGLETONS = {
            "com.tm.monitoring.CoreMediator", "com.tm.monitoring.TMService", "com.tm.corelib.RODataMediator",
            "com.tm.hbs.HBService", "com.tm.hbs.HeartBeatMonitor", "com.tm.config.FeatureFlags",
            "com.tm.config.PermissionChecker", "com.tm.android.DeviceServices", "com.tm.wifi.WifiMonitor",
            "com.tm.tracing.DataConnectionTrace", "com.tm.tracing.DebugTracer", "com.tm.signal.SignalStrengthTrace",
            "com.tm.monitoring.calls.CallLogTracker", "com.tm.monitoring.calls.RilLogTrace",
            "com.ixvoza.main.ServiceMonitor", "com.tm.prefs.PrefStore" };

    @BeforeClass
    public static synchronized void startServer() throws Exception {
        if (server == null) {
            server = LocalServer.start();
        }
        System.setProperty("netperform.server", server.getUrl());
    }

    @After
    public void dropSingletons() throws Exception {
        for (String name : SINGLETONS) {
            Field field = Class.forName(name).getDeclaredField(name.endsWith("PrefStore") ? "prefs" : "instance");
            field.setAccessible(true);
            Object old = field.get(null);
            if (old != null && name.endsWith("CoreMediator")) {
                Field thread = old.getClass().getDeclaredField("handlerThread");
                thread.setAccessible(true);
                if (thread.get(old) != null) {
                    ((android.os.HandlerThread) thread.get(old)).quit();
                }
            }
            field.set(null, null);
        }
    }

    /**
     * Starts a server of the test's own, for answers no other test should be given, and points the
     * app at it.
     */
    protected static LocalServer startOwnServer() throws Exception {
        LocalServer own = LocalServer.start();
        System.setProperty("netperform.server", own.getUrl());
        return own;
    }

    /** Points the app back at the shared server and stops the test's own. */
    protected static void stopOwnServer(LocalServer own) {
        System.setProperty("netperform.server", server.getUrl());
        own.stop();
    }

    /** Points the app at a port of this machine that nothing listens on. */
    protected static void pointAtUnreachableServer() throws Exception {
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            System.setProperty("netperform.server", "http://127.0.0.1:" + closed.getLocalPort());
        }
    }

    /** Runs what is due on the main looper, letting time pass by the given seconds. */
    protected static void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits up to the given milliseconds for a condition that background threads make true. */
    protected static boolean await(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return true;
    }
}

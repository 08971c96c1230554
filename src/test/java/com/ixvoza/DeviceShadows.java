package com.ixvoza;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The device services as they answer this app, where Robolectric's own differ; every test and the
 * start take them (src/test/resources/robolectric.properties).
 */
public final class DeviceShadows {

    private DeviceShadows() {
    }

    /**
     * The device's tethering service: Robolectric has none, and TetheringManager waits for it on a
     * clock that stands still while it waits. Nothing is tethered.
     */
    @Implements(className = "android.net.TetheringManager", isInAndroidSdk = false)
    public static class NoTethering {
        @Implementation
        protected String[] getTetheredIfaces() {
            return new String[0];
        }
    }

    /**
     * The location service as a device runs it for this app (target SDK 28): GPS status listeners
     * are still taken (Robolectric refuses them above SDK 30, as for apps that target S).
     */
    @Implements(LocationManager.class)
    public static class GpsStatusLocationManager extends ShadowLocationManager {
        @Override
        @Implementation
        protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
            return true;
        }

        @Override
        @Implementation
        protected void removeGpsStatusListener(GpsStatus.Listener listener) {
        }
    }
}

/*
 * Stand-in for Google Play services' maps MapsInitializer (com.google.android.gms.maps): the Play-
 * services host and its map renderer are not on this machine, and the maps API the app uses
 * (MapView.getMap) is older than any served release.
 */
package com.google.android.gms.maps;

import android.content.Context;

import com.google.android.gms.common.GooglePlayServicesUtil;

public final class MapsInitializer {

    /**
     * The stand-in's maps need no set-up; returns the services' state, a ConnectionResult code.
     */
    public static int initialize(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
    }
}

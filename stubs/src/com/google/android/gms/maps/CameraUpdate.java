/*
 * Stand-in for Google Play services' maps CameraUpdate (com.google.android.gms.maps): the Play-
 * services host and its map renderer are not on this machine, and the maps API the app uses
 * (MapView.getMap) is older than any served release.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/**
 * A camera move, made by {@link CameraUpdateFactory} and applied by GoogleMap.animateCamera.
 */
public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}

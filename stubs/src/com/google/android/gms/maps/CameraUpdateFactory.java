/*
 * Stand-in for Google Play services' maps CameraUpdateFactory (com.google.android.gms.maps): the
 * Play-services host and its map renderer are not on this machine, and the maps API the app uses
 * (MapView.getMap) is older than any served release.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    /**
     * Moves the camera's centre to the point, at the zoom level.
     */
    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(new CameraPosition(latLng, zoom));
    }
}

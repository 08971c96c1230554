/*
 * Stand-in for Google Play services' maps CameraPosition (com.google.android.gms.maps.model): the
 * Play-services host is not on this machine and the maps API the app uses (MapView.getMap) is
 * older than any served release.
 */
package com.google.android.gms.maps.model;

/**
 * Where the map's camera looks: the point in the view's centre and the zoom level.
 */
public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}

/*
 * Stand-in for Google Play services' maps Marker (com.google.android.gms.maps.model): the Play-
 * services host is not on this machine and the maps API the app uses (MapView.getMap) is older
 * than any served release.
 */
package com.google.android.gms.maps.model;

/**
 * A marker placed on a GoogleMap.
 */
public final class Marker {
    private final LatLng position;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
    }

    public LatLng getPosition() {
        return position;
    }
}

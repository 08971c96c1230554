/*
 * Stand-in for Google Play services' maps MarkerOptions (com.google.android.gms.maps.model): the
 * Play-services host is not on this machine and the maps API the app uses (MapView.getMap) is
 * older than any served release.
 */
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addMarker places.
 */
public final class MarkerOptions {
    private LatLng position;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }
}

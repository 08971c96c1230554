/*
 * Stand-in for Google Play services' maps LatLng (com.google.android.gms.maps.model): the Play-
 * services host is not on this machine and the maps API the app uses (MapView.getMap) is older
 * than any served release.
 */
package com.google.android.gms.maps.model;

/**
 * A point in degrees. The latitude is clamped to -90..90 and the longitude wrapped into
 * -180..180, so 190 becomes -170.
 */
public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
        if (-180.0 <= longitude && longitude < 180.0) {
            this.longitude = longitude;
        } else {
            this.longitude = ((longitude - 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
        }
    }

    @Override
    public String toString() {
        return "lat/lng: (" + latitude + "," + longitude + ")";
    }
}

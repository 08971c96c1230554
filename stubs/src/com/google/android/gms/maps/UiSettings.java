/*
 * Stand-in for Google Play services' maps UiSettings (com.google.android.gms.maps): the Play-
 * services host and its map renderer are not on this machine, and the maps API the app uses
 * (MapView.getMap) is older than any served release.
 */
package com.google.android.gms.maps;

/**
 * The map's controls. The my-location button shows while the my-location layer is on and has a
 * fix; tapping it centres the map on the fix.
 */
public final class UiSettings {
    private final MapView view;
    private boolean myLocationButtonEnabled = true;

    UiSettings(MapView view) {
        this.view = view;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
        view.invalidate();
    }

    public boolean isMyLocationButtonEnabled() {
        return myLocationButtonEnabled;
    }
}

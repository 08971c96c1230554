/*
 * Stand-in for Google Play services' GoogleMap (com.google.android.gms.maps): the Play-services
 * host and its map renderer are not on this machine, and the maps API the app uses
 * (MapView.getMap, setOnCameraChangeListener) is older than any served release.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapView}: its markers, camera and my-location layer. Every change redraws
 * the view.
 */
public final class GoogleMap {

    /** Told when a marker's info is tapped; in this stand-in, the marker itself. */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** Told when the camera has moved. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private static final float MAX_ZOOM = 21f;

    private final MapView view;
    private final UiSettings uiSettings;
    private final List<Marker> markers = new ArrayList<Marker>();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f);
    private boolean myLocationEnabled;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(MapView view) {
        this.view = view;
        this.uiSettings = new UiSettings(view);
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    /**
     * Turns the my-location layer on or off: a dot at the device's location, kept current while
     * the view is resumed.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
        view.updateMyLocationLayer();
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.invalidate();
        return marker;
    }

    /**
     * Removes every marker.
     */
    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public List<Marker> getMarkers() {
        return markers;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /**
     * Moves the camera; the stand-in moves at once. The zoom is kept within 0 and the maximum.
     */
    public void animateCamera(CameraUpdate update) {
        moveCamera(update.position);
    }

    void moveCamera(CameraPosition position) {
        float zoom = Math.max(0f, Math.min(MAX_ZOOM, position.zoom));
        camera = new CameraPosition(position.target, zoom);
        view.invalidate();
        if (cameraChangeListener != null) {
            cameraChangeListener.onCameraChange(camera);
        }
    }

    void onMarkerTapped(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}

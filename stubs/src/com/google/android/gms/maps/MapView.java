/*
 * Stand-in for Google Play services' MapView (com.google.android.gms.maps): the Play-services host
 * and its map renderer are not on this machine, and the maps API the app uses (MapView.getMap) is
 * older than any served release. A plain view that keeps its map's markers and draws them on a
 * tile grid, offline.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Shows a {@link GoogleMap} in Web Mercator projection around its camera: a grid of 256 dp tiles,
 * a red pin per marker and, with the my-location layer on, a blue dot at the device's location.
 * The activity forwards its lifecycle calls, starting with {@link #onCreate(Bundle)}; before it
 * and after {@link #onDestroy()} the view draws no map.
 */
public class MapView extends FrameLayout {
    private static final String KEY_LATITUDE = "com.google.android.gms.maps.MapView.latitude";
    private static final String KEY_LONGITUDE = "com.google.android.gms.maps.MapView.longitude";
    private static final String KEY_ZOOM = "com.google.android.gms.maps.MapView.zoom";
    private static final double MAX_LATITUDE = 85.0511;

    private final GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private boolean created;
    private boolean resumed;
    private boolean listening;
    private Location myLocation;

    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            myLocation = location;
            invalidate();
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        density = getResources().getDisplayMetrics().density;
        setWillNotDraw(false);
        map = new GoogleMap(this);
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Starts the map, at the camera saved by {@link #onSaveInstanceState(Bundle)} if there is one.
     */
    public void onCreate(Bundle savedInstanceState) {
        created = true;
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_ZOOM)) {
            map.moveCamera(new CameraPosition(
                    new LatLng(savedInstanceState.getDouble(KEY_LATITUDE),
                            savedInstanceState.getDouble(KEY_LONGITUDE)),
                    savedInstanceState.getFloat(KEY_ZOOM)));
        }
        invalidate();
    }

    public void onResume() {
        resumed = true;
        updateMyLocationLayer();
    }

    public void onPause() {
        resumed = false;
        updateMyLocationLayer();
    }

    public void onDestroy() {
        resumed = false;
        updateMyLocationLayer();
        map.clear();
        created = false;
    }

    /**
     * The stand-in keeps no tiles or images, so there is nothing to free.
     */
    public void onLowMemory() {
    }

    public void onSaveInstanceState(Bundle outState) {
        CameraPosition camera = map.getCameraPosition();
        outState.putDouble(KEY_LATITUDE, camera.target.latitude);
        outState.putDouble(KEY_LONGITUDE, camera.target.longitude);
        outState.putFloat(KEY_ZOOM, camera.zoom);
    }

    /**
     * Follows the device's location while the view is resumed and the layer is on. Without the
     * location permission the layer shows nothing.
     */
    void updateMyLocationLayer() {
        LocationManager manager =
                (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return;
        }
        boolean wanted = resumed && map.isMyLocationEnabled();
        try {
            if (wanted && !listening) {
                myLocation = manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 1000L, 0f,
                        locationListener);
                listening = true;
            } else if (!wanted && listening) {
                manager.removeUpdates(locationListener);
                listening = false;
            }
        } catch (SecurityException e) {
            myLocation = null;
        }
        invalidate();
    }

    private double worldSize() {
        return 256 * density * Math.pow(2, map.getCameraPosition().zoom);
    }

    private double projectX(double longitude) {
        return (longitude + 180.0) / 360.0 * worldSize();
    }

    private double projectY(double latitude) {
        double lat = Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude)));
        return (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * worldSize();
    }

    /** The point's place in the view, {x, y}, with the camera's target at the centre */
    private float[] toScreen(LatLng point) {
        LatLng target = map.getCameraPosition().target;
        return new float[] {
                (float) (getWidth() / 2.0 + projectX(point.longitude) - projectX(target.longitude)),
                (float) (getHeight() / 2.0 + projectY(point.latitude) - projectY(target.latitude))
        };
    }

    /** The my-location button's square, {left, top, size}, in the top right corner */
    private float[] myLocationButton() {
        float size = 40 * density;
        return new float[] {getWidth() - size - 12 * density, 12 * density, size};
    }

    private boolean showsMyLocationButton() {
        return map.isMyLocationEnabled() && map.getUiSettings().isMyLocationButtonEnabled()
                && myLocation != null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!created) {
            return;
        }
        int width = getWidth();
        int height = getHeight();

        // Land colour and the tile grid, moving with the camera
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(242, 239, 233));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        paint.setColor(Color.rgb(214, 210, 200));
        float tile = 256 * density;
        LatLng target = map.getCameraPosition().target;
        float offsetX = (float) (((width / 2.0 - projectX(target.longitude)) % tile + tile) % tile);
        float offsetY = (float) (((height / 2.0 - projectY(target.latitude)) % tile + tile) % tile);
        for (float x = offsetX; x < width; x += tile) {
            canvas.drawLine(x, 0, x, height, paint);
        }
        for (float y = offsetY; y < height; y += tile) {
            canvas.drawLine(0, y, width, y, paint);
        }

        for (Marker marker : map.getMarkers()) {
            drawPin(canvas, toScreen(marker.getPosition()));
        }

        if (map.isMyLocationEnabled() && myLocation != null) {
            float[] p = toScreen(new LatLng(myLocation.getLatitude(), myLocation.getLongitude()));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawCircle(p[0], p[1], 8 * density, paint);
            paint.setColor(Color.rgb(66, 133, 244));
            canvas.drawCircle(p[0], p[1], 6 * density, paint);
        }

        if (showsMyLocationButton()) {
            float[] b = myLocationButton();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.argb(230, 255, 255, 255));
            canvas.drawRect(b[0], b[1], b[0] + b[2], b[1] + b[2], paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2 * density);
            paint.setColor(Color.DKGRAY);
            canvas.drawCircle(b[0] + b[2] / 2, b[1] + b[2] / 2, b[2] / 4, paint);
        }
    }

    /** A red pin whose tip stands on the point */
    private void drawPin(Canvas canvas, float[] p) {
        float radius = 9 * density;
        float headY = p[1] - 2.5f * radius;
        Path pin = new Path();
        pin.moveTo(p[0], p[1]);
        pin.lineTo(p[0] - radius * 0.8f, headY + radius * 0.6f);
        pin.lineTo(p[0] + radius * 0.8f, headY + radius * 0.6f);
        pin.close();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.rgb(219, 68, 55));
        canvas.drawPath(pin, paint);
        canvas.drawCircle(p[0], headY, radius, paint);
        paint.setColor(Color.rgb(165, 39, 20));
        canvas.drawCircle(p[0], headY, radius / 3, paint);
    }

    /**
     * A tap on the my-location button centres the map on the fix; a tap on a pin tells the map's
     * info window listener.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!created) {
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            float x = event.getX();
            float y = event.getY();
            float[] b = myLocationButton();
            if (showsMyLocationButton()
                    && x >= b[0] && x <= b[0] + b[2] && y >= b[1] && y <= b[1] + b[2]) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(myLocation.getLatitude(), myLocation.getLongitude()),
                        map.getCameraPosition().zoom));
            } else {
                float reach = 24 * density;
                for (Marker marker : map.getMarkers()) {
                    float[] p = toScreen(marker.getPosition());
                    // The pin's head stands above the point
                    if (Math.abs(x - p[0]) <= reach && y <= p[1] && p[1] - y <= 2 * reach) {
                        map.onMarkerTapped(marker);
                        break;
                    }
                }
            }
            performClick();
        }
        return true;
    }
}

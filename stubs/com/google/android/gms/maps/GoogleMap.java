// Stand-in for com.google.android.gms.maps.GoogleMap of the Google Maps SDK for Android
// (play-services-maps), whose renderer runs inside Google Play services and is missing here.
// Written from the callers in this project: it keeps the camera, markers and circles it is given,
// answers the projection from them, and has SupportMapFragment's view draw them. Listeners run on
// the main thread after the change, as the real map calls them: moveCamera/animateCamera (which
// lands at once, without frames) fire onCameraMove then onCameraIdle; dragging the view pans the
// camera (onCameraMove, then onCameraIdle when the finger lifts); a tap on a marker fires
// onMarkerClick (default: the camera moves to the marker).
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), MIN_ZOOM);

    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    private View surface;
    private boolean gestureActive;
    private boolean movePending;
    private boolean idlePending;
    private boolean dispatchPosted;

    GoogleMap(Context context) {
        this.context = context;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.applyTo(camera));
        schedule(true, true);
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public Projection getProjection() {
        return new Projection(camera, viewWidth(), viewHeight(), density());
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, this::redraw);
        markers.add(marker);
        redraw();
        return marker;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, this::redraw);
        circles.add(circle);
        redraw();
        return circle;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        cameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    // ---- used by SupportMapFragment's view ----

    void attach(View view) {
        surface = view;
        redraw();
    }

    List<Marker> liveMarkers() {
        markers.removeIf(Marker::isRemoved);
        return new ArrayList<>(markers);
    }

    List<Circle> liveCircles() {
        return new ArrayList<>(circles);
    }

    float density() {
        return context.getResources().getDisplayMetrics().density;
    }

    void gestureStarted() {
        gestureActive = true;
    }

    /** Moves the camera by a finger drag of (dx, dy) pixels: the ground follows the finger. */
    void panBy(float dx, float dy) {
        Projection projection = getProjection();
        Point center = new Point(viewWidth() / 2 - Math.round(dx), viewHeight() / 2 - Math.round(dy));
        setCamera(CameraPosition.fromLatLngZoom(projection.fromScreenLocation(center), camera.zoom));
        schedule(true, false);
    }

    void gestureEnded() {
        gestureActive = false;
        schedule(false, true);
    }

    /** A tap at view pixel (x, y): the topmost marker whose pin covers it, if any. */
    void tapAt(float x, float y) {
        Projection projection = getProjection();
        float d = density();
        List<Marker> live = liveMarkers();
        for (int i = live.size() - 1; i >= 0; i--) {
            Marker marker = live.get(i);
            Point pin = projection.toScreenLocation(marker.getPosition());
            // The pin stands on its point: PIN_WIDTH_DP wide, PIN_HEIGHT_DP tall above it.
            if (Math.abs(x - pin.x) <= PIN_WIDTH_DP * d / 2 && y <= pin.y && y >= pin.y - PIN_HEIGHT_DP * d) {
                boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
                if (!consumed) animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), camera.zoom));
                return;
            }
        }
    }

    static final float PIN_WIDTH_DP = 26f;
    static final float PIN_HEIGHT_DP = 40f;

    // ---- internals ----

    private void setCamera(CameraPosition next) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        double lat = Math.max(-Projection.MAX_LATITUDE, Math.min(Projection.MAX_LATITUDE, next.target.latitude));
        camera = CameraPosition.fromLatLngZoom(new LatLng(lat, next.target.longitude), zoom);
        redraw();
    }

    private void schedule(boolean move, boolean idle) {
        movePending |= move;
        idlePending |= idle;
        if (dispatchPosted) return;
        dispatchPosted = true;
        mainHandler.post(() -> {
            dispatchPosted = false;
            boolean fireMove = movePending;
            boolean fireIdle = idlePending && !gestureActive;
            movePending = false;
            if (fireIdle) idlePending = false;
            if (fireMove && cameraMoveListener != null) cameraMoveListener.onCameraMove();
            if (fireIdle && cameraIdleListener != null) cameraIdleListener.onCameraIdle();
        });
    }

    private int viewWidth() {
        if (surface != null && surface.getWidth() > 0) return surface.getWidth();
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    private int viewHeight() {
        if (surface != null && surface.getHeight() > 0) return surface.getHeight();
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    private void redraw() {
        if (surface != null) surface.postInvalidate();
    }
}

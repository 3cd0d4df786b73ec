// Stand-in for com.google.android.gms.maps.GoogleMap (play-services-maps, a renderer): keeps the camera and tells its listeners.
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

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

    private final SupportMapFragment fragment;
    private CameraPosition camera = CameraPosition.fromLatLngZoom(new LatLng(0.0, 0.0), 2.0f);
    private OnCameraMoveListener cameraMoveListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** Moves the camera, then the camera listeners hear of it on the main thread. */
    public void moveCamera(CameraUpdate update) {
        camera = update.applyTo(camera);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (cameraMoveListener != null) cameraMoveListener.onCameraMove();
                if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
            }
        });
    }

    public void animateCamera(CameraUpdate update) {
        // Unlike the library, nothing animates: the camera jumps at once and the listeners hear
        // one move.
        moveCamera(update);
    }

    /** The projection for the fragment's view (the screen until it is laid out). */
    public Projection getProjection() {
        View view = fragment.getView();
        boolean laidOut = view != null && view.getWidth() > 0;
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return new Projection(camera, laidOut ? view.getWidth() : metrics.widthPixels,
                laidOut ? view.getHeight() : metrics.heightPixels, metrics.density);
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options);
    }

    public Circle addCircle(CircleOptions options) {
        // The options are ignored and nothing is drawn, unlike the library.
        return new Circle();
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

    /** For tests: a person's tap on the marker, handed to the app's marker-click listener. */
    public void clickMarker(Marker marker) {
        // The listener's return value is ignored; in the library, false lets the default marker
        // behavior run.
        if (markerClickListener != null) markerClickListener.onMarkerClick(marker);
    }
}

// Stand-in for com.google.android.gms.maps.Projection of the Google Maps SDK for Android
// (play-services-maps). Written from the callers in this project: converts between the ground and
// the pixels of the map view for one camera position, with the Web Mercator projection the real
// map uses (a world of 256 dp at zoom 0, doubling with each zoom level; no tilt or bearing).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    static final double MAX_LATITUDE = 85.05112878;
    private static final double EARTH_RADIUS_M = 6378137.0;

    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldPx;   // width of the whole world in pixels at this zoom

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldPx = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = (worldX(location.longitude) - worldX(camera.target.longitude)) * worldPx;
        // Take the copy of the world nearest to the centre.
        if (dx > worldPx / 2) dx -= worldPx;
        if (dx < -worldPx / 2) dx += worldPx;
        double dy = (worldY(location.latitude) - worldY(camera.target.latitude)) * worldPx;
        return new Point((int) Math.round(width / 2.0 + dx), (int) Math.round(height / 2.0 + dy));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = worldX(camera.target.longitude) + (point.x - width / 2.0) / worldPx;
        double y = worldY(camera.target.latitude) + (point.y - height / 2.0) / worldPx;
        y = Math.max(0.0, Math.min(1.0, y));
        double lng = x * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * y))));
        return new LatLng(lat, lng);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, height)), fromScreenLocation(new Point(width, 0))));
    }

    /** Pixels that one metre on the ground covers at the given latitude. */
    double pixelsPerMeter(double latitude) {
        double metersPerPixel = Math.cos(Math.toRadians(latitude)) * 2.0 * Math.PI * EARTH_RADIUS_M / worldPx;
        return 1.0 / metersPerPixel;
    }

    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double s = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI);
    }
}

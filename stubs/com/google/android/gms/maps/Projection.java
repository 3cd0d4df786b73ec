// Stand-in for com.google.android.gms.maps.Projection (play-services-maps): the visible region, in Web Mercator.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final double worldPx;   // width of the whole world in pixels at this zoom (256 dp at zoom 0)

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.worldPx = 256.0 * density * Math.pow(2.0, camera.zoom);
    }

    public VisibleRegion getVisibleRegion() {
        return new VisibleRegion(new LatLngBounds(at(0, height), at(width, 0)));
    }

    /** The ground at view pixel (x, y). */
    private LatLng at(int x, int y) {
        double s = Math.sin(Math.toRadians(camera.target.latitude));
        double wy = 0.5 - Math.log((1.0 + s) / (1.0 - s)) / (4.0 * Math.PI) + (y - height / 2.0) / worldPx;
        double wx = (camera.target.longitude + 180.0) / 360.0 + (x - width / 2.0) / worldPx;
        wy = Math.max(0.0, Math.min(1.0, wy));
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * wy)))), wx * 360.0 - 180.0);
    }
}

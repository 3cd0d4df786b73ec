// Stand-in for com.google.android.gms.maps.model.CameraPosition of the Google Maps SDK for Android
// (play-services-maps). Written from the callers in this project: where the stand-in map looks
// (target at the view's centre) and how far it is zoomed in. No tilt or bearing is modelled.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        if (target == null) throw new NullPointerException("camera target must not be null");
        this.target = target;
        this.zoom = zoom;
    }

    public static CameraPosition fromLatLngZoom(LatLng target, float zoom) {
        return new CameraPosition(target, zoom);
    }
}

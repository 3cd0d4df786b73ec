// Stand-in for com.google.android.gms.maps.model.LatLngBounds of the Google Maps SDK for Android
// (play-services-maps). Written from the callers in this project: a box between two corners,
// which may cross the 180th meridian (southwest.longitude > northeast.longitude).
package com.google.android.gms.maps.model;

public final class LatLngBounds {
    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        if (northeast.latitude < southwest.latitude) {
            throw new IllegalArgumentException("southern latitude exceeds northern latitude ("
                    + southwest.latitude + " > " + northeast.latitude + ")");
        }
        this.southwest = southwest;
        this.northeast = northeast;
    }

    public LatLng getCenter() {
        double lat = (southwest.latitude + northeast.latitude) / 2.0;
        double west = southwest.longitude;
        double east = northeast.longitude;
        // Across the 180th meridian the east edge is one turn further on.
        if (east < west) east += 360.0;
        return new LatLng(lat, (west + east) / 2.0);
    }
}

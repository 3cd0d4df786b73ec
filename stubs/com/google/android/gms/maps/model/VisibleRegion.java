// Stand-in for com.google.android.gms.maps.model.VisibleRegion of the Google Maps SDK for Android
// (play-services-maps). Written from the callers in this project: the bounds of the map view on the
// ground, as the stand-in GoogleMap's Projection computes them.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

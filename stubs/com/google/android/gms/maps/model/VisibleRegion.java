// Stand-in for com.google.android.gms.maps.model.VisibleRegion (play-services-maps): the map view's bounds on the ground.
package com.google.android.gms.maps.model;

public final class VisibleRegion {
    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}

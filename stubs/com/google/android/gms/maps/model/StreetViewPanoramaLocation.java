// Stand-in for com.google.android.gms.maps.model.StreetViewPanoramaLocation of the Google Maps SDK
// for Android (play-services-maps). Written from the callers in this project: where the stand-in
// street view panorama stands.
package com.google.android.gms.maps.model;

public final class StreetViewPanoramaLocation {
    public final LatLng position;

    public StreetViewPanoramaLocation(LatLng position) {
        this.position = position;
    }
}

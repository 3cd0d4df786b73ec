// Stand-in for com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback of the Google Maps SDK
// for Android (play-services-maps). Written from the callers in this project.
package com.google.android.gms.maps;

public interface OnStreetViewPanoramaReadyCallback {
    void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}

// Stand-in for com.google.android.gms.maps.StreetViewPanorama (play-services-maps, a renderer); shows nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * All setters do nothing here, unlike the library's.
 */
public final class StreetViewPanorama {
    public void setPanningGesturesEnabled(boolean enabled) {
    }

    public void setStreetNamesEnabled(boolean enabled) {
    }

    public void setUserNavigationEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    public void setPosition(LatLng position, int radius) {
    }
}

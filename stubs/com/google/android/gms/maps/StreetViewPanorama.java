// Stand-in for com.google.android.gms.maps.StreetViewPanorama of the Google Maps SDK for Android
// (play-services-maps), whose panorama imagery comes from Google's servers, missing here.
// Written from the callers in this project: it keeps the street-name switch and the position it is
// given, and has SupportStreetViewPanoramaFragment's view show them. The view takes no gestures, so
// the gesture and navigation switches change nothing.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

public final class StreetViewPanorama {
    private boolean streetNamesEnabled = true;
    private StreetViewPanoramaLocation location;
    private View surface;

    StreetViewPanorama() {
    }

    public void setPanningGesturesEnabled(boolean enabled) {
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
        redraw();
    }

    public boolean isStreetNamesEnabled() {
        return streetNamesEnabled;
    }

    public void setUserNavigationEnabled(boolean enabled) {
    }

    public void setZoomGesturesEnabled(boolean enabled) {
    }

    /**
     * Stands the panorama at the position. The real map searches its imagery within radius metres
     * for the nearest panorama; there is no imagery here, so it stands at the position itself.
     */
    public void setPosition(LatLng position, int radius) {
        if (position == null) throw new NullPointerException("position must not be null");
        location = new StreetViewPanoramaLocation(position);
        redraw();
    }

    /** Where the panorama stands, or null before setPosition. */
    public StreetViewPanoramaLocation getLocation() {
        return location;
    }

    void attach(View view) {
        surface = view;
        redraw();
    }

    private void redraw() {
        if (surface != null) surface.postInvalidate();
    }
}

// Stand-in for com.google.android.gms.maps.StreetViewPanorama of the Google Maps SDK for Android
// (play-services-maps), whose panorama imagery comes from Google's servers, missing here.
// Written from the callers in this project: it keeps the gesture and street-name switches and the
// position it is given, and has SupportStreetViewPanoramaFragment's view show them.
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

import java.util.Locale;

public final class StreetViewPanorama {
    private boolean panningGesturesEnabled = true;
    private boolean streetNamesEnabled = true;
    private boolean userNavigationEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private StreetViewPanoramaLocation location;
    private View surface;

    StreetViewPanorama() {
    }

    public void setPanningGesturesEnabled(boolean enabled) {
        panningGesturesEnabled = enabled;
        redraw();
    }

    public boolean isPanningGesturesEnabled() {
        return panningGesturesEnabled;
    }

    public void setStreetNamesEnabled(boolean enabled) {
        streetNamesEnabled = enabled;
        redraw();
    }

    public boolean isStreetNamesEnabled() {
        return streetNamesEnabled;
    }

    public void setUserNavigationEnabled(boolean enabled) {
        userNavigationEnabled = enabled;
        redraw();
    }

    public boolean isUserNavigationEnabled() {
        return userNavigationEnabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
        redraw();
    }

    public boolean isZoomGesturesEnabled() {
        return zoomGesturesEnabled;
    }

    /**
     * Stands the panorama at the position. The real map searches its imagery within radius metres
     * for the nearest panorama; there is no imagery here, so it stands at the position itself.
     */
    public void setPosition(LatLng position, int radius) {
        if (position == null) throw new NullPointerException("position must not be null");
        String panoId = String.format(Locale.US, "%.6f,%.6f", position.latitude, position.longitude);
        location = new StreetViewPanoramaLocation(position, panoId);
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

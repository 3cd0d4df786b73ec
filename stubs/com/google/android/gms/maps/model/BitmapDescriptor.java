// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor of the Google Maps SDK for Android
// (play-services-maps). Written from the callers in this project: the look of a marker, which the
// stand-in renderer draws as a pin coloured by a hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    /** The pin colour as a hue in degrees [0, 360). */
    public float getHue() {
        return hue;
    }
}

// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory of the Google Maps SDK for
// Android (play-services-maps). Written from the callers in this project: the default pin in a
// given hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(HUE_RED);
    }

    public static BitmapDescriptor defaultMarker(float hue) {
        if (hue < 0.0f || hue >= 360.0f) {
            throw new IllegalArgumentException("hue must be in [0, 360): " + hue);
        }
        return new BitmapDescriptor(hue);
    }
}

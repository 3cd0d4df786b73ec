// Stand-in for com.google.android.gms.maps.model.BitmapDescriptorFactory (play-services-maps, a renderer).
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {
    public static final float HUE_RED = 0.0f;

    public static BitmapDescriptor defaultMarker(float hue) {
        // The hue is ignored, unlike the library.
        return new BitmapDescriptor();
    }
}

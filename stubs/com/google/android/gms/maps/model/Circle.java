// Stand-in for com.google.android.gms.maps.model.Circle (play-services-maps, a renderer); nothing draws it.
package com.google.android.gms.maps.model;

public final class Circle {
    public void setCenter(LatLng center) {
    }

    public void setRadius(double radius) {
    }
}

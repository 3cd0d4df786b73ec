// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps): a position and title; nothing draws it.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final String title;

    public Marker(MarkerOptions options) {
        this.position = options.getPosition();
        this.title = options.getTitle();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Does nothing; the library's takes the marker off the map.
     */
    public void remove() {
    }
}

// Stand-in for com.google.android.gms.maps.model.Marker of the Google Maps SDK for Android
// (play-services-maps). Written from the callers in this project: a marker that the stand-in
// GoogleMap keeps and draws; changing it redraws the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private LatLng position;
    private final BitmapDescriptor icon;
    private final String title;
    private boolean removed;
    private final Runnable onChange;

    /** Made by GoogleMap.addMarker; onChange redraws the map that holds the marker. */
    public Marker(MarkerOptions options, Runnable onChange) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        this.position = options.getPosition();
        this.icon = options.getIcon() != null ? options.getIcon() : BitmapDescriptorFactory.defaultMarker();
        this.title = options.getTitle();
        this.onChange = onChange;
    }

    public void setPosition(LatLng position) {
        if (position == null) throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        this.position = position;
        changed();
    }

    public LatLng getPosition() {
        return position;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void remove() {
        removed = true;
        changed();
    }

    /** True once remove() was called; the map no longer draws or hits it. */
    public boolean isRemoved() {
        return removed;
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }
}

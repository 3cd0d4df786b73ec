// Stand-in for com.google.android.gms.maps.model.Circle of the Google Maps SDK for Android
// (play-services-maps). Written from the callers in this project: a circle that the stand-in
// GoogleMap keeps and draws; changing it redraws the map.
package com.google.android.gms.maps.model;

public final class Circle {
    private LatLng center;
    private double radius;
    private final int strokeColor;
    private final int fillColor;
    private final float strokeWidth;
    private final Runnable onChange;

    /** Made by GoogleMap.addCircle; onChange redraws the map that holds the circle. */
    public Circle(CircleOptions options, Runnable onChange) {
        if (options.getCenter() == null) throw new NullPointerException("center must not be null.");
        checkRadius(options.getRadius());
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.strokeWidth = options.getStrokeWidth();
        this.onChange = onChange;
    }

    public void setCenter(LatLng center) {
        if (center == null) throw new NullPointerException("center must not be null.");
        this.center = center;
        changed();
    }

    public LatLng getCenter() {
        return center;
    }

    public void setRadius(double radius) {
        checkRadius(radius);
        this.radius = radius;
        changed();
    }

    public double getRadius() {
        return radius;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    private static void checkRadius(double radius) {
        if (radius < 0 || Double.isNaN(radius)) throw new IllegalArgumentException("radius is negative");
    }

    private void changed() {
        if (onChange != null) onChange.run();
    }
}

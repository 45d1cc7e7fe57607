// Stand-in for Baidu's map SDK (a map renderer, location device and place-search server that does not run here): only the members the project calls.
package com.baidu.location;

/** A position fix. */
public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final float radius;

    public BDLocation(double latitude, double longitude, float radius) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public float getRadius() {
        return radius;
    }
}

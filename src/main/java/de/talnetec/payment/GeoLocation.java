/*
 * Immutable pair of coordinates; the constructor takes latitude first, then longitude, and checks
 * neither range.
 */
package de.talnetec.payment;

/**
 * Where the payment takes place, in degrees.
 */
public class GeoLocation {
    private final double latitude;
    private final double longitude;

    public GeoLocation(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}

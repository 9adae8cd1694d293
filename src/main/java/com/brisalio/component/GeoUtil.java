/*
 * A holder that cannot be instantiated, for Coordinate, an immutable latitude and longitude pair
 * in degrees.
 */
package com.brisalio.component;

public final class GeoUtil {

    /**
     * Private, so no instance can be made.
     */
    private GeoUtil() {
    }

    /** A point on the earth, in degrees. */
    public static class Coordinate {
        public final double latitude;
        public final double longitude;

        public Coordinate(double latitude, double longitude) {
            this.latitude = latitude;
            this.longitude = longitude;
        }
    }
}

// Stand-in for MapLibre's native library: a north/east/south/west box.
package org.maplibre.android.geometry;

public class LatLngBounds {
    public final double latitudeNorth;
    public final double longitudeEast;
    public final double latitudeSouth;
    public final double longitudeWest;

    LatLngBounds(double north, double east, double south, double west) {
        latitudeNorth = north;
        longitudeEast = east;
        latitudeSouth = south;
        longitudeWest = west;
    }

    public static LatLngBounds from(double latNorth, double lonEast, double latSouth, double lonWest) {
        return new LatLngBounds(latNorth, lonEast, latSouth, lonWest);
    }

    public boolean contains(LatLng p) {
        return p.getLatitude() <= latitudeNorth && p.getLatitude() >= latitudeSouth
            && p.getLongitude() <= longitudeEast && p.getLongitude() >= longitudeWest;
    }

    @Override public String toString() {
        return "N:" + latitudeNorth + "; E:" + longitudeEast + "; S:" + latitudeSouth + "; W:" + longitudeWest;
    }

    public static final class Builder {
        private double n = -90, e = -180, s = 90, w = 180;

        public Builder include(LatLng p) {
            n = Math.max(n, p.getLatitude());
            s = Math.min(s, p.getLatitude());
            e = Math.max(e, p.getLongitude());
            w = Math.min(w, p.getLongitude());
            return this;
        }

        /**
         * MapLibre's build throws InvalidLatLngBoundsException with fewer than two points
         * included; this stub builds anyway, and with none the box is north -90, south 90.
         */
        public LatLngBounds build() { return new LatLngBounds(n, e, s, w); }
    }
}
